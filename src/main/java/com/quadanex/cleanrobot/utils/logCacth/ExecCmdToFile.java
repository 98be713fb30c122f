/*
 * Runs each command string as a separate process and copies its standard output, line by line,
 * into a writer the caller owns. Each output block is preceded by a starred line and the command
 * text.
 */
package com.quadanex.cleanrobot.utils.logCacth;

import com.dorrorix.v2.utils.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;

class ExecCmdToFile {
    private BufferedWriter mBw = null;
    private BufferedReader mBr = null;

    ExecCmdToFile(BufferedWriter bw) {
        mBw = bw;
    }

    public void write(String[] cmdStrings) throws Exception {
        for (int i = 0; i < cmdStrings.length; i++) {
            Process proc = null;
            LogUtils.i("ExecCmdToFile", "cmdStrings[" + i + "]" + cmdStrings[i]);
            try {
                // input for command line
                mBw.write("********************************" + "\n" + cmdStrings[i]);
                mBw.newLine();
                //here to output of the command executes results
                proc = Runtime.getRuntime().exec(cmdStrings[i]);
                if (proc != null) {
                    mBr = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String line = null;
                    // Only standard output is read. The writer is never closed here, so the caller
                    // must flush and close it.
                    while ((line = mBr.readLine()) != null) {
                        mBw.write(line);
                        mBw.newLine();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (proc != null) {
                    proc.destroy();
                }
                if (mBr != null) {
                    mBr.close();
                }
            }
        }
    }
}
