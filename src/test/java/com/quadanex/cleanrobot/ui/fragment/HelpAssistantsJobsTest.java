/*
 * Checks, on the running app through AppDriver and Robolectric, where the help, support, voice
 * assistant and tutorial video screens lead. Most tests log in to an account with one robot and
 * open the Profile tab. Helpers then tap a view and let 300 ms pass, find the fragment in front by
 * its class, and read the intents the activity started. Started intents are popped from a queue,
 * so a stray intent is drained before the tap whose intent is checked.
 */
package com.quadanex.cleanrobot.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.youtube.player.YouTubePlayerView;
import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceAddGuide;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceWifiConfig;
import com.quadanex.cleanrobot.ui.device.ActivityYouTobe;
import com.quadanex.cleanrobot.ui.login.ActivityHelp;
import com.quadanex.cleanrobot.ui.login.ActivityRegister;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Help, technical support, the voice assistant guides and the pairing tutorial video, as a user
 * reaches them from the profile tab, the login screen and the pairing screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAssistantsJobsTest {

    /** Logs in to an account with one robot; returns the main screen on its Profile tab. */
    private static ActivityMain profile(String email) {
        // The robot name is built from the email's hash, so each test's account gets a name of its
        // own.
        AppDriver.account(email, "secret12", "Help" + Math.abs(email.hashCode()));
        ActivityMain main = (ActivityMain) AppDriver.logIn(email, "secret12");
        // Login to an account with a robot leaves a dialog up, and it is dismissed before the
        // Profile tab is tapped.
        ShadowDialog.getLatestDialog().dismiss();
        tap(main.findViewById(R.id.main_profile_layout));
        return main;
    }

    private static void tap(View view) {
        view.performClick();
        // Every tap is followed by 300 ms through AppDriver before the next lookup.
        AppDriver.pass(300);
    }

    /** The fragment in front of the activity's content. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T front(FragmentActivity activity, Class<T> type) {
        Fragment shown = null;
        // The last visible fragment in the list is taken as the front one.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                shown = fragment;
            }
        }
        // Fails with the fragment's toString, or "null" when none is visible; the unchecked cast
        // is reached only after isInstance holds.
        assertTrue(String.valueOf(shown), type.isInstance(shown));
        return (T) shown;
    }

    private static View in(Fragment fragment, int id) {
        // Needs the fragment's view to exist, and searches only within that fragment.
        return fragment.getView().findViewById(id);
    }

    private static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next one in
        // order, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @After
    public void closeApp() {
        AppDriver.closeAll();
    }

    @Test
    public void helpAndSupportAnswerFromTheProfileTab() {
        ActivityMain main = profile("help-profile@example.com");
        tap(main.findViewById(R.id.profile_help_layout));
        HelpNewFragment help = front(main, HelpNewFragment.class);

        tap(in(help, R.id.profile_help_layout));
        // The help row opens the FAQ page in a WebView.
        FAQDetailFragment faq = front(main, FAQDetailFragment.class);
        WebView page = (WebView) in(faq, R.id.help_web_view);
        assertEquals("https://support.vendor.example/robots", shadowOf(page).getLastLoadedUrl());
        tap(in(faq, R.id.title_back));
        // Back must bring the help fragment to the front again.
        help = front(main, HelpNewFragment.class);

        // Drains any queued intent, so the next call reads the intent from the website tap.
        started(main);
        tap(in(help, R.id.profile_help_website_layout));
        Intent website = started(main);
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(Uri.parse(main.getString(R.string.setting_website)), website.getData());
        tap(in(help, R.id.profile_help_send_email));
        // Only the scheme of the email row's link is checked.
        assertEquals("https", started(main).getData().getScheme());

        tap(in(help, R.id.profile_help_call));
        // Without CALL_PHONE the first call tap asks for the permission.
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the same tap starts ACTION_DIAL with tel: followed by
        // the phone number string.
        tap(in(help, R.id.profile_help_call));
        Intent dial = started(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + main.getString(R.string.setting_phone_number)), dial.getData());

        tap(in(help, R.id.title_back));
        tap(main.findViewById(R.id.profile_technical_support_layout));
        SupportFragment support = front(main, SupportFragment.class);
        tap(in(support, R.id.support_tv_phone));
        // The support screen's phone row must dial the same number as the help screen.
        assertEquals(dial.getData(), started(main).getData());
        tap(in(support, R.id.support_tv_email));
        assertEquals(Intent.ACTION_VIEW, started(main).getAction());
    }

    @Test
    public void aRefusedCallPermissionLeadsToTheAppSettings() {
        ActivityMain main = profile("help-refused@example.com");
        tap(main.findViewById(R.id.profile_help_layout));
        HelpNewFragment help = front(main, HelpNewFragment.class);
        // With the rationale flag set, the call tap must show a toast and open the app's details
        // settings instead of asking again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        // Drains queued intents, so started reads the settings intent.
        started(main);
        tap(in(help, R.id.profile_help_call));
        assertEquals(main.getString(R.string.setting_please_authorize), ShadowToast.getTextOfLatestToast());
        Intent settings = started(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is "package:" followed by the app's own package name.
        assertEquals("package:" + main.getPackageName(), settings.getData().toString());
    }

    @Test
    public void helpIconsOfTheLoginAndPairingScreensOpenHelp() {
        Activity login = AppDriver.launch();
        tap(login.findViewById(R.id.login_help_image));
        ActivityHelp help = (ActivityHelp) AppDriver.open(started(login));
        // On the help screen reached from login the FAQ row is profile_help_layout_5490, and only
        // a loaded URL is required.
        tap(in(front(help, HelpNewFragment.class), R.id.profile_help_layout_5490));
        assertNotNull(shadowOf((WebView) in(front(help, FAQDetailFragment.class), R.id.help_web_view)).getLastLoadedUrl());
        tap(in(front(help, FAQDetailFragment.class), R.id.title_back));
        tap(in(front(help, HelpNewFragment.class), R.id.title_back));
        // Back from the help fragment finishes ActivityHelp.
        assertTrue(help.isFinishing());

        tap(login.findViewById(R.id.login_tv_register));
        Activity register = AppDriver.open(started(login));
        assertTrue(register instanceof ActivityRegister);
        tap(register.findViewById(R.id.register_help_image));
        // The register screen's help image starts ActivityHelp too.
        assertEquals(ActivityHelp.class.getName(), started(register).getComponent().getClassName());

        AppDriver.account("help-pairing@example.com", "secret12");
        Activity none = AppDriver.logIn("help-pairing@example.com", "secret12");
        tap(none.findViewById(R.id.device_none_button));
        Activity guide = AppDriver.open(started(none));
        assertTrue(guide instanceof ActivityDeviceAddGuide);
        tap(guide.findViewById(R.id.device_add_help_image));
        assertEquals(ActivityHelp.class.getName(), started(guide).getComponent().getClassName());
        // The Wi-Fi screen's help image is checked after the guide's.
        Activity wifi = wifiConfig(guide);
        tap(wifi.findViewById(R.id.device_add_help_image));
        assertEquals(ActivityHelp.class.getName(), started(wifi).getComponent().getClassName());
    }

    /** Pages through the add-robot guide to the Wi-Fi screen. */
    private static Activity wifiConfig(Activity guide) {
        // Four next taps with no name typed move through the guide and start the Wi-Fi screen.
        for (int page = 0; page < 4; page++) {
            tap(guide.findViewById(R.id.device_add_next_button));
        }
        Activity wifi = AppDriver.open(started(guide));
        assertTrue(wifi instanceof ActivityDeviceWifiConfig);
        return wifi;
    }

    @Test
    public void voiceAssistantGuidesShowTheirListsTabsAndFonts() {
        ActivityMain main = profile("help-assistants@example.com");
        tap(main.findViewById(R.id.profile_assistants_layout));
        AssistantsFragment assistants = front(main, AssistantsFragment.class);
        // The assistants screen hides the bottom bar, which must come back after leaving through
        // the control tab.
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom_bar).getVisibility());

        tap(in(assistants, R.id.assistants_rl_alexa));
        AssistantsControlFragment alexa = front(main, AssistantsControlFragment.class);
        assertEquals(main.getString(R.string.setting_alexa), ((TextView) in(alexa, R.id.title_name)).getText());
        ListView commands = (ListView) in(alexa, R.id.assistants_tv_listview);
        String[] triples = main.getResources().getStringArray(R.array.setting_alexa_command2);
        // The command array holds three strings per row, so 12 strings would give 4 rows.
        assertEquals(triples.length / 3, commands.getAdapter().getCount());
        Typeface bold = ((TextView) in(alexa, R.id.assistants_configure_tv_11)).getTypeface();
        // This configure text must not use the default typeface.
        assertNotEquals(Typeface.DEFAULT, bold);
        // After the orders tab, the first row shows its title, which must be the array's third
        // string, at index 2.
        tap(in(alexa, R.id.va_layout_orders));
        View row = commands.getAdapter().getView(0, null, commands);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_va_order_title).getVisibility());
        assertEquals(triples[2], ((TextView) row.findViewById(R.id.item_va_order_title)).getText());

        tap(in(alexa, R.id.assistants_rl_control));
        AssistantsConfigureFragment configure = front(main, AssistantsConfigureFragment.class);
        assertEquals(main.getString(R.string.setting_va_configuration_alexa), ((TextView) in(configure, R.id.title_name)).getText());
        Spanned step2 = (Spanned) ((TextView) in(configure, R.id.assistants_configure_tv_2)).getText();
        // Step 2's text carries exactly one ImageSpan.
        assertEquals(1, step2.getSpans(0, step2.length(), ImageSpan.class).length);
        tap(in(configure, R.id.title_back));
        tap(in(front(main, AssistantsControlFragment.class), R.id.image_example_alexa));
        AssistantsExampleFragment examples = front(main, AssistantsExampleFragment.class);
        ListView list = (ListView) in(examples, R.id.assistants_listview);
        // The example list also holds three strings per row.
        assertEquals(main.getResources().getStringArray(R.array.setting_alexa_command3).length / 3,
                list.getAdapter().getCount());
        tap(in(examples, R.id.title_back));
        tap(in(front(main, AssistantsControlFragment.class), R.id.title_back));

        tap(in(front(main, AssistantsFragment.class), R.id.assistants_rl_google_home));
        AssistantsControlFragment google = front(main, AssistantsControlFragment.class);
        assertEquals(main.getString(R.string.setting_google_home), ((TextView) in(google, R.id.title_name)).getText());
        // In this guide va_layout_calls is gone, and both of its lists follow the
        // three-strings-per-row rule.
        assertEquals(View.GONE, in(google, R.id.va_layout_calls).getVisibility());
        assertEquals(main.getResources().getStringArray(R.array.setting_google_home_command2).length / 3,
                ((ListView) in(google, R.id.assistants_tv_listview)).getAdapter().getCount());
        tap(in(google, R.id.image_example_google));
        assertEquals(main.getResources().getStringArray(R.array.setting_google_home_command3).length / 3,
                ((ListView) in(front(main, AssistantsExampleFragment.class), R.id.assistants_listview)).getAdapter().getCount());

        // Leaving for the control tab and returning to Profile must restore the bottom bar.
        tap(main.findViewById(R.id.main_control_layout));
        tap(main.findViewById(R.id.main_profile_layout));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_bar).getVisibility());
    }

    @Test
    public void theWifiScreensTutorialCuesItsVideo() {
        AppDriver.account("help-video@example.com", "secret12");
        Activity none = AppDriver.logIn("help-video@example.com", "secret12");
        tap(none.findViewById(R.id.device_none_button));
        Activity wifi = wifiConfig(AppDriver.open(started(none)));
        // The tutorial row starts ActivityYouTobe, and the VIDEO_ID extra it carries must be the
        // id that the player view cues.
        tap(wifi.findViewById(R.id.device_wifi_watch_tutorial_layout));
        Intent video = started(wifi);
        Activity player = AppDriver.open(video);
        assertTrue(player instanceof ActivityYouTobe);
        String id = video.getStringExtra(ActivityYouTobe.VIDEO_ID);
        assertEquals(id, ((YouTubePlayerView) player.findViewById(R.id.youtube_view)).getCuedVideoId());
        // The exit image finishes the player.
        tap(player.findViewById(R.id.youtube_exit_image));
        assertTrue(player.isFinishing());
    }
}
