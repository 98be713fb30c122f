package com.quadanex.cleanrobot.application;

import android.app.Application;
import android.content.Context;

import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.utils.logCacth.CrashHandler;

/**
 * The app's Application. It starts the native network layer (BridgeService) and the crash
 * logger, and holds the flag that tells screens whether this process was started through the
 * splash screen.
 */
public class RobotApplication extends Application {

    private static RobotApplication sInstance;

    /** False in a fresh process until ActivitySplash sets it; BaseActivity restarts the app otherwise. */
    private boolean mFlag = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        BridgeService.getInstance(this);
    }

    public static RobotApplication getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public boolean getFlag() {
        return mFlag;
    }

    public void setFlag(boolean flag) {
        mFlag = flag;
    }
}
