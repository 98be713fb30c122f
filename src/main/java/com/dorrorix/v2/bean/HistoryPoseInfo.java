package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;

/**
 * One pose of the history path, 12 bytes, little-endian: float32 x (metres), float32 y (metres),
 * int32 update (same meaning as RobotPoseInfo's).
 */
public class HistoryPoseInfo {
    float mPoseX;
    float mPoseY;
    int mUpdate;

    public HistoryPoseInfo(ByteBuffer buffer) {
        mPoseX = buffer.getFloat();
        mPoseY = buffer.getFloat();
        mUpdate = buffer.getInt();
    }

    public float getPoseX() {
        return mPoseX;
    }

    public float getPoseY() {
        return mPoseY;
    }

    public int getUpdate() {
        return mUpdate;
    }

    @Override
    public String toString() {
        return "{" + mPoseX + ", " + mPoseY + ", " + mUpdate + '}';
    }
}
