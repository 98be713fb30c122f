/*
 * Loads the bottom_l drawable into mBitmap and passes each pose to BaseMap's two-argument
 * processPose with 0.2.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dorrorix.R;

public class PointBottomLeft extends BaseMap {

    private static final int RES_ID = R.drawable.bottom_l;

    public PointBottomLeft(Context context) {
        super(context);
        mBitmap = BitmapFactory.decodeResource(context.getResources(), RES_ID, null);
    }

    @Override
    public void processPose(float[] pose) {
        processPose(pose, 0.2f);
    }

}
