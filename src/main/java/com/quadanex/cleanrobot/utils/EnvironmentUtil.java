/*
 * Caches the external storage state and directory when the class loads, and reports free space
 * there. isExternalStorageMounted and getExternalStorageDirectory return the cached values. They
 * reflect later mount changes only after updateEnvironment runs again.
 */
package com.quadanex.cleanrobot.utils;

import android.os.Environment;
import android.os.StatFs;

import com.dorrorix.v2.utils.LogUtils;

import java.io.File;

/**
 * 存储卡工具类
 */
public class EnvironmentUtil {
    private static final String TAG = "EnvironmentUtil";
    private static File sExternalStorageDirectory;
    private static String sExternalStorageState;

    static  {
        updateEnvironment();
    }

    public static void updateEnvironment() {
        sExternalStorageState = Environment.getExternalStorageState();
        sExternalStorageDirectory = Environment.getExternalStorageDirectory();
    }

    public static boolean isExternalStorageMounted() {
        return sExternalStorageState.equals(Environment.MEDIA_MOUNTED);
    }

    public static File getExternalStorageDirectory() {
        return sExternalStorageDirectory;
    }

    /**
     * 获取SDCard中可用空间
     */
    public static long getAllAvailableSize() {
        long availableSize = -1;
        if (!isExternalStorageMounted()) {
            LogUtils.e(TAG, "state is not Environment.MEDIA_MOUNTED");
            return availableSize;
        }
        try {
            // The path comes from a fresh Environment call, not from the cached directory.
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = fs.getBlockSizeLong();
            long availableBlocks = fs.getAvailableBlocksLong();
            // Four blocks are held back: 1000 free blocks of 4096 bytes give 996 × 4096 =
            // 4,079,616 bytes. Fewer than four free blocks give a negative result, while -1 means
            // unmounted or a StatFs failure.
            availableSize = (availableBlocks - 4) * blockSize;
        } catch (Exception e) {
            LogUtils.e(TAG, "getAllAvailableSize : ", e);
            availableSize = -1l;
        }
        return availableSize;
    }
}
