package com.quadanex.cleanrobot.ui.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.prender.GlobalRender;
import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayDeque;
import java.util.Vector;

/**
 * Home screen cleaning jobs drawn on the map: no-go zones, area clean, spot clean (the zone
 * editor, reached from the home gear's cleaning modes) and saving a newly explored map.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanAreaJobsTest {

    private static final float DELTA = 0.02f;

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The screens open over Home, top first, and the intents that opened them. */
    private final ArrayDeque<Activity> mScreens = new ArrayDeque<>();
    private final ArrayDeque<Intent> mIntents = new ArrayDeque<>();

    /**
     * The host's GL thread: each map view gets its surface, of the view's size, once it is laid
     * out (a GLSurfaceView gets none under Robolectric).
     */
    private final ActivityLifecycleCallback mSurfaces = (activity, stage) -> {
        if (stage == Stage.RESUMED) {
            surfaces(activity.getWindow().getDecorView());
        }
    };

    private static void surfaces(View view) {
        if (view instanceof GlobalView) {
            GlobalRender render = ReflectionHelpers.getField(view, "mRender");
            view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                if (r - l != or - ol || b - t != ob - ot) {
                    render.onSurfaceChanged(null, r - l, b - t);
                }
            });
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Before
    public void setUp() {
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(mSurfaces);
    }

    @After
    public void tearDown() {
        ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(mSurfaces);
        AppDriver.closeAll();
    }

    /** Logged in with a robot of this name (the robot stand-in keeps each robot across tests), on Home. */
    private Activity home(String email, String robot) {
        AppDriver.account(email, "secret12", robot);
        Activity main = AppDriver.logIn(email, "secret12");
        assertEquals(ActivityMain.class, main.getClass());
        mScreens.push(main);
        AppDriver.pass(2000);
        return main;
    }

    /** Taps a shown, enabled view. */
    private static void tap(View view) {
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** Taps on the screen in front and opens the screen that starts; the one below pauses. */
    private Activity open(Runnable tap) {
        Activity below = mScreens.peek();
        tap.run();
        Intent intent = AppDriver.nextStarted(below, 3000);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(below);
        mIntents.push(intent);
        mScreens.push(AppDriver.open(intent));
        return mScreens.peek();
    }

    /** The screen in front has closed: the one below gets its result and resumes. */
    private Activity back() {
        Activity closed = mScreens.pop();
        Activity below = mScreens.peek();
        assertTrue(closed.isFinishing());
        shadowOf(below).receiveResult(mIntents.pop(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        ReflectionHelpers.callInstanceMethod(Activity.class, below, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        AppDriver.pass(1000);
        return below;
    }

    /** Home gear → cleaning settings → cleaning mode list. */
    private Activity modeList(Activity main) {
        Activity conf = open(() -> tap(main.findViewById(R.id.home_iv_configuration_layout)));
        return open(() -> tap(conf.findViewById(R.id.configuration_rl_mode)));
    }

    /** Back from the mode list and the cleaning settings to Home; its map view. */
    private GlobalView backHome() {
        for (int i = 0; i < 2; i++) {
            tap(mScreens.peek().findViewById(R.id.title_back));
            back();
        }
        return (GlobalView) ((FrameLayout) mScreens.peek().findViewById(R.id.home_map)).getChildAt(0);
    }

    /** The mode at this row of the mode list → the zone editor. */
    private Activity zoneEditor(int row) {
        ListView list = mScreens.peek().findViewById(R.id.configuration_select_list_view);
        return open(() -> list.performItemClick(null, row, row));
    }

    /** The map view of a screen, once the screen has re-centred it. */
    private static GlobalView mapOf(Activity activity, int frameId) {
        GlobalView view = (GlobalView) ((FrameLayout) activity.findViewById(frameId)).getChildAt(0);
        AppDriver.waitFor(() -> view.getAnimation() != null && view.getAnimation().hasEnded(), 10000);
        return view;
    }

    /** A finger on the map at map point (x, y) (metres), moved through the next points, lifted. */
    private static void touch(GlobalView view, float... xy) {
        long down = SystemClock.uptimeMillis();
        float[] p = view.mapPointToViewPointExt(xy[0], xy[1]);
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            p = view.mapPointToViewPointExt(xy[i], xy[i + 1]);
            view.onTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, p[0], p[1], 0));
        }
        view.onTouchEvent(MotionEvent.obtain(down, down + 10 * xy.length, MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    /** Rectangle i of the map's walls or zones as {left, bottom, right, top} in metres. */
    private static float[] rect(Vector<float[]> areas, int i) {
        float[] a = areas.get(i);
        return new float[]{Math.min(a[3], a[7]), Math.min(a[4], a[6]), Math.max(a[3], a[7]), Math.max(a[4], a[6])};
    }

    /** Whether the robot drawn on the map is within d metres of (x, y). */
    private static boolean robotNear(GlobalView view, float x, float y, float d) {
        GlobalRender render = ReflectionHelpers.getField(view, "mRender");
        float[] pose = render.getRobotPose();
        int[] robot = render.glPointToViewPoint(pose[0], pose[1]);
        float[] p = view.mapPointToViewPointExt(x, y);
        float[] q = view.mapPointToViewPointExt(x + d, y);
        return Math.hypot(robot[0] - p[0], robot[1] - p[1]) <= q[0] - p[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertRect(float[] expected, float[] actual) {
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], actual[i], DELTA);
        }
    }

    @Test
    public void noGoZones() {
        Activity main = home("nogo@example.com", "Nogo");
        tap(main.findViewById(R.id.home_iv_standby_layout));
        AppDriver.pass(3000);
        modeList(main);
        Activity edit = zoneEditor(5);
        GlobalView map = mapOf(edit, R.id.clean_area_map);

        tap(edit.findViewById(R.id.clean_area_wall_layout));
        tap(edit.findViewById(R.id.clean_area_wall_layout));
        assertEquals(2, map.getAreaNumber(true));
        Vector<float[]> added = map.getAreaData();
        float[] a = rect(added, 0);
        float[] b = rect(added, 1);
        // B (drawn a little north-east of A) moves 2 m east; A's top-right corner goes 0.5 m
        // north-east; then B is picked and its delete button tapped
        touch(map, b[2] - 0.1f, b[3] - 0.1f, b[2] + 0.9f, b[3] - 0.1f, b[2] + 1.9f, b[3] - 0.1f);
        touch(map, a[0] + 0.1f, a[1] + 0.1f);
        touch(map, a[2], a[3], a[2] + 0.3f, a[3] + 0.3f, a[2] + 0.5f, a[3] + 0.5f);
        touch(map, b[0] + 2.1f, b[1] + 0.1f);
        touch(map, (b[0] + b[2]) / 2 + 2, b[3] + 0.4f);
        assertEquals(1, map.getAreaNumber(true));
        tap(edit.findViewById(R.id.clean_area_next_text));
        AppDriver.pass(2000);
        back();

        // Home: the robot went back to its clean, and the map it sends now has the no-go zone
        GlobalView homeMap = backHome();
        AppDriver.pass(3000);
        assertEquals(1, homeMap.getAreaNumber(true));
        assertRect(new float[]{a[0], a[1], a[2] + 0.5f, a[3] + 0.5f}, rect(homeMap.getAreaData(), 0));
        assertEquals(mContext.getString(R.string.home_status_working), text(main, R.id.home_status_text));
    }

    @Test
    public void areaClean() {
        modeList(home("area@example.com", "Area"));
        Activity edit = zoneEditor(4);
        GlobalView map = mapOf(edit, R.id.clean_area_map);

        tap(edit.findViewById(R.id.clean_area_wall_layout));
        assertEquals(1, map.getAreaNumber(false));
        float[] zone = rect(map.getAreaData(), 0);
        tap(edit.findViewById(R.id.clean_area_next_text));
        AppDriver.pass(2000);
        back();

        GlobalView homeMap = backHome();
        assertEquals(mContext.getString(R.string.home_status_working), text(mScreens.peek(), R.id.home_status_text));
        assertEquals(1, homeMap.getAreaNumber(false));
        assertRect(zone, rect(homeMap.getAreaData(), 0));
        float x = (zone[0] + zone[2]) / 2;
        float y = (zone[1] + zone[3]) / 2;
        assertTrue(AppDriver.runSeconds(() -> robotNear(homeMap, x, y, 0.5f), 60));
    }

    @Test
    public void spotClean() {
        modeList(home("spot@example.com", "Spot"));
        Activity edit = zoneEditor(6);
        GlobalView map = mapOf(edit, R.id.clean_area_map);

        // a point in the kitchen
        touch(map, 0.6f, -1.5f);
        float[] spot = map.getSettingNavigationPose();
        assertEquals(0.6f, spot[0], DELTA);
        assertEquals(-1.5f, spot[1], DELTA);
        tap(edit.findViewById(R.id.clean_area_next_text));
        back();

        GlobalView homeMap = backHome();
        assertEquals(mContext.getString(R.string.home_status_working), text(mScreens.peek(), R.id.home_status_text));
        assertEquals(0.6f, homeMap.getSettingNavigationPose()[0], DELTA);
        assertEquals(-1.5f, homeMap.getSettingNavigationPose()[1], DELTA);
        assertTrue(AppDriver.runSeconds(() -> robotNear(homeMap, 0.6f, -1.5f, 0.3f), 60));
    }

    @Test
    public void zoneEditorChecks() {
        modeList(home("zonechecks@example.com", "Checks"));

        // no-go zones: ten at most; one dragged over the robot on its dock is warned of
        Activity edit = zoneEditor(5);
        GlobalView map = mapOf(edit, R.id.clean_area_map);
        for (int i = 0; i < 10; i++) {
            tap(edit.findViewById(R.id.clean_area_wall_layout));
        }
        tap(edit.findViewById(R.id.clean_area_wall_layout));
        assertEquals(10, map.getAreaNumber(true));
        assertEquals(mContext.getString(R.string.home_wall_num_limited), ShadowToast.getTextOfLatestToast());
        float[] a = rect(map.getAreaData(), 0);
        float[] last = rect(map.getAreaData(), 9);
        float dx = -3.85f - (last[0] + last[2]) / 2;
        float dy = 0.025f - (last[1] + last[3]) / 2;
        touch(map, last[2] - 0.1f, last[3] - 0.1f, last[2] - 0.1f + dx, last[3] - 0.1f + dy);
        assertTrue(ShadowToast.showedToast(mContext.getString(R.string.home_wall_cover_point)));
        assertTrue(ShadowToast.showedToast(mContext.getString(R.string.home_wall_cover_charge_base)));
        // that one deleted, the other nine are saved
        touch(map, last[0] + dx + 0.5f, last[3] + dy + 0.4f);
        assertEquals(9, map.getAreaNumber(true));
        tap(edit.findViewById(R.id.clean_area_next_text));
        AppDriver.pass(2000);
        back();

        // area clean: next with no zone
        edit = zoneEditor(4);
        mapOf(edit, R.id.clean_area_map);
        tap(edit.findViewById(R.id.clean_area_next_text));
        AppDriver.pass(1000);
        assertEquals(mContext.getString(R.string.home_area_at_least), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        tap(edit.findViewById(R.id.title_back));
        back();

        // spot clean: a point inside a no-go zone is refused; next with no point
        edit = zoneEditor(6);
        map = mapOf(edit, R.id.clean_area_map);
        touch(map, (a[0] + a[2]) / 2, (a[1] + a[3]) / 2);
        assertEquals(mContext.getString(R.string.home_wall_cover_spot), ShadowToast.getTextOfLatestToast());
        assertNull(map.getSettingNavigationPose());
        tap(edit.findViewById(R.id.clean_area_next_text));
        assertEquals(mContext.getString(R.string.home_toast_set_point), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveNewMap() {
        // Profile → Robots → Zed → reset the saved map: the robot's next clean explores the home
        Activity main = home("newmap@example.com", "Explorer");
        tap(main.findViewById(R.id.main_profile_layout));
        AppDriver.pass(1000);
        tap(main.findViewById(R.id.profile_robots_layout));
        AppDriver.pass(1000);
        ListView robots = main.findViewById(R.id.devices_list_view);
        tap(robots.getChildAt(0).findViewById(R.id.devices_item_layout));
        AppDriver.pass(1000);
        tap(main.findViewById(R.id.setting_reset_map_layout));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button));
        AppDriver.pass(1000);
        tap(main.findViewById(R.id.main_control_layout));
        AppDriver.pass(2000);
        tap(main.findViewById(R.id.home_iv_standby_layout));
        assertTrue(AppDriver.runSeconds(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 900));
        Dialog save = ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.clean_plan_save_new_map_summery_1), ((TextView) save.findViewById(R.id.dialog_text_message)).getText().toString());

        // the map editor: name (step 20), rooms as split (21), room names (25)
        Activity plan = open(() -> tap(save.findViewById(R.id.dialog_positive_button)));
        GlobalView map = mapOf(plan, R.id.clean_plan_map);
        assertEquals(mContext.getString(R.string.clean_plan_new_map), text(plan, R.id.title_name));
        ((EditText) plan.findViewById(R.id.clean_plan_name_edit)).setText("Flat");
        TextView next = plan.findViewById(R.id.clean_plan_next_text);
        tap(next);
        tap(plan.findViewById(R.id.clean_plan_edit_map_name_yes));
        RobotMapApi api = ReflectionHelpers.getField(plan, "mRobotMapApi");
        ListView names = plan.findViewById(R.id.clean_plan_room_name_listview);
        int row = 0;
        for (CleanPlanInfo.CleanRoom room : api.getCleanPlanInfo().getCleanRoomList()) {
            touch(map, room.getX(), room.getY());
            AppDriver.pass(300);
            assertTrue(names.isShown());
            names.performItemClick(null, row, row);
            assertEquals(mContext.getResources().getStringArray(R.array.room_name)[row++], room.getCleanName());
        }
        assertTrue(text(plan, R.id.clean_plan_tip_title_text).endsWith("(5/5)"));
        tap(next);
        tap(next);
        AppDriver.pass(2000);
        Activity home = back();
        AppDriver.pass(2000);
        assertEquals("Flat", text(home, R.id.home_map_name_text));
    }

    @Test
    public void mapNameChecks() {
        // The map editor's name step, on a robot with two saved maps ("Home", "Old map"), as
        // Configuration → map → edit opens it (a newly explored map is its robot's only map)
        Activity main = home("mapname@example.com", "Names");
        Activity conf = open(() -> tap(main.findViewById(R.id.home_iv_configuration_layout)));
        Activity maps = open(() -> tap(conf.findViewById(R.id.configuration_rl_map)));
        AppDriver.pass(2000);
        ListView rows = maps.findViewById(R.id.map_plan_select_list_view);
        Activity plan = open(() -> rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_select_edit).performClick());
        mapOf(plan, R.id.clean_plan_map);
        EditText name = plan.findViewById(R.id.clean_plan_name_edit);
        TextView next = plan.findViewById(R.id.clean_plan_next_text);
        name.setText("");
        tap(next);
        assertEquals(mContext.getString(R.string.clean_plan_input_map_name), ShadowToast.getTextOfLatestToast());
        name.setText("A name that is longer than 32 bytes");
        tap(next);
        assertEquals(mContext.getString(R.string.name_length_limit), ShadowToast.getTextOfLatestToast());
        name.setText("Old map");
        tap(next);
        assertEquals(mContext.getString(R.string.home_map_name_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(mContext.getString(R.string.clean_plan_new_map), text(plan, R.id.title_name));
    }
}
