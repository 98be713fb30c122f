/*
 * Writes the captured log to a text file under sdcard/Robot and then shows a toast with that
 * file's path. The file is named by the current month-day_hour-minute-second. onReceive builds the
 * name once and passes it to WriteLogSubscriber, which runs on an io thread, and to
 * ShowSuccessToast, which runs on the main thread after the subscriber emits. copyCache copies the
 * app's data directory into a time-stamped folder with the system cp command.
 */
package com.quadanex.cleanrobot.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.utils.logCacth.LogFile;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * 接收广播处理日志
 */
public class LogCatchBroadcast extends BroadcastReceiver {
    static final String TAG = "LogCatchBroadcast";

    // 拷贝路径
    private static final String DIRECTORY = "sdcard/Robot";


    @Override
    public void onReceive(Context context, Intent intent) {
        // The log is written on an io thread; the toast with the file name follows on the main thread.
        String name = DIRECTORY + "/" + DateFormat.format("MM-dd_HH-mm-ss", System.currentTimeMillis()) + ".txt";
        // Nothing runs until subscribe. Because the name is computed once above, the written file
        // and the toast always show the same path.
        Observable.create(new WriteLogSubscriber(this, new LogFile(context), name))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ShowSuccessToast(this, name));
    }

    /**
     * 拷贝数据
     *
     * @param context
     */
    private void copyCache(Context context) {
        // The source is the app's private data directory, built from the package name.
        String oldPath = "data/data/" + context.getPackageName();
        String date = DateFormat.format("MM-dd_HH-mm-ss", System.currentTimeMillis()).toString();
        File file = new File(DIRECTORY);
        // mkdir creates only one level, so the parent of DIRECTORY must already exist. If the
        // folder can't be made, the copy is skipped.
        if (!file.exists()
                && !file.mkdir()) {
            LogUtils.w(TAG, "copyCache mkdir : " + file + " can't be created");
            return;
        }
        // Each call gets its own time-stamped subfolder, and two calls in the same second share
        // one.
        File timeDir = new File(DIRECTORY + "/" + date);
        if (!timeDir.exists()
                && !timeDir.mkdir()) {
            LogUtils.w(TAG, "copyCache mkdir : " + timeDir + " can't be created");
            return;
        }
        LogUtils.d(TAG, "timeDir : " + timeDir.getPath());
        try {
            // exec starts cp and returns without waiting, so this success log means only that the
            // process started.
            Runtime.getRuntime().exec("/system/bin/cp -r " + oldPath + " " + timeDir.getPath());
            LogUtils.d(TAG, "cp Success : " + oldPath + " ---> " + timeDir.getPath());
        } catch (Exception e) {
            LogUtils.e(TAG, "cp Exception : " + oldPath + " ---> " + timeDir.getPath());
        }
    }
}
