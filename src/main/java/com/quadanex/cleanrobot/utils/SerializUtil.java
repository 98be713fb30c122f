/*
 * Stores and loads Java-serialized objects in files under the app cache directory, named by the
 * caller. serializ writes any object, derializ reads back a PlanTimeInfo list, and derializObject
 * reads an untyped object. clearPlanFile overwrites a file with a serialized empty String, and
 * deleteCacheFile removes the file. The read methods catch their own errors and return an empty
 * list or null instead of throwing.
 */
package com.quadanex.cleanrobot.utils;

import android.content.Context;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SerializUtil {
    private static final String TAG = "SerializUtil";

    /**
     * Creates the file if it is missing and replaces its whole content with one serialized object;
     * data and everything it references must be Serializable, or writeObject throws and the error
     * is only printed.
     */
    public static void serializ(Object data,Context context,String planFile) {

        FileOutputStream fileOut = null;
        ObjectOutputStream out= null;
        try {
            File cacheFile=new File(context.getCacheDir().getAbsolutePath()+"/"+planFile);
            if(!cacheFile.exists()){
                cacheFile.createNewFile();
            }
            LogUtils.i(TAG, "serializ cacheDir = "+cacheFile.getPath());
            fileOut = new FileOutputStream(cacheFile);
            out= new ObjectOutputStream(fileOut);
            out.writeObject(data);
        } catch (Exception i) {
            i.printStackTrace();
        }finally {
            try {
                out.flush();
                out.close();
                fileOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<PlanTimeInfo> derializ(Context context,String planFile) {
        // Starting from an empty list means a missing file, a read error or a failed cast all
        // return an empty list rather than null.
        ArrayList<PlanTimeInfo> changeData = new ArrayList<>();
        FileInputStream fileIn = null;
        ObjectInputStream ois = null;
        File cacheFile=new File(context.getCacheDir().getAbsolutePath()+"/"+planFile);
        LogUtils.i(TAG, "derializ changeData list = "+changeData.hashCode());
        if(cacheFile.exists()) {
            try {
                fileIn = new FileInputStream(cacheFile);
                ois = new ObjectInputStream(fileIn);
                // The cast is unchecked at element level; a file reset by clearPlanFile holds a
                // String, so the cast fails and the empty list is returned.
                changeData = (ArrayList<PlanTimeInfo>) ois.readObject();
            } catch( Exception i) {
                // 读取失败时返回空列表
            } finally {
                try {
                    if (fileIn != null){
                        fileIn.close();
                    }
                    if(ois != null){
                        ois.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return changeData;
    }

    /**
     * Returns null when the file is missing or unreadable; a file reset by clearPlanFile yields
     * the empty String object, not null.
     */
    public static Object derializObject(Context context,String planFile) {
        Object changeData = null;
        FileInputStream fileIn = null;
        ObjectInputStream ois = null;
        File cacheFile=new File(context.getCacheDir().getAbsolutePath()+"/"+planFile);
        if(cacheFile.exists()) {
            LogUtils.i(TAG, "derializObject cacheDir filePath = "+cacheFile.getPath());
            try {
                fileIn = new FileInputStream(cacheFile);
                ois = new ObjectInputStream(fileIn);
                try {
                    changeData = ois.readObject();
                } catch (Exception i) {
                    LogUtils.e(TAG, "derializObject Exception" , i);
                }
            } catch (Exception i) {
                LogUtils.e(TAG, "derializObject Exception" , i);
            } finally {
                try {
                    if(ois != null){
                        ois.close();
                    }
                    if (fileIn != null){
                        fileIn.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return changeData;
    }

    public static void deleteCacheFile(Context context,String planFile){
        File cacheFile=new File(context.getCacheDir().getAbsolutePath()+"/"+planFile);
        if(cacheFile.exists()){
            // The result of delete is ignored; the final log shows whether the file still exists.
            cacheFile.delete();
            LogUtils.i(TAG, "deletePlanFile: shanchu success");
        }
        LogUtils.i(TAG, "deletePlanFile: cacheDir.exists()     "+cacheFile.exists());
    }
    /**
     * Unlike deleteCacheFile, it keeps the file and replaces its content with a serialized empty
     * String, which derializ then reads as an empty list.
     */
    public static void clearPlanFile(Context context,String name) {

        FileOutputStream fileOut = null;
        ObjectOutputStream out= null;
        try {
            File cacheFile=new File(context.getCacheDir().getAbsolutePath()+"/"+name);
            LogUtils.i(TAG, "serializ cacheDir = "+cacheFile.getPath());
            fileOut = new FileOutputStream(cacheFile);
            out= new ObjectOutputStream(fileOut);
            out.writeObject("");
        } catch (Exception i) {
            i.printStackTrace();
        }finally {
            try {
                out.flush();
                out.close();
                fileOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
