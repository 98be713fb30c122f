package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;

/**
 * STATUS section of a map payload (mask bit RobotMapApi.MAP_STATUS), 12 bytes, little-endian:
 * offset 0 int32 map head id, 4 int32 work mode, 8 int32 history-map flag (1 = the robot keeps a
 * saved map, the same value as the status JSON's areaCleanFlag).
 */
public class StatusInfo {
    int mMapHeadId;
    int mWorkMode;
    int mHasHistoryMap;

    public StatusInfo(ByteBuffer buffer) {
        mMapHeadId = buffer.getInt();
        mWorkMode = buffer.getInt();
        mHasHistoryMap = buffer.getInt();
    }

    public int getHasHistoryMap() {
        return mHasHistoryMap;
    }

    @Override
    public String toString() {
        return "StatusInfo{" + "mMapHeadId=" + mMapHeadId + ", mWorkMode=" + mWorkMode + ", mHasHistoryMap=" + mHasHistoryMap + '}';
    }
}
