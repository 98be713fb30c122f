/*
 * Holds a spot pose. It is either parsed from a 20-byte record (map head id, control value, then
 * x, y and phi floats) or created empty and positioned through its x and y setters.
 */
package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;

public class SpotInfo  {
    int mMapHeadId;
    int mCtrlValue;
    float mPoseX;
    float mPoseY;
    float mPosePhi;

    public SpotInfo(ByteBuffer buffer) {
        mMapHeadId = buffer.getInt();
        mCtrlValue = buffer.getInt();
        mPoseX = buffer.getFloat();
        mPoseY = buffer.getFloat();
        mPosePhi = buffer.getFloat();
    }
    /**
     * All fields start at zero. Only x and y can be changed afterwards, so map head id, control
     * value and phi stay at zero.
     */
    public SpotInfo() {
    }

    public int getMapHeadId() {
        return mMapHeadId;
    }

    public int getCtrlValue() {
        return mCtrlValue;
    }

    public float getPoseX() {
        return mPoseX;
    }

    public float getPoseY() {
        return mPoseY;
    }

    public void setPoseY(float poseY) {
        mPoseY = poseY;
    }

    public void setPoseX(float poseX) {
        mPoseX = poseX;
    }

    public float getPosePhi() {
        return mPosePhi;
    }

    @Override
    public String toString() {
        return "SpotInfo{" +
                "mMapHeadId=" + mMapHeadId +
                ", mCtrlValue=" + mCtrlValue +
                ", mPoseX=" + mPoseX +
                ", mPoseY=" + mPoseY +
                ", mPosePhi=" + mPosePhi +
                '}';
    }
}
