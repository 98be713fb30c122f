/*
 * Reads a 16-byte record from a ByteBuffer in fixed order: a map head id, then the floats stored
 * as x, y and phi. The values cannot be changed after construction.
 */
package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;

public class RobotChargeInfo{
    int mMapHeadId;
    float mPoseX;
    float mPoseY;
    float mPosePhi;

    public RobotChargeInfo(ByteBuffer buffer) {
        mMapHeadId = buffer.getInt();
        mPoseX = buffer.getFloat();
        mPoseY = buffer.getFloat();
        mPosePhi = buffer.getFloat();
    }

    public int getMapHeadId() {
        return mMapHeadId;
    }

    public float getPoseX() {
        return mPoseX;
    }

    public float getPoseY() {
        return mPoseY;
    }

    public float getPosePhi() {
        return mPosePhi;
    }

    @Override
    public String toString() {
        return "RobotChargeInfo{" +
                "mMapHeadId=" + mMapHeadId +
                ", mPoseX=" + mPoseX +
                ", mPoseY=" + mPoseY +
                ", mPosePhi=" + mPosePhi +
                '}';
    }
}
