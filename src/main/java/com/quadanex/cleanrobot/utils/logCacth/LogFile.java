/*
 * Builds one diagnostic text file at the given path through a single BufferedWriter. It writes a
 * starred header, then the summary from Information.getInfo, then the contents of each file in
 * Information.Files, then the output of each command in Information.cmds.
 */
package com.quadanex.cleanrobot.utils.logCacth;

import android.content.Context;

import com.dorrorix.v2.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class LogFile {

    protected Context mContext = null;

    public LogFile(Context context) {
        mContext = context;
    }

    public void writeLogWithFileName(String fileName) {
        BufferedWriter bw = null;
        try {
            // FileWriter without an append flag replaces any file already at this path.
            bw = new BufferedWriter(new FileWriter(fileName));
            String endLine = "***********************************************";
            bw.write(endLine + "\n");
            bw.newLine();

            bw.write(Information.getInfo());
            bw.newLine();

            PrintLocalFile printLocalFile = new PrintLocalFile(bw);
            printLocalFile.writeContentToFIle(Information.Files);

            ExecCmdToFile execCmdToFile = new ExecCmdToFile(bw);
            execCmdToFile.write(Information.cmds);
            LogUtils.i("LogFile", "start flush");
            bw.flush();
            LogUtils.i("LogFile", "end flush");
        }catch (Exception e){
            // Any failure skips the remaining steps, but the finally block still closes the
            // writer, which flushes whatever was already buffered.
            e.printStackTrace();
        }finally {
            if(bw!=null){
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
