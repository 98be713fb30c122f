/*
 * Draws a navigation marker bitmap at the latest pose and hides it for the (1100, 1100) sentinel.
 * processPose stores the pose, getPoseArray hands it out, and drawMap skips drawing while the
 * stored pose is null.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dorrorix.R;

public class PointMap extends BaseMap {

    private static final int RES_ID = R.drawable.map_navigation;

    /**
     * Starts as the sentinel rather than null, so drawMap's null check passes before any pose
     * arrives.
     */
    private float[] mCurrentPose = {1100.0f, 1100.0f};

    public PointMap(Context context) {
        super(context);
        mBitmap = BitmapFactory.decodeResource(context.getResources(), RES_ID, null);
    }

    @Override
    public void processPose(float[] pose) {
        if (pose[0] == 1100.0f && pose[1] == 1100.0f) {
            mCurrentPose = null;
            return;
        }
        // Keeps the caller's array itself, so later changes to it show through getPoseArray.
        mCurrentPose = pose;

        processPose(pose, 0.4f);
    }

    public float[] getPoseArray() {
        return mCurrentPose;
    }

    public void clearPose() {
        mCurrentPose = null;
    }

    @Override
    public void drawMap(int positionHandle, int coordinateHandle) {
        if (mCurrentPose == null) {
            return;
        }
        super.drawMap(positionHandle, coordinateHandle);
    }
}
