/*
 * Draws the dock picture once, in the constructor, into a 64-pixel square ARGB bitmap held in the
 * inherited mBitmap.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Charging dock marker. Its picture is drawn here: a green disc with a white bar.
 */
public class ChargeBase extends BaseMap {
    private static final int SIZE = 64;
    private static final int DOCK_COLOR = 0xFF2EB82E;
    private static final int MARK_COLOR = 0xFFFFFFFF;

    public ChargeBase(Context context) {
        super(context);
        mBitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(DOCK_COLOR);
        // Radius 32 at (32, 32) touches every edge, so only the corners stay transparent.
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        paint.setColor(MARK_COLOR);
        // The bar spans x 16 to 48 and y 25.6 to 38.4.
        canvas.drawRect(SIZE * 0.25f, SIZE * 0.4f, SIZE * 0.75f, SIZE * 0.6f, paint);
    }
}
