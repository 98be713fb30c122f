/*
 * Loads the top_r drawable into mBitmap and passes each pose to BaseMap's two-argument processPose
 * with 0.2.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dorrorix.R;

public class PointTopRight extends BaseMap {

    private static final int RES_ID = R.drawable.top_r;

    public PointTopRight(Context context) {
        super(context);
        mBitmap = BitmapFactory.decodeResource(context.getResources(), RES_ID, null);
    }

    @Override
    public void processPose(float[] pose) {
        processPose(pose, 0.2f);
    }

}
