/*
 * Process-wide state kept in public static fields that any class can read or write. The wall data
 * uses Vector, whose methods are synchronized, while the scalar fields have no locking.
 */
package com.quadanex.cleanrobot.utils;

import java.util.Vector;

public class AppCache {
    public static Vector<float[]> wallInfo = new Vector<>();
    public static Vector<Integer> wallId = new Vector<>();

    public static String deviceName = "";
    public static boolean isConnected = false;

    public static int uid = -1; // 保存userId
    public static String apAddress = "";
    public static int deviceType = 0;
    public static String sessionId = "";

    // 默认未登录状态
    public static int did = -1;
    public static int device_admin = -1;
    public static String alia = "";
    public static String version = "";
    public static String ctrlVersion = "";
    public static String devsn = "";
    public static int times = 0;
    public static String ip = "";

    /**
     * Clears login and device identity but keeps wallInfo, wallId, deviceName, isConnected,
     * apAddress, deviceType and ctrlVersion. version becomes "0", not its initial empty string.
     */
    public static void init() {
        uid = -1;
        sessionId = "";
        did = -1;
        device_admin = -1;
        alia = "";
        devsn = "";
        times = 0;
        ip = "";
        version = "0";
    }
}
