package com.quadanex.cleanrobot.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.quadanex.cleanrobot.nativecaller.NativeCaller;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Map pictures of past cleans, kept in memory by robot and task id. A picture not yet here is
 * asked of the robot once, and again once dropped from memory (GetdeviceCleanRecordImage); the
 * screen showing the list receives the reply (50001, JSON with "taskid" plus the image bytes),
 * hands it to saveBitmap and redraws.
 */
public class ImageLoader {

    private final LruCache<String, Bitmap> mCache;
    private final Set<String> mRequested = Collections.synchronizedSet(new HashSet<String>());

    public ImageLoader(Context context) {
        // An eighth of the app's memory, counted in KiB.
        mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                if (evicted) {
                    mRequested.remove(key);
                }
            }
        };
    }

    public Bitmap getBitmap(int did, long taskId) {
        String key = did + "_" + taskId;
        Bitmap bitmap = mCache.get(key);
        if (bitmap == null && mRequested.add(key)) {
            NativeCaller.GetdeviceCleanRecordImage((int) taskId);
        }
        return bitmap;
    }

    /** A null bitmap (bytes that were not an image) is dropped; the task is not asked again. */
    public void saveBitmap(int did, long taskId, Bitmap bitmap) {
        if (bitmap != null) {
            mCache.put(did + "_" + taskId, bitmap);
        }
    }

    public void onDestroy() {
        mCache.evictAll();
        mRequested.clear();
    }
}
