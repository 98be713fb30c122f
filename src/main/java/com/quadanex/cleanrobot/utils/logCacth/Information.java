/*
 * Holds the fixed list of files to dump and the fixed list of shell commands to run when a
 * diagnostic log is built. It also provides a filter that accepts files modified within the last
 * 48 hours, and a text summary of what will be run.
 */
package com.quadanex.cleanrobot.utils.logCacth;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;

public class Information {

    private final static String SUB_TAG = "Information";

    //file path to read
    public static final String Files[] = {
            "/data/anr/traces.txt"
    };

    public static final String cmds[] = {
            "/system/bin/getprop",
            "/system/bin/logcat -v threadtime -b main -d",
            "/system/bin/logcat -v threadtime -b events -d",
            "/system/bin/ps"
    };

    public static final FileFilter aeeExpFileFilter = new FileFilter() {
        public boolean accept(File filePath) {
            long fileLastModifiedTime = filePath.lastModified(); //last modified time
            Log.i(SUB_TAG, "fileLastModifiedTime = " + filePath.lastModified());
            // The limit is 48 * 60 * 60 * 1000 = 172,800,000 ms, two days, and the product fits in
            // an int.
            if ((System.currentTimeMillis() - fileLastModifiedTime) < 48 * 60 * 60 * 1000)
                return true;
            else
                return false;
        }
    };

    public static String getInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("commands that this app will run :" + "\n");

        // The summary lists each file as a cat line first, then each command, in the same order in
        // which LogFile later dumps them.
        for (int i = 0; i < Files.length; i++) {
            stringBuilder.append("cat ");
            stringBuilder.append(Files[i]);
            stringBuilder.append("\n");
        }

        for (int j = 0; j < cmds.length; j++) {
            // substring(12) drops the 12-character "/system/bin/" prefix, so "/system/bin/ps"
            // becomes "ps". Every entry in cmds therefore needs at least 12 characters.
            stringBuilder.append(cmds[j].substring(12));
            stringBuilder.append("\n");

        }
        return stringBuilder.toString();
    }

}
