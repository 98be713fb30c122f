/*
 * Wraps Android SharedPreferences so callers can read or write one typed value (string, boolean,
 * int or long) by naming a preferences file and a key. Every call fetches the private file afresh
 * from the given Context, so no state is held between calls. Writes and removals go through a
 * fresh Editor committed with apply(). The in-memory copy changes at once, and the disk write
 * follows in the background. Reads hand back the caller's default, or "" for strings, when the key
 * is absent.
 */
package com.quadanex.cleanrobot.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {
    public SharedPreferenceUtil() {
    }

    /*
     * Robot APP专用本地数据轻量级存储类
     */

    //存储字符串
    public static void saveToCache(Context context, String fileName, String key,
                            String value) {
        SharedPreferences preferences = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        // Each call opens its own Editor, so this single put is committed alone and never batched
        // with other pending changes.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        edit.apply(); //异步提交
    }

    //获取字符串
    public static String getFromCache(Context context, String fileName, String key) {
        SharedPreferences preferences = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        // A missing key yields "" rather than null, so callers can test with isEmpty() but cannot
        // tell "never saved" from "saved as empty".
        return preferences.getString(key, "");
    }

    //获取整型数据 - 默认值
    public static int getFromCache(Context context, String fileName, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        // SharedPreferences keeps types per key, so reading an int from a key last written as a
        // string or long throws ClassCastException instead of returning the default.
        return preferences.getInt(key, defaultValue);
    }

    //清除指定键
    public static void clearCache(Context context, String fileName, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            // Only this one key is dropped; every other entry in the same file stays.
            edit.remove(key);
            edit.apply();
        }
    }

    //清除整个文件的数据
    public static void clearShareCache(Context context, String fileName) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (preferences != null) {
            // clear() wipes every key in the named file, which affects all callers sharing that
            // file name.
            preferences.edit().clear().apply();
        }
    }

    //获取Long型数据
    public static long getFromCache(Context context, String fileName, String key, long defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Same type rule as the int overload: the key must have been written with the long
        // saveToCache overload.
        return preferences.getLong(key, defaultValue);
    }

    //获取Boolean值
    public static boolean getFromCache(Context context, String fileName, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    //存储Boolean型数据
    public static void saveToCache(Context context, String fileName, String key,
                            boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.apply(); //异步提交
    }

    //存储整型数据
    public static void saveToCache(Context context, String fileName, String key,
                            int value) {
        SharedPreferences preferences = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, value);
        edit.apply(); //异步提交
    }

    //存储Long型数据
    public static void saveToCache(Context context, String fileName, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(key, value);
        edit.apply(); //异步提交
    }
}
