/*
 * Drives the logged-in main screen through Robolectric. Each test signs in through logInWithRobot,
 * then uses tap and shown to click views and read which fragment is visible. The tests check the
 * tab labels and back-stack handling, the hiding of the Schedule and Activity tabs after a map
 * reset, the restart through ActivitySplash when the application flag is cleared, and the monthly
 * reminder dialog. Clicks are followed by AppDriver.pass so work they post can run before
 * assertions, and closeApp calls AppDriver.closeAll after every test.
 */
package com.quadanex.cleanrobot.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.application.RobotApplication;
import com.quadanex.cleanrobot.ui.fragment.HelpNewFragment;
import com.quadanex.cleanrobot.ui.fragment.ProfileFragment;
import com.quadanex.cleanrobot.ui.fragment.ScheduleFragment;
import com.quadanex.cleanrobot.ui.splash.ActivitySplash;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The main screen's bottom bar, its Control tab's monthly pop-up, and the restart after the
 * process died.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsJobsTest {

    /**
     * Creates the account with a third argument built from the email's hashCode, so each test
     * email gives its own repeatable value (a negative hash keeps its minus sign), then logs in;
     * the cast throws ClassCastException if the login does not end on ActivityMain.
     */
    private static ActivityMain logInWithRobot(String email) {
        AppDriver.account(email, "secret12", "Tab" + email.hashCode());
        return (ActivityMain) AppDriver.logIn(email, "secret12");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first visible fragment in the manager's list order, or null when none is
     * visible; instanceof checks on null simply fail, but the getView calls in the map-reset test
     * would throw on it.
     */
    private static Fragment shown(ActivityMain main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Waits through AppDriver.pass(300) after the click so work the click posts can run before the
     * caller checks the screen.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppDriver.pass(300);
    }

    @After
    public void closeApp() {
        AppDriver.closeAll();
    }

    @Test
    public void switchesTabsDropsSubScreensAndLeavesForHome() {
        ActivityMain main = logInWithRobot("tabs-switch@example.com");
        // Logging in opens the reminder dialog that alexaReminderComesBackUnlessTicked checks; it
        // is dismissed here before the tabs are tested.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(main.getString(R.string.main_control), text(main, R.id.main_control_text));
        assertEquals(main.getString(R.string.main_schedule), text(main, R.id.main_schedule_text));
        assertEquals(main.getString(R.string.main_activity), text(main, R.id.main_activity_text));
        assertEquals(main.getString(R.string.main_profile), text(main, R.id.main_profile_text));

        tap(main, R.id.main_schedule_layout);
        assertTrue(shown(main) instanceof ScheduleFragment);

        tap(main, R.id.main_profile_layout);
        assertTrue(shown(main) instanceof ProfileFragment);
        main.findViewById(R.id.profile_help_layout).performClick();
        AppDriver.pass(300);
        assertTrue(shown(main) instanceof HelpNewFragment);
        // Help was pushed over Profile, so exactly one back-stack entry exists.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        // Switching to another tab must drop that entry, bringing the count back to 0.
        tap(main, R.id.main_control_layout);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        tap(main, R.id.main_profile_layout);
        assertTrue(shown(main) instanceof ProfileFragment);

        // Drains any activity started earlier so the next read sees only what the back press
        // starts.
        shadowOf(main).getNextStartedActivity();
        // Back on a top-level tab starts the home launcher intent instead of finishing
        // ActivityMain, which the isFinishing check confirms.
        main.onBackPressed();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    @Test
    public void firstCleanModeHidesScheduleAndActivityAndADeadProcessRestartsAtSplash() {
        ActivityMain main = logInWithRobot("tabs-first@example.com");
        ShadowDialog.getLatestDialog().dismiss();
        // Baseline: the Schedule tab is visible before the map reset.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_schedule_layout).getVisibility());

        // The robot forgets its maps: its next clean is a first clean.
        tap(main, R.id.main_profile_layout);
        tap(main, R.id.profile_robots_layout);
        ListView robots = (ListView) shown(main).getView().findViewById(R.id.devices_list_view);
        // Builds the adapter's view for row 0 directly and clicks its item layout, which leads to
        // the screen holding setting_reset_map_layout; the 2000 wait lets it load.
        robots.getAdapter().getView(0, null, robots).findViewById(R.id.devices_item_layout).performClick();
        AppDriver.pass(2000);
        shown(main).getView().findViewById(R.id.setting_reset_map_layout).performClick();
        // Confirms the reset in the dialog it opens, then waits again before returning to Control.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        AppDriver.pass(2000);
        tap(main, R.id.main_control_layout);
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_first_clean_layout).getVisibility());
        // In first-clean mode only the Control and Profile tabs stay in the bar.
        assertEquals(View.GONE, main.findViewById(R.id.main_schedule_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_activity_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_profile_layout).getVisibility());

        ((RobotApplication) RuntimeEnvironment.getApplication()).setFlag(false);
        // With the application flag cleared, as after the process died, a freshly built
        // ActivityMain starts ActivitySplash and finishes itself.
        Activity recreated = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent next = shadowOf(recreated).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), next.getComponent().getClassName());
        assertTrue(recreated.isFinishing());
    }

    @Test
    public void alexaReminderComesBackUnlessTicked() {
        logInWithRobot("tabs-alexa@example.com");
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        // Answering without ticking the box leaves the next launch free to remind again.
        reminder.findViewById(R.id.dialog_positive_button).performClick();
        assertFalse(reminder.isShowing());

        // A new launch shows the reminder again because the box was not ticked.
        AppDriver.launch();
        reminder = ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        ((CheckBox) reminder.findViewById(R.id.dialog_cluttered_room_remind_checkbox)).setChecked(true);
        reminder.findViewById(R.id.dialog_positive_button).performClick();
        // The month it was answered in: from day 1 of another month it reminds again.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, SharedPreferenceUtil.getFromCache(
                RuntimeEnvironment.getApplication(), "appConfigue", "alexaMonthlyFlag", 0));

        // The saved month is Calendar.MONTH + 1 because MONTH counts from 0 (March gives 2 and is
        // stored as 3). The reset clears the last dialog, so the null below means this launch
        // opened none, rather than finding the old one.
        ShadowDialog.reset();
        AppDriver.launch();
        // With the current month saved, this launch opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
