package com.dorrorix.v2.bean;

/**
 * One virtual wall as the plan editor sends it in UserSetPlanParams: a 92-byte little-endian slot
 * of int32 id, int32 type (the area's clean type), int32 count (points that count: 4 for a
 * rectangle, 2 for a line, 0 for a wall deleted here that came from the robot), then 20 float32,
 * x,y pairs in metres. Floats 0..7 always hold the area's four points: a rectangle's corners in
 * the order top-left, bottom-left, bottom-right, top-right (y up), or a line's two ends followed
 * by the same two in reverse. Floats 8..19 are 0.
 */
public class AreaByteInfo {
    private int mId;
    private int mType;
    private int mCount;
    private final float[] mPoint = new float[20];

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    /**
     * The array itself, filled in place by the renderer.
     */
    public float[] getPoint() {
        return mPoint;
    }
}
