/*
 * Parses per-room chains of points from a ByteBuffer: a room count, then for each room its id, a
 * point count and that many 5-byte points (two shorts and a byte). Each ChainPoint adds itself to
 * the outer flat list as it is built. The same point objects therefore appear in their room's list
 * and in mChainPointList. Parse failures are caught and logged rather than thrown, which leaves
 * whatever was read so far.
 */
package com.dorrorix.v2.bean;

import android.util.Log;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CleanRoomChain implements Serializable {

    private static final String         TAG        = "RobotMap/Chain";
    int                                 mMapHeadId;
    int                                 mRoomCount;
    List<OneRoomChain>                  mChainList;
    List<ChainPoint>                    mChainPointList;

    public CleanRoomChain(ByteBuffer buffer) {
        try {
            // If this first read fails, the catch below runs before either list is created, and
            // both list getters return null.
            mRoomCount = buffer.getInt();

            mChainList = new ArrayList<>();
            // Must be created before the loop, because every ChainPoint constructor appends to
            // this list.
            mChainPointList = new ArrayList<>();
            for (int i = 0; i < mRoomCount; i++) {
                mChainList.add(new OneRoomChain(buffer));
            }
        } catch (Exception e) {
            // Rooms parsed before a failure stay in mChainList, and the room that failed is not
            // added. Points already read from that failed room stay in mChainPointList anyway.
            Log.e(TAG, "CleanRoomChain: Exception " + e);
        }
    }

    @Override
    public String toString() {
        return "CleanRoomChain{" + "mRoomCount=" + mRoomCount + ", mChainList=" + mChainList + '}';
    }

    public int getmRoomCount() {
        return mRoomCount;
    }

    public void setmRoomCount(int mRoomCount) {
        this.mRoomCount = mRoomCount;
    }

    public List<OneRoomChain> getmChainList() {
        return mChainList;
    }

    /**
     * Replacing the list does not update mRoomCount or the flat point list, so they can then
     * disagree.
     */
    public void setmChainList(List<OneRoomChain> mChainList) {
        this.mChainList = mChainList;
    }

    public List<CleanRoomChain.ChainPoint> getmChainPointList() {
        return mChainPointList;
    }

    public class OneRoomChain implements Serializable {
        int              mRoomId;
        int              mPointCount;
        List<ChainPoint> mPointList;

        public OneRoomChain(ByteBuffer buffer) {
            mRoomId = buffer.getInt();
            mPointCount = buffer.getInt();
            mPointList = new ArrayList<>();
            for (int i = 0; i < mPointCount; i++) {
                // The room id is passed down so that each point in the flat list still records
                // which room it came from.
                mPointList.add(new ChainPoint(buffer, mRoomId));
            }
        }

        @Override
        public String toString() {
            return "{mRoomId=" + mRoomId + ", mPointCount=" + mPointCount + ", mPointList=" + mPointList.toString()
                    + '}';
        }

        public int getmRoomId() {
            return mRoomId;
        }

        public void setmRoomId(int mRoomId) {
            this.mRoomId = mRoomId;
        }

        public int getmPointCount() {
            return mPointCount;
        }

        public void setmPointCount(int mPointCount) {
            this.mPointCount = mPointCount;
        }

        public List<ChainPoint> getmPointList() {
            return mPointList;
        }

        public void setmPointList(List<ChainPoint> mPointList) {
            this.mPointList = mPointList;
        }
    }

    /**
     * Inner class of CleanRoomChain, so points built inside OneRoomChain share its enclosing
     * CleanRoomChain and reach its flat list.
     */
    public class ChainPoint implements Comparable<ChainPoint>, Serializable {
        short   X;
        short   Y;
        byte    value;
        int     mRoomId;

        public ChainPoint(ByteBuffer buffer, int roomId) {
            X = buffer.getShort();
            Y = buffer.getShort();
            value = buffer.get();

            mRoomId = roomId;

            // every point is also collected in the outer chain's flat list
            mChainPointList.add(this);
        }

        public short getX() {
            return X;
        }

        public void setX(short x) {
            X = x;
        }

        public short getY() {
            return Y;
        }

        public void setY(short y) {
            Y = y;
        }

        public byte getValue() {
            return value;
        }

        public void setValue(byte value) {
            this.value = value;
        }

        public int getmRoomId() {
            return mRoomId;
        }

        public void setmRoomId(int mRoomId) {
            this.mRoomId = mRoomId;
        }

        @Override
        public int compareTo(ChainPoint another) {
            // Orders points by value. Both bytes lie in -128..127, so the difference stays within
            // -255..255 and cannot overflow; for example, values 5 and 3 give 2.
            return getValue() - another.getValue();
        }

        @Override
        public String toString() {
            return "{X=" + X + ", Y=" + Y + ", value=" + value + ", mRoomId=" + mRoomId + '}';
        }
    }
}
