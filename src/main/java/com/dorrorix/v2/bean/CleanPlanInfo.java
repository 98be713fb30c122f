package com.dorrorix.v2.bean;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * CLEAN_PLAN section of a map payload (mask bit RobotMapApi.MAP_CLEAN_PLAN), also the tail of each
 * map blob of the 4022 list. Little-endian, read in this order:
 * <pre>
 * int32 mapHeadId
 * int32 currentCleanPlanId                 (1 = the whole-home plan)
 * int32 mapCount, then mapCount MapInfo     (37 bytes each)
 * int32 roomCount, then roomCount CleanRoom (43 bytes each)
 * int32 planCount, then planCount RoomCleanPlan
 * </pre>
 * A name is uint8 length + 32 bytes of UTF-8 (the first length bytes count, the rest are 0). The
 * room order is the order of the ROOM_LINK matrix that may follow. Kept in the "memoryMap" cache
 * file and put into Intents, so every class here is Serializable.
 */
public class CleanPlanInfo implements Serializable {

    static final int NAME_SIZE = 32;

    int mMapHeadId;
    int mCurrentCleanPlanId;
    List<MapInfo> mMapList = new ArrayList<>();
    List<CleanRoom> mCleanRoomList = new ArrayList<>();
    List<RoomCleanPlan> mRoomCleanPlanList = new ArrayList<>();

    public CleanPlanInfo(ByteBuffer buffer) {
        mMapHeadId = buffer.getInt();
        mCurrentCleanPlanId = buffer.getInt();
        int mapCount = readCount(buffer, 37);
        for (int i = 0; i < mapCount; i++) {
            mMapList.add(new MapInfo(buffer));
        }
        int roomCount = readCount(buffer, 43);
        for (int i = 0; i < roomCount; i++) {
            mCleanRoomList.add(new CleanRoom(buffer));
        }
        int planCount = readCount(buffer, 53);
        for (int i = 0; i < planCount; i++) {
            mRoomCleanPlanList.add(new RoomCleanPlan(buffer));
        }
    }

    /**
     * Reads a count and rejects one that the remaining bytes cannot hold at minSize bytes an item.
     */
    static int readCount(ByteBuffer buffer, int minSize) {
        int count = buffer.getInt();
        if (count < 0 || count > buffer.remaining() / minSize) {
            throw new BufferUnderflowException();
        }
        return count;
    }

    static String readName(ByteBuffer buffer) {
        int length = buffer.get() & 0xff;
        byte[] name = new byte[NAME_SIZE];
        buffer.get(name);
        return new String(name, 0, Math.min(length, NAME_SIZE), StandardCharsets.UTF_8);
    }

    public int getMapHeadId() {
        return mMapHeadId;
    }

    public int getCurrentCleanPlanId() {
        return mCurrentCleanPlanId;
    }

    public int getCleanRoomNumber() {
        return mCleanRoomList.size();
    }

    public List<MapInfo> getMapList() {
        return mMapList;
    }

    public List<CleanRoom> getCleanRoomList() {
        return mCleanRoomList;
    }

    public List<RoomCleanPlan> getRoomCleanPlanList() {
        return mRoomCleanPlanList;
    }

    @Override
    public String toString() {
        return "CleanPlanInfo{" + "mMapHeadId=" + mMapHeadId + ", mCurrentCleanPlanId=" + mCurrentCleanPlanId + ", mMapList=" + mMapList + ", mCleanRoomList=" + mCleanRoomList + ", mRoomCleanPlanList=" + mRoomCleanPlanList + '}';
    }

    /**
     * One saved map, 37 bytes: int32 map head id, name (uint8 length + 32 bytes). The task id is
     * not sent; the app sets it from a clean record.
     */
    public static class MapInfo implements Serializable {
        int mMapHeadId;
        String mMapName;
        long mTaskId;

        MapInfo(ByteBuffer buffer) {
            mMapHeadId = buffer.getInt();
            mMapName = readName(buffer);
        }

        public int getMapHeadId() {
            return mMapHeadId;
        }

        public String getMapName() {
            return mMapName;
        }

        public void setMapName(String mapName) {
            mMapName = mapName;
        }

        public long getTaskId() {
            return mTaskId;
        }

        public void setTaskId(long taskId) {
            mTaskId = taskId;
        }

        @Override
        public String toString() {
            return "{" + mMapHeadId + ", " + mMapName + '}';
        }
    }

    /**
     * One room, 43 bytes: int8 room id (10..59, the grid value of its cells), name (uint8 length +
     * 32 bytes), int8 clean state, float32 x, float32 y (where its label sits, metres). A room is
     * enabled and has no neighbours until ROOM_ENABLE and ROOM_LINK say otherwise.
     */
    public static class CleanRoom implements Serializable {
        byte mRoomId;
        String mCleanName;
        byte mCleanState;
        float mX;
        float mY;
        boolean mEnable = true;
        ArrayList<Byte> mLinkRoomList = new ArrayList<>();

        CleanRoom(ByteBuffer buffer) {
            mRoomId = buffer.get();
            mCleanName = readName(buffer);
            mCleanState = buffer.get();
            mX = buffer.getFloat();
            mY = buffer.getFloat();
        }

        public byte getRoomId() {
            return mRoomId;
        }

        public String getCleanName() {
            return mCleanName;
        }

        public void setCleanName(String cleanName) {
            mCleanName = cleanName;
        }

        public byte getCleanState() {
            return mCleanState;
        }

        public void setCleanState(byte cleanState) {
            mCleanState = cleanState;
        }

        public float getX() {
            return mX;
        }

        public float getY() {
            return mY;
        }

        public boolean getEnable() {
            return mEnable;
        }

        public void setEnable(boolean enable) {
            mEnable = enable;
        }

        /**
         * The list itself: RobotMapApi.parseRoomLink clears and refills it.
         */
        public List<Byte> getLinkRoomList() {
            return mLinkRoomList;
        }

        @Override
        public String toString() {
            return "{" + mRoomId + ", " + mCleanName + ", " + mCleanState + ", " + mX + ", " + mY + ", " + mEnable + '}';
        }
    }

    /**
     * One plan: int32 plan id, name (uint8 length + 32 bytes), int32 room count, that many
     * CleanRoomInfo of 2 bytes, then the plan's virtual walls as an AreaListInfo (int32 map head
     * id, int32 plan id, int32 wall count, 92 bytes a wall).
     */
    public static class RoomCleanPlan implements Serializable {
        int mRoomCleanPlanId;
        String mPlanName;
        List<CleanRoomInfo> mCleanRoomList = new ArrayList<>();
        AreaListInfo mWallListInfo;

        public RoomCleanPlan(int planId, String planName) {
            mRoomCleanPlanId = planId;
            mPlanName = planName;
        }

        RoomCleanPlan(ByteBuffer buffer) {
            mRoomCleanPlanId = buffer.getInt();
            mPlanName = readName(buffer);
            int roomCount = readCount(buffer, 2);
            for (int i = 0; i < roomCount; i++) {
                mCleanRoomList.add(new CleanRoomInfo(buffer));
            }
            mWallListInfo = new AreaListInfo(buffer);
        }

        public int getRoomCleanPlanId() {
            return mRoomCleanPlanId;
        }

        public String getPlanName() {
            return mPlanName;
        }

        public List<CleanRoomInfo> getCleanRoomList() {
            return mCleanRoomList;
        }

        /**
         * Null for a plan made here with the (id, name) constructor.
         */
        public AreaListInfo getWallListInfo() {
            return mWallListInfo;
        }

        @Override
        public String toString() {
            return "{" + mRoomCleanPlanId + ", " + mPlanName + ", " + mCleanRoomList + ", " + mWallListInfo + '}';
        }

        /**
         * A room of the plan, 2 bytes: int8 room id, int8 clean type (1 = cleaned by this plan,
         * 0 = not).
         */
        public static class CleanRoomInfo implements Serializable {
            byte mRoomId;
            byte mCleanType;

            CleanRoomInfo(ByteBuffer buffer) {
                mRoomId = buffer.get();
                mCleanType = buffer.get();
            }

            public byte getRoomId() {
                return mRoomId;
            }

            public byte getCleanType() {
                return mCleanType;
            }

            @Override
            public String toString() {
                return "{" + mRoomId + ", " + mCleanType + '}';
            }
        }
    }
}
