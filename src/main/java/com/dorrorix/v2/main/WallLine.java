/*
 * Turns four x,y corner pairs into a flat outline at a fixed height and draws it as a closed loop
 * plus corner points, with one RGBA colour per corner. processPose must run before any draw,
 * because drawMap reads mPositionBuffer and only processPose fills it. Each public draw method
 * first rebuilds mColorBuffer from the colour set its mode selects, then hands off to drawMap.
 * drawMap turns blending and both attribute arrays on only around its two draw calls.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 实线墙边
 */
public class WallLine extends BaseMap {
    /**
     * Every vertex gets this z, whatever the pose holds, so the outline always lies in one plane.
     */
    private static final float WALL_LINE_Z = 0.1f;
    /**
     * Base width, scaled by ratio at draw time: ratio 2 gives glLineWidth 6 and 3 for
     * widthHandle.
     */
    private static final float WIDTH = 3;
    //实线墙边颜色
    private static final float[] WALL_COLOR = {
            166f / 255f, 42f / 255f, 45f / 255f, 1f,
            166f / 255f, 42f / 255f, 45f / 255f, 1f,
            166f / 255f, 42f / 255f, 45f / 255f, 1f,
            166f / 255f, 42f / 255f, 45f / 255f, 1f
    };
    /**
     * Used by drawEditMap for wall outlines: four RGBA rows, one per vertex, which drawMap reads
     * at four floats per vertex.
     */
    private static final float[] WALL_COLOR_EDIT = {
            166f / 255f, 42f / 255f, 45f / 255f, 1f,
            166f / 255f, 42f / 255f, 45f / 255f, 1f,
            166f / 255f, 42f / 255f, 45f / 255f, 1f,
            166f / 255f, 42f / 255f, 45f / 255f, 1f
    };
    //清扫颜色
    private static final float[] CLEANED_COLOR = {
            1f, 1f, 1f, 0.8f,
            1f, 1f, 1f, 0.8f,
            1f, 1f, 1f, 0.8f,
            1f, 1f, 1f, 0.8f};

    /**
     * Opaque white, used for non-wall outlines in both normal and edit mode.
     */
    private static final float[] AREA_COLOR = {
            1, 1, 1, 1,
            1, 1, 1, 1,
            1, 1, 1, 1,
            1, 1, 1, 1,
    };
    /**
     * Per-vertex colours for the next draw; each updateWallColor call replaces it with a new
     * direct buffer.
     */
    private FloatBuffer mColorBuffer;

    WallLine(Context context) {
        super(context);
        updateWallColor(WALL_COLOR);
    }

    /**
     * Copies color into a new direct buffer of 4 bytes per float in native order, as OpenGL reads
     * it, and rewinds to 0 so glVertexAttribPointer starts at the first float. color needs at
     * least four RGBA rows, since drawMap reads four vertices.
     */
    public void updateWallColor(float[] color) {
        ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect(color.length * 4);
        colorByteBuffer.order(ByteOrder.nativeOrder());
        mColorBuffer = colorByteBuffer.asFloatBuffer();
        mColorBuffer.put(color);
        mColorBuffer.position(0);
    }

    @Override
    public void processPose(float[] pose) {
        // Sized for exactly four vertices of three floats, so pose must hold four x,y pairs (8
        // floats): a longer array would index past mPosition, and an odd length would read past
        // pose.
        mPosition = new float[12];

        int index = 0;
        for (int i = 0; i < pose.length; i += 2) {
            mPosition[index] = pose[i];
            mPosition[index + 1] = pose[i + 1];
            // Example: pose {0,0, 2,0, 2,1, 0,1} yields (0,0,0.1), (2,0,0.1), (2,1,0.1),
            // (0,1,0.1).
            mPosition[index + 2] = WALL_LINE_Z;

            index += 3;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mPosition.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        mPositionBuffer = byteBuffer.asFloatBuffer();
        mPositionBuffer.put(mPosition);
        mPositionBuffer.position(0);
    }

    public void drawNormalMap(int positionHandle, int colorHandle, int widthHandle, float ratio, boolean isWall) {
        // isWall picks the wall red; any other outline is drawn in AREA_COLOR.
        if (isWall) {
            updateWallColor(WALL_COLOR);
        } else {
            updateWallColor(AREA_COLOR);
        }

        drawMap(positionHandle, colorHandle, widthHandle, ratio);
    }

    public void drawEditMap(int positionHandle, int colorHandle, int widthHandle, float ratio, boolean isWall) {
        if (isWall) {
            updateWallColor(WALL_COLOR_EDIT);
        } else {
            updateWallColor(AREA_COLOR);
        }
        drawMap(positionHandle, colorHandle, widthHandle, ratio);
    }

    public void drawCleanedMap(int positionHandle, int colorHandle, int widthHandle, float ratio) {
        updateWallColor(CLEANED_COLOR);

        drawMap(positionHandle, colorHandle, widthHandle, ratio);
    }

    /**
     * Blends with source weight one and destination weight one minus source alpha, so
     * CLEANED_COLOR adds full white while keeping 20% of what lies underneath. Blending and both
     * attribute arrays are switched off again at the end, so later draws by other shapes do not
     * inherit them.
     */
    private void drawMap(int positionHandle, int colorHandle, int widthHandle, float ratio) {
        //启用混合
        GLES20.glEnable(GLES20.GL_BLEND);
        //设置混合函数
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        //启用顶点、共用点
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(colorHandle);

        //顶点坐标，每个顶点 3 个 float
        GLES20.glVertexAttribPointer(positionHandle,
                3,
                GLES20.GL_FLOAT,
                false,
                12, mPositionBuffer);

        // The position stride of 12 above is 3 floats of 4 bytes; stride 0 here means tightly
        // packed RGBA, one four-float entry per vertex, matching the colour arrays.
        GLES20.glVertexAttribPointer(colorHandle,
                4,
                GLES20.GL_FLOAT,
                false,
                0,
                mColorBuffer);

        //修改线的宽度
        float width = WIDTH * ratio;
        GLES20.glLineWidth(width);
        // The shader uniform gets half the line width; with ratio 1 that is 1.5.
        GLES20.glUniform1f(widthHandle,width/2);

        //画闭合线框和端点
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
        // Both calls use only the first four vertices: the loop joins the last corner back to the
        // first, and the points reuse the same corners.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 4);


        //禁用顶点、共用点
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(colorHandle);
        //禁用混合
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
