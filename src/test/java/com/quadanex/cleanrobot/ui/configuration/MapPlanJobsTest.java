/*
 * Drives the app under Robolectric through maps, rooms and room plans, as a finger would, and
 * checks lists, toasts, dialogs and the rooms on the map view. Each test logs in its own account
 * with home(), walks forward with next and cover, and walks back with back. There is no real
 * activity stack, so cover and back replay the screen switches by hand and are called as a pair
 * for each screen. Before each check, the tests either wait for a condition or pass a fixed time.
 */
package com.quadanex.cleanrobot.ui.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.prender.GlobalRender;
import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Maps, rooms and room plans, from the home screen's configuration: merge and split rooms, switch,
 * edit, delete and restore maps, choose, add, edit and delete room plans. The robot stand-in starts with
 * the saved maps "Home" (five rooms, current) and "Old map" (four rooms).
 */
@RunWith(RobolectricTestRunner.class)
public class MapPlanJobsTest {

    /** Points inside the rooms of the robot's home, in metres. */
    private static final float[] LIVING_ROOM = {-2.0f, 0f};
    private static final float[] KITCHEN = {0.5f, -1.0f};
    private static final float[] BATHROOM = {0.5f, 1.5f};
    /**
     * The app answers a merge of STUDY with the living room with the clean_plan_merge_error toast
     * in roomEditChecks.
     */
    private static final float[] STUDY = {2.8f, -1.5f};

    /**
     * Runs after every test, passed or failed, so each test starts from its own home() call.
     */
    @After
    public void closeApp() {
        AppDriver.closeAll();
    }

    @Test
    public void mergeTwoRooms() {
        // Each test uses its own e-mail, so home() makes a separate account and robot name for it.
        Activity editor = roomEditor("merge@example.com");
        GlobalView map = mapView(editor);
        // Join mode: both rooms are picked by tap before next, and the five rooms of "Home" become
        // four.
        click(editor, R.id.clean_plan_ll_edit_room_join);
        tap(map, LIVING_ROOM);
        tap(map, KITCHEN);
        click(editor, R.id.clean_plan_next_text);

        // waitFor is given the same condition the assertion then checks, so a merge that never
        // comes fails on the count seen.
        AppDriver.waitFor(() -> map.getRoomTextList().size() == 4, 5000);
        assertEquals(4, map.getRoomTextList().size());
        assertEquals(text(editor, R.string.edit), title(editor));
    }

    @Test
    public void splitARoom() {
        Activity editor = roomEditor("split@example.com");
        GlobalView map = mapView(editor);
        // The living room is selected first, then a line at x -3.0 from y -2.8 to 2.8 crosses it
        // top to bottom; five rooms become six.
        click(editor, R.id.clean_plan_ll_edit_room_divide);
        tap(map, LIVING_ROOM);
        draw(editor, map, -3.0f, -2.8f, -3.0f, 2.8f);
        click(editor, R.id.clean_plan_next_text);

        AppDriver.waitFor(() -> map.getRoomTextList().size() == 6, 5000);
        assertEquals(6, map.getRoomTextList().size());

        // The kitchen lies between inner walls: a line across it from wall to wall.
        click(editor, R.id.clean_plan_ll_edit_room_divide);
        tap(map, KITCHEN);
        draw(editor, map, -0.4f, -1.0f, 1.5f, -1.0f);
        click(editor, R.id.clean_plan_next_text);
        // The kitchen split makes six rooms seven.
        AppDriver.waitFor(() -> map.getRoomTextList().size() == 7, 5000);
        assertEquals(7, map.getRoomTextList().size());
    }

    @Test
    public void roomEditChecks() {
        Activity editor = roomEditor("roomchecks@example.com");
        GlobalView map = mapView(editor);
        // One room alone: next answers with the merge_single toast and stays in join mode, so
        // STUDY can still be added.
        click(editor, R.id.clean_plan_ll_edit_room_join);
        tap(map, LIVING_ROOM);
        click(editor, R.id.clean_plan_next_text);
        assertEquals(text(editor, R.string.clean_plan_merge_single), ShadowToast.getTextOfLatestToast());
        // With the living room and the study both picked, next gives the merge_error toast and
        // merges nothing.
        tap(map, STUDY);
        click(editor, R.id.clean_plan_next_text);
        assertEquals(text(editor, R.string.clean_plan_merge_error), ShadowToast.getTextOfLatestToast());

        // After back, click asserts that the divide button is shown and enabled, so back must
        // return to the mode choice.
        editor.onBackPressed();
        click(editor, R.id.clean_plan_ll_edit_room_divide);
        tap(map, LIVING_ROOM);
        // A line at x 0.2 from y -2.5 to -0.5 after the living room was selected; the app answers
        // with the split_selected_room toast.
        draw(editor, map, 0.2f, -2.5f, 0.2f, -0.5f);
        assertEquals(text(editor, R.string.clean_plan_split_selected_room), ShadowToast.getTextOfLatestToast());
        // Next without an accepted line gives the draw_line tip.
        click(editor, R.id.clean_plan_next_text);
        assertEquals(text(editor, R.string.clean_plan_tip_divide_draw_line), ShadowToast.getTextOfLatestToast());
        // A fixed pause, not waitFor, because the check is that nothing changed: still five rooms.
        AppDriver.pass(1000);
        assertEquals(5, map.getRoomTextList().size());
    }

    @Test
    public void switchMapsWhileTheRobotWorks() {
        Activity main = home("switch@example.com");
        // The home screen's map-name picker lists the same two maps as the configuration's map
        // list, "Home" first.
        click(main, R.id.home_map_name_layout);
        AppDriver.waitFor(() -> rows(main).size() == 2, 5000);
        assertEquals(Arrays.asList("Home", "Old map"), rows(main));
        // Back closes the picker; the pause lets it go before the standby button is tapped.
        main.onBackPressed();
        AppDriver.pass(500);
        click(main, R.id.home_iv_standby_layout);
        Activity configuration = next(main, R.id.home_iv_configuration_layout);
        Activity maps = next(configuration, R.id.configuration_rl_map);
        assertEquals(Arrays.asList("Home", "Old map"), rows(maps));

        // Choosing "Old map" while the robot works brings a dialog asking to stop it; confirm
        // accepts.
        tapRow(maps, 1);
        assertEquals(text(maps, R.string.clean_plan_set_up_plan_and_stop_tip), question());
        confirm();
        // back delivers the map list's result to configuration, which then shows the chosen map.
        back(maps, configuration);
        currentMapShown(configuration, main, "Old map", 4);
    }

    @Test
    public void editAndDeleteAMap() {
        // next with two ids: configuration first, then its map list on top of it.
        Activity maps = next(home("editmap@example.com"), R.id.home_iv_configuration_layout, R.id.configuration_rl_map);
        // Edit on row 1 opens the editor on "Old map", with its four rooms and its name.
        Activity editor = rowAction(maps, 1, R.id.item_select_edit);
        GlobalView map = mapView(editor);
        assertEquals(4, map.getRoomTextList().size());
        EditText name = editor.findViewById(R.id.clean_plan_name_edit);
        assertEquals("Old map", name.getText().toString());
        name.setText("Flat");
        // First next leads to the question that roomEditor answers with no; yes skips room
        // editing, and the second next saves.
        click(editor, R.id.clean_plan_next_text);
        click(editor, R.id.clean_plan_edit_map_name_yes);
        click(editor, R.id.clean_plan_next_text);
        // isFinishing is the sign that the editor saved; back then replays the return to the list.
        AppDriver.waitFor(editor::isFinishing, 3000);
        assertTrue(editor.isFinishing());
        back(editor, maps);
        AppDriver.waitFor(() -> rows(maps).contains("Flat"), 5000);
        assertEquals(Arrays.asList("Home", "Flat"), rows(maps));

        // Delete starts no screen, so rowAction returns maps itself; one confirm removes the row.
        assertEquals(maps, rowAction(maps, 1, R.id.item_select_delete));
        confirm();
        assertEquals(Collections.singletonList("Home"), rows(maps));
    }

    @Test
    public void restoreAPastMap() {
        // A clean on "Home" is stopped to delete "Old map", then "Home" goes too: no map is left.
        Activity main = home("restore@example.com");
        click(main, R.id.home_iv_standby_layout);
        Activity configuration = next(main, R.id.home_iv_configuration_layout);
        Activity maps = next(configuration, R.id.configuration_rl_map);
        // The first dialog stops the clean and the second confirms the delete; deleting "Home"
        // then needs only one.
        rowAction(maps, 1, R.id.item_select_delete);
        confirm();
        confirm();
        rowAction(maps, 0, R.id.item_select_delete);
        confirm();
        assertEquals(Collections.emptyList(), rows(maps));
        back(maps, configuration);
        back(configuration, main);

        // While the robot explores, the new-map button asks to stop it, then lists the past cleans' maps.
        click(main, R.id.home_iv_standby_layout);
        configuration = next(main, R.id.home_iv_configuration_layout);
        maps = next(configuration, R.id.configuration_rl_map);
        // With the list empty, map_select_btn_ok is the new-map button.
        click(maps, R.id.map_select_btn_ok);
        assertEquals(text(maps, R.string.clean_plan_set_up_plan_and_stop_tip), question());
        confirm();
        // Confirming the stop opens the history screen on top of the maps.
        Activity history = cover(maps);
        ListView past = history.findViewById(R.id.history_map_list_view);
        AppDriver.waitFor(() -> past.getChildCount() > 0, 5000);
        // Exactly one past map is listed; tapping it opens the restored map in the editor.
        assertEquals(1, past.getChildCount());
        past.performItemClick(past.getChildAt(0), 0, 0);
        // The restored map, with the five rooms "Home" had, opens to be named.
        Activity editor = cover(history);
        assertEquals(5, mapView(editor).getRoomTextList().size());
        ((EditText) editor.findViewById(R.id.clean_plan_name_edit)).setText("Restored");
        // Same naming steps as in editAndDeleteAMap: next, yes, next.
        click(editor, R.id.clean_plan_next_text);
        click(editor, R.id.clean_plan_edit_map_name_yes);
        click(editor, R.id.clean_plan_next_text);
        AppDriver.waitFor(editor::isFinishing, 3000);
        // The two back calls unwind the editor and the history in the reverse order of their cover
        // calls.
        back(editor, history);
        back(history, maps);
        assertEquals(Collections.singletonList("Restored"), rows(maps));

        // Tapping the only row makes "Restored" current; no confirm follows, since the robot was
        // stopped above.
        tapRow(maps, 0);
        back(maps, configuration);
        currentMapShown(configuration, main, "Restored", 5);
    }

    @Test
    public void chooseAddEditAndDeleteRoomPlans() {
        Activity configuration = next(home("plans@example.com"), R.id.home_iv_configuration_layout);
        Activity plans = next(configuration, R.id.configuration_rl_plan);
        // Whole cleaning is the only row before any plan is added.
        String whole = text(plans, R.string.home_whole_cleaning);
        assertEquals(Collections.singletonList(whole), rows(plans));

        // Add first shows a dialog; confirming it leads on to the editor.
        click(plans, R.id.map_plan_add_image);
        confirm();
        Activity editor = cover(plans);
        GlobalView map = mapView(editor);
        // Kitchen and bathroom are selected; the first next leads to the step holding
        // clean_plan_wall_layout, and the second next to naming.
        tap(map, KITCHEN);
        tap(map, BATHROOM);
        click(editor, R.id.clean_plan_next_text);
        click(editor, R.id.clean_plan_wall_layout);
        click(editor, R.id.clean_plan_next_text);
        ((EditText) editor.findViewById(R.id.clean_plan_name_edit)).setText("Wet rooms");
        // save waits for the rows to change, so the list shows the new plan before it is read.
        save(editor, plans);
        assertEquals(Arrays.asList(whole, "Wet rooms"), rows(plans));

        // Choosing row 1 makes it the plan the configuration shows after back.
        tapRow(plans, 1);
        back(plans, configuration);
        assertEquals("Wet rooms", ((TextView) configuration.findViewById(R.id.configuration_tv_plan)).getText().toString());

        plans = next(configuration, R.id.configuration_rl_plan);
        // The reopened list ticks row 1, by checkedRow's drawable test.
        assertEquals(1, checkedRow(plans));
        editor = rowAction(plans, 1, R.id.item_select_edit);
        map = mapView(editor);
        // On opening the editor for the saved plan, getAreaNumber(true) is asserted as 1.
        assertEquals(1, map.getAreaNumber(true));
        // The study is added; two next steps, with no wall tap this time, reach the name field
        // holding "Wet rooms".
        tap(map, STUDY);
        click(editor, R.id.clean_plan_next_text);
        click(editor, R.id.clean_plan_next_text);
        EditText name = editor.findViewById(R.id.clean_plan_name_edit);
        assertEquals("Wet rooms", name.getText().toString());
        name.setText("Wet rooms and study");
        save(editor, plans);
        assertEquals(Arrays.asList(whole, "Wet rooms and study"), rows(plans));

        // Delete starts no screen; one confirm leaves only whole cleaning.
        assertEquals(plans, rowAction(plans, 1, R.id.item_select_delete));
        confirm();
        assertEquals(Collections.singletonList(whole), rows(plans));
    }

    @Test
    public void roomPlanChecks() {
        Activity main = home("planchecks@example.com");
        String whole = text(main, R.string.home_whole_cleaning);
        // The home screen's plan picker lists only whole cleaning too.
        click(main, R.id.home_plan_name_layout);
        AppDriver.waitFor(() -> rows(main).size() == 1, 5000);
        assertEquals(Collections.singletonList(whole), rows(main));
        main.onBackPressed();
        AppDriver.pass(500);

        Activity plans = next(main, R.id.home_iv_configuration_layout, R.id.configuration_rl_plan);
        // Edit on whole cleaning opens nothing, so rowAction returns plans; the no_edit toast
        // shows instead.
        assertEquals(plans, rowAction(plans, 0, R.id.item_select_edit));
        assertEquals(text(plans, R.string.home_whole_cleaning_no_edit), ShadowToast.getTextOfLatestToast());
        // Delete on whole cleaning must show no new dialog: the latest dialog is the same object
        // before and after.
        Dialog before = ShadowDialog.getLatestDialog();
        rowAction(plans, 0, R.id.item_select_delete);
        assertTrue(before == ShadowDialog.getLatestDialog());

        click(plans, R.id.map_plan_add_image);
        confirm();
        Activity editor = cover(plans);
        GlobalView map = mapView(editor);
        // Next with no room picked gives the one_area toast and stays on the step.
        click(editor, R.id.clean_plan_next_text);
        assertEquals(text(editor, R.string.clean_plan_one_area), ShadowToast.getTextOfLatestToast());
        tap(map, KITCHEN);
        click(editor, R.id.clean_plan_next_text);
        click(editor, R.id.clean_plan_next_text);
        // Saving with an empty name gives the input_plan_name toast.
        click(editor, R.id.clean_plan_save_image);
        assertEquals(text(editor, R.string.clean_plan_input_plan_name), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.clean_plan_name_edit)).setText("Kitchen");
        save(editor, plans);

        click(plans, R.id.map_plan_add_image);
        confirm();
        editor = cover(plans);
        // A second plan, on the bathroom, is given the name the first plan already has.
        tap(mapView(editor), BATHROOM);
        click(editor, R.id.clean_plan_next_text);
        click(editor, R.id.clean_plan_next_text);
        ((EditText) editor.findViewById(R.id.clean_plan_name_edit)).setText("Kitchen");
        click(editor, R.id.clean_plan_save_image);
        // The name_exists toast shows and the editor is not finishing, so nothing was saved; no
        // back follows.
        assertEquals(text(editor, R.string.home_plan_name_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(!editor.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** A user with one robot, logged in, on the home screen with its map shown. */
    private static Activity home(String email) {
        // The robot name carries the absolute hash of the e-mail, so each address gets a fixed
        // name of its own.
        AppDriver.account(email, "secret12", "Robot" + Math.abs(email.hashCode()));
        Activity main = AppDriver.logIn(email, "secret12");
        View gear = main.findViewById(R.id.home_iv_configuration_layout);
        // The configuration button turning visible is what every walk from home waits for before
        // going on.
        AppDriver.waitFor(() -> gear.getVisibility() == View.VISIBLE, 10000);
        return main;
    }

    /** Home → configuration → maps → edit "Home" → keep its name → "not split right": rooms to edit. */
    private static Activity roomEditor(String email) {
        Activity maps = next(home(email), R.id.home_iv_configuration_layout, R.id.configuration_rl_map);
        // Row 0 is "Home", the current map with five rooms.
        Activity editor = rowAction(maps, 0, R.id.item_select_edit);
        // Called for its wait only: the map must have rooms before next is tapped.
        mapView(editor);
        click(editor, R.id.clean_plan_next_text);
        // no leads on to room editing; yes, as in editAndDeleteAMap, goes straight on to save.
        click(editor, R.id.clean_plan_edit_map_name_no);
        return editor;
    }

    /** Taps each view in turn, each on the screen the one before opened, and returns the last screen. */
    private static Activity next(Activity from, int... views) {
        // Each id is clicked on the screen the previous cover returned; with no ids, from comes
        // back unchanged.
        for (int view : views) {
            click(from, view);
            from = cover(from);
        }
        return from;
    }

    /** The screen that from starts comes in front of it. */
    private static Activity cover(Activity from) {
        // The order follows a real switch: from is paused, the new screen is opened, then from is
        // stopped.
        Intent intent = AppDriver.nextStarted(from, 3000);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(from);
        Activity top = AppDriver.open(intent);
        ViewGroup frame = top.findViewById(R.id.clean_plan_map);
        // Only screens with a clean_plan_map frame need the renderer step.
        if (frame != null) {
            // The GL surface never comes under Robolectric: the renderer is told the laid out map
            // view's size, as the GL thread does.
            View map = frame.getChildAt(0);
            // The renderer is read by reflection from the map view's mRender field.
            GlobalRender render = ReflectionHelpers.getField(map, "mRender");
            render.onSurfaceChanged(null, map.getWidth(), map.getHeight());
        }
        host.callActivityOnStop(from);
        // The pause lets the new screen load before the caller reads it.
        AppDriver.pass(2000);
        return top;
    }

    /** The top screen has finished (or is left with back): the one below comes back with its result. */
    private static void back(Activity top, Activity below) {
        // A screen that finished itself, as after save, gets no extra back press.
        if (!top.isFinishing()) {
            top.onBackPressed();
        }
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(top);
        // The task list is set with below on top, so code in below that asks ActivityManager for
        // the top activity finds itself.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = below.getComponentName();
        shadowOf((ActivityManager) below.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // Restart, start, result, resume, in that order, so below gets its result before it
        // resumes.
        host.callActivityOnRestart(below);
        host.callActivityOnStart(below);
        shadowOf(below).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        host.callActivityOnResume(below);
        // onPostResume is protected, hence the reflection call after resume.
        ReflectionHelpers.callInstanceMethod(Activity.class, below, "onPostResume");
        // top is stopped and destroyed only after below has resumed.
        host.callActivityOnStop(top);
        host.callActivityOnDestroy(top);
        AppDriver.pass(2000);
    }

    private static ListView list(Activity screen) {
        // Map lists, plan lists and the home screen's pickers share this list id, so the row
        // helpers serve them all.
        return screen.findViewById(R.id.map_plan_select_list_view);
    }

    /** The names on the rows of a map or plan list, as shown. */
    private static List<String> rows(Activity screen) {
        // Reads the laid-out child rows in order; an empty list gives an empty result, which
        // restoreAPastMap checks.
        ListView list = list(screen);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_select_name_text)).getText().toString());
        }
        return names;
    }

    /** The row shown ticked. */
    private static int checkedRow(Activity screen) {
        ListView list = list(screen);
        // A row counts as ticked when its check image has any drawable; the result is -1 when none
        // has one.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.item_select_check_image)).getDrawable() != null) {
                return i;
            }
        }
        return -1;
    }

    /** A finger tap on a list row. */
    private static void tapRow(Activity screen, int position) {
        ListView list = list(screen);
        // Waits until the row exists, since getChildAt past the last child gives null.
        AppDriver.waitFor(() -> list.getChildCount() > position, 5000);
        View row = list.getChildAt(position);
        // The tap lands at the row's centre in list coordinates: a top of 120 and a height of 80
        // give y 160.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up 80 ms apart at one spot make a tap, not a swipe or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.pass(1000);
    }

    /** Slides the list row open and taps one of its actions; returns the screen in front after it. */
    private static Activity rowAction(Activity screen, int position, int action) {
        ListView list = list(screen);
        AppDriver.waitFor(() -> list.getChildCount() > position, 5000);
        View row = AppDriver.slideOpen(list, position);
        row.findViewById(action).performClick();
        AppDriver.pass(500);
        // If the action started a screen, cover brings it in front; otherwise screen itself is
        // returned, which tests compare with assertEquals.
        return shadowOf(screen).peekNextStartedActivity() == null ? screen : cover(screen);
    }

    /** Saves in the editor; back on the list, once its rows came again. */
    private static void save(Activity editor, Activity list) {
        // Rows are taken before saving so the wait ends once the list differs from them; if the
        // rows stay the same, the full 5000 runs out.
        List<String> old = rows(list);
        click(editor, R.id.clean_plan_save_image);
        AppDriver.waitFor(editor::isFinishing, 3000);
        assertTrue(editor.isFinishing());
        back(editor, list);
        AppDriver.waitFor(() -> !rows(list).equals(old), 5000);
    }

    /** Taps the positive button of the dialog in front. */
    private static void confirm() {
        // The latest dialog is the one just shown; its positive button answers it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        AppDriver.pass(1500);
    }

    /** The configuration shows the map's name; back home, the home screen its name and rooms. */
    private static void currentMapShown(Activity configuration, Activity main, String name, int rooms) {
        assertEquals(name, ((TextView) configuration.findViewById(R.id.configuration_tv_map)).getText().toString());
        back(configuration, main);
        TextView homeMap = main.findViewById(R.id.home_map_name_text);
        // Home shows the new name only after back resumed it, hence the wait; contentEquals
        // compares with the CharSequence directly.
        AppDriver.waitFor(() -> name.contentEquals(homeMap.getText()), 10000);
        assertEquals(name, homeMap.getText().toString());
        // The home map frame holds the GlobalView as its first child, as the editor's frame does.
        GlobalView map = (GlobalView) ((ViewGroup) main.findViewById(R.id.home_map)).getChildAt(0);
        assertEquals(rooms, map.getRoomTextList().size());
    }

    /** The message of the dialog in front. */
    private static String question() {
        // Reads the message view of the latest dialog, the same dialog confirm would answer.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_message)).getText().toString();
    }

    /** The map view of the room editor, once the robot's map reached it. */
    private static GlobalView mapView(Activity editor) {
        ViewGroup frame = editor.findViewById(R.id.clean_plan_map);
        GlobalView map = (GlobalView) frame.getChildAt(0);
        // No rooms means the robot's map has not reached the view yet; the wait gives it up to
        // 10000.
        AppDriver.waitFor(() -> map.getRoomTextList().size() > 0, 10000);
        return map;
    }

    /** A finger tap on the map at a point (metres). */
    private static void tap(GlobalView map, float[] point) {
        // The map view itself turns metres into view pixels, so the tap lands where that point is
        // drawn.
        float[] at = map.mapPointToViewPointExt(point[0], point[1]);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, at[0], at[1], 0));
        AppDriver.pass(300);
    }

    /** A finger line over the map from (x0, y0) to (x1, y1) metres, on the editor's drawing layer. */
    private static void draw(Activity editor, GlobalView map, float x0, float y0, float x1, float y1) {
        // The gesture goes to the drawing layer, not to the map view, though its points come from
        // the map view.
        View layer = editor.findViewById(R.id.clean_plan_draw_image);
        float[] from = map.mapPointToViewPointExt(x0, y0);
        float[] to = map.mapPointToViewPointExt(x1, y1);
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        // Four even moves follow the down: at i = 2 the point is halfway, so a line from x 100 to
        // 300 passes 200; times step by 40 ms, and the up comes at 200 ms.
        for (int i = 1; i <= 4; i++) {
            float x = from[0] + (to[0] - from[0]) * i / 4, y = from[1] + (to[1] - from[1]) * i / 4;
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to[0], to[1], 0));
        AppDriver.pass(300);
    }

    /** A tap on a view the user can see and use. */
    private static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        // Fails the test on a hidden or disabled view, so a step the screen does not offer is
        // caught instead of clicked.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        AppDriver.pass(300);
    }

    private static String text(Activity screen, int id) {
        // Strings come from the screen's resources, so expected toasts and titles match the app's
        // own text.
        return screen.getString(id);
    }

    private static String title(Activity screen) {
        // The screen title sits in the title_name view; mergeTwoRooms checks it against the edit
        // string.
        return ((TextView) screen.findViewById(R.id.title_name)).getText().toString();
    }
}
