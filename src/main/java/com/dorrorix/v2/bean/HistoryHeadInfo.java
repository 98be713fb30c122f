package com.dorrorix.v2.bean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * HISTORY section of a map payload (mask bit RobotMapApi.MAP_HISTORY), little-endian: offset 0
 * int32 map head id, 4 int32 pose id, 8 int32 count, then count HistoryPoseInfo of 12 bytes each,
 * so 12 + 12 * count bytes.
 */
public class HistoryHeadInfo {
    int mMapHeadId;
    int mPoseId;
    int mCount;
    List<HistoryPoseInfo> mHistoryPoseInfo;

    public HistoryHeadInfo(ByteBuffer buffer) {
        mMapHeadId = buffer.getInt();
        mPoseId = buffer.getInt();
        mCount = buffer.getInt();
        // A count the remaining bytes cannot hold fails before the list is allocated.
        if (mCount < 0 || mCount > buffer.remaining() / 12) {
            throw new BufferUnderflowException();
        }
        mHistoryPoseInfo = new ArrayList<>(mCount);
        for (int i = 0; i < mCount; i++) {
            mHistoryPoseInfo.add(new HistoryPoseInfo(buffer));
        }
    }

    public int getPoseId() {
        return mPoseId;
    }

    public List<HistoryPoseInfo> getHistoryPoseInfo() {
        return mHistoryPoseInfo;
    }

    @Override
    public String toString() {
        return "HistoryHeadInfo{" + "mMapHeadId=" + mMapHeadId + ", mPoseId=" + mPoseId + ", mCount=" + mCount + '}';
    }
}
