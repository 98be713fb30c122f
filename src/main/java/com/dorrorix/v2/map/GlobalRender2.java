package com.dorrorix.v2.map;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorrorix.v2.common.BitmapReadyCallback;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.prender.GlobalRender;

import javax.microedition.khronos.opengles.GL10;

/**
 * GlobalView2's renderer: GlobalRender that fits the whole map into the view and hands every
 * drawn frame on as a Bitmap, for map thumbnails.
 */
public class GlobalRender2 extends GlobalRender {
    /**
     * Part of the view's shorter side the map fills after defaultTransform2.
     */
    private static final float FILL = 0.9f;

    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private Bitmap mLastBitmap;
    private BitmapReadyCallback mBitmapReadyCallback;

    public GlobalRender2(Context context) {
        super(context);
    }

    /**
     * Centres the explored part of the map and scales it to fill the view, or falls back to
     * defaultTransform while there is none.
     */
    public void defaultTransform2() {
        float[] area = getValidArea();
        if (area == null || !(Math.max(area[2], area[3]) > 0f) || GlobalView.mScreenResolution == 0f) {
            defaultTransform();
            return;
        }
        // GL spans 2 units across the square viewport of the longer side; the shorter side shows
        // only its share of that.
        float shorter = 2f;
        if (mSurfaceWidth > 0 && mSurfaceHeight > 0) {
            shorter = 2f * Math.min(mSurfaceWidth, mSurfaceHeight) / Math.max(mSurfaceWidth, mSurfaceHeight);
        }
        float scale = FILL * shorter / Math.max(area[2], area[3]);
        setScale(scale);
        setTranslateX(-area[0] * scale / GlobalView.mScreenResolution);
        setTranslateY(-area[1] * scale / GlobalView.mScreenResolution);
        computeMVP();
    }

    /**
     * The callback gets the last frame at once, if one was drawn, then every later frame.
     */
    public void setBitmapReadyCallbacks(BitmapReadyCallback callback) {
        Bitmap bitmap;
        synchronized (this) {
            mBitmapReadyCallback = callback;
            bitmap = mLastBitmap;
        }
        if (callback != null && bitmap != null) {
            callback.onBitmapReady(bitmap);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        super.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        if (mSurfaceWidth == 0 || mSurfaceHeight == 0) {
            return;
        }
        Bitmap bitmap = createBitmapFromGLSurface(0, 0, mSurfaceWidth, mSurfaceHeight, gl);
        BitmapReadyCallback callback;
        synchronized (this) {
            mLastBitmap = bitmap;
            callback = mBitmapReadyCallback;
        }
        if (callback != null) {
            callback.onBitmapReady(bitmap);
        }
    }
}
