/*
 * Drives the Schedule and Activity tabs end to end under Robolectric: creating, editing, switching
 * off and deleting weekly or one-off schedules, and listing, viewing and deleting clean records.
 * Each test logs in to a one-robot account and works on the fragment added last, which front takes
 * as the screen in view. Taps are followed by short passes of simulated time so the robot's
 * answers update the lists. Time pickers, swipes and dialogs are driven by walking views, sending
 * touch events and pressing the latest dialog's positive button. Records come from cleans started
 * on Home and waited out until the robot reports charging.
 */
package com.quadanex.cleanrobot.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bigkoo.pickerview.view.WheelColumn;
import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Weekly schedules (Schedule tab) and clean records (Activity tab), with the robot stand-in
 * answering.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRecordJobsTest {

    /** Logs in to an account with one robot; Home has shown its maps. */
    private static ActivityMain main(String user) {
        // Email and robot name are both built from the user string, so each test works on its own
        // account.
        AppDriver.account(user + "@example.com", "secret12", user);
        Activity front = AppDriver.logIn(user + "@example.com", "secret12");
        assertTrue(front.toString(), front instanceof ActivityMain);
        // The three-second pass lets Home receive its maps before the tabs are used.
        AppDriver.pass(3000);
        return (ActivityMain) front;
    }

    /** The screen in front: the fragment shown last. */
    private static View front(ActivityMain main) {
        // Takes the last fragment in the manager's list, relying on the most recently added one
        // being the one in view.
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getView();
    }

    private static void tap(View view) {
        view.performClick();
        // Half a second covers most screen changes; slower requests add their own pass afterwards.
        AppDriver.pass(500);
    }

    private static void tap(ActivityMain main, int id) {
        tap(front(main).findViewById(id));
    }

    private static void confirm() {
        // Presses the positive button of whichever dialog was created last.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button));
    }

    private static String text(View view, int id) {
        // Texts are trimmed, so surrounding spaces in the layouts never reach the comparisons.
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    private static ListView list(ActivityMain main, int id) {
        return front(main).findViewById(id);
    }

    /** On a select screen, taps the rows whose tick must change so that just these are ticked, then saves. */
    private static void pick(ActivityMain main, String... names) {
        // Tick state is read from a freshly built row: a row counts as ticked when its check image
        // has a drawable.
        ListView list = list(main, R.id.schedule_select_list_view);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            boolean ticked = ((ImageView) row.findViewById(R.id.item_select_check_image)).getDrawable() != null;
            // Only rows whose state differs from the wanted one are clicked, so with no names
            // every tick is cleared, as the one-off schedule below needs.
            if (ticked != Arrays.asList(names).contains(text(row, R.id.item_select_name_text))) {
                list.performItemClick(row, i, i);
            }
        }
        // Select screens save through the view with the modify_password_save_image id.
        tap(main, R.id.modify_password_save_image);
    }

    private static void views(View view, List<View> out) {
        // Collects the view and all its descendants depth first, parent before children.
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Opens the time picker, turns its wheels to the time and taps OK. */
    private static void pickTime(ActivityMain main, int hour, int minute) {
        tap(main, R.id.add_new_rl_schedule_time);
        List<View> all = new ArrayList<>();
        // The picker lives in the latest dialog's window, so its whole decor tree is searched.
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), all);
        List<WheelColumn> wheels = new ArrayList<>();
        Button ok = null;
        for (View view : all) {
            if (view instanceof WheelColumn) {
                wheels.add((WheelColumn) view);
            } else if (view instanceof Button && ((Button) view).getText().toString().equals(main.getString(android.R.string.ok))) {
                ok = (Button) view;
            }
        }
        // The first wheel found is taken as hours and the second as minutes, so the tree order
        // decides which is which.
        wheels.get(0).setValue(hour);
        wheels.get(1).setValue(minute);
        tap(ok);
    }

    /** Drags a list row to the left, as a finger opens its delete button. */
    private static void swipe(View row) {
        // The touch starts 10 px in from the right edge, at mid-height.
        long t = SystemClock.uptimeMillis();
        float x = row.getWidth() - 10;
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves, 40 px and 10 ms apart: for a 500 px row the finger goes from x=490 to 290
        // and lifts there at 60 ms.
        for (int i = 1; i <= 5; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 200, y, 0));
        AppDriver.pass(200);
    }

    private static boolean homeStatus(ActivityMain main, int status) {
        return ((TextView) main.findViewById(R.id.home_status_text)).getText().toString().equals(main.getString(status));
    }

    /** Home play; with stopAfter > 0 the dock button sends the robot back after that many seconds. */
    private static void clean(ActivityMain main, int stopAfter) {
        main.findViewById(R.id.home_iv_standby_layout).performClick();
        assertTrue(AppDriver.waitFor(() -> homeStatus(main, R.string.home_status_working), 3000));
        // With stopAfter 0 the robot cleans until it goes back by itself; otherwise the seconds
        // run first, then the dock button and its confirmation.
        if (stopAfter > 0) {
            // A condition that never holds keeps runSeconds going for the full stopAfter seconds.
            AppDriver.runSeconds(() -> false, stopAfter);
            main.findViewById(R.id.home_iv_charge_layout).performClick();
            AppDriver.pass(300);
            confirm();
        }
        // Both paths end once Home shows charging, with a 600-second limit.
        assertTrue(AppDriver.runSeconds(() -> homeStatus(main, R.string.home_status_charging), 600));
    }

    private static String summary(View screen) {
        // Edit screen fields joined with | in screen order, ending with the twice switch, e.g.
        // 07:30|Mon Wed Fri|Old map|...|true.
        return text(screen, R.id.add_new_schedule_time_text) + "|" + text(screen, R.id.add_new_rl_schedule_repeat_text)
                + "|" + text(screen, R.id.add_new_tv_map) + "|" + text(screen, R.id.add_new_tv_plan)
                + "|" + text(screen, R.id.add_new_tv_auto) + "|" + text(screen, R.id.add_new_tv_suction_power)
                + "|" + text(screen, R.id.add_new_tv_water_level)
                + "|" + ((Switch) screen.findViewById(R.id.add_new_twice_switch)).isChecked();
    }

    private static String row(View row) {
        // List row fields joined the same way; rows show 7:30 unpadded where the edit screen shows
        // 07:30.
        return text(row, R.id.plan_item_time_text) + "|" + text(row, R.id.plan_clean_repeat_text)
                + "|" + text(row, R.id.plan_clean_map_text) + "|" + text(row, R.id.plan_clean_plan_text)
                + "|" + ((Switch) row.findViewById(R.id.plan_item_switch)).isChecked();
    }

    @After
    public void closeApp() {
        AppDriver.closeAll();
    }

    @Test
    public void addsEditsSwitchesAndDeletesAWeeklySchedule() {
        ActivityMain main = main("weekly");
        tap(main.findViewById(R.id.main_schedule_layout));
        // A new account has no schedules.
        assertEquals(0, list(main, R.id.schedule_plans_list_view).getCount());

        tap(main, R.id.schedule_add_image);
        pickTime(main, 7, 30);
        // Indices 0, 2 and 4 of repeat_weeks are picked; the summary below expects them to read
        // Mon Wed Fri.
        String[] every = main.getResources().getStringArray(R.array.repeat_weeks);
        tap(main, R.id.add_new_rl_schedule_repeat);
        pick(main, every[0], every[2], every[4]);
        tap(main, R.id.add_new_rl_map);
        pick(main, "Old map");
        tap(main, R.id.add_new_rl_plan);
        pick(main, main.getString(R.string.home_whole_cleaning));
        tap(main, R.id.add_new_rl_mode);
        pick(main, main.getString(R.string.home_mode_edge));
        // Turbo suction and the second water level are set by tapping their rows directly, with no
        // select screen.
        tap(main, R.id.add_new_rl_turbo);
        tap(main, R.id.add_new_rl_water_2);
        tap(main, R.id.add_new_twice_switch);
        String added = "07:30|Mon Wed Fri|Old map|" + main.getString(R.string.home_whole_cleaning) + "|"
                + main.getString(R.string.home_mode_edge) + "|" + main.getString(R.string.home_mode_turbo) + "|"
                + main.getString(R.string.home_mode_water_medium) + "|true";
        // Every choice must show on the edit screen before saving.
        assertEquals(added, summary(front(main)));
        tap(main, R.id.schedule_add_save_image);
        AppDriver.pass(1000);

        // The robot lists back what it decoded from the 26 bytes: the row, and the edit screen.
        ListView list = list(main, R.id.schedule_plans_list_view);
        assertEquals(1, list.getCount());
        // The row shows the map after the home_map label and a colon, and its switch is on for a
        // new schedule.
        assertEquals("7:30|Mon Wed Fri|" + main.getString(R.string.home_map) + ": Old map|"
                + main.getString(R.string.home_whole_cleaning) + "|true", row(list.getChildAt(0)));
        tap(list.getChildAt(0).findViewById(R.id.plan_item_layout));
        // Reopening the row shows the exact summary saved, so every field survives the round trip
        // through the robot.
        assertEquals(added, summary(front(main)));

        // No day ticked: a one-off on the next 08:15, under the same order id.
        pickTime(main, 8, 15);
        // Editing the opened schedule keeps the same order; pick with no names clears all days.
        tap(main, R.id.add_new_rl_schedule_repeat);
        pick(main);
        tap(main, R.id.schedule_add_save_image);
        AppDriver.pass(1000);
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so day is 0 for Sunday; at or past 08:15 the
        // one-off falls on the next day.
        int day = now.get(Calendar.DAY_OF_WEEK) - 1;
        if (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= 8 * 60 + 15) {
            day = (day + 1) % 7;
        }
        // (day + 6) % 7 turns a Sunday-first index into a Monday-first one: on Friday at 09:00
        // DAY_OF_WEEK is 6, day becomes 5 and then 6 after the time check, and the index is 5.
        String next = main.getResources().getStringArray(R.array.weeks)[(day + 6) % 7];
        assertEquals(1, list.getCount());
        // Only the start of the row is compared, since the rest does not depend on the day.
        assertTrue(row(list.getChildAt(0)), row(list.getChildAt(0)).startsWith("8:15|" + next + "|"));

        // Tapping the switch row disables the schedule; the list is read again after a second.
        tap(list.getChildAt(0).findViewById(R.id.plan_item_switch_layout));
        AppDriver.pass(1000);
        assertFalse(((Switch) list.getChildAt(0).findViewById(R.id.plan_item_switch)).isChecked());

        // The delete button appears only after the row is swiped open.
        swipe(list.getChildAt(0));
        tap(list.getChildAt(0).findViewById(R.id.item_delete_record));
        confirm();
        AppDriver.pass(1000);
        // With no schedules left, the empty layout shows and the list is hidden.
        assertEquals(View.VISIBLE, front(main).findViewById(R.id.schedule_no_plans_layout).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aNewScheduleKeepsItsWaterLevelAndGoesWithItsMap() {
        ActivityMain main = main("water");
        tap(main.findViewById(R.id.main_schedule_layout));
        tap(main, R.id.schedule_add_image);
        pickTime(main, 9, 0);
        tap(main, R.id.add_new_rl_map);
        pick(main, "Old map");
        // The water level is whatever the new screen shows by default; the check is that saving
        // and reopening keep it.
        String shown = text(front(main), R.id.add_new_tv_water_level);
        tap(main, R.id.schedule_add_save_image);
        AppDriver.pass(1000);
        tap(list(main, R.id.schedule_plans_list_view).getChildAt(0).findViewById(R.id.plan_item_layout));
        assertEquals(shown, text(front(main), R.id.add_new_tv_water_level));
        tap(main, R.id.schedule_add_save_image);
        AppDriver.pass(1000);

        // "Old map" is deleted from Home's map list: the robot drops its schedule, and the tab shows none.
        tap(main.findViewById(R.id.main_control_layout));
        tap(main.findViewById(R.id.home_map_name_layout));
        ListView maps = main.findViewById(R.id.map_plan_select_list_view);
        // Waits for the map list to show two rows before opening the second one's delete.
        assertTrue(AppDriver.waitFor(() -> maps.getChildCount() == 2, 5000));
        // slideOpen opens row 1 so that its delete control can be tapped.
        tap(AppDriver.slideOpen(maps, 1).findViewById(R.id.item_select_delete));
        confirm();
        AppDriver.pass(1000);
        tap(main, R.id.title_back);
        tap(main.findViewById(R.id.main_schedule_layout));
        AppDriver.pass(1000);
        // The empty layout shows because the robot no longer reports a schedule on the deleted
        // map.
        assertEquals(View.VISIBLE, main.findViewById(R.id.schedule_no_plans_layout).getVisibility());
    }

    @Test
    public void showsPastCleansAndTheirMaps() {
        ActivityMain main = main("records");
        // Cleans until the robot goes back by itself, so exactly one record exists.
        clean(main, 0);
        tap(main.findViewById(R.id.main_activity_layout));
        AppDriver.pass(500);

        ListView list = list(main, R.id.record_list_view);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        // The record date is today in yyyy-MM-dd, in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(row, R.id.record_item_tv_clean_date));
        String area = text(row, R.id.record_item_area_text);
        String minutes = text(row, R.id.record_item_time_text);
        assertNotEquals("0", area);
        assertNotEquals("0", minutes);

        tap(row.findViewById(R.id.record_item_layout));
        AppDriver.pass(1000);
        View detail = front(main);
        // The detail line joins area and minutes as read from the row: 12 and 30 would give "12 m²
        // 30 min", with two spaces.
        assertEquals(area + " m\u00B2  " + minutes + " min", text(detail, R.id.record_detail_area_time_text));
        assertEquals("Home", text(detail, R.id.record_detail_map_text));
        assertEquals(main.getString(R.string.clean_record_cleaning_completed), text(detail, R.id.detail_tv_clean_text));
        BitmapDrawable map = (BitmapDrawable) ((ImageView) detail.findViewById(R.id.record_detail_map_image)).getDrawable();
        // The map picture must be a real bitmap wider and taller than one pixel.
        assertTrue(map.getBitmap().getWidth() > 1 && map.getBitmap().getHeight() > 1);

        // The record is deleted from another phone while this one shows Home; back on the
        // Activity tab its row is tapped before the list refreshes. The robot refuses the picture,
        // and after a few asks the loading dialog closes, well before its 10 s timeout.
        tap(main, R.id.title_back);
        tap(main.findViewById(R.id.main_control_layout));
        // The range 0 to Integer.MAX_VALUE covers every record time, so all records are deleted on
        // the robot.
        NativeCaller.DeleteCleanRecordByTime(0, Integer.MAX_VALUE);
        AppDriver.pass(500);
        main.findViewById(R.id.main_activity_layout).performClick();
        // row still refers to the view read before the deletion, so the tap goes through the list
        // as it stood.
        row.findViewById(R.id.record_item_layout).performClick();
        AppDriver.pass(3000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deletesRecordsOneByOneAndAll() {
        ActivityMain main = main("delrec");
        // Each clean is stopped after 4 seconds, giving three separate records.
        for (int i = 0; i < 3; i++) {
            clean(main, 4);
        }
        tap(main.findViewById(R.id.main_activity_layout));
        AppDriver.pass(500);
        ListView list = list(main, R.id.record_list_view);
        assertEquals(3, list.getCount());

        // The first record is removed from its detail screen.
        tap(list.getChildAt(0).findViewById(R.id.record_item_layout));
        AppDriver.pass(1000);
        tap(main, R.id.record_detail_delete_image);
        confirm();
        AppDriver.pass(1000);
        // The list is looked up again after returning from the detail screen.
        list = list(main, R.id.record_list_view);
        assertEquals(2, list.getCount());

        // The second of the two remaining rows is removed by swipe.
        swipe(list.getChildAt(1));
        tap(list.getChildAt(1).findViewById(R.id.item_delete_record));
        confirm();
        AppDriver.pass(1000);
        assertEquals(1, list.getCount());

        // Clear removes the last record after a single confirmation.
        tap(main, R.id.record_clear_text);
        confirm();
        AppDriver.pass(1000);
        assertEquals(View.VISIBLE, front(main).findViewById(R.id.record_none_layout).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
