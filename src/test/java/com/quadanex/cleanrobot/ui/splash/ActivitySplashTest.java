/*
 * Checks where the launcher screen sends the user as stored data grows. routed opens the app's
 * launch intent and returns the class of the next activity started. Between calls the test writes
 * the saved user and then the robot list, so each call sees the earlier writes plus one more.
 */
package com.quadanex.cleanrobot.ui.splash;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceNone;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The launcher screen routes by the saved user and the saved robot list.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Starts the app as the launcher would and waits up to 5000 through AppDriver.nextStarted; a
     * null intent here would throw on getComponent.
     */
    private String routed() {
        Activity splash = AppDriver.open(mContext.getPackageManager()
                .getLaunchIntentForPackage(mContext.getPackageName()));
        Intent next = AppDriver.nextStarted(splash, 5000);
        return next.getComponent().getClassName();
    }

    /**
     * defaultId marks the robot chosen by default; status is fixed at 1 for every robot built
     * here.
     */
    private static Device robot(int devid, int defaultId) {
        Device device = new Device();
        device.setDevid(devid);
        device.setAlias("Robot " + devid);
        device.setDefaultID(defaultId);
        device.setStatus(1);
        return device;
    }

    @After
    public void closeApp() {
        AppDriver.closeAll();
    }

    @Test
    public void routesByTheSavedUserAndRobots() {
        // Nothing is saved yet, so the splash goes to the login screen.
        assertEquals(ActivityLogin.class.getName(), routed());

        SharedPreferenceUtil.saveToCache(mContext, "user_info", "user", "{\"uid\":1001,\"sessionid\":\"s1\"}");
        // A saved user with an empty robot list goes to ActivityDeviceNone.
        SerializUtil.serializ(new ArrayList<Device>(), mContext, "deviceList");
        assertEquals(ActivityDeviceNone.class.getName(), routed());

        ArrayList<Device> robots = new ArrayList<>();
        robots.add(robot(5001, 0));
        robots.add(robot(5002, 1));
        SerializUtil.serializ(robots, mContext, "deviceList");
        assertEquals(ActivityMain.class.getName(), routed());
        // 5002 is picked over the first entry because its defaultID is 1, and uid 1001 comes from
        // the saved user JSON.
        assertEquals(5002, AppCache.did);
        assertEquals(1001, AppCache.uid);
    }
}
