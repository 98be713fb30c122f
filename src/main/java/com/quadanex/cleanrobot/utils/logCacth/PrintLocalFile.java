/*
 * Copies the text of local files into a writer supplied by the caller, each under a starred "cat
 * <path>" header. Paths whose file is missing or unreadable are skipped.
 */
package com.quadanex.cleanrobot.utils.logCacth;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;

public class PrintLocalFile {
    private final static String SUB_TAG = "PrintLocalFile";

    BufferedWriter mBw = null;

    PrintLocalFile(BufferedWriter bw) {
        mBw = bw;
    }

    public void writeOneContentToFile(String path) throws Exception {
        File file = new File(path);
        // A skipped path is only logged, so no header is written for it.
        if (!file.exists() || !file.canRead()) {
            Log.i(SUB_TAG, path + "is not exists or can not been read");
            return;
        }
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            String temp = null;
            mBw.write("*****************************" + "\n" + "cat " + path);
            // newLine comes before each line, so every file line starts on its own row after the
            // header, and one final newLine closes the block.
            while ((temp = bufferedReader.readLine()) != null) {
                mBw.newLine();
                mBw.write(temp);
            }
            mBw.newLine();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                // Only the reader is closed; the writer stays open for the next path and for the
                // caller.
                bufferedReader.close();
            }
        }
    }

    /**
     * Paths are handled in array order. An exception thrown by a reader's close ends the loop and
     * leaves the later paths unwritten.
     */
    public void writeContentToFIle(String paths[]) throws Exception {
        for (int i = 0; i < paths.length; i++) {
            writeOneContentToFile(paths[i]);
        }
    }
}
