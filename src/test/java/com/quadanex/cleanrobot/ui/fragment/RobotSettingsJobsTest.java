/*
 * Drives the app end to end under Robolectric through robot management: opening a robot from the
 * Profile robots list, changing its settings, renaming and removing it, voice and consumables,
 * firmware upgrades and the app update offer. Each test builds an account with AppDriver, logs in
 * and keeps the front activity in mMain. The shown, string and navigation helpers read mMain, so
 * robots or a direct logIn must run before them. Helpers find the visible fragment of a type, tap
 * a view and then let simulated time pass with AppDriver.pass so the robot's replies arrive, and
 * read dialogs and toasts through Robolectric shadows. Published releases, the cancel-upgrade flag
 * and open activities are reset after each test.
 */
package com.quadanex.cleanrobot.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceNone;
import com.quadanex.cleanrobot.ui.device.ActivityUpgrade;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.UrlInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Robot management, robot settings and upgrades, from Profile → Robots → a robot.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotSettingsJobsTest {

    /**
     * Front activity after login or launch; every helper that searches fragments or resolves
     * strings reads it, so it must be set first.
     */
    private Activity mMain;

    /** Logs in with an account holding these robots and opens Profile → Robots. */
    private DevicesFragment robots(String email, String... names) {
        // Every account here uses the same password, so logIn repeats it, and each name given
        // appears as one robot in the list.
        AppDriver.account(email, "secret1", names);
        mMain = AppDriver.logIn(email, "secret1");
        assertTrue(mMain instanceof ActivityMain);
        mMain.findViewById(R.id.main_profile_layout).performClick();
        // Pauses let the tab change and the robot list query settle before the next view is looked
        // up.
        AppDriver.pass(1000);
        shown(ProfileFragment.class).getView().findViewById(R.id.profile_robots_layout).performClick();
        AppDriver.pass(1000);
        return shown(DevicesFragment.class);
    }

    /** Taps the robot of this name in the Robots list and waits for its settings to load. */
    private SettingsFragment open(DevicesFragment list, String name) {
        ListView rows = list.getView().findViewById(R.id.devices_list_view);
        // The row index comes from the order of visible names, so the name must be shown;
        // otherwise indexOf gives -1, getChildAt returns null and the lookup fails.
        rows.getChildAt(names(list).indexOf(name)).findViewById(R.id.devices_item_layout).performClick();
        // Longer wait than other taps, as the settings screen loads the robot's values before they
        // are read.
        AppDriver.pass(1500);
        return shown(SettingsFragment.class);
    }

    /** The robot names the Robots list shows. */
    private static List<String> names(DevicesFragment list) {
        return rows(list.getView().findViewById(R.id.devices_list_view), R.id.devices_name_text);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        // Several fragments of a type may be attached, so the first one that is not hidden, in
        // manager order, is returned.
        for (Fragment fragment : ((FragmentActivity) mMain).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && !fragment.isHidden()) {
                return (T) fragment;
            }
        }
        // An AssertionError turns a missing screen into a plain test failure instead of a null
        // pointer later on.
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
        // Clicks go to the row layouts rather than to the switch or image inside them, which is
        // how every toggle is driven here.
        fragment.getView().findViewById(id).performClick();
        AppDriver.pass(1000);
    }

    /** Taps OK on the dialog in front and lets the replies come; returns the dialog's message. */
    private static String confirm() {
        // Reads the dialog Robolectric recorded last, which must use the app's layout with this
        // message view and positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.dialog_text_message)).getText().toString();
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        // Text is taken before the click so the returned message belongs to this dialog even if a
        // follow-up dialog appears.
        AppDriver.pass(1000);
        return message;
    }

    private String string(int id, Object... args) {
        // Formats the resource through the activity, so expected texts follow the same locale and
        // arguments as the screen.
        return mMain.getString(id, args);
    }

    /** The names in the rows of a list, as shown. */
    private static List<String> rows(ListView list, int id) {
        // populateItems makes Robolectric lay out the adapter's rows as children; without it
        // getChildCount can stay zero.
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(id);
            // Missing or hidden text views are skipped, but a visible view with empty text still
            // adds "", which is how consumables without a value show up.
            if (name != null && name.isShown()) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    /** The dialog in front when it shows this message, else null. */
    private static Dialog dialog(String message) {
        // Each null check stops at the first missing piece, so the helper answers null instead of
        // throwing when no dialog exists yet, which lets waitFor poll it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.dialog_text_message);
        return dialog != null && dialog.isShowing() && text != null
                && message.equals(text.getText().toString()) ? dialog : null;
    }

    private static boolean toasted(String text) {
        // Only the most recent toast counts; a matching toast followed by another one reads false.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Profile → App settings, once its version query has been answered. */
    private SoftwareFragment appSettings() {
        // Profile opens first because the app settings row lives on that fragment; the waits cover
        // the tab change and the version query.
        mMain.findViewById(R.id.main_profile_layout).performClick();
        AppDriver.pass(500);
        shown(ProfileFragment.class).getView().findViewById(R.id.profile_app_setting_layout).performClick();
        AppDriver.pass(1000);
        return shown(SoftwareFragment.class);
    }

    @After
    public void withdrawReleases() {
        // Published releases and the static cancel-upgrade flag outlive a test, so they are
        // cleared here; otherwise the next test would see a newer firmware or app.
        NativeCaller.withdrawReleases();
        BaseActivity.sCancelUpgrade = false;
        // Closing every activity keeps one test's screens out of the next.
        AppDriver.closeAll();
    }

    @Test
    public void robotSettingsShowAndChange() {
        // A fresh robot starts with quiet and memory map on and carpet turbo off; the factory
        // reset later in this test must bring back exactly these values.
        SettingsFragment settings = open(robots("settings@rset.test", "Scullery"), "Scullery");
        assertEquals("Scullery", text(settings, R.id.settings_device_name_text));
        assertTrue(text(settings, R.id.settings_device_id_text).startsWith("RB"));
        assertEquals("V3.6.20", text(settings, R.id.setting_firmware_upgrade_text));
        assertEquals("GMT", text(settings, R.id.settings_sync_time_text));
        assertTrue(toggle(settings, R.id.setting_quiet_switch).isChecked());
        assertFalse(toggle(settings, R.id.setting_carpet_turbo_switch).isChecked());
        assertTrue(toggle(settings, R.id.setting_memory_map_switch).isChecked());

        // Sync time sends the phone's default zone, so the JVM default is swapped here and
        // restored in finally to keep other tests on their own zone.
        TimeZone home = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            tap(settings, R.id.setting_sync_time_layout);
            // The confirm dialog names the zone it will send, here GMT+05:30, and after OK the
            // screen shows that same value.
            assertEquals(string(R.string.setting_sync_time_current, "GMT+05:30"), confirm());
            assertEquals("GMT+05:30", text(settings, R.id.settings_sync_time_text));
        } finally {
            TimeZone.setDefault(home);
        }

        // Turning quiet off, like toggling the two other switches, needs no confirmation; only
        // turning quiet on asks first, as seen below.
        tap(settings, R.id.setting_quiet_switch_layout);
        assertFalse(toggle(settings, R.id.setting_quiet_switch).isChecked());
        tap(settings, R.id.setting_carpet_turbo_layout);
        assertTrue(toggle(settings, R.id.setting_carpet_turbo_switch).isChecked());
        tap(settings, R.id.setting_memory_map_switch_layout);
        assertFalse(toggle(settings, R.id.setting_memory_map_switch).isChecked());

        // The screen reloads from what the robot now reports.
        mMain.onBackPressed();
        // Back returns to the Robots list; reopening makes the screen fetch its values again
        // instead of keeping its local switch state.
        AppDriver.pass(1000);
        settings = open(shown(DevicesFragment.class), "Scullery");
        assertFalse(toggle(settings, R.id.setting_quiet_switch).isChecked());
        assertTrue(toggle(settings, R.id.setting_carpet_turbo_switch).isChecked());
        assertFalse(toggle(settings, R.id.setting_memory_map_switch).isChecked());

        tap(settings, R.id.setting_quiet_switch_layout);
        // Turning quiet on shows a tip dialog, and the switch reads checked once OK is tapped.
        assertEquals(string(R.string.setting_quiet_tip), confirm());
        assertTrue(toggle(settings, R.id.setting_quiet_switch).isChecked());

        // Reset map asks first; the success toast must be the latest toast after OK.
        tap(settings, R.id.setting_reset_map_layout);
        assertEquals(string(R.string.home_reset_map), confirm());
        assertEquals(string(R.string.set_success), ShadowToast.getTextOfLatestToast());

        // Find my robot: the spinner shows until the robot answers.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(settings, R.id.settings_device_find);
        // Comparing with the dialog from before shows a new one was built; after the one-second
        // pass it is no longer showing.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Factory reset puts the three switches back to their starting values, checked after an
        // extra pass for the reload.
        tap(settings, R.id.settings_device_reset);
        confirm();
        assertEquals(string(R.string.setting_reset_ok), ShadowToast.getTextOfLatestToast());
        AppDriver.pass(1000);
        assertTrue(toggle(settings, R.id.setting_quiet_switch).isChecked());
        assertFalse(toggle(settings, R.id.setting_carpet_turbo_switch).isChecked());
        assertTrue(toggle(settings, R.id.setting_memory_map_switch).isChecked());

        // Zero calibration shows two dialogs in turn: the confirmation, then, after the success
        // toast, a restart notice whose OK leaves settings for the Robots list.
        tap(settings, R.id.setting_zero_calibration_layout);
        confirm();
        assertEquals(string(R.string.set_success), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.setting_restart_device), confirm());
        assertTrue(shown(DevicesFragment.class) != null);
    }

    @Test
    public void renamesARobot() {
        SettingsFragment settings = open(robots("rename@rset.test", "Vestibule"), "Vestibule");
        // Rename opens its own fragment, prefilled with the current name.
        tap(settings, R.id.setting_device_name_layout);
        RobotNameFragment name = shown(RobotNameFragment.class);
        assertEquals("Vestibule", text(name, R.id.setting_edit_device_name));
        // Leading and trailing spaces are trimmed on save: "  Sun room " is stored and shown as
        // "Sun room".
        type(name, R.id.setting_edit_device_name, "  Sun room ");
        tap(name, R.id.setting_save_image);

        assertEquals(string(R.string.setting_device_name_succ), ShadowToast.getTextOfLatestToast());
        // The new name must appear on the settings screen, the Robots list and the Home title, so
        // all three read the updated robot.
        assertEquals("Sun room", text(shown(SettingsFragment.class), R.id.settings_device_name_text));
        mMain.onBackPressed();
        AppDriver.pass(1000);
        DevicesFragment list = shown(DevicesFragment.class);
        assertEquals(Arrays.asList("Sun room"), names(list));
        mMain.findViewById(R.id.main_control_layout).performClick();
        AppDriver.pass(1000);
        assertEquals("Sun room", text(shown(HomeFragmentNew.class), R.id.home_tv_title));
    }

    @Test
    public void robotNameMustBeTypedWithoutEmoji() {
        SettingsFragment settings = open(robots("badname@rset.test", "Veranda"), "Veranda");
        tap(settings, R.id.setting_device_name_layout);
        RobotNameFragment name = shown(RobotNameFragment.class);
        // Clear empties the field, and saving an empty name gives the null-name toast.
        tap(name, R.id.setting_image_clear);
        tap(name, R.id.setting_save_image);
        assertEquals(string(R.string.setting_device_name_null), ShadowToast.getTextOfLatestToast());
        // Spaces only give the same toast, so the emptiness check runs on the trimmed text.
        type(name, R.id.setting_edit_device_name, "   ");
        tap(name, R.id.setting_save_image);
        assertEquals(string(R.string.setting_device_name_null), ShadowToast.getTextOfLatestToast());
        // A name ending in a surrogate pair, a character outside the Basic Multilingual Plane, is
        // refused with its own toast.
        type(name, R.id.setting_edit_device_name, "Veranda \uD83D\uDE00");
        tap(name, R.id.setting_save_image);
        assertEquals(string(R.string.setting_device_name_not_support), ShadowToast.getTextOfLatestToast());
        // A refused name keeps the name screen open and leaves the settings text unchanged.
        assertTrue(name.isVisible());
        assertEquals("Veranda", text(settings, R.id.settings_device_name_text));
    }

    @Test
    public void removesRobotsUntilNoneIsLeft() {
        // Two robots, so the first removal leaves a list to return to and the second reaches the
        // no-robot path.
        DevicesFragment list = robots("remove@rset.test", "Mezzanine", "Boathouse");
        SettingsFragment settings = open(list, "Mezzanine");
        tap(settings, R.id.setting_delete_layout);
        confirm();
        // Extra pass lets the list reload after the removal before its names are read.
        AppDriver.pass(1000);
        list = shown(DevicesFragment.class);
        assertEquals(Arrays.asList("Boathouse"), names(list));

        settings = open(list, "Boathouse");
        tap(settings, R.id.setting_delete_layout);
        confirm();
        // Removing the last robot starts the no-device activity and finishes the main screen
        // instead of showing an empty list.
        Intent next = AppDriver.nextStarted(mMain, 3000);
        assertEquals(ActivityDeviceNone.class.getName(), next.getComponent().getClassName());
        assertTrue(mMain.isFinishing());
    }

    @Test
    public void voiceAndVolumeKeepTheirValues() {
        SettingsFragment settings = open(robots("voice@rset.test", "Pantry"), "Pantry");
        tap(settings, R.id.setting_voice_layout);
        VoiceFragment voice = shown(VoiceFragment.class);
        Switch prompts = voice.getView().findViewById(R.id.setting_active_switch);
        SeekBar volume = voice.getView().findViewById(R.id.setting_voice_seek_bar);
        assertTrue(prompts.isChecked());
        assertEquals(9, volume.getProgress());

        // setProgress moves the bar without calling onStopTrackingTouch, so the listener is
        // invoked by hand to send volume 3 as a finger lift would.
        volume.setProgress(3);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        AppDriver.pass(1000);
        tap(voice, R.id.setting_active_switch_layout);
        assertFalse(prompts.isChecked());
        assertEquals(View.GONE, voice.getView().findViewById(R.id.setting_voice_seek_bar_layout).getVisibility());

        // Settings reloads from the robot, then Voice opens again.
        mMain.onBackPressed();
        // Two backs: Voice to Settings, then Settings to the Robots list. The reload must return
        // prompts off and volume 3, so the volume was stored even though its row was hidden.
        mMain.onBackPressed();
        AppDriver.pass(1000);
        settings = open(shown(DevicesFragment.class), "Pantry");
        tap(settings, R.id.setting_voice_layout);
        voice = shown(VoiceFragment.class);
        assertFalse(((Switch) voice.getView().findViewById(R.id.setting_active_switch)).isChecked());
        assertEquals(3, ((SeekBar) voice.getView().findViewById(R.id.setting_voice_seek_bar)).getProgress());
    }

    @Test
    public void consumablesShowWearAndReset() {
        SettingsFragment settings = open(robots("parts@rset.test", "Larder"), "Larder");
        // Wear is applied to the robot in AppCache.did before Consumables opens, so the list shows
        // worn values.
        NativeCaller.wearParts(AppCache.did, 64);
        tap(settings, R.id.setting_material_layout);
        MaterialFragment parts = shown(MaterialFragment.class);
        ListView list = parts.getView().findViewById(R.id.material_list_view);
        String left = " " + string(R.string.consumables_remaining_time);
        // Six rows in adapter order; the fourth and fifth have shown but empty percent and
        // remaining texts.
        assertEquals(Arrays.asList("71% ", "36% ", "60% ", "", "", "80% "), rows(list, R.id.material_percent_text));
        // Percent and remaining time agree for the main brush: 256 is 80% of the 320 shown after
        // its reset.
        assertEquals(Arrays.asList("156" + left, "36" + left, "96" + left, "", "", "256" + left),
                rows(list, R.id.material_remaining_text));

        // Position 5 is the sixth row, the main brush; performItemClick works as a tap on it.
        list.performItemClick(list.getChildAt(5), 5, 5);
        AppDriver.pass(1000);
        MaterialBuyFragment part = shown(MaterialBuyFragment.class);
        assertEquals(string(R.string.consumables_main_brush), text(part, R.id.title_name));
        assertEquals("80%", text(part, R.id.material_tv_percent));
        // Reset asks first; after OK the part is back to full, 100% and 320.
        tap(part, R.id.material_buy_reset_image);
        confirm();
        assertEquals("100%", text(part, R.id.material_tv_percent));
        assertEquals("320" + left, text(part, R.id.material_tv_remaining));

        // The buy row opens an https page with ACTION_VIEW, read from the shadow's queue of
        // started activities.
        tap(part, R.id.material_buy_rl_compras);
        Intent shop = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https", shop.getData().getScheme());

        mMain.onBackPressed();
        AppDriver.pass(1000);
        // Back on the list, the same ListView shows 100% for the sixth row while the other rows
        // keep their wear.
        assertEquals(Arrays.asList("71% ", "36% ", "60% ", "", "", "100% "), rows(list, R.id.material_percent_text));
    }

    @Test
    public void checksAndInstallsRobotFirmware() {
        SettingsFragment settings = open(robots("firmware@rset.test", "Workshop"), "Workshop");
        tap(settings, R.id.setting_firmware_upgrade_layout);
        FirmwareUpgradeFragment firmware = shown(FirmwareUpgradeFragment.class);
        assertEquals(string(R.string.setting_firmware_upgrade_version, "V3.6.20"),
                text(firmware, R.id.firmware_upgrade_tv_version));
        // Auto install starts on; one tap on its row turns it off.
        assertTrue(toggle(firmware, R.id.firmware_auto_install_switch).isChecked());
        tap(firmware, R.id.firmware_auto_install_switch_layout);
        assertFalse(toggle(firmware, R.id.firmware_auto_install_switch).isChecked());

        tap(firmware, R.id.firmware_upgrade_tv_text);
        // With nothing newer published, the check ends in the latest-version toast naming V3.6.20;
        // waitFor polls because the answer is not immediate.
        assertTrue(AppDriver.waitFor(() -> toasted(string(R.string.setting_firmware_is_latest_version, "V3.6.20")),
                3000));

        // A newer release: the robot fetches it and its next report brings the upgrade prompt.
        NativeCaller.publishFirmware("V3.7.0", false);
        tap(firmware, R.id.firmware_upgrade_tv_text);
        String notice = string(R.string.setting_firmware_upgrade_notice);
        // Long limit, as the robot must fetch the release and send another report before the
        // notice appears.
        assertTrue(AppDriver.waitFor(() -> dialog(notice) != null, 40000));
        // The negative button declines, leaving the upgrade for later.
        dialog(notice).findViewById(R.id.dialog_negative_button).performClick();

        // Later, from the firmware screen.
        mMain.onBackPressed();
        AppDriver.pass(500);
        tap(settings, R.id.setting_firmware_upgrade_layout);
        firmware = shown(FirmwareUpgradeFragment.class);
        // Once the robot knows of the newer release, the check row's label changes to the upgrade
        // text.
        assertEquals(string(R.string.setting_firmware_upgrade_text), text(firmware, R.id.firmware_upgrade_tv_text));
        tap(firmware, R.id.firmware_upgrade_tv_text);
        // This time the same notice is confirmed, and the install finishes with the success toast.
        assertEquals(notice, confirm());
        assertTrue(AppDriver.waitFor(() -> toasted(string(R.string.setting_firmware_upgrade_success)), 40000));

        mMain.onBackPressed();
        mMain.onBackPressed();
        AppDriver.pass(1000);
        // Reopening after two backs reads the version the robot now reports, V3.7.0.
        settings = open(shown(DevicesFragment.class), "Workshop");
        assertEquals("V3.7.0", text(settings, R.id.setting_firmware_upgrade_text));
    }

    @Test
    public void showsTheRobotsUpgradeProgress() {
        SettingsFragment settings = open(robots("progress@rset.test", "Gazebo"), "Gazebo");
        tap(settings, R.id.setting_firmware_upgrade_layout);
        NativeCaller.publishFirmware("V3.8.0", false);
        shown(FirmwareUpgradeFragment.class).getView().findViewById(R.id.firmware_upgrade_tv_text).performClick();

        // The upgrade runs in a separate activity; AppDriver.open brings it up from the started
        // intent so its views can be read.
        Activity upgrade = AppDriver.open(AppDriver.nextStarted(mMain, 5000));
        assertTrue(upgrade instanceof ActivityUpgrade);
        TextView status = upgrade.findViewById(R.id.device_status_text);
        assertEquals("V3.8.0", ((TextView) upgrade.findViewById(R.id.device_version_text)).getText().toString());
        // Status is polled until it reads installing, by which point the download bar stands at
        // 100.
        assertTrue(AppDriver.waitFor(() -> string(R.string.device_installing).equals(status.getText().toString()),
                10000));
        assertEquals(100, ((ProgressBar) upgrade.findViewById(R.id.device_downloading_progress_bar)).getProgress());
        assertTrue(AppDriver.waitFor(() -> toasted(string(R.string.setting_firmware_upgrade_success)), 60000));
        // After success the upgrade activity starts the main activity again.
        assertEquals(ActivityMain.class.getName(),
                AppDriver.nextStarted(upgrade, 1000).getComponent().getClassName());
    }

    @Test
    public void offersANewerApp() {
        AppDriver.account("app@rset.test", "secret1", "Orangery");
        mMain = AppDriver.logIn("app@rset.test", "secret1");
        String update = string(R.string.profile_help_update_for_app_tip);
        // Without a newer release, login shows no update dialog.
        assertTrue(dialog(update) == null);
        SoftwareFragment software = appSettings();
        // Installed version 1.0.0 counts as up to date, so the download icon stays hidden.
        assertEquals(string(R.string.setting_version) + " 1.0.0", text(software, R.id.setting_version_text));
        assertEquals(string(R.string.setting_version_updated), text(software, R.id.support_version));
        assertFalse(software.getView().findViewById(R.id.app_download_image).isShown());

        // A newer release: the next start offers it, and OK opens the store.
        NativeCaller.publishApp("1.1.0", 2, false);
        // A fresh launch picks up the published 1.1.0 release and offers it in a dialog.
        mMain = AppDriver.launch();
        assertTrue(mMain instanceof ActivityMain);
        assertTrue(AppDriver.waitFor(() -> dialog(update) != null, 3000));
        dialog(update).findViewById(R.id.dialog_positive_button).performClick();
        // The store link is the app-update URL with the package name appended.
        String store = UrlInfo.HTTP_URL_APP_UPDATE + mMain.getPackageName();
        assertEquals(store, shadowOf(mMain).getNextStartedActivity().getDataString());

        software = appSettings();
        // App settings now names the new version, and its download icon opens the same dialog and
        // link.
        assertEquals(string(R.string.setting_version_new_available) + " 1.1.0", text(software, R.id.support_version));
        tap(software, R.id.app_download_image);
        dialog(update).findViewById(R.id.dialog_positive_button).performClick();
        Intent open = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(store, open.getDataString());
    }
}
