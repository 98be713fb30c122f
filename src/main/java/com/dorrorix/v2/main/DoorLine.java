/*
 * Builds a wide dashed line between two points as one triangle strip of x, y, z vertices and draws
 * it with a caller-supplied shader program and matrix. updateDoorLine clears the vertex list,
 * fills it through the dashed builder and addBluePositionListStep, then copies it into
 * mBluePositionBuffer, which drawMap reads; that buffer stays null until updateBlueLineBuffer
 * first runs, so resetMap or updateDoorLine must come before drawMap. The door endpoints are kept
 * in stored units: the plain getters scale them by mResolution / GlobalView.mScreenResolution,
 * while the getters ending in 2 and the setters use them unchanged.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.dorrorix.v2.bean.MapHeadInfo;
import com.dorrorix.v2.glview.GlobalView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class DoorLine extends BaseMap {
    private static final String TAG = "RobotM/DoorLine";
    private static final float MAX_TOUCH = 0.012f;
    private static final float TOUCH_SIZE = 0.02f;
    private static final float D_BLUE_LINE_Z = 0.8f;
    private static final float D_LINE_Z = 1.0f;
    private static final float D_BLUE_POINT_Z = 0.4f;
    private static final float D_POINT_Z = 0.2f;
    private static final float WIDTH = 4.4f;
    private float mDoorStartX;
    private float mDoorStartY;
    private float mDoorEndX;
    private float mDoorEndY;
    private float mDoorCenterX;
    private float mDoorCenterY;
    private float mScale;
    private int mDoorId;
    private boolean mIsDoor;
    private boolean mIsFromServer;

    private float mAngle;
    private float mCosAngle;
    private float mSinAngle;
    private float mPointX;
    private float mPointY;
    private float mBluePointX;
    private float mDoorEndYbake;
    private float mDoorEndXbake;
    private float mDoorStartYbake;
    private float mDoorStartXbake;
    private float mBluePointY;
    private boolean mIsEdit;
    private int mRoomValue;
    private boolean mPreviousUpdate = false;
    /**
     * Three floats per vertex (x, y, z) in strip order; drawMap takes its vertex count from this
     * list's size.
     */
    private ArrayList<Float> mPositionList;
    private ArrayList<Float> mBluePositionList;
    private FloatBuffer mBluePositionBuffer;
    private FloatBuffer mPositionBuffer;
    private MapHeadInfo mMapHeadInfo;
    private float[] mMVPMatrix = new float[16];
    private float[] mCurrentDivider = new float[4];
    /**
     * Dash length; the dashed builder resets it to 1.6 × GlobalView.mScreenResolution on each
     * call, and addBluePositionList1 also reads it.
     */
    private float mStep = 0.01f;

    public DoorLine(Context context) {
        super(context);

        mPositionList = new ArrayList<>();
        mBluePositionList = new ArrayList<>();
        mIsEdit = false;
    }

    public float getDoorStartX() {
        // With mResolution 0.05 and a screen resolution of 0.01, a stored 2.0 is returned as 2.0 ×
        // 0.05 / 0.01 = 10.0; toGlobalPoinitX applies the inverse ratio.
        return mDoorStartX * mResolution / GlobalView.mScreenResolution;
    }

    public float getDoorStartX2() {
        return mDoorStartX;
    }

    public float getDoorCenterX() {
        // The center getters average the stored, unscaled endpoints, unlike getDoorStartX.
        return (mDoorStartX + mDoorEndX) / 2;
    }

    public float getDoorCenterY() {
        return (mDoorStartY + mDoorEndY) / 2;
    }


    public void setDoorStartX(float doorStartX) {
        this.mDoorStartX = doorStartX;
    }

    public float getDoorStartY() {

        return mDoorStartY * mResolution / GlobalView.mScreenResolution;
    }

    public float getDoorStartY2() {
        return mDoorStartY;
    }

    public void setDoorStartY(float doorStartY) {
        this.mDoorStartY = doorStartY;
    }

    public float getDoorEndX() {

        return mDoorEndX * mResolution / GlobalView.mScreenResolution;
    }

    public float getDoorEndX2() {
        return mDoorEndX;
    }

    public void setDoorEndX(float doorEndX) {
        this.mDoorEndX = doorEndX;
    }

    public float getDoorEndY() {

        return mDoorEndY * mResolution / GlobalView.mScreenResolution;
    }

    public float getDoorEndY2() {
        return mDoorEndY;
    }

    public void setDoorEndY(float doorEndY) {
        this.mDoorEndY = doorEndY;
    }

    public int getDoorId() {
        return mDoorId;
    }

    public void setDoorId(int doorId) {
        this.mDoorId = doorId;
    }

    public boolean isDoor() {
        return mIsDoor;
    }

    public void setIsDoor(boolean isDoor) {
        this.mIsDoor = isDoor;
    }

    public boolean isFromServer() {
        return mIsFromServer;
    }

    public void setIsFromServer(boolean isFromServer) {
        this.mIsFromServer = isFromServer;
    }

    @Override
    public String toString() {
        return "DoorLine{" +
                "mDoorStartX=" + mDoorStartX +
                ", mDoorStartY=" + mDoorStartY +
                ", mDoorEndX=" + mDoorEndX +
                ", mDoorEndY=" + mDoorEndY +
                ", mDoorId=" + mDoorId +
                '}';
    }

    @Override
    public void resetMap() {
        // Clearing and then rebuilding leaves an empty buffer, so a following drawMap draws zero
        // vertices.
        mBluePositionList.clear();

        updateBlueLineBuffer();
    }

    public boolean isEdit() {
        return this.mIsEdit;
    }

    private float toGlobalPoinitX(MapHeadInfo mapHeadInfo, int i) {
        // Turns index i into a map coordinate, resolution × i + minX, then into stored units by
        // GlobalView.mScreenResolution / mResolution.
        return ((mapHeadInfo.getResolution() * ((float) i)) + mapHeadInfo.getMinX()) * GlobalView.mScreenResolution / mResolution;
    }

    private float toGlobalPoinitY(MapHeadInfo mapHeadInfo, int i) {
        return ((mapHeadInfo.getResolution() * ((float) i)) + mapHeadInfo.getMinX()) * GlobalView.mScreenResolution / mResolution;
    }

    public void updateDoorLine(float doorStartX, float doorStartY, float doorEndX, float doorEndY, float z) {
        Log.i(TAG, "updateDoorLine: x1: " + doorStartX + " ,y1: " + doorStartY + " , x2: " + doorEndX + " , y2: " + doorEndY);
        // resetMap runs first so the new line replaces any earlier strip instead of extending it;
        // the endpoints are not written to the door fields here.
        resetMap();
        this.mIsEdit = true;

        addBluePositionList(doorStartX, doorStartY, doorEndX, doorEndY, z);

        // drawMap reads the buffer but counts vertices from the list, so the buffer must be
        // rebuilt after every change to the list.
        updateBlueLineBuffer();
    }

    public void setIsEdit(boolean isEdit) {
        this.mIsEdit = isEdit;
    }

    /**
     * Extends the strip to (x1, y1) from the last point this method added, kept in mBluePointX/Y;
     * here x2 and y2 are the unit direction of that step, and each point gets two vertices offset
     * along the perpendicular (-y2, x2) by 0.704 × GlobalView.mScreenResolution on each side. When
     * the list already holds vertices, the previous point is emitted again with the new direction
     * so the segment starts square to it; a repeated point leaves the direction at 0, so both of
     * its vertices fall on the point itself.
     */
    private void addBluePositionList(float x1, float y1, float z) {
        float x2 = 0;
        float y2 = 0;
        if (!(x1 == mBluePointX && y1 == mBluePointY)) {
            float distance = (float) Math.sqrt(Math.pow(x1 - mBluePointX, 2) + Math.pow(y1 - mBluePointY, 2));
            x2 = (x1 - mBluePointX) / distance;
            y2 = (y1 - mBluePointY) / distance;
        }
        float width = 0.704f * GlobalView.mScreenResolution;
        if (mBluePositionList.size() > 0) {
            mBluePositionList.add(mBluePointX - y2 * width);
            mBluePositionList.add(mBluePointY + x2 * width);
            mBluePositionList.add(z);
            mBluePositionList.add(mBluePointX + y2 * width);
            mBluePositionList.add(mBluePointY - x2 * width);
            mBluePositionList.add(z);

        }

        mBluePositionList.add(x1 - y2 * width);
        mBluePositionList.add(y1 + x2 * width);
        mBluePositionList.add(z);
        mBluePositionList.add(x1 + y2 * width);
        mBluePositionList.add(y1 - x2 * width);
        mBluePositionList.add(z);
        this.mBluePointX = x1;
        this.mBluePointY = y1;

    }

    /**
     * Adds a single quad from (x1, y1) to (x2, y2); widthi only feeds the log. cosx and siny are
     * the y and x parts of the unit direction, so (-cosx, siny) is the perpendicular: for (0, 0)
     * to (10, 0) they are 0 and 1, giving (0, w), (0, -w), (10, w), (10, -w).
     */
    private void addBluePositionList2(float x1, float y1, float x2, float y2, float z) {
        float length = (float) Math.sqrt((Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2)));
        float width = GlobalView.mScreenResolution * 0.704f;
        float widthi = GlobalView.mScreenResolution * 0.88000005f;
        Log.e(TAG, "addBluePositionList:------->>> distance : " + length + " ,,width   " + widthi + " , " + Math.round(length / 0.02));

        float cosx = (y2 - y1) / length;
        float siny = (x2 - x1) / length;

        mBluePositionList.add(x1 - cosx * width);
        mBluePositionList.add(y1 + siny * width);
        mBluePositionList.add(z);
        mBluePositionList.add(x1 + cosx * width);
        mBluePositionList.add(y1 - siny * width);
        mBluePositionList.add(z);

        mBluePositionList.add(x2 - cosx * width);
        mBluePositionList.add(y2 + siny * width);
        mBluePositionList.add(z);
        mBluePositionList.add(x2 + cosx * width);
        mBluePositionList.add(y2 - siny * width);
        mBluePositionList.add(z);
    }

    // Builds a dashed line: even segments use z, odd segments are pushed to depth 2
    private void addBluePositionList(float x1, float y1, float x2, float y2, float z) {
        float length = (float) Math.sqrt((Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2)));
        // Overwriting mStep here also changes what addBluePositionList1 uses later.
        mStep = GlobalView.mScreenResolution * 1.6f;

        float cosx = (x2 - x1) / length;
        float siny = (y2 - y1) / length;
        Log.i(TAG, "addBluePositionListx:------->>> x1 : " + x1 + " , y1 :  " + y1 + " ,x2 : " + x2 + " ,y2: " + y2 + " , " + GlobalView.mScreenResolution);
        Log.i(TAG, "addBluePositionListdistance: --->>> distance : " + length + " ,count " + Math.round(length / mStep));

        // With GlobalView.mScreenResolution 0.01 (mStep 0.016), a length of 0.1 gives 6.25 → 6
        // dashes ending at 0.096, short of the end, while 0.11 gives 6.875 → 7 dashes with the
        // last one clamped to the line's end. Equal endpoints give length 0 and count 0, so
        // nothing is added.
        int count = Math.round(length / mStep);
        for (int i = 0; i < count; i++) {
            float dx = i * mStep;
            float dy = (i + 1) * mStep;
            // Each branch steps i × mStep and (i + 1) × mStep from (x1, y1) toward (x2, y2),
            // flipping the sign of a direction part and then subtracting, which lands on the same
            // points, except that a vertical line with y1 ≥ y2 is walked from (x1, y2).
            if (x1 < x2) {
                // Shortens the last dash so its end stays at or before (x2, y2), the full
                // length of the line.
                if ((x1 + dy * cosx) > x2) {
                    dy = length;
                }
                if (y1 < y2) {

                    if (i % 2 == 0) {
                        addBluePositionListStep(x1 + dx * cosx, y1 + dx * siny, x1 + dy * cosx, y1 + dy * siny, i % 2 == 0 ? z : 2);
                    } else {
                        addBluePositionListStep(x1 + dx * cosx, y1 + dx * siny, x1 + dy * cosx, y1 + dy * siny, i % 2 == 0 ? z : 2);
                    }

                } else {
                    cosx = (x2 - x1) / length;
                    siny = (y1 - y2) / length;
                    addBluePositionListStep(x1 + dx * cosx, y1 - dx * siny, x1 + dy * cosx, y1 - dy * siny, i % 2 == 0 ? z : 2);
                }

            } else if (x1 == x2) {
                // Vertical lines cap the last dash with Math.min instead of the dy clamp; cosx and
                // siny are not used here.
                if (y1 < y2) {

                    if (i % 2 == 0) {
                        addBluePositionListStep(x1, y1 + i * mStep, x1, y1 + Math.min((i + 1) * mStep, length), z);

                    } else {
                        addBluePositionListStep(x1, y1 + i * mStep, x1, y1 + Math.min((i + 1) * mStep, length), 2);
                    }

                } else {

                    // Here the dashes start at the lower end (x1, y2), so the even/odd depth
                    // pattern is counted from that end rather than from (x1, y1).
                    if (i % 2 == 0) {
                        addBluePositionListStep(x1, y2 + i * mStep, x1, y2 + Math.min((i + 1) * mStep, length), z);

                    } else {
                        addBluePositionListStep(x1, y2 + i * mStep, x1, y2 + Math.min((i + 1) * mStep, length), 2);
                    }
                }
            } else {
                Log.i(TAG, "addBluePositionList: -->>i=" + i + " , x1 " + (x1 - dx * cosx) + " , x2 " + (x1 - dy * cosx));
                // For x1 > x2 the x part is made positive and subtracted; the clamp stops the last
                // dash at length once it would pass x2.
                cosx = (x1 - x2) / length;
                siny = (y2 - y1) / length;

                if ((x1 - dy * cosx) < x2) {
                    dy = length;
                }
                if (y1 > y2) {
                    cosx = (x1 - x2) / length;
                    siny = (y1 - y2) / length;
                    addBluePositionListStep(x1 - dx * cosx, y1 - dx * siny, x1 - dy * cosx, y1 - dy * siny, i % 2 == 0 ? z : 2);
                } else {
                    addBluePositionListStep(x1 - dx * cosx, y1 + dx * siny, x1 - dy * cosx, y1 + dy * siny, i % 2 == 0 ? z : 2);
                }
            }
        }

    }

    /**
     * Steps along x by mStep, derives y from the slope siny / cosx, takes the dash count from
     * length / 0.01 instead of from mStep, and finishes with a perpendicular pair at (x2, y2). A
     * vertical line makes cosx 0, so the slope terms divide by zero.
     */
    private void addBluePositionList1(float x1, float y1, float x2, float y2, float z) {
        float length = (float) Math.sqrt((Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2)));
        float cosx = (x2 - x1) / length;
        float siny = (y2 - y1) / length;
        float width = GlobalView.mScreenResolution * 0.704f;
        float widthi = GlobalView.mScreenResolution * 0.704f;
        Log.e(TAG, "addBluePositionList:------->>> distance : " + length + " ,,width   " + widthi + " , " + Math.round(length / 0.01));


        int count = Math.round(length / 0.01f);
        for (int i = 0; i < count; i++) {
            float dx = i * mStep;
            float dy = (i + 1) * mStep;
            if (x1 < x2) {
                // Clamps the dash's x offset to the full x extent x2 - x1.
                if ((x1 + dy) > x2) {
                    dy = x2 - x1;
                }
                if (y1 < y2) {

                    if (i % 2 == 0) {
                        addBluePositionListStep(x1 + dx, y1 + (dx * siny) / cosx, x1 + dy, y1 + (dy * siny) / cosx, z);
                    } else {
                        addBluePositionListStep(x1 + dx, y1 + (dx * siny) / cosx, x1 + dy, y1 + (dy * siny) / cosx, 2);
                    }

                } else {
                    // For a falling line y is measured back from y2 using the remaining x
                    // distances dsy and dyef.
                    float dsy = (x2 - x1) - dx;
                    float dyef = (x2 - x1) - dy;

                    if (i % 2 == 0) {
                        addBluePositionListStep(x1 + dx, y2 + dsy * Math.abs(siny / cosx), x1 + dy, y2 + dyef * Math.abs(siny / cosx), z);
                    } else {
                        addBluePositionListStep(x1 + dx, y2 + dsy * Math.abs(siny / cosx), x1 + dy, y2 + dyef * Math.abs(siny / cosx), 2);
                    }
                }

            } else {
                // When x1 ≥ x2 the walk starts from (x2, y2) and moves in +x toward x1.
                if ((x2 + dy) > x1) {
                    dy = x1 - x2;
                }
                if (y2 < y1) {
                    if (i % 2 == 0) {
                        addBluePositionListStep(x2 + dx, y2 + (dx * siny) / cosx, x2 + dy, y2 + (dy * siny) / cosx, z);
                    } else {
                        addBluePositionListStep(x2 + dx, y2 + (dx * siny) / cosx, x2 + dy, y2 + (dy * siny) / cosx, 2);
                    }

                } else {
                    float dsy = (x1 - x2) - dx;
                    float dyef = (x1 - x2) - dy;

                    if (i % 2 == 0) {
                        addBluePositionListStep(x2 + dx, y1 + dsy * Math.abs(siny / cosx), x2 + dy, y1 + dyef * Math.abs(siny / cosx), z);
                    } else {
                        addBluePositionListStep(x2 + dx, y1 + dsy * Math.abs(siny / cosx), x2 + dy, y1 + dyef * Math.abs(siny / cosx), 2);
                    }
                }
            }
        }

        mBluePositionList.add(x2 - siny * width);
        mBluePositionList.add(y2 + cosx * width);
        mBluePositionList.add(z);
        mBluePositionList.add(x2 + siny * width);
        mBluePositionList.add(y2 - cosx * width);
        mBluePositionList.add(z);
    }

    /**
     * Each dash is a quad with half-width 0.5 × GlobalView.mScreenResolution, narrower than the
     * 0.704 used by the other builders; for (0, 0) to (0, 1), cosx is 1 and siny 0, giving (-w,
     * 0), (w, 0), (-w, 1), (w, 1). All dashes go into one shared strip, which also joins the end
     * of one dash to the start of the next.
     */
    private void addBluePositionListStep(float x2, float y2, float x3, float y3, float z) {
        float length = (float) Math.sqrt((Math.pow(x3 - x2, 2) + Math.pow(y3 - y2, 2)));
        float width = GlobalView.mScreenResolution * 0.5f;
        // The two endpoints must differ. A zero-length dash makes length 0 and every offset NaN.
        float cosx = (y3 - y2) / length;
        float siny = (x3 - x2) / length;

        mBluePositionList.add(x2 - cosx * width);
        mBluePositionList.add(y2 + siny * width);
        mBluePositionList.add(z);
        mBluePositionList.add(x2 + cosx * width);
        mBluePositionList.add(y2 - siny * width);
        mBluePositionList.add(z);

        mBluePositionList.add(x3 - cosx * width);
        mBluePositionList.add(y3 + siny * width);
        mBluePositionList.add(z);
        mBluePositionList.add(x3 + cosx * width);
        mBluePositionList.add(y3 - siny * width);
        mBluePositionList.add(z);

    }

    public void updateBuffer() {
        // Copies the list into a new direct buffer in native byte order, 4 bytes per float, as GL
        // needs to read it; each call makes a fresh buffer.
        float[] values = new float[mPositionList.size()];
        for (int i = 0; i < mPositionList.size(); i++) {
            values[i] = mPositionList.get(i);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(values.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        this.mPositionBuffer = byteBuffer.asFloatBuffer();
        // put leaves the position at the end; rewinding to 0 lets glVertexAttribPointer read from
        // the first float.
        this.mPositionBuffer.put(values);
        ((Buffer) this.mPositionBuffer).position(0);
    }

    public void updateBlueLineBuffer() {
        // Same copy as updateBuffer but for mBluePositionList; an empty list gives an empty
        // buffer.
        float[] values = new float[mBluePositionList.size()];
        for (int i = 0; i < mBluePositionList.size(); i++) {
            values[i] = mBluePositionList.get(i);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(values.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        this.mBluePositionBuffer = byteBuffer.asFloatBuffer();
        this.mBluePositionBuffer.put(values);
        ((Buffer) this.mBluePositionBuffer).position(0);
    }

    /**
     * The vertex count comes from mBluePositionList, not from the buffer, so the list must not
     * change between updateBlueLineBuffer and this call. The matrix is passed untransposed, as
     * GLES20 requires, and blending is switched off again at the end.
     */
    public void drawMap(float[] mvpMatrix, int program, int matrixHandle, int positionHandle, int pointSizeHandle, float scale) {
        int size = mBluePositionList.size() / 3;
        this.mScale = scale;
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Three floats per vertex, matching the x, y, z triples the builders add.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, this.mBluePositionBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mBluePositionList.size() / 3);

        GLES20.glDisableVertexAttribArray(positionHandle);
        Log.i(TAG, "drawMap: mBluePositionList :" + mBluePositionList.toString());
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
