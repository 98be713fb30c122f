/*
 * Reads a map head id, a one-byte count and a fixed 50-byte block of room id bytes, and keeps the
 * first count ids in a set.
 */
package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;
import java.util.HashSet;

public class RoomEnableInfo  {
    int mMapHeadId;
    byte mSize;
    HashSet<Byte> mRoomId;

    public RoomEnableInfo(ByteBuffer buffer) {
        mMapHeadId = buffer.getInt();
        mSize = buffer.get();

        mRoomId = new HashSet<>();
        if (mSize > 0) {
            for (int i = 0; i < mSize; i++) {
                // Duplicate ids collapse in the set, so getRoomId().size() can be smaller than
                // getSize().
                mRoomId.add(buffer.get());
            }
        }

        // skip the unused slots of the fixed 50-byte room block
        for (int i = 0; i < 50 - mSize; i++) {
            // Example: a count of 3 reads 3 ids above and skips 47 bytes here, 55 bytes in all.
            buffer.get();
        }

    }

    public int getMapHeadId() {
        return mMapHeadId;
    }

    public byte getSize() {
        return mSize;
    }

    public HashSet<Byte> getRoomId() {
        return mRoomId;
    }

    @Override
    public String toString() {
        return "RoomEnableInfo{" + "mMapHeadId=" + mMapHeadId + ", mSize=" + mSize + ", mRoomId=" + mRoomId + '}';
    }
}
