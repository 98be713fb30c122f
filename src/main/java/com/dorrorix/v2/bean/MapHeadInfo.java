/*
 * Parses a map header and its grid: five ints and five floats (40 bytes), then sizeX times sizeY
 * bytes, one per cell, copied into mMap.
 */
package com.dorrorix.v2.bean;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class MapHeadInfo implements Serializable {

    int     mMapHeadId;
    int     mMapValid;
    int     mMapType;
    int     mSizeX;
    int     mSizeY;
    float   mMinX;
    float   mMinY;
    float   mMaxX;
    float   mMaxY;
    float   mResolution;
    byte    mMap[];

    public MapHeadInfo(ByteBuffer buffer) {
        mMapHeadId = buffer.getInt();
        mMapValid = buffer.getInt();
        mMapType = buffer.getInt();
        mSizeX = buffer.getInt();
        mSizeY = buffer.getInt();

        mMinX = buffer.getFloat();
        mMinY = buffer.getFloat();
        mMaxX = buffer.getFloat();
        mMaxY = buffer.getFloat();

        mResolution = buffer.getFloat();
        // Multiplying as long keeps large sizes from wrapping. For example, 70000 by 70000 gives
        // 4,900,000,000, which would overflow an int but here is compared correctly and rejected.
        long mapSize = (long) mSizeX * mSizeY;
        // Negative sizes, or a grid longer than the remaining bytes, throw before allocation. A
        // zero size yields an empty array.
        if (mSizeX < 0 || mSizeY < 0 || mapSize > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        // The cast cannot lose bits because mapSize is at most remaining(), which is an int. For
        // example, 200 by 150 copies 30000 bytes.
        mMap = new byte[(int) mapSize];
        buffer.get(mMap, 0, mMap.length);
    }

    public int getMapHeadId() {
        return mMapHeadId;
    }

    public int getMapValid() {
        return mMapValid;
    }

    public int getMapType() {
        return mMapType;
    }

    public int getSizeX() {
        return mSizeX;
    }

    public int getSizeY() {
        return mSizeY;
    }

    public float getMinX() {
        return mMinX;
    }

    public float getMinY() {
        return mMinY;
    }

    public float getMaxX() {
        return mMaxX;
    }

    public float getMaxY() {
        return mMaxY;
    }

    public float getResolution() {
        return mResolution;
    }

    /**
     * Returns the internal array itself, so a caller's writes change this object's grid.
     */
    public byte[] getMap() {
        return mMap;
    }

    @Override
    public String toString() {
        return "MapHeadInfo{" + "mMapHeadId=" + mMapHeadId + ", mMapValid=" + mMapValid + ", mMapType=" + mMapType + ", mSizeX=" + mSizeX + ", mSizeY=" + mSizeY + ", mMinX=" + mMinX + ", mMinY=" + mMinY + ", mMaxX=" + mMaxX + ", mMaxY=" + mMaxY + ", mResolution=" + mResolution + '}';
    }
}
