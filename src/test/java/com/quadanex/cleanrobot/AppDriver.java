package com.quadanex.cleanrobot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.DeviceRsp;
import com.quadanex.cleanrobot.utils.NetworkUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the app under Robolectric the way the host does: the launcher's start, each activity that a
 * screen starts, the task's top activity, and time for the main looper and the app's own threads.
 */
public final class AppDriver {

    /** The screens the test has opened, oldest first. */
    private static final List<ActivityController<? extends Activity>> sOpened = new ArrayList<>();

    private AppDriver() {
    }

    /**
     * Ends the test's app: destroys the screens it opened, newest first, clears the robot
     * selection and gives the stand-in the network back (the app's next start finds one), so
     * that nothing of this test goes on in later tests.
     */
    public static void closeAll() {
        for (int i = sOpened.size() - 1; i >= 0; i--) {
            if (!sOpened.get(i).get().isDestroyed()) {
                sOpened.get(i).destroy();
            }
        }
        sOpened.clear();
        NativeCaller.ClearupDeviceInfo();
        NativeCaller.SetNetStatus(NetworkUtil.NETWORK_TYPE_WIFI, "", "");
    }

    /** Lets up to maxMillis of clock pass, in steps with a little real time for background threads, until done. */
    public static boolean waitFor(BooleanSupplier done, long maxMillis) {
        for (long t = 0; t <= maxMillis; t += 100) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    /** Lets the clock run a second at a time (the robot stand-in's ticker), up to maxSeconds, until done. */
    public static boolean runSeconds(BooleanSupplier done, int maxSeconds) {
        for (int t = 0; t < maxSeconds && !done.getAsBoolean(); t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    public static void pass(long millis) {
        waitFor(() -> false, millis);
    }

    /** Drags the list's row to the left, as a finger slides its actions open; returns the row. */
    public static View slideOpen(ListView list, int position) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 20f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 200f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200f, y, 0));
        pass(200);
        return row;
    }

    /** Opens the manifest's launcher activity and follows the screens it starts. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return follow(open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    }

    /** Follows the activities started from this one, while each starts another within a few seconds. */
    public static Activity follow(Activity front) {
        Intent next;
        while ((next = nextStarted(front, 5000)) != null) {
            front = open(next);
        }
        return front;
    }

    /** The intent of the next activity that this one starts, or null if none comes in time. */
    public static Intent nextStarted(Activity from, long maxMillis) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, maxMillis);
        return next[0];
    }

    /** Creates, starts and resumes the activity the intent names, as the front of the task. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = intent.getComponent();
            ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(manager).setTasks(Collections.singletonList(task));
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            sOpened.add(controller);
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last verification code the cloud stand-in mailed to this address. */
    public static String mailedCode(String email) {
        Pattern mail = Pattern.compile("mail to (\\S+): verification code (\\d{6})");
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeStandIn")) {
            Matcher m = mail.matcher(item.msg);
            if (m.find() && m.group(1).equalsIgnoreCase(email)) {
                code = m.group(2);
            }
        }
        return code;
    }

    /** The phone's Wi-Fi connection is now this network. */
    public static void onWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * The cloud holds this account with a robot for each robot name, paired on the home network
     * "Home" as the pairing screens pair one (the robot answers at its hotspot
     * UrlInfo.WIFI_SSID_SUFFIX + name). Log in through the login screen afterwards.
     */
    public static void account(String email, String password, String... robots) {
        JSONObject[] reply = new JSONObject[1];
        BridgeService.setMessageCallbackInterface((rsCmd, type, json, bin, size) -> {
            try {
                if (rsCmd == DeviceRsp.UserLogin || rsCmd == DeviceRsp.UserAddDevice) {
                    reply[0] = new JSONObject(json).getJSONObject("info");
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        NativeCaller.UserNormalRegister(email, password, 1003, 2);
        NativeCaller.UserLogin(email, password, true, 1003);
        waitFor(() -> reply[0] != null, 3000);
        int uid = reply[0].optInt("uid");
        for (String robot : robots) {
            onWifi(UrlInfo.WIFI_SSID_SUFFIX + robot);
            String[] sn = new String[1];
            BridgeService.setApConfigCallbackInterface((error, text) -> sn[0] = text);
            NativeCaller.ApModeConnect("Home", "12345678", uid, "");
            waitFor(() -> sn[0] != null, 3000);
            reply[0] = null;
            NativeCaller.UserAddDevice(sn[0]);
            waitFor(() -> reply[0] != null, 3000);
            NativeCaller.ModifyDeviceNickname(reply[0].optInt("deviceID"), robot);
        }
        pass(1000);
        BridgeService.setApConfigCallbackInterface(null);
        BridgeService.setMessageCallbackInterface(null);
        onWifi("Home");
    }

    /** Starts the app and logs in on the login screen (agreement ticked); returns the screen in front after it. */
    public static Activity logIn(String email, String password) {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.login_account_edit)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_edit)).setText(password);
        ((CheckBox) login.findViewById(R.id.cb_login_read_agreement)).setChecked(true);
        login.findViewById(R.id.login_login_btn).performClick();
        return follow(login);
    }
}
