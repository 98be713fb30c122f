/*
 * Reads the app's own version name and code from PackageManager, and compares or trims dotted
 * version strings. Most helpers first strip every character that is not a digit or '.', then split
 * on dots and compare parts as integers. Failed parses are caught and logged in most helpers,
 * leaving a preset answer. compareVersion and compare can still throw on bad parts. The show/hide
 * helpers compare AppCache.version with a required minimum through compareVersion.
 */
package com.quadanex.cleanrobot.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dorrorix.v2.utils.LogUtils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * 版本检查工具类
 *
 */
public class VersionUtil {

    private static final String TAG = "Robot/VersionUtil";
    private static Context mContext;

    private static final VersionUtil INSTANCE = new VersionUtil();

    /**
     * Each call replaces the stored static context and returns the same eagerly built instance.
     */
    public static VersionUtil getInstance(Context context) {
        mContext = context;
        return INSTANCE;
    }

    /**
     * Any failure, such as the package not being found, is printed and yields the fixed fallback
     * "1.0.0".
     */
    public static String getVersion(Context context) {//获取版本号
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1.0.0";
    }

    /**
     * On failure it returns 0, which no installed build reports as a real version code.
     */
    public static int getVersionCode(Context context) {//获取版本号(内部识别号)
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Empty text counts as true. Otherwise only the second part is checked: "V3.1.5" becomes
     * "3.1.5", minor 1 is less than 2, so false. A version with no second part, such as "3",
     * throws inside the try and stays true.
     */
    public static boolean isMemoryMapVersion(String versionText) {
        boolean isMemoryMap = true;
        if (TextUtils.isEmpty(versionText))
            return isMemoryMap;

        Pattern pattern = Pattern.compile("[^0-9.]");
        Matcher matcher = pattern.matcher(versionText);
        versionText = matcher.replaceAll("").trim();

        String[] version = versionText.split("\\.");
        try {
            if (Integer.parseInt(version[1]) >= 2) {
                isMemoryMap = true;
            } else {
                isMemoryMap = false;
            }
        } catch (Exception e) {
            LogUtils.e(TAG,"isMemoryMapVersion Exception",e);
        }

        return isMemoryMap;
    }

    public static boolean isProblemVersion(String versionText){
        Log.i(TAG, "isProblemVersion: 判断版本 "+versionText);
        boolean isProblem = false;
        if (TextUtils.isEmpty(versionText))
            return true;
        Pattern pattern = Pattern.compile("[^0-9.]");
        Matcher matcher = pattern.matcher(versionText);
        versionText = matcher.replaceAll("").trim();
        String[] version = versionText.split("\\.");
        try {
            if (Integer.parseInt(version[0]) == 3 && Integer.parseInt(version[1]) == 2
                    && Integer.parseInt(version[2]) == 6 && Integer.parseInt(version[3]) == 25) {
                isProblem = true;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "isProblemVersion Exception", e);
        }
        return isProblem;
    }

    /**
     * 比较两个版本号
     *
     * @param serverVersion 服务器检查到的新版本
     * @param curVersion    当前软件的版本
     * @return 0 相等
     1 服务器版本号大于当前软件版本
     -1 服务器版本号小于当前软件版本
     */
    public static int compareVersion(String serverVersion, String curVersion) {

        {
            // Only serverVersion is stripped; curVersion is split as given, so a non-numeric part
            // in it throws NumberFormatException to the caller.
            Pattern p = Pattern.compile("[^0-9.]");
            Matcher m = p.matcher(serverVersion);
            serverVersion = m.replaceAll("").trim();
        }

        // Empty server text after stripping returns -1, checked before the test on curVersion, so
        // an empty curVersion returns 0 only when the server text is not empty.
        if (serverVersion.equals(""))
            return -1;

        if (!serverVersion.equals("") && !curVersion.equals(""))
            ;
        else
            return 0;
        if (serverVersion.equals(curVersion))
            return 0;
        int result = 0;
        String[] new_version = serverVersion.split("\\.");
        String[] old_version = curVersion.split("\\.");
        int count = Math.min(new_version.length, old_version.length);
        int i = 0;
        for (; i < count; i++) {
            result = Integer.parseInt(new_version[i])
                    - Integer.parseInt(old_version[i]);
            if (result != 0) {
                break;
            }
        }
        // When the shared prefix matches, any non-zero extra part decides the result. "1.2.1"
        // against "1.2" gives 1, and "1.2.0" against "1.2" gives 0.
        if (result == 0) {
            for (int j = i; j < new_version.length; j++) {
                if (Integer.parseInt(new_version[j]) > 0) {
                    return 1;
                }
            }
            for (int j = i; j < old_version.length; j++) {
                if (Integer.parseInt(old_version[j]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {

            Log.e(TAG, "compareVersion: " + result);
            // result is non-zero here, so this branch only ever sees negative values for -1.
            if (result <= 0)
                return -1;
            else
                return 1;
        }
    }

    /**
     * 通过两个的大小关系显示隐藏功能
     *
     * @param view 要显示或隐藏的控件
     * @param v    功能所需的最低版本
     */
    public static void versionAndFuctionOpen(View view, String v) {
        // Shown when AppCache.version is at least v. An empty AppCache.version makes
        // compareVersion return -1, so the view is hidden.
        if (VersionUtil.compareVersion(AppCache.version, v) >= 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public static void versionAndFuctionClose(View view, String v) {
        // The opposite of versionAndFuctionOpen: hidden from version v upward, shown below it.
        if (VersionUtil.compareVersion(AppCache.version, v) >= 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    // 从start处读取到下一个'.'为止的数值，返回{数值, 结束位置}
    public static int[] getValue(String s, int start) {
        // Reads from start up to the next '.' or the end of the string. It returns the number and
        // the index where reading stopped: "10.4" from 0 gives {10, 2}, so the next part starts at
        // 3. An empty segment throws NumberFormatException.
        int[] a = new int[2];
        StringBuilder sb = new StringBuilder();
        int i = start;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '.') {
                sb.append(c);
            } else {
                break;
            }
        }
        a[0] = Integer.parseInt(sb.toString());
        a[1] = i;
        return a;
    }

    public static int compare(String version1, String version2) {
        // Empty version1 returns 0 before any parsing; version2 must not be null, because it is
        // passed to the regex matcher.
        if (TextUtils.isEmpty(version1)) return 0;
        if (TextUtils.equals(version1, version2)) {
            return 0;
        }
        version1 = getFilterVersion(version1);
        version2 = getFilterVersion(version2);
        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        LogUtils.i(TAG, "version1 : " + Arrays.toString(version1Array)
                + ", version2 : " + Arrays.toString(version2Array));

        // Only the common prefix is compared, so "1.2" and "1.2.3" give 0 here, whereas
        // compareVersion reports -1 for them.
        int length = Math.min(version1Array.length,
                version2Array.length);// 取最小长度值
        for (int i = 0; i < length; i++) {
            if (Integer.valueOf(version1Array[i]) > Integer.valueOf(version2Array[i])) {
                return 1;
            } else if (Integer.valueOf(version1Array[i]) < Integer.valueOf(version2Array[i])) {
                return -1;
            }
        }
        return 0;
    }

    private static String getFilterVersion(String versionText) {
        // Removes every character except digits and dots: "V1.2.3-beta" becomes "1.2.3".
        Pattern pattern = Pattern.compile("[^0-9.]");
        Matcher matcher = pattern.matcher(versionText);
        versionText = matcher.replaceAll("").trim();
        return versionText;
    }

    public static String getSimpleVersion(String versionText) {
        if (TextUtils.isEmpty(versionText)) return versionText;
        try {
            String filterVersion = getFilterVersion(versionText);
            String[] version = filterVersion.split("\\.");
            String simpleVersion = versionText.charAt(0) + version[0] + "."
                    + version[1] + "." + version[2];
            LogUtils.i(TAG, "simpleVersion : " + simpleVersion);
            return simpleVersion;
        } catch (Exception e) {
            LogUtils.e(TAG,"getSimpleVersion Exception",e);
        }
        return versionText;
    }
}
