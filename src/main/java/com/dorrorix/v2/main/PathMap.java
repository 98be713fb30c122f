/*
 * Builds and draws two path layers, a main one and a blue one, with OpenGL ES 2.0. Points go into
 * boxed float lists as x, y, z triples. Each line point is expanded into a pair of ribbon vertices
 * for a triangle strip. Lists reach the GPU only through the update*Buffer methods, which copy
 * them into direct FloatBuffers, so any list change must be followed by those calls before
 * drawMap. createProgram must run on the GL thread before drawMap, which draws both ribbons and
 * then both point sets with one shader program.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.dorrorix.R;
import com.dorrorix.v2.bean.HistoryPoseInfo;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.utils.LogUtils;
import com.dorrorix.v2.utils.ShaderUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class PathMap extends BaseMap {
    private static final String TAG = "PathMap";
    private static final int POINT_VERTEX = R.raw.map_vertex;
    private static final int POINT_FRAGMENT = R.raw.point_fragment;
    /**
     * Base factor for point size in drawMap: blue points use 0.6 of it and main points 0.4.
     */
    private static final float WIDTH      = 4.4f;
    /**
     * Each layer gets its own depth: main points 0.2, blue points 0.4, main ribbon 1.0, blue
     * ribbon 0.8.
     */
    private static final float POINT_Z    = 0.2f;
    private static final float BLUE_POINT_Z    = 0.4f;
    private static final float LINE_Z     = 1.0f;
    private static final float BLUE_LINE_Z     = 0.8f;
    private int mPointProgram;
    // 点
    private int mPointPositionHandle;
    private int mPointSizeHandler;
    private int mPointMatrixHandler;
    private FloatBuffer mPointBuffer;
    private FloatBuffer mBluePointBuffer;

    // 线
    private FloatBuffer mPositionBuffer;
    private FloatBuffer mBluePositionBuffer;
    private boolean     mPreviousUpdate = false;
    /**
     * Holds a copy of the view-projection matrix passed to drawMap, which is uploaded unchanged as
     * the shader's 4x4 matrix.
     */
    private float[]     mMVPMatrix      = new float[16];
    /**
     * Last point added to the main ribbon; addPositionList reads it to get the segment direction
     * and then overwrites it.
     */
    private float mPointX;
    private float mPointY;
    //BLUE
    private float mBluePointX;
    private float mBluePointY;

    /**
     * Raw lists hold Float boxes in x, y, z order, three entries per vertex, which is why drawMap
     * divides sizes by 3.
     */
    private ArrayList mPointList = new ArrayList();
    private ArrayList mBluePointList = new ArrayList();
    private ArrayList mPositionList = new ArrayList();
    private ArrayList mBluePositionList = new ArrayList();

    public PathMap(Context context) {
        super(context);
    }

    /**
     * Needs a current GL context and must run before drawMap, since the cached handles are
     * otherwise still 0.
     */
    public void createProgram() {
        mPointProgram = ShaderUtils.createProgram(mContext.getResources(), POINT_VERTEX,
                POINT_FRAGMENT);
        mPointPositionHandle = GLES20.glGetAttribLocation(mPointProgram, "aPosition");
        mPointSizeHandler = GLES20.glGetUniformLocation(mPointProgram, "aPointSize");
        mPointMatrixHandler = GLES20.glGetUniformLocation(mPointProgram, "aMatrix");
    }

    /**
     * Empties all four lists and rebuilds every buffer as empty, so drawMap returns early until
     * new ribbon data arrives.
     */
    @Override
    public void resetMap() {
        mPointList.clear();
        mBluePointList.clear();
        mPositionList.clear();
        mBluePositionList.clear();
        updatePointBuffer();
        updateBluePointBuffer();
        updateLineBuffer();
        updateBlueLineBuffer();
    }

    public void updateHistoryPath(List<HistoryPoseInfo> poses) {
        LogUtils.i(TAG, "updateHistoryPath -> list.size() : " + poses.size());
        // Clears everything first, so an empty list leaves an empty map.
        resetMap();
        if(poses.size() == 0) return;
        for(HistoryPoseInfo info : poses){
            info.getUpdate();
            info.getPoseX();
            info.getPoseY();
        }
        updatePointBuffer();
        updateLineBuffer();
    }

    /**
     * Appends one fixed point to each point layer and one two-point segment to each ribbon without
     * clearing first, then rebuilds all four buffers.
     */
    public void updateDividerLine(){
        LogUtils.i(TAG, "updateDivider -> list.size() : ");
        float x = 0.05134894f;
        float y = 0.019598313f;
        addPointList(x, y, POINT_Z);
        addBluePointList(x, y, BLUE_POINT_Z);

        // On an empty ribbon the first call emits only the two vertices at that point and the
        // second adds four, giving a six-vertex strip.
        addPositionList(-5.0f, -8.319651f, LINE_Z);
        addPositionList(5.0f, 8.189304f, LINE_Z);

        addBluePositionList(-0.038174253f, -0.12819514f, BLUE_LINE_Z);
        addBluePositionList(0.14087214f, 0.16739176f, BLUE_LINE_Z);

        updateBluePointBuffer();
        updatePointBuffer();
        updateLineBuffer();
        updateBlueLineBuffer();
    }

    /**
     * Reads data as consecutive native-order float pairs (x, y), 8 bytes per pose; null or empty
     * input leaves the map untouched. For example, 16 bytes give size 4 and two loop passes, at i
     * = 0 and i = 2.
     */
    public void updateHistoryCoverPose(byte[] data) {
        if (data != null && data.length > 0) {
            // Only the lists are filled after this; the buffers stay empty until processPose or an
            // update call rebuilds them.
            resetMap();
            ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
            buffer.put(data).position(0);
            int size = data.length / 4; // 全部位置有多少个Float：%4是由于使用newFloat类型
            LogUtils.i(TAG, "updateHistoryCoverPose size : " + size / 2);
            // x, y, z；z 不在数据中，保持为 0
            float[] point = new float[3];
            for (int i = 0; i < size; i += 2) {
                point[0] = buffer.getFloat();
                point[1] = buffer.getFloat();
                addPose(point);
            }
            LogUtils.i(TAG, "updateHistoryCoverPose end");
        }
    }

    /**
     * Converts a pose from map units to screen units by multiplying by
     * GlobalView.mScreenResolution and dividing by mResolution. For example, x 10 with values 2
     * and 0.05 becomes 400. The point is then added to both main layers.
     */
    private void addPose(float[] pose) {
        LogUtils.i(TAG, "pose x : " + pose[0] + ", y : " + pose[1] + ", z : " + pose[2]);
        float x = pose[0] * GlobalView.mScreenResolution / mResolution;
        float y = pose[1] * GlobalView.mScreenResolution / mResolution;
        if (pose[2] == 0.0f) {
            mPreviousUpdate = false;
        } else {
            mPreviousUpdate = true;
        }
        addPointList(x, y, POINT_Z);
        addPositionList(x, y, LINE_Z);
    }

    /**
     * Ignores pose and only rebuilds the main point and ribbon buffers from the current lists; the
     * blue buffers are left as they are.
     */
    @Override
    public void processPose(float[] pose) {
        updatePointBuffer();
        updateLineBuffer();
    }

    private void addPointList(float x, float y, float z) {
        mPointList.add(x);
        mPointList.add(y);
        mPointList.add(z);
    }

    private void addBluePointList(float x, float y, float z) {
        mBluePointList.add(x);
        mBluePointList.add(y);
        mBluePointList.add(z);
    }

    /**
     * Copies the list into a new direct buffer, 4 bytes per float in native byte order, as
     * glVertexAttribPointer expects for client-side arrays. The position is reset to 0 so GL reads
     * from the first float. Each call copies the whole list, and an element that isn't a Float
     * makes the cast throw ClassCastException.
     */
    private void updatePointBuffer() {
        float[] point = new float[mPointList.size()];
        for (int i = 0; i < mPointList.size(); i++) {
            point[i] = (float) mPointList.get(i);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(point.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        mPointBuffer = byteBuffer.asFloatBuffer();
        mPointBuffer.put(point);
        mPointBuffer.position(0);
    }

    /**
     * Same copy as updatePointBuffer, for the blue point list.
     */
    private void updateBluePointBuffer() {
        float[] point = new float[mBluePointList.size()];
        for (int i = 0; i < mBluePointList.size(); i++) {
            point[i] = (float) mBluePointList.get(i);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(point.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        mBluePointBuffer = byteBuffer.asFloatBuffer();
        mBluePointBuffer.put(point);
        mBluePointBuffer.position(0);
    }

    /**
     * Turns each new point into a ribbon section: the unit direction (dx, dy) from the previous
     * point is offset by width along the normal (-dy, dx) on both sides. For example, previous
     * (0,0) and new (3,4) give distance 5, dx 0.6 and dy 0.8, so the new-point vertices are
     * (3-0.8w, 4+0.6w) and (3+0.8w, 4-0.6w).
     */
    private void addPositionList(float x, float y, float z) {
        float dx = 0.0f, dy = 0.0f;
        // A repeated point keeps dx and dy at 0, which avoids dividing by a zero distance; both of
        // its vertices then sit on the point itself.
        if (x != mPointX || y != mPointY) {
            float distance = (float) Math
                    .sqrt(Math.pow((x - mPointX), 2) + Math.pow((y - mPointY), 2));
            dx = (x - mPointX) / distance;
            dy = (y - mPointY) / distance;
        }

        /* 计算新的点坐标，并生成顶点数组 */
        float width = GlobalView.mScreenResolution * 0.88000005f;
        // 前一点
        if (mPositionList.size() > 0) {
            mPositionList.add(mPointX - width * dy);
            mPositionList.add(mPointY + width * dx);
            mPositionList.add(z);
            mPositionList.add(mPointX + width * dy);
            mPositionList.add(mPointY - width * dx);
            mPositionList.add(z);
        }

        // 后一点
        mPositionList.add(x - width * dy);
        mPositionList.add(y + width * dx);
        mPositionList.add(z);
        mPositionList.add(x + width * dy);
        mPositionList.add(y - width * dx);
        mPositionList.add(z);
        // Stored only after the vertices are written, because both pairs above need the old
        // values.
        mPointX = x;
        mPointY = y;
    }

    /**
     * Same construction as addPositionList for the blue ribbon, with its own previous point.
     */
    private void addBluePositionList(float x, float y, float z) {
        float dx = 0.0f, dy = 0.0f;
        if (x != mBluePointX || y != mBluePointY) {
            float distance = (float) Math
                    .sqrt(Math.pow((x - mBluePointX), 2) + Math.pow((y - mBluePointY), 2));
            dx = (x - mBluePointX) / distance;
            dy = (y - mBluePointY) / distance;
        }

        /* 计算新的点坐标，并生成顶点数组 */
        float width = GlobalView.mScreenResolution * 0.88000005f;
        // 前一点
        if (mBluePositionList.size() > 0) {
            mBluePositionList.add(mBluePointX - width * dy);
            mBluePositionList.add(mBluePointY + width * dx);
            mBluePositionList.add(z);
            mBluePositionList.add(mBluePointX + width * dy);
            mBluePositionList.add(mBluePointY - width * dx);
            mBluePositionList.add(z);
        }

        // 后一点
        mBluePositionList.add(x - width * dy);
        mBluePositionList.add(y + width * dx);
        mBluePositionList.add(z);
        mBluePositionList.add(x + width * dy);
        mBluePositionList.add(y - width * dx);
        mBluePositionList.add(z);
        mBluePointX = x;
        mBluePointY = y;
    }

    /**
     * Same copy as updatePointBuffer, for the main ribbon vertices; it is public so callers can
     * upload after the list changes.
     */
    public void updateLineBuffer() {
        float[] position = new float[mPositionList.size()];
        for (int i = 0; i < mPositionList.size(); i++) {
            position[i] = (float) mPositionList.get(i);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(position.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        mPositionBuffer = byteBuffer.asFloatBuffer();
        mPositionBuffer.put(position);
        mPositionBuffer.position(0);
    }

    public void updateBlueLineBuffer() {
        float[] position = new float[mBluePositionList.size()];
        for (int i = 0; i < mBluePositionList.size(); i++) {
            position[i] = (float) mBluePositionList.get(i);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(position.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        mBluePositionBuffer = byteBuffer.asFloatBuffer();
        mBluePositionBuffer.put(position);
        mBluePositionBuffer.position(0);
    }

    /**
     * Draws the main ribbon, the blue ribbon, the blue points and then the main points. All four
     * passes use one program and one attribute handle, with only the buffer swapped; w and h are
     * not read.
     */
    public void drawMap(float[] vpMatrix, int w, int h, float scale) {
        // 顶点个数不超过1时不绘制
        if (mPositionList.size() / 3 <= 1) {
            return;
        }
        // 绘制线
        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends colours that are already multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // 矩阵运算
        System.arraycopy(vpMatrix, 0, mMVPMatrix, 0, mMVPMatrix.length);
        GLES20.glUseProgram(mPointProgram);
        GLES20.glUniformMatrix4fv(mPointMatrixHandler, 1, false, mMVPMatrix, 0);

        GLES20.glEnableVertexAttribArray(mPointPositionHandle);
        GLES20.glVertexAttribPointer(
                mPointPositionHandle,
                3,
                GLES20.GL_FLOAT,
                false,
                0,
                mPositionBuffer);
        // 根据顶点个数画线
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mPositionList.size() / 3);
        GLES20.glDisableVertexAttribArray(mPointPositionHandle);

        GLES20.glEnableVertexAttribArray(mPointPositionHandle);
        GLES20.glVertexAttribPointer(
                mPointPositionHandle,
                3,
                GLES20.GL_FLOAT,
                false,
                0,
                mBluePositionBuffer);
        // 根据顶点个数画线
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mBluePositionList.size() / 3);
        GLES20.glDisableVertexAttribArray(mPointPositionHandle);

        Log.e(TAG, "drawMap:mPositionList::  "+mPositionList.toString());
        // 绘制Blue点
        GLES20.glEnableVertexAttribArray(mPointPositionHandle);
        GLES20.glVertexAttribPointer(
                mPointPositionHandle,
                3,
                GLES20.GL_FLOAT,
                false,
                0,
                mBluePointBuffer);
        // Point size grows with scale. For example, mResolution 0.05, screen resolution 0.05 and
        // scale 2 give 1 * 2 * 4.4 * 0.6 = 5.28.
        float pointSize = mResolution / GlobalView.mScreenResolution * scale * WIDTH * 0.6f;
        GLES20.glUniform1f(mPointSizeHandler, pointSize);
        // 根据顶点点个数画点
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, mBluePointList.size() / 3);
        GLES20.glDisableVertexAttribArray(mPointPositionHandle);

        // 绘制点
        GLES20.glEnableVertexAttribArray(mPointPositionHandle);
        GLES20.glVertexAttribPointer(
                mPointPositionHandle,
                3,
                GLES20.GL_FLOAT,
                false,
                0,
                mPointBuffer);
        // Main points use 0.4 instead of 0.6, so the same numbers give 3.52.
        pointSize = mResolution / GlobalView.mScreenResolution * scale * WIDTH * 0.4f;
        GLES20.glUniform1f(mPointSizeHandler, pointSize);
        // 根据顶点点个数画点
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, mPointList.size() / 3);
        GLES20.glDisableVertexAttribArray(mPointPositionHandle);
        Log.e(TAG, "drawMap: mPointList :" + mPointList.toString());
        // Blending is turned off again so that it doesn't carry over into later draws.
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
