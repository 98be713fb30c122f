/*
 * Loads the robot position bitmap and passes each pose to BaseMap's two-argument processPose with
 * 0.2. A pose of exactly (1100, 1100) calls resetMap instead.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dorrorix.R;

/**
 * 功能描述：绘制机器人位置
 */

public class RobotMap extends BaseMap {
    private static final String TAG = "RobotMap";
    
    private static final int RES_ID = R.drawable.map_position;

    public RobotMap(Context context) {
        super(context);
        mBitmap = BitmapFactory.decodeResource(context.getResources(), RES_ID, null);
    }

    @Override
    public void processPose(float[] pose) {
        if(pose[0] == 1100.0f && pose[1] == 1100.0f){
            resetMap();
        }else{
            processPose(pose, 0.2f);
        }
    }
}
