/*
 * Holds one stored map: an id, a length and raw map bytes. It also carries a display object, a
 * name, a room set, a header, a clean plan and a show flag, most of which only the setters fill.
 * It can be built from a ByteBuffer record, from an id and length alone, or from a Parcel.
 */
package com.dorrorix.v2.bean;

import android.graphics.Bitmap;
import android.os.Parcel;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

public class MemoryMap implements Serializable {

    private int      mMapId;
    private int      mMapLength;
    private byte[]   mMapData;
    private Object   mBitmap;
    private Set<Byte> mRoomSet;
    private String   mMapName;
    private MapHeadInfo mapHeadInfo;
    private CleanPlanInfo cleanPlanInfo;
    private boolean mIsShow;

    public MemoryMap(ByteBuffer buffer) {
        mMapId = buffer.getInt();
        mMapLength = buffer.getInt();
        // A negative length, or one longer than the remaining bytes, throws before allocating. On
        // this path the array therefore always matches mMapLength.
        if (mMapLength < 0 || mMapLength > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        mMapData = new byte[mMapLength];
        buffer.get(mMapData, 0, mMapLength);
    }

    /**
     * Leaves mMapData null: the length is stored, but no bytes are attached until setmMapData is
     * called.
     */
    public MemoryMap(int mapId, int mapLength) {
        mMapId = mapId;
        mMapLength = mapLength;
    }

    /**
     * Reads int, int, byte array, parcelable and string in that order, so the parcel must hold
     * them in the same order. The room set, header, clean plan and show flag are not restored.
     */
    protected MemoryMap(Parcel parcel) {
        mMapId = parcel.readInt();
        mMapLength = parcel.readInt();
        mMapData = parcel.createByteArray();
        mBitmap = parcel.readParcelable(Bitmap.class.getClassLoader());
        mMapName = parcel.readString();
    }

    public int getmMapId() {
        return mMapId;
    }

    public void setmMapId(int mMapId) {
        this.mMapId = mMapId;
    }

    public int getmMapLength() {
        return mMapLength;
    }

    public void setmMapLength(int mMapLength) {
        this.mMapLength = mMapLength;
    }

    public byte[] getmMapData() {
        return mMapData;
    }

    public void setmMapData(byte[] mMapData) {
        this.mMapData = mMapData;
    }

    /**
     * Typed as Object, so any value can be stored; the Parcel constructor fills it with whatever
     * parcelable it reads.
     */
    public Object getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Object bitmap) {
        this.mBitmap = bitmap;
    }

    public String getMapName() {
        return mMapName;
    }

    public void setMapName(String mMapName) {
        this.mMapName = mMapName;
    }

    public MapHeadInfo getMapHeadInfo() {
        return mapHeadInfo;
    }

    public void setMapHeadInfo(MapHeadInfo mapHeadInfo) {
        this.mapHeadInfo = mapHeadInfo;
    }

    public CleanPlanInfo getCleanPlanInfo() {
        return cleanPlanInfo;
    }

    public void setCleanPlanInfo(CleanPlanInfo cleanPlanInfo) {
        this.cleanPlanInfo = cleanPlanInfo;
    }

    public Set<Byte> getmRoomSet() {
        return mRoomSet;
    }

    public void setmRoomSet(Set<Byte> mRoomSet) {
        this.mRoomSet = mRoomSet;
    }

    public boolean isShowMap() {
        return mIsShow;
    }

    public void setIsShowMap(boolean show) {
        mIsShow = show;
    }

    @Override
    public String toString() {
        return "{" +
                "mMapId=" + mMapId +
                ", mMapName=" + mMapName +
                ", mMapLength=" + mMapLength +
                ", mBitmap=" + mBitmap +
                '}';
    }
}
