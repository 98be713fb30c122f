package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.dorrorix.v2.glview.GlobalView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of the map layers: one textured quad drawn as a 4-vertex triangle strip in view units
 * (metres * GlobalView.mScreenResolution / mResolution). Vertices are kept in the order top-left,
 * bottom-left, top-right, bottom-right, and mCoordinate gives them the matching bitmap corners.
 * Drawing must run on the GL thread with the map program bound.
 */
public class BaseMap {
    /**
     * Half size in metres of a marker placed by processPose(float[]).
     */
    private static final float MARKER_SIZE = 0.2f;

    protected Context mContext;
    protected Bitmap mBitmap;
    protected float mResolution;
    protected float[] mPosition = new float[8];
    protected float[] mCoordinate = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
    protected FloatBuffer mPositionBuffer;
    protected FloatBuffer mCoordinateBuffer;
    protected int mTextureId;
    /**
     * Set by resetMap: the quad is not drawn until a new pose arrives.
     */
    protected boolean mResetMap;

    public BaseMap(Context context) {
        mContext = context;
        mPositionBuffer = newFloatBuffer(mPosition);
        mCoordinateBuffer = newFloatBuffer(mCoordinate);
    }

    /**
     * A direct buffer in native order, as the GL vertex pointers need, filled and rewound.
     */
    private static FloatBuffer newFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    public void setResolution(float resolution) {
        mResolution = resolution;
    }

    /**
     * Places the marker at the pose in metres (x, y and, when given, the heading in radians).
     */
    public void processPose(float[] pose) {
        processPose(pose, MARKER_SIZE);
    }

    /**
     * Builds a square of half size `size` metres centred on pose[0], pose[1] (metres). A third
     * value is the heading in radians: the bitmap's top points that way, so PI/2 draws it upright.
     * Nothing changes while the resolution is unknown.
     */
    public void processPose(float[] pose, float size) {
        if (mResolution == 0f) {
            return;
        }
        float ratio = GlobalView.mScreenResolution / mResolution;
        float x = pose[0] * ratio;
        float y = pose[1] * ratio;
        float half = size * ratio;
        double angle = pose.length > 2 ? pose[2] - Math.PI / 2 : 0;
        float cos = (float) Math.cos(angle) * half;
        float sin = (float) Math.sin(angle) * half;
        // Corner (u, v) of the unit square, with u and v of -1 or 1, rotated by the angle.
        float[] u = {-1f, -1f, 1f, 1f};
        float[] v = {1f, -1f, 1f, -1f};
        for (int i = 0; i < 4; i++) {
            mPosition[i * 2] = x + u[i] * cos - v[i] * sin;
            mPosition[i * 2 + 1] = y + u[i] * sin + v[i] * cos;
        }
        mPositionBuffer.put(mPosition);
        mPositionBuffer.position(0);
        mResetMap = false;
    }

    /**
     * Uploads mBitmap. The bitmap is kept, so a new GL context can upload it again.
     */
    public int createTexture() {
        int textureId = getTextureId(mBitmap);
        if (textureId != 0) {
            mTextureId = textureId;
        }
        return textureId;
    }

    /**
     * Uploads a bitmap as a repeating, linearly filtered texture and returns its id, or 0 for a
     * missing or recycled bitmap. Repeating needs power-of-two sizes in GL ES 2.0.
     */
    public int getTextureId(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textures[0];
    }

    /**
     * Draws the quad with mTextureId, blended for the premultiplied alpha of Android bitmaps.
     */
    public void drawMap(int positionHandle, int coordinateHandle) {
        if (mResetMap) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(coordinateHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
        GLES20.glVertexAttribPointer(coordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mCoordinateBuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordinateHandle);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void resetMap() {
        mResetMap = true;
    }

    public void recycleBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Frees the bitmap and the texture; the texture part must run on the GL thread.
     */
    public void onDestroy() {
        recycleBitmap();
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
    }
}
