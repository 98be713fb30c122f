package com.quadanex.cleanrobot.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/**
 * Robot management, robot settings and upgrades, from Profile → Robots → a robot.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotSettingsJobsTest {

    private Activity mMain;

    /** Logs in with an account holding these robots and opens Profile → Robots. */
    private DevicesFragment robots(String email, String... names) {
        long t0 = System.currentTimeMillis();
        AppDriver.account(email, "secret1", names);
        System.out.println("account " + (System.currentTimeMillis() - t0));
        mMain = AppDriver.logIn(email, "secret1");
        System.out.println("login " + (System.currentTimeMillis() - t0));
        assertTrue(mMain instanceof ActivityMain);
        mMain.findViewById(R.id.main_profile_layout).performClick();
        AppDriver.pass(1000);
        shown(ProfileFragment.class).getView().findViewById(R.id.profile_robots_layout).performClick();
        AppDriver.pass(1000);
        System.out.println("robots " + (System.currentTimeMillis() - t0));
        return shown(DevicesFragment.class);
    }

    /** Taps the robot of this name in the Robots list and waits for its settings to load. */
    private SettingsFragment open(DevicesFragment list, String name) {
        ListView rows = list.getView().findViewById(R.id.devices_list_view);
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView robot = rows.getChildAt(i).findViewById(R.id.devices_name_text);
            if (name.equals(robot.getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.devices_item_layout).performClick();
            }
        }
        AppDriver.pass(1500);
        return shown(SettingsFragment.class);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) mMain).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && !fragment.isHidden()) {
                return (T) fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static Switch toggle(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /** Taps a row of the screen and lets the replies come. */
    private static void tap(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        AppDriver.pass(1000);
    }

    /** Taps OK on the dialog in front and lets the replies come; returns the dialog's message. */
    private static String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.dialog_text_message)).getText().toString();
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        AppDriver.pass(1000);
        return message;
    }

    private String string(int id, Object... args) {
        return mMain.getString(id, args);
    }

    @Test
    public void robotSettingsShowAndChange() {
        SettingsFragment settings = open(robots("settings@example.com", "Kitchen"), "Kitchen");
        assertEquals("Kitchen", text(settings, R.id.settings_device_name_text));
        assertTrue(text(settings, R.id.settings_device_id_text).startsWith("RB"));
        assertEquals("V3.6.20", text(settings, R.id.setting_firmware_upgrade_text));
        assertEquals("GMT", text(settings, R.id.settings_sync_time_text));
        assertTrue(toggle(settings, R.id.setting_quiet_switch).isChecked());
        assertFalse(toggle(settings, R.id.setting_carpet_turbo_switch).isChecked());
        assertTrue(toggle(settings, R.id.setting_memory_map_switch).isChecked());

        TimeZone home = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            tap(settings, R.id.setting_sync_time_layout);
            assertEquals(string(R.string.setting_sync_time_current, "GMT+05:30"), confirm());
            assertEquals("GMT+05:30", text(settings, R.id.settings_sync_time_text));
        } finally {
            TimeZone.setDefault(home);
        }

        tap(settings, R.id.setting_quiet_switch_layout);
        assertFalse(toggle(settings, R.id.setting_quiet_switch).isChecked());
        tap(settings, R.id.setting_carpet_turbo_layout);
        assertTrue(toggle(settings, R.id.setting_carpet_turbo_switch).isChecked());
        tap(settings, R.id.setting_memory_map_switch_layout);
        assertFalse(toggle(settings, R.id.setting_memory_map_switch).isChecked());

        // The screen reloads from what the robot now reports.
        mMain.onBackPressed();
        AppDriver.pass(1000);
        settings = open(shown(DevicesFragment.class), "Kitchen");
        assertFalse(toggle(settings, R.id.setting_quiet_switch).isChecked());
        assertTrue(toggle(settings, R.id.setting_carpet_turbo_switch).isChecked());
        assertFalse(toggle(settings, R.id.setting_memory_map_switch).isChecked());

        tap(settings, R.id.setting_quiet_switch_layout);
        assertEquals(string(R.string.setting_quiet_tip), confirm());
        assertTrue(toggle(settings, R.id.setting_quiet_switch).isChecked());

        tap(settings, R.id.setting_reset_map_layout);
        assertEquals(string(R.string.home_reset_map), confirm());
        assertEquals(string(R.string.set_success), ShadowToast.getTextOfLatestToast());

        // Find my robot: the spinner shows until the robot answers.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(settings, R.id.settings_device_find);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tap(settings, R.id.settings_device_reset);
        confirm();
        assertEquals(string(R.string.setting_reset_ok), ShadowToast.getTextOfLatestToast());
        AppDriver.pass(1000);
        assertTrue(toggle(settings, R.id.setting_quiet_switch).isChecked());
        assertFalse(toggle(settings, R.id.setting_carpet_turbo_switch).isChecked());
        assertTrue(toggle(settings, R.id.setting_memory_map_switch).isChecked());

        tap(settings, R.id.setting_zero_calibration_layout);
        confirm();
        assertEquals(string(R.string.set_success), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.setting_restart_device), confirm());
        assertTrue(shown(DevicesFragment.class) != null);
    }
}
