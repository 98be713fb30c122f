package com.quadanex.cleanrobot.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.main.RoomTexture;
import com.dorrorix.v2.prender.GlobalRender;
import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.configuration.ActivityManualControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The cleaning jobs of the home screen (Control tab), with the robot stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeCleaningJobsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Logs in to an account with one robot and waits for Home to show the robot's status. */
    private Activity home(String user) {
        AppDriver.account(user + "@example.com", "secret12", user);
        Activity main = AppDriver.logIn(user + "@example.com", "secret12");
        assertTrue(AppDriver.waitFor(() -> map(main).isMapInitialized()
                && !text(main, R.id.home_status_text).equals(mContext.getString(R.string.home_status_offline)), 5000));
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static GlobalView map(Activity main) {
        return (GlobalView) ((ViewGroup) main.findViewById(R.id.home_map)).getChildAt(0);
    }

    private static GlobalRender render(Activity main) {
        return ReflectionHelpers.getField(map(main), "mRender");
    }

    /** Cells of the map's grid the robot has cleaned (room values from 60 up). */
    private static int cleanedCells(Activity main) {
        byte[] grid = ReflectionHelpers.getField(ReflectionHelpers.getField(render(main), "mGridMap"), "mGridData");
        int cleaned = 0;
        for (byte cell : grid) {
            cleaned += cell >= 60 ? 1 : 0;
        }
        return cleaned;
    }

    private static String status(Activity main) {
        return text(main, R.id.home_status_text);
    }

    /** Lets the robot's clock run (up to maxMillis, in whole seconds) until done. */
    private static boolean clock(BooleanSupplier done, long maxMillis) {
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return done.getAsBoolean();
    }

    private static String modeText(Activity main) {
        return text(main, R.id.home_clean_mode_text);
    }

    /** Opens the Home mode grid. */
    private static GridView modeGrid(Activity main) {
        main.findViewById(R.id.home_clean_mode_image).performClick();
        AppDriver.pass(200);
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_clean_mode_grid_view);
    }

    /** Taps play and waits for the robot to clean in the given mode. */
    private void play(Activity main, int mode) {
        main.findViewById(R.id.home_iv_standby_layout).performClick();
        assertTrue(AppDriver.waitFor(() -> status(main).equals(string(R.string.home_status_working))
                && modeText(main).equals(string(mode)), 3000));
    }

    /** Opens the screen that this one started, as the system does: this one pauses first. */
    private static Activity openOver(Activity below, Intent intent) {
        ReflectionHelpers.callInstanceMethod(Activity.class, below, "performPause");
        return AppDriver.open(intent);
    }

    /** The top screen has finished: the one below takes its result and comes back to the front. */
    private static void backTo(Activity below, Intent started, Activity top) {
        assertTrue(top.isFinishing());
        shadowOf(below).receiveResult(started, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = below.getComponentName();
        shadowOf((ActivityManager) below.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        ReflectionHelpers.callInstanceMethod(Activity.class, below, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "back"));
        AppDriver.pass(500);
    }

    private String string(int id) {
        return mContext.getString(id);
    }

    private void network(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.pass(500);
    }

    @Test
    public void seesTheRobotAndItsMapLive() {
        Activity main = home("live");
        assertEquals("live", text(main, R.id.home_tv_title));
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
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_rl_warn).getVisibility());
        assertEquals(string(R.string.fault_check_net_available), text(main, R.id.home_tv_warn_tip));
        network(true);
        assertEquals(View.GONE, main.findViewById(R.id.home_rl_warn).getVisibility());
    }

    @Test
    public void startsPausesResumesAndFinishesAWholeHomeClean() {
        Activity main = home("whole");
        float[] docked = render(main).getRobotPose().clone();
        View play = main.findViewById(R.id.home_iv_standby_layout);
        play.performClick();
        assertTrue(AppDriver.waitFor(() -> status(main).equals(string(R.string.home_status_working)), 3000));
        assertEquals(string(R.string.home_pause), text(main, R.id.home_clean_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_clean_info_layout).getVisibility());
        AppDriver.pass(8000);
        assertTrue(render(main).getRobotPose()[0] != docked[0] || render(main).getRobotPose()[1] != docked[1]);
        assertTrue(cleanedCells(main) > 0);
        String area = text(main, R.id.home_area_text);

        play.performClick();
        assertTrue(AppDriver.waitFor(() -> status(main).equals(string(R.string.home_status_online)), 3000));
        assertEquals(string(R.string.home_clean), text(main, R.id.home_clean_text));
        play.performClick();
        assertTrue(AppDriver.waitFor(() -> status(main).equals(string(R.string.home_status_working)), 3000));
        assertTrue(clock(() -> Float.parseFloat(text(main, R.id.home_area_text)) > Float.parseFloat(area)
                && Integer.parseInt(text(main, R.id.home_time_text)) > 0, 120_000));

        // The robot finishes, returns and charges; the run is in the records.
        assertTrue(clock(() -> status(main).equals(string(R.string.home_status_charging)), 900_000));
        main.findViewById(R.id.main_activity_layout).performClick();
        assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.record_list_view) != null
                && ((ListView) main.findViewById(R.id.record_list_view)).getCount() == 1, 3000));
    }

    @Test
    public void choosesACleaningModeOnTheGridAndInConfiguration() {
        Activity main = home("modes");
        // Configuration (home gear) -> mode -> scrubbing, back to Home, play.
        main.findViewById(R.id.home_iv_configuration_layout).performClick();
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
        assertTrue(AppDriver.waitFor(() -> modeText(main).equals(string(R.string.home_mode_scrubbing)), 3000));
        assertEquals(string(R.string.home_status_charging), status(main));
        play(main, R.string.home_mode_scrubbing);

        // The grid shows the modes in the order its taps act on.
        GridView grid = modeGrid(main);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_mode_text)).getText().toString());
        }
        assertEquals(Arrays.asList(string(R.string.home_mode_auto), string(R.string.home_mode_edge),
                string(R.string.home_mode_spiral), string(R.string.home_mode_scrubbing), string(R.string.home_mode_area),
                string(R.string.home_mode_virtual_wall), string(R.string.home_mode_spot), string(R.string.home_mode_manual),
                string(R.string.home_mode_twice)), labels);
        int[] idleModes = {R.string.home_mode_edge, R.string.home_mode_spiral, R.string.home_mode_scrubbing};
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
            modeGrid(main).performItemClick(null, i + 4, i + 4);
            assertTrue(AppDriver.waitFor(() -> modeText(main).equals(string(mode))
                    && !status(main).equals(string(R.string.home_status_working)), 5000));
        }
        modeGrid(main).performItemClick(null, 7, 7);
        Intent manual = AppDriver.nextStarted(main, 3000);
        assertEquals(ActivityManualControl.class.getName(), manual.getComponent().getClassName());
    }
}
