package com.quadanex.cleanrobot.broadcast;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.utils.logCacth.LogFile;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;

/**
 * Source for the log-capture Observable. On subscribe, on the io thread chosen by
 * LogCatchBroadcast, it makes the sdcard/Robot folder, including parents, and asks LogFile to
 * write the log under the given name. It then emits one empty string so the toast consumer runs.
 * An exception thrown while writing ends the stream before the emit, so no toast appears.
 */
class WriteLogSubscriber implements ObservableOnSubscribe<String> {
    final LogCatchBroadcast owner;
    final LogFile logFile;
    final String name;

    WriteLogSubscriber(final LogCatchBroadcast owner, LogFile logFile, String name) {
        this.owner = owner;
        this.logFile = logFile;
        this.name = name;
    }


    @Override
    public void subscribe(ObservableEmitter<String> e) throws Exception {
        File file = new File("sdcard/Robot");
        if (!file.exists()) {
            file.mkdirs();
        }
        logFile.writeLogWithFileName(name);
        LogUtils.i(LogCatchBroadcast.TAG, "LogCatchBroadcast : writeLogWithFileName: " + name);
        e.onNext("");
    }
}
