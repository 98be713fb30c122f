package com.dorrorix.v2.common;

import android.graphics.Bitmap;

/**
 * Receives the picture of a drawn map frame (GlobalView2). Called on the GL thread; the bitmap
 * may be null when the frame could not be read back.
 */
public interface BitmapReadyCallback {
    void onBitmapReady(Bitmap bitmap);
}
