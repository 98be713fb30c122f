/*
 * Serves as an uncaught-exception handler: each fatal throwable is first logged with its stack
 * trace through LogUtils, then passed on to the handler given at construction, which must not be
 * null.
 */
package com.quadanex.cleanrobot.utils.logCacth;

import com.dorrorix.v2.utils.LogUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        mDefaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LogUtils.e(TAG, "FATAL Crash : ", throwable);
        mDefaultHandler.uncaughtException(thread, throwable);
    }
}
