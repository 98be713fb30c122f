/*
 * Walks a user through robot management on the running app with Robolectric. It covers pairing a
 * new robot by hotspot scan, refusing bad names, a hotspot SSID and a bad password, pairing by
 * hand after a scan finds nothing, listing robots, choosing the current one and using the app with
 * none. Before each test the phone gets location permissions and a connected, active Wi-Fi; each
 * test then sets scan results, the joined SSID and network callbacks through the shadows of the
 * two managers held in fields. Helpers chain the screens in order: guide, then homeWifi, then the
 * pairing screen. That screen's threads sleep in real time, so inRealTime pumps the main looper
 * while the wall clock runs.
 */
package com.quadanex.cleanrobot.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.fragment.AssistantsFragment;
import com.quadanex.cleanrobot.ui.fragment.DevicesFragment;
import com.quadanex.cleanrobot.ui.fragment.HelpNewFragment;
import com.quadanex.cleanrobot.ui.fragment.RecordFragment;
import com.quadanex.cleanrobot.ui.fragment.SettingsFragment;
import com.quadanex.cleanrobot.ui.fragment.SoftwareFragment;
import com.quadanex.cleanrobot.ui.fragment.SupportFragment;
import com.quadanex.cleanrobot.ui.fragment.UserInfoFragment;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.UrlInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Robot management: add a robot over Wi-Fi, see my robots, choose the current robot, use the app
 * without a robot.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotManagementJobsTest {

    /**
     * Fetched once per test instance from the application; the tests change the Wi-Fi and network
     * state through these managers' shadows.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ConnectivityManager mConnectivity =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final WifiManager mWifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

    /**
     * Runs before every test: it grants both location permissions and sets a connected Wi-Fi as
     * the Wi-Fi entry and as the active network.
     */
    @Before
    public void phoneOnHomeWifi() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(mConnectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(mConnectivity).setActiveNetworkInfo(wifi);
    }

    private static Activity next(Activity from) {
        // Takes the screen that from starts next, giving AppDriver.nextStarted 3000 as its limit,
        // and opens it.
        return AppDriver.open(AppDriver.nextStarted(from, 3000));
    }

    /**
     * Waits up to maxMillis of real time, the clock keeping pace, until done: the pairing screen
     * sleeps on its own threads while it scans and polls.
     */
    private static void inRealTime(BooleanSupplier done, long maxMillis) {
        // done is checked first on each pass, so a condition that already holds returns at once
        // without idling.
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 50 ms and runs what is due, then sleeps 50 ms of
            // wall time, so both clocks move together; a limit of 40000 gives about 800 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The next screen this one starts, within maxMillis of real time. */
    private static Activity nextInRealTime(Activity from, long maxMillis) {
        // A one-slot array, because the lambda may not assign a local; getNextStartedActivity
        // removes the intent it returns, so the intent is kept here rather than fetched again.
        Intent[] next = new Intent[1];
        inRealTime(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, maxMillis);
        // Fails with the waiting screen's class name, for example "no screen followed
        // ActivityDeviceConnect".
        assertNotNull("no screen followed " + from.getClass().getSimpleName(), next[0]);
        return AppDriver.open(next[0]);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The guide's four pages, with the robot's name on the last; returns the Wi-Fi screen. */
    private static Activity guide(Activity guide, String name) {
        // Pages 1 to 3 need only next; the name goes on the fourth page, and its next press, the
        // fourth in all, starts the Wi-Fi screen.
        for (int page = 1; page < 4; page++) {
            guide.findViewById(R.id.device_add_next_button).performClick();
        }
        type(guide, R.id.device_add_edit_device_name, name);
        guide.findViewById(R.id.device_add_next_button).performClick();
        return next(guide);
    }

    /** On the Wi-Fi screen: next, the home Wi-Fi's password, continue; returns the pairing screen. */
    private static Activity homeWifi(Activity wifi, String password) {
        // The first press shows the password field, and the second press, with the password typed,
        // starts the pairing screen.
        wifi.findViewById(R.id.device_add_next_step).performClick();
        type(wifi, R.id.device_add_wifi_psw, password);
        wifi.findViewById(R.id.device_add_next_step).performClick();
        return next(wifi);
    }

    private void robotHotspotsAround(String... names) {
        List<ScanResult> results = new ArrayList<>();
        for (String name : names) {
            ScanResult hotspot = new ScanResult();
            // The SSID puts UrlInfo.WIFI_SSID_SUFFIX before the given name, so "Kitchen" becomes
            // WIFI_SSID_SUFFIX + "Kitchen"; every entry shares one BSSID, and passing no names
            // sets an empty list.
            hotspot.SSID = UrlInfo.WIFI_SSID_SUFFIX + name;
            hotspot.BSSID = "aa:bb:cc:dd:ee:ff";
            results.add(hotspot);
        }
        shadowOf(mWifi).setScanResults(results);
    }

    private static Fragment shown(Activity activity) {
        // Keeps the last visible fragment in the manager's list, or null when none is visible.
        Fragment shown = null;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                shown = fragment;
            }
        }
        return shown;
    }

    @After
    public void closeApp() {
        AppDriver.closeAll();
    }

    @Test
    public void addsARobotOverWifi() {
        // The account has no robots, so login lands on ActivityDeviceNone.
        AppDriver.account("pair@example.com", "secret1");
        Activity none = AppDriver.logIn("pair@example.com", "secret1");
        assertEquals(ActivityDeviceNone.class, none.getClass());

        none.findViewById(R.id.device_none_button).performClick();
        Activity wifi = guide(next(none), "Kitchen bot");
        assertEquals("Home", text(wifi, R.id.device_wifi_ssid));
        // Set before the pairing screen opens, so its scans find exactly one robot hotspot.
        robotHotspotsAround("Kitchen");
        Activity connect = homeWifi(wifi, "home-pass1");

        // The phone scans (about 14 s of the screen's own sleeps), finds the robot's hotspot and
        // asks the system for it; the system joins it.
        inRealTime(() -> !shadowOf(mConnectivity).getNetworkCallbacks().isEmpty(), 40000);
        // The shadows change in the order the system would act: first the SSID becomes the
        // hotspot's, then the first registered callback gets onAvailable with a network of id 7.
        AppDriver.onWifi(UrlInfo.WIFI_SSID_SUFFIX + "Kitchen");
        shadowOf(mConnectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));

        // Pairing must end on the main screen within 30 s and show the success toast.
        Activity main = nextInRealTime(connect, 30000);
        assertEquals(ActivityMain.class, main.getClass());
        assertEquals(mContext.getString(R.string.device_connect_success), ShadowToast.getTextOfLatestToast());
        // Back on the home Wi-Fi, 2000 ms pass before the title must show the name typed in the
        // guide.
        AppDriver.onWifi("Home");
        AppDriver.pass(2000);
        assertEquals("Kitchen bot", text(main, R.id.home_tv_title));
    }

    /** The user leaves for the system's settings and comes back. */
    private static void backFromSettings(Activity activity) {
        // Pause and then resume, as leaving for another app and returning does, and then idle so
        // that what onResume posted runs.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addRobotRefusesBadNamesAndWifi() {
        AppDriver.account("checks@example.com", "secret1");
        Activity none = AppDriver.logIn("checks@example.com", "secret1");
        // This path starts the guide from the profile's add-robot row rather than from
        // device_none_button.
        none.findViewById(R.id.profile_rl_add_robot).performClick();
        Activity guide = next(none);

        for (int page = 1; page < 4; page++) {
            guide.findViewById(R.id.device_add_next_button).performClick();
        }
        // The name holds an escaped surrogate pair; the guide must refuse it with the toast and
        // start nothing.
        type(guide, R.id.device_add_edit_device_name, "Robot \uD83E\uDD16");
        guide.findViewById(R.id.device_add_next_button).performClick();
        assertEquals(mContext.getString(R.string.setting_device_name_not_support), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity returns null only when no screen was started.
        assertNull(shadowOf(guide).getNextStartedActivity());

        // The phone is on a robot's hotspot, not on the home Wi-Fi: it is refused, and the button
        // leads to the Wi-Fi settings.
        AppDriver.onWifi(UrlInfo.WIFI_SSID_SUFFIX + "Spare");
        // With a valid name the Wi-Fi screen still opens, even though the phone is on a hotspot
        // SSID.
        type(guide, R.id.device_add_edit_device_name, "Robot");
        guide.findViewById(R.id.device_add_next_button).performClick();
        Activity wifi = next(guide);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or a closed one: the refusal shows inline in device_wifi_tip_text instead.
        assertTrue(dialog == null || !dialog.isShowing());
        assertEquals(mContext.getString(R.string.device_wifi_error), text(wifi, R.id.device_wifi_tip_text));
        assertEquals(mContext.getString(R.string.device_choose_different_wifi), text(wifi, R.id.device_add_next_step));
        wifi.findViewById(R.id.device_add_next_step).performClick();
        // The relabelled next button starts the system's Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(wifi).getNextStartedActivity().getAction());

        // Back on the home Wi-Fi, with a password the robot cannot take.
        AppDriver.onWifi("Home");
        // Resuming after the switch back to "Home" must bring the home SSID back into
        // device_wifi_ssid.
        backFromSettings(wifi);
        assertEquals("Home", text(wifi, R.id.device_wifi_ssid));
        wifi.findViewById(R.id.device_add_next_step).performClick();
        // The password holds an escaped character that the check refuses; the toast appends a
        // space and that character to the message.
        type(wifi, R.id.device_add_wifi_psw, "pass\u00e9word");
        wifi.findViewById(R.id.device_add_next_step).performClick();
        assertEquals(mContext.getString(R.string.device_not_support_wifi_name) + " \u00e9",
                ShadowToast.getTextOfLatestToast());
        // No pairing screen starts either.
        assertNull(shadowOf(wifi).getNextStartedActivity());
    }

    @Test
    public void addsARobotByHandWhenNoHotspotIsFound() {
        AppDriver.account("manual@example.com", "secret1");
        Activity none = AppDriver.logIn("manual@example.com", "secret1");
        none.findViewById(R.id.device_none_button).performClick();
        // No names, so the scan list is empty.
        robotHotspotsAround();
        Activity connect = homeWifi(guide(next(none), "Hall bot"), "home-pass1");

        // No robot hotspot around: after the screen's scans (about 32 s), the error screen.
        Activity error = nextInRealTime(connect, 60000);
        // After the empty scans the pairing screen gives way to ActivityConnectError, which offers
        // the manual path.
        assertEquals(ActivityConnectError.class, error.getClass());
        assertEquals(mContext.getString(R.string.device_connect_manually), text(error, R.id.device_connect_manually_text));

        // The manual link restarts the guide, so the name and password are entered again on the
        // way to a pairing screen that now shows the manual layout.
        error.findViewById(R.id.device_connect_manually_text).performClick();
        Activity manual = homeWifi(guide(next(error), "Hall bot"), "home-pass1");
        assertEquals(View.VISIBLE, manual.findViewById(R.id.device_connect_manually_layout).getVisibility());
        // The connect button sends the user to the Wi-Fi settings instead of scanning.
        manual.findViewById(R.id.device_connect_button).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(manual).getNextStartedActivity().getAction());
        // The user joins the robot's hotspot in the system settings and comes back.
        AppDriver.onWifi(UrlInfo.WIFI_SSID_SUFFIX + "Hall");
        // On resume the screen finds the phone on the Hall hotspot, and it must then reach the
        // main screen within 30 s.
        backFromSettings(manual);

        Activity home = nextInRealTime(manual, 30000);
        assertEquals(ActivityMain.class, home.getClass());
        AppDriver.onWifi("Home");
        AppDriver.pass(2000);
        assertEquals("Hall bot", text(home, R.id.home_tv_title));
    }

    /** Profile tab, then its Robots row; returns the robot list. */
    private static ListView robots(Activity main) {
        // Lets 500 ms pass for the Profile tab and 1000 ms for the list; the list is looked up on
        // the activity, so it must be in the activity's view tree.
        main.findViewById(R.id.main_profile_layout).performClick();
        AppDriver.pass(500);
        main.findViewById(R.id.profile_robots_layout).performClick();
        AppDriver.pass(1000);
        return main.findViewById(R.id.devices_list_view);
    }

    private static View row(ListView list, String name) {
        // getChildCount covers only the rows the ListView has laid out, not every adapter item; a
        // row matches when its alias is shown and equals name exactly.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView alias = list.getChildAt(i).findViewById(R.id.devices_name_text);
            if (alias != null && alias.isShown() && name.equals(alias.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void listsMyOnlineRobots() {
        // Two robots given by the account, so each row must show the connected status and the
        // level-4 battery icon.
        AppDriver.account("list@example.com", "secret1", "Attic", "Basement");
        Activity main = AppDriver.logIn("list@example.com", "secret1");
        ListView list = robots(main);

        for (String name : new String[]{"Attic", "Basement"}) {
            View row = row(list, name);
            assertEquals(mContext.getString(R.string.devices_select_connected),
                    ((TextView) row.findViewById(R.id.device_status_text)).getText().toString());
            ImageView battery = row.findViewById(R.id.home_battery_image_view);
            assertEquals(R.drawable.ic_bat_lvl_4, shadowOf(battery.getDrawable()).getCreatedFromResId());
        }
        // With robots listed, the empty panel stays gone.
        assertEquals(View.GONE, main.findViewById(R.id.main_device_none_layout).getVisibility());
        main.findViewById(R.id.devices_add_image).performClick();
        assertEquals(ActivityDeviceAddGuide.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The Home title's robot list: taps the named robot, or only tells which one has the tick. */
    private static String titleList(Activity main, String pick) {
        // Opening the title shows a popup; its adapter builds each row afresh with getView, so
        // every item is read whether it is laid out or not.
        main.findViewById(R.id.home_robot_name_layout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView names = popup.getContentView().findViewById(R.id.dialog_robot_name_list);
        String ticked = null;
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            View item = names.getAdapter().getView(i, null, names);
            String name = ((TextView) item.findViewById(R.id.item_select_name_text)).getText().toString();
            // The tick is an image that has a drawable; if several rows had one, the last would be
            // returned.
            if (((ImageView) item.findViewById(R.id.item_select_check_image)).getDrawable() != null) {
                ticked = name;
            }
            if (name.equals(pick)) {
                // Clicks with the position as the id; a null pick matches no name, so nothing is
                // clicked.
                names.performItemClick(item, i, i);
            }
        }
        // Dismissed whether or not a robot was picked.
        popup.dismiss();
        return ticked;
    }

    @Test
    public void choosesTheCurrentRobot() {
        AppDriver.account("choose@example.com", "secret1", "Garage", "Patio");
        Activity main = AppDriver.logIn("choose@example.com", "secret1");
        // The account's first robot is the current one after login.
        assertEquals("Garage", text(main, R.id.home_tv_title));

        // From the Home title's list.
        titleList(main, "Patio");
        AppDriver.pass(2000);
        assertEquals("Patio", text(main, R.id.home_tv_title));

        // From the Robots list, where Patio is now the default: Garage's settings open, and Home
        // shows Garage as the default robot.
        ListView list = robots(main);
        // The select image has a drawable only on the default robot's row.
        assertNotNull(((ImageView) row(list, "Patio").findViewById(R.id.devices_select_image)).getDrawable());
        assertNull(((ImageView) row(list, "Garage").findViewById(R.id.devices_select_image)).getDrawable());
        // Tapping the row must open that robot's settings and, as the later asserts require, make
        // it the current robot.
        row(list, "Garage").findViewById(R.id.devices_item_layout).performClick();
        AppDriver.pass(2000);
        assertEquals(SettingsFragment.class, shown(main).getClass());
        // Back on the control tab, the title and the title list's tick must both be Garage.
        main.findViewById(R.id.main_control_layout).performClick();
        AppDriver.pass(1000);
        assertEquals("Garage", text(main, R.id.home_tv_title));
        assertEquals("Garage", titleList(main, null));
    }

    @Test
    public void usesTheAppWithoutARobot() {
        AppDriver.account("norobot@example.com", "secret1");
        Activity none = AppDriver.logIn("norobot@example.com", "secret1");
        assertEquals(ActivityDeviceNone.class, none.getClass());
        assertTrue(none.findViewById(R.id.device_none_button).isShown());
        assertTrue(none.findViewById(R.id.device_none_logout_text).isShown());

        // rows and screens pair by index, seven each: rows[i] must bring up a fragment of class
        // screens[i].
        int[] rows = {R.id.profile_ll_account_edit_layout, R.id.profile_robots_layout, R.id.profile_assistants_layout,
                R.id.profile_history_layout, R.id.profile_help_layout, R.id.profile_technical_support_layout,
                R.id.profile_app_setting_layout};
        Class<?>[] screens = {UserInfoFragment.class, DevicesFragment.class, AssistantsFragment.class,
                RecordFragment.class, HelpNewFragment.class, SupportFragment.class, SoftwareFragment.class};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(none.findViewById(rows[i]).isShown());
            none.findViewById(rows[i]).performClick();
            AppDriver.pass(500);
            assertEquals(screens[i], shown(none).getClass());
            // Only the robots row gets the extra check of the empty panel.
            if (rows[i] == R.id.profile_robots_layout) {
                // No robot online: the empty panel, which leads to the add guide.
                assertEquals(View.VISIBLE, none.findViewById(R.id.main_device_none_layout).getVisibility());
                none.findViewById(R.id.main_device_none_layout).performClick();
                assertEquals(ActivityDeviceAddGuide.class.getName(),
                        shadowOf(none).getNextStartedActivity().getComponent().getClassName());
            }
            // Back closes the fragment, and the next pass asserts that its row is shown again.
            none.onBackPressed();
            AppDriver.pass(500);
        }
        none.findViewById(R.id.profile_rl_add_robot).performClick();
        assertEquals(ActivityDeviceAddGuide.class.getName(),
                shadowOf(none).getNextStartedActivity().getComponent().getClassName());

        // Logging out asks first, and the positive button must lead to ActivityLogin.
        none.findViewById(R.id.device_none_logout_text).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.login_sure_login_quit),
                ((TextView) confirm.findViewById(R.id.dialog_text_message)).getText().toString());
        confirm.findViewById(R.id.dialog_positive_button).performClick();
        assertEquals(ActivityLogin.class, next(none).getClass());
    }
}
