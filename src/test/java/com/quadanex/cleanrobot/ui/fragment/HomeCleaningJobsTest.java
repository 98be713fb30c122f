package com.quadanex.cleanrobot.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.main.RoomTexture;
import com.dorrorix.v2.prender.GlobalRender;
import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.RobotStandIn;
import com.quadanex.cleanrobot.ui.configuration.ActivityManualControl;
import com.quadanex.cleanrobot.utils.AppCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The cleaning jobs of the home screen (Control tab), with the robot stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeCleaningJobsTest {

    /**
     * Application context, used for string lookups, the connectivity service and the connectivity
     * broadcast.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Logs in to an account with one robot and waits for Home to show the robot's status. */
    private Activity home(String user) {
        // Each test passes its own user, so every account gets a distinct address; the user is
        // also the account's name argument.
        AppDriver.account(user + "@example.com", "secret12", user);
        Activity main = AppDriver.logIn(user + "@example.com", "secret12");
        // Returns only once both hold: the map view reports it is initialized and the status text
        // is no longer the offline string. Callers can then read the renderer straight away.
        assertTrue(AppDriver.waitFor(() -> map(main).isMapInitialized()
                && !text(main, R.id.home_status_text).equals(mContext.getString(R.string.home_status_offline)), 5000));
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static GlobalView map(Activity main) {
        // Assumes the map view is the first child of the home_map container; the cast fails if
        // anything else is placed at index 0.
        return (GlobalView) ((ViewGroup) main.findViewById(R.id.home_map)).getChildAt(0);
    }

    private static GlobalRender render(Activity main) {
        // Reads the private field mRender by reflection, so renaming that field breaks every map
        // check.
        return ReflectionHelpers.getField(map(main), "mRender");
    }

    /** Cells of the map's grid the robot has cleaned (room values from 60 up). */
    private static int cleanedCells(Activity main) {
        // Two reflective steps: the renderer's mGridMap, then that object's mGridData byte array.
        byte[] grid = ReflectionHelpers.getField(ReflectionHelpers.getField(render(main), "mGridMap"), "mGridData");
        int cleaned = 0;
        for (byte cell : grid) {
            // Java bytes are signed, so only values 60 to 127 count here; a cell stored as 0x90
            // reads as -112 and is not counted.
            cleaned += cell >= 60 ? 1 : 0;
        }
        return cleaned;
    }

    private static String status(Activity main) {
        return text(main, R.id.home_status_text);
    }

    private static String modeText(Activity main) {
        return text(main, R.id.home_clean_mode_text);
    }

    /** Opens the Home mode grid. */
    private static GridView modeGrid(Activity main) {
        // The click opens the mode dialog, and the 200 ms pass lets it appear before the latest
        // dialog is fetched.
        main.findViewById(R.id.home_clean_mode_image).performClick();
        AppDriver.pass(200);
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_clean_mode_grid_view);
    }

    /** Taps play and waits for the robot to clean in the given mode. */
    private void play(Activity main, int mode) {
        // The same view starts and pauses a clean (see the whole-clean test), so this only starts
        // one when the robot is idle.
        main.findViewById(R.id.home_iv_standby_layout).performClick();
        // mode is a string resource id, not a mode code; both the working status and the mode
        // label must match before the 3000 ms limit.
        assertTrue(AppDriver.waitFor(() -> status(main).equals(string(R.string.home_status_working))
                && modeText(main).equals(string(mode)), 3000));
    }

    /** Opens the screen that this one started, as the system does: this one pauses first. */
    private static Activity openOver(Activity below, Intent intent) {
        // Calls Activity.performPause by reflection so the lower screen gets onPause before the
        // new one is created, as on a device.
        ReflectionHelpers.callInstanceMethod(Activity.class, below, "performPause");
        return AppDriver.open(intent);
    }

    /** The top screen has finished: the one below takes its result and comes back to the front. */
    private static void backTo(Activity below, Intent started, Activity top) {
        assertTrue(top.isFinishing());
        // Hands the top screen's result code and intent to the lower one, which runs its
        // onActivityResult with the request that started the top screen.
        shadowOf(below).receiveResult(started, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        // The running task list is set to a single task whose top is the lower screen, so code
        // that asks which activity is on top sees it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = below.getComponentName();
        shadowOf((ActivityManager) below.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // performResume is called by reflection with arguments false and "back"; the 500 ms pass
        // then lets the resumed screen react.
        ReflectionHelpers.callInstanceMethod(Activity.class, below, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "back"));
        AppDriver.pass(500);
    }

    /** Holds a finger on the view at (x, y) for the given time. */
    private static void press(View view, float x, float y, long millis) {
        // Both events share one down time, as a real gesture does; the finger stays down for
        // millis, and the final 300 ms lets the app handle the lift.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        AppDriver.pass(millis);
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.pass(300);
    }

    private static GridView powerGrid(Activity main) {
        main.findViewById(R.id.home_power_mode_image).performClick();
        AppDriver.pass(200);
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_power_mode_grid_view);
    }

    private static void choose(GridView grid, int position) {
        // The view passed is null and the id equals the position, so the click listener can only
        // rely on the position.
        grid.performItemClick(null, position, position);
        AppDriver.pass(200);
    }

    /** The drawable resource an image view shows. */
    private static int icon(Activity main, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so it can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The icon of "twice" in the Home mode grid. */
    private static int twiceIcon(Activity main) {
        GridView grid = modeGrid(main);
        // Position 8 is the ninth grid entry, twice. A fresh item view is built from the adapter
        // with no recycled view, then the dialog is closed so it does not linger as the latest
        // dialog.
        ImageView image = grid.getAdapter().getView(8, null, grid).findViewById(R.id.item_mode_image);
        ShadowDialog.getLatestDialog().dismiss();
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The dialog in front says this; tap its OK. */
    private void confirm(int message) {
        tapDialog(message, R.id.dialog_positive_button);
    }

    /** The dialog in front says this; tap its Cancel. */
    private void dismiss(int message) {
        tapDialog(message, R.id.dialog_negative_button);
    }

    private void tapDialog(int message, int button) {
        // The 200 ms pass lets the dialog appear. The loop keeps the last showing dialog that has
        // a message view, so a later one wins over an earlier one.
        AppDriver.pass(200);
        // The app's own dialog in front (the native layer's loading dialogs come and go).
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown.isShowing() && shown.findViewById(R.id.dialog_text_message) != null ? shown : dialog;
        }
        assertNotNull(dialog);
        // Fails if the message differs, so a wrong dialog is caught before any button is tapped.
        assertEquals(string(message), ((TextView) dialog.findViewById(R.id.dialog_text_message)).getText().toString());
        dialog.findViewById(button).performClick();
        AppDriver.pass(200);
    }

    /** The robot beeped since the test began (the stand-in logs it). */
    private static boolean beeped(int did) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeStandIn")) {
            if (item.msg.equals("robot " + did + " beeps")) {
                return true;
            }
        }
        return false;
    }

    private String string(int id) {
        return mContext.getString(id);
    }

    private void network(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Up sets a connected Wi-Fi network as active, down sets no active network at all. The
        // broadcast then tells receivers to read it again, and the 500 ms pass lets them react.
        shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.pass(500);
    }

    @After
    public void closeApp() {
        // Closes every screen so the next test logs in from a fresh start.
        AppDriver.closeAll();
    }

    @Test
    public void seesTheRobotAndItsMapLive() {
        Activity main = home("live");
        assertEquals("live", text(main, R.id.home_tv_title));
        // A freshly logged-in robot starts out charging.
        assertEquals(string(R.string.home_status_charging), text(main, R.id.home_status_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_battery_layout).getVisibility());
        assertEquals("Home", text(main, R.id.home_map_name_text));

        GlobalRender render = render(main);
        List<String> rooms = new ArrayList<>();
        for (RoomTexture room : render.getRoomTextList()) {
            rooms.add(room.getNameText());
        }
        assertEquals(5, rooms.size());
        assertTrue(rooms.contains("Kitchen"));
        assertNotNull(render.getRobotPose());
        assertNotNull(render.getChargeBasePose());

        network(false);
        // The warning is checked only after 12 s with no network, not straight away.
        AppDriver.pass(12000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_rl_warn).getVisibility());
        assertEquals(string(R.string.fault_check_net_available), text(main, R.id.home_tv_warn_tip));
        network(true);
        // Only the 500 ms inside network(true) passes here, so the warning must clear within that
        // time.
        assertEquals(View.GONE, main.findViewById(R.id.home_rl_warn).getVisibility());
    }

    @Test
    public void startsPausesResumesAndFinishesAWholeHomeClean() {
        Activity main = home("whole");
        // The pose array is cloned so the comparison below uses the docked values even if the
        // renderer updates the same array.
        float[] docked = render(main).getRobotPose().clone();
        View play = main.findViewById(R.id.home_iv_standby_layout);
        play.performClick();
        assertTrue(AppDriver.waitFor(() -> status(main).equals(string(R.string.home_status_working)), 3000));
        assertEquals(string(R.string.home_pause), text(main, R.id.home_clean_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_clean_info_layout).getVisibility());
        AppDriver.pass(8000);
        // Either coordinate changing counts as movement.
        assertTrue(render(main).getRobotPose()[0] != docked[0] || render(main).getRobotPose()[1] != docked[1]);
        assertTrue(cleanedCells(main) > 0);
        // Kept so the area after pause and resume can be checked to have grown beyond the first
        // leg's value.
        String area = text(main, R.id.home_area_text);

        play.performClick();
        // Tapping the same view while working pauses, and the status goes back to online.
        assertTrue(AppDriver.waitFor(() -> status(main).equals(string(R.string.home_status_online)), 3000));
        assertEquals(string(R.string.home_clean), text(main, R.id.home_clean_text));
        play.performClick();
        assertTrue(AppDriver.waitFor(() -> status(main).equals(string(R.string.home_status_working)), 3000));
        // runSeconds polls for up to 120 seconds; area is parsed as a float and time as an
        // integer, so a non-numeric text fails the test.
        assertTrue(AppDriver.runSeconds(() -> Float.parseFloat(text(main, R.id.home_area_text)) > Float.parseFloat(area)
                && Integer.parseInt(text(main, R.id.home_time_text)) > 0, 120));

        // The robot finishes, returns and charges; the run is in the records.
        assertTrue(AppDriver.runSeconds(() -> status(main).equals(string(R.string.home_status_charging)), 900));
        // After the tap, the record list must exist and hold exactly one entry, the single run.
        main.findViewById(R.id.main_activity_layout).performClick();
        assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.record_list_view) != null
                && ((ListView) main.findViewById(R.id.record_list_view)).getCount() == 1, 3000));
    }

    @Test
    public void choosesACleaningModeOnTheGridAndInConfiguration() {
        Activity main = home("modes");
        // Configuration (home gear) -> mode -> scrubbing, back to Home, play.
        main.findViewById(R.id.home_iv_configuration_layout).performClick();
        // nextStarted returns the intent the screen started within 1000 ms; it is both opened and
        // later passed to backTo as the request.
        Intent toConfiguration = AppDriver.nextStarted(main, 1000);
        Activity configuration = openOver(main, toConfiguration);
        configuration.findViewById(R.id.configuration_rl_mode).performClick();
        Intent toModes = AppDriver.nextStarted(configuration, 1000);
        Activity modes = openOver(configuration, toModes);
        ((ListView) modes.findViewById(R.id.configuration_select_list_view)).performItemClick(null, 3, 3);
        modes.findViewById(R.id.title_back).performClick();
        assertTrue(AppDriver.waitFor(modes::isFinishing, 3000));
        backTo(configuration, toModes, modes);
        assertEquals(string(R.string.home_mode_scrubbing), text(configuration, R.id.configuration_tv_auto));
        configuration.findViewById(R.id.title_back).performClick();
        backTo(main, toConfiguration, configuration);
        // Home picks up the mode chosen in Configuration once resumed, and choosing a mode does
        // not start a clean: the status is still charging.
        assertTrue(AppDriver.waitFor(() -> modeText(main).equals(string(R.string.home_mode_scrubbing)), 3000));
        assertEquals(string(R.string.home_status_charging), status(main));
        play(main, R.string.home_mode_scrubbing);

        // The grid shows the modes in the order its taps act on.
        GridView grid = modeGrid(main);
        List<String> labels = new ArrayList<>();
        // Each item view is built from the adapter to read its label, because the grid is never
        // laid out on screen.
        for (int i = 0; i < grid.getCount(); i++) {
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_mode_text)).getText().toString());
        }
        assertEquals(Arrays.asList(string(R.string.home_mode_auto), string(R.string.home_mode_edge),
                string(R.string.home_mode_spiral), string(R.string.home_mode_scrubbing), string(R.string.home_mode_area),
                string(R.string.home_mode_virtual_wall), string(R.string.home_mode_spot), string(R.string.home_mode_manual),
                string(R.string.home_mode_twice)), labels);
        int[] idleModes = {R.string.home_mode_edge, R.string.home_mode_spiral, R.string.home_mode_scrubbing};
        // Positions 1 to 3 are edge, spiral and scrubbing. Choosing one while working switches the
        // label and stops the robot, so the status goes back to online before play starts it
        // again.
        for (int i = 0; i < idleModes.length; i++) {
            int mode = idleModes[i];
            modeGrid(main).performItemClick(null, i + 1, i + 1);
            assertTrue(AppDriver.waitFor(() -> modeText(main).equals(string(mode))
                    && status(main).equals(string(R.string.home_status_online)), 3000));
            play(main, mode);
        }
        int[] editModes = {R.string.home_mode_area, R.string.home_mode_virtual_wall, R.string.home_mode_spot};
        for (int i = 0; i < editModes.length; i++) {
            int mode = editModes[i];
            // Positions 4 to 6 are area, virtual wall and spot; after each one the robot must not
            // be working, with a 5000 ms limit.
            modeGrid(main).performItemClick(null, i + 4, i + 4);
            assertTrue(AppDriver.waitFor(() -> modeText(main).equals(string(mode))
                    && !status(main).equals(string(R.string.home_status_working)), 5000));
        }
        // Position 7, manual, starts the manual control screen instead of changing the label.
        modeGrid(main).performItemClick(null, 7, 7);
        Intent manual = AppDriver.nextStarted(main, 3000);
        assertEquals(ActivityManualControl.class.getName(), manual.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void drivesTheRobotByHand() {
        Activity main = home("hand");
        float[] docked = render(main).getRobotPose().clone();
        // Position 7 of the grid opens manual control.
        modeGrid(main).performItemClick(null, 7, 7);
        Intent toManual = AppDriver.nextStarted(main, 3000);
        Activity manual = openOver(main, toManual);
        holdBack(manual);
        // A press the system takes over (cancel, not a finger-up) stops the robot as well.
        View joystick = manual.findViewById(R.id.control_view);
        long down = SystemClock.uptimeMillis();
        // The finger goes down at the joystick's horizontal centre, 30 px above its bottom edge,
        // the same point holdBack uses.
        joystick.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f, joystick.getHeight() - 30f, 0));
        AppDriver.pass(600);
        // The cancel comes 600 ms after the down and carries coordinates 0, 0.
        joystick.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        AppDriver.pass(1500);
        String sent = null;
        // Keeps the last message of this tag that starts with "OnClickListener", so the command
        // logged after the cancel must be the final one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ActivityManualControl")) {
            sent = item.msg.startsWith("OnClickListener") ? item.msg : sent;
        }
        assertEquals("OnClickListener : -2", sent);
        manual.findViewById(R.id.title_back).performClick();
        assertTrue(AppDriver.waitFor(manual::isFinishing, 3000));
        backTo(main, toManual, manual);
        // Measured once the robot is back on Home, and kept as the baseline for the second drive.
        float driven = cellsDriven(main, docked);
        // Held for 1.6 s, "back" went out every 500 ms, away from the dock (three cells a time).
        assertTrue(driven > 6);

        // Configuration -> mode -> manual drives it too.
        main.findViewById(R.id.home_iv_configuration_layout).performClick();
        Intent toConfiguration = AppDriver.nextStarted(main, 1000);
        Activity configuration = openOver(main, toConfiguration);
        configuration.findViewById(R.id.configuration_rl_mode).performClick();
        Intent toModes = AppDriver.nextStarted(configuration, 1000);
        Activity modes = openOver(configuration, toModes);
        ((ListView) modes.findViewById(R.id.configuration_select_list_view)).performItemClick(null, 7, 7);
        toManual = AppDriver.nextStarted(modes, 1000);
        manual = openOver(modes, toManual);
        holdBack(manual);
        // Each back press finishes one screen, and backTo resumes the one below it, unwinding
        // three levels to Home.
        manual.onBackPressed();
        backTo(modes, toManual, manual);
        modes.onBackPressed();
        backTo(configuration, toModes, modes);
        configuration.onBackPressed();
        backTo(main, toConfiguration, configuration);
        // The second drive must add more than six cells on top of the first; the robot stays
        // online, not working.
        assertTrue(AppDriver.waitFor(() -> cellsDriven(main, docked) > driven + 6, 3000));
        assertEquals(string(R.string.home_status_online), status(main));
    }

    /** Holds the joystick's "back" for 1.6 s. */
    private static void holdBack(Activity manual) {
        View joystick = manual.findViewById(R.id.control_view);
        // The screen shows the joystick (it finds its centre when drawn).
        joystick.draw(new Canvas(Bitmap.createBitmap(joystick.getWidth(), joystick.getHeight(), Bitmap.Config.ARGB_8888)));
        // Held for 1600 ms at the bottom of the joystick.
        press(joystick, joystick.getWidth() / 2f, joystick.getHeight() - 30f, 1600);
    }

    /** Cells the robot has moved along x on the Home map since the given pose. */
    private static float cellsDriven(Activity main, float[] from) {
        float[] area = render(main).getValidArea();
        // The x movement since the given pose is divided by area[2] / area[4], the size of one
        // cell by this formula. For example, a move of 0.3 with that ratio at 0.05 gives 6 cells;
        // a move toward smaller x gives a negative count.
        return (render(main).getRobotPose()[0] - from[0]) / (area[2] / area[4]);
    }

    @Test
    public void setsSuctionWaterAndTwice() {
        Activity main = home("prefs");
        // Position 3 of the power grid is turbo.
        choose(powerGrid(main), 3);
        assertTrue(AppDriver.waitFor(() -> icon(main, R.id.home_power_mode_image) == R.drawable.ic_turbo_grey, 3000));
        main.findViewById(R.id.home_water_image).performClick();
        // The water dialog reuses the power grid's layout id; position 3 gives the third drop
        // level.
        choose(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_power_mode_grid_view), 3);
        assertTrue(AppDriver.waitFor(() -> icon(main, R.id.home_water_image) == R.drawable.ic_drop_3_grey, 3000));
        // Suction goes back to position 2 and the mode to edge before twice is chosen, since the
        // refusal test shows twice is refused with turbo or in auto.
        choose(powerGrid(main), 2);
        modeGrid(main).performItemClick(null, 1, 1);
        assertTrue(AppDriver.waitFor(() -> modeText(main).equals(string(R.string.home_mode_edge)), 3000));
        modeGrid(main).performItemClick(null, 8, 8);
        confirm(R.string.home_dialog_clean_twice);
        // Each poll reopens the mode grid to read the twice icon.
        assertTrue(AppDriver.waitFor(() -> twiceIcon(main) == R.drawable.ic_twice_blue, 3000));

        // The same from Configuration (home gear).
        main.findViewById(R.id.home_iv_configuration_layout).performClick();
        Intent toConfiguration = AppDriver.nextStarted(main, 1000);
        Activity configuration = openOver(main, toConfiguration);
        // Configuration shows the water level and the twice setting chosen on Home.
        assertEquals(string(R.string.home_mode_water_high), text(configuration, R.id.configuration_tv_water_level));
        assertTrue(((Switch) configuration.findViewById(R.id.configuration_twice_switch)).isChecked());
        configuration.findViewById(R.id.configuration_rl_eco).performClick();
        assertTrue(AppDriver.waitFor(() -> text(configuration, R.id.configuration_tv_suction_power)
                .equals(string(R.string.home_mode_eco)), 3000));
        configuration.findViewById(R.id.configuration_rl_water_1).performClick();
        assertTrue(AppDriver.waitFor(() -> text(configuration, R.id.configuration_tv_water_level)
                .equals(string(R.string.home_mode_water_low)), 3000));
        Switch twice = configuration.findViewById(R.id.configuration_twice_switch);
        // Switching twice off needs no confirmation; switching it on shows the twice dialog first.
        twice.performClick();
        assertTrue(AppDriver.waitFor(() -> !twice.isChecked(), 3000));
        twice.performClick();
        confirm(R.string.home_dialog_clean_twice);
        assertTrue(AppDriver.waitFor(twice::isChecked, 3000));
        configuration.onBackPressed();
        backTo(main, toConfiguration, configuration);
        // Home shows the suction and water chosen in Configuration once it is resumed.
        assertTrue(AppDriver.waitFor(() -> icon(main, R.id.home_power_mode_image) == R.drawable.ic_eco_grey
                && icon(main, R.id.home_water_image) == R.drawable.ic_drop_1_grey, 3000));
    }

    @Test
    public void refusesWaterWithoutTankOrMopAndTwiceWithTurbo() {
        Activity main = home("refuse");
        // Twice does not go with auto mode nor with turbo suction, and the note says so.
        String note = string(R.string.home_mode_not_compatible);
        assertTrue(note.contains(string(R.string.home_mode_twice)) && note.contains(string(R.string.home_mode_turbo)));
        // The robot starts in auto mode, so twice is refused there.
        modeGrid(main).performItemClick(null, 8, 8);
        confirm(R.string.home_mode_not_compatible);
        modeGrid(main).performItemClick(null, 1, 1);
        assertTrue(AppDriver.waitFor(() -> modeText(main).equals(string(R.string.home_mode_edge)), 3000));
        choose(powerGrid(main), 3);
        assertTrue(AppDriver.waitFor(() -> icon(main, R.id.home_power_mode_image) == R.drawable.ic_turbo_grey, 3000));
        // Edge mode with turbo suction still refuses twice.
        modeGrid(main).performItemClick(null, 8, 8);
        confirm(R.string.home_mode_not_compatible);
        // Position 2 of the power grid is normal, as the final icon check confirms.
        choose(powerGrid(main), 2);
        modeGrid(main).performItemClick(null, 8, 8);
        confirm(R.string.home_dialog_clean_twice);
        assertTrue(AppDriver.waitFor(() -> twiceIcon(main) == R.drawable.ic_twice_blue, 3000));
        // With twice on, choosing turbo is refused and suction stays normal, checked after 2 s.
        choose(powerGrid(main), 3);
        confirm(R.string.home_mode_not_compatible);
        AppDriver.pass(2000);
        assertEquals(R.drawable.ic_normal_grey, icon(main, R.id.home_power_mode_image));

        // Without the mop, water cannot be set on Home nor in Configuration.
        RobotStandIn.fitParts(AppCache.did, 2, 0);
        AppDriver.pass(1500);
        main.findViewById(R.id.home_water_image).performClick();
        confirm(R.string.home_install_water_tank_mop);
        main.findViewById(R.id.home_iv_configuration_layout).performClick();
        Activity configuration = openOver(main, AppDriver.nextStarted(main, 1000));
        AppDriver.pass(1000);
        // A refused water level leaves Configuration showing water off.
        configuration.findViewById(R.id.configuration_rl_water_2).performClick();
        confirm(R.string.home_install_water_tank_mop);
        assertEquals(string(R.string.home_mode_off), text(configuration, R.id.configuration_tv_water_level));
    }

    @Test
    public void sendsTheRobotHomeAndCancels() {
        Activity main = home("dock");
        View dock = main.findViewById(R.id.home_iv_charge_layout);
        // While the robot charges, the dock button takes no clicks; after 3 s of working it does.
        assertFalse(dock.isClickable());
        main.findViewById(R.id.home_iv_standby_layout).performClick();
        assertTrue(AppDriver.waitFor(() -> status(main).equals(string(R.string.home_status_working)), 3000));
        AppDriver.pass(3000);
        assertTrue(dock.isClickable());
        dock.performClick();
        // Cancelling the dialog leaves the robot working with no warning bar.
        dismiss(R.string.home_dialog_charge_ok);
        AppDriver.pass(1000);
        assertEquals(string(R.string.home_status_working), status(main));
        assertEquals(View.GONE, main.findViewById(R.id.home_rl_warn).getVisibility());
        dock.performClick();
        confirm(R.string.home_dialog_charge_ok);
        // Once sent home, the warning bar's tip shows the recharge status.
        assertTrue(AppDriver.waitFor(() -> text(main, R.id.home_tv_warn_tip).equals(string(R.string.home_status_recharge)), 3000));
        dock.performClick();
        // Tapping dock again while the robot heads home asks whether to cancel; confirming brings
        // it back to online and clears the warning.
        confirm(R.string.home_dialog_charge_cancel);
        assertTrue(AppDriver.waitFor(() -> status(main).equals(string(R.string.home_status_online)), 3000));
        assertEquals(View.GONE, main.findViewById(R.id.home_rl_warn).getVisibility());
        dock.performClick();
        confirm(R.string.home_dialog_charge_ok);
        // Sent home once more, the robot must be charging within 120 seconds, and the dock button
        // takes no clicks again.
        assertTrue(AppDriver.runSeconds(() -> status(main).equals(string(R.string.home_status_charging)), 120));
        assertFalse(dock.isClickable());
    }

    @Test
    public void findsTheRobot() {
        Activity main = home("find");
        View find = main.findViewById(R.id.home_find_image);
        assertTrue(find.isClickable());
        find.performClick();
        AppDriver.pass(1000);
        assertTrue(beeped(AppCache.did));
    }

    @Test
    public void rebuildsTheMapFromTheNewMapButton() {
        Activity main = home("rebuild");
        View newMap = main.findViewById(R.id.home_add_new_map_layout);
        // The new-map button shows on Home without any setup.
        assertEquals(View.VISIBLE, newMap.getVisibility());
        newMap.performClick();
        confirm(R.string.home_map_new);
        // 3522, then the robot explores from scratch; the explored map waits to be saved.
        assertTrue(AppDriver.waitFor(() -> status(main).equals(string(R.string.home_status_working)), 3000));
        // Polls for up to 900 seconds for a showing dialog whose message is the save-new-map
        // summary.
        assertTrue(AppDriver.runSeconds(() -> {
            Dialog save = ShadowDialog.getLatestDialog();
            return save != null && save.isShowing() && save.findViewById(R.id.dialog_text_message) != null
                    && string(R.string.clean_plan_save_new_map_summery_2).equals(
                    ((TextView) save.findViewById(R.id.dialog_text_message)).getText().toString());
        }, 900));
    }
}
