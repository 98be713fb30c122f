package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;

public class DiscoveryTexture extends BaseMap {
    private static final int RES_ID = 0;
    private static final float SIZE = 24.0f;

    public DiscoveryTexture(Context context) {
        super(context);
        this.mBitmap = BitmapFactory.decodeResource(context.getResources(), RES_ID, null);
    }

    @Override
    public void processPose(float[] fArr) {
        double d = (double) Math.abs(fArr[0] - fArr[4]);
        Double.isNaN(d);
        double d2 = (double) Math.abs(fArr[1] - fArr[5]);
        Double.isNaN(d2);
        this.mPosition[0] = fArr[0];
        this.mPosition[1] = fArr[1];
        this.mPosition[2] = fArr[6];
        this.mPosition[3] = fArr[7];
        this.mPosition[4] = fArr[2];
        this.mPosition[5] = fArr[3];
        this.mPosition[6] = fArr[4];
        this.mPosition[7] = fArr[5];
        float[] fArr2 = this.mCoordinate;
        // Same scaling as CleanedTexture but with 24. For example, a 0.8 edge gives 0.8 / 0.4 * 24
        // = 48 repeats.
        float f = (float) (d / 0.4d);
        fArr2[3] = SIZE * f;
        fArr2[4] = (float) (d2 / 0.4d) * SIZE;
        fArr2[6] = fArr2[4];
        fArr2[7] = fArr2[3];
        this.mPositionBuffer.put(this.mPosition);
        ((Buffer) this.mPositionBuffer).position(0);
        this.mCoordinateBuffer.put(this.mCoordinate);
        ((Buffer) this.mCoordinateBuffer).position(0);
    }

    @Override
    public int createTexture() {
        int[] iArr = new int[1];
        Bitmap bitmap = this.mBitmap;
        // With no usable bitmap this returns 0 and leaves mTextureId unchanged. That happens, for
        // example, once an earlier call has recycled the bitmap.
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        GLES20.glGenTextures(1, iArr, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iArr[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        // GL_REPEAT makes texture coordinates above 1 tile the image. In ES 2.0 that requires
        // power-of-two bitmap sizes.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.mBitmap, 0);
        this.mTextureId = iArr[0];
        recycleBitmap();
        return iArr[0];
    }
}
