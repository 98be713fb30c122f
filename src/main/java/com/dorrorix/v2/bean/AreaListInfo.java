/*
 * Parses a list of areas from a ByteBuffer: a 12-byte header (map head id, clean plan id, area
 * count), then that many fixed-size area records. Each record is read in turn by the inner
 * AreaDataInfo from the same buffer, so every read advances one shared position in order.
 */
package com.dorrorix.v2.bean;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AreaListInfo implements Serializable {

    int         mMapHeadId;
    int         mCleanPlanId;
    int         mAreaCount;
    List<AreaDataInfo> mAreaInfoList;

    public AreaListInfo(ByteBuffer buffer) {
        mMapHeadId = buffer.getInt();
        mCleanPlanId = buffer.getInt();
        mAreaCount = buffer.getInt();

        mAreaInfoList = new ArrayList<>();
        // A zero or negative count leaves the list empty. Each record takes 92 bytes when its
        // point count is at most 10.
        for (int i = 0; i < mAreaCount; i++) {
            mAreaInfoList.add(new AreaDataInfo(buffer));
        }
    }

    public int getMapHeadId() {
        return mMapHeadId;
    }

    public int getCleanPlanId() {
        return mCleanPlanId;
    }

    public int getAreaCount() {
        return mAreaCount;
    }

    public List<AreaDataInfo> getAreaInfoList() {
        return mAreaInfoList;
    }

    @Override
    public String toString() {
        return "AreaListInfo{" + "mMapHeadId=" + mMapHeadId + ", mCleanPlanId=" + mCleanPlanId + ", mAreaCount=" + mAreaCount + ", mAreaInfoList=" + mAreaInfoList + '}';
    }

    /**
     * Non-static inner class, so each record is tied to the enclosing AreaListInfo instance.
     */
    public class AreaDataInfo implements Serializable {

        int mId;
        int mType;
        int mCount;
        float mX[];
        float mY[];

        public AreaDataInfo(ByteBuffer buffer) {
            mId = buffer.getInt();
            mType = buffer.getInt();
            mCount = buffer.getInt();
            // With a count of zero the coordinate arrays stay null, so getX and getY return null.
            if (mCount > 0) {
                // Each point is two floats (8 bytes). The check throws before the arrays are
                // allocated if the buffer cannot hold that many points.
                if (mCount > buffer.remaining() / 8) {
                    throw new BufferUnderflowException();
                }
                mX = new float[mCount];
                mY = new float[mCount];

                for (int i = 0; i < mCount; i++) {
                    mX[i] = buffer.getFloat();
                    mY[i] = buffer.getFloat();

                }
            }

            // skip the unused slots of the fixed 10-point block
            for (int i = 0; i < 10 - mCount; i++) {
                // Example: a count of 3 reads 3 pairs above and skips 7 pairs (56 bytes) here. The
                // block is always 80 bytes, after the 12-byte record header.
                buffer.getFloat();
                buffer.getFloat();
            }
        }

        public int getId() {
            return mId;
        }

        public int getType() {
            return mType;
        }

        public int getCount() {
            return mCount;
        }

        public float[] getX() {
            return mX;
        }

        public float[] getY() {
            return mY;
        }

        @Override
        public String toString() {
            return "AreaDataInfo{" + "mId=" + mId + ", mType=" + mType + ", mCount=" + mCount + ", mX=" + Arrays.toString(mX) + ", mY=" + Arrays.toString(mY) + '}';
        }
    }
}
