package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;

/**
 * Robot pose, 20 bytes, little-endian: the ROBOT section of a map payload (mask bit
 * RobotMapApi.MAP_ROBOT) and the whole uncompressed 4017 push. Offset 0 int32 map head id, 4
 * float32 x (metres), 8 float32 y (metres), 12 float32 phi (heading in radians, 0 = +x), 16 int32
 * update (0 = moving without cleaning, 1 = cleaning, 2 = cleaning a second pass; the view paints
 * the cells between two consecutive poses whose update is not 0). x = y = 1100 hides the robot.
 */
public class RobotPoseInfo {
    int mMapHeadId;
    float mPoseX;
    float mPoseY;
    float mPosePhi;
    int mUpdate;

    public RobotPoseInfo(ByteBuffer buffer) {
        mMapHeadId = buffer.getInt();
        mPoseX = buffer.getFloat();
        mPoseY = buffer.getFloat();
        mPosePhi = buffer.getFloat();
        mUpdate = buffer.getInt();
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

    public int getUpdate() {
        return mUpdate;
    }

    @Override
    public String toString() {
        return "RobotPoseInfo{" + "mMapHeadId=" + mMapHeadId + ", mPoseX=" + mPoseX + ", mPoseY=" + mPoseY + ", mPosePhi=" + mPosePhi + ", mUpdate=" + mUpdate + '}';
    }
}
