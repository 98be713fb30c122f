package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.dorrorix.R;

import java.nio.Buffer;

/**
 * Textured quad that uses the area_texture bitmap. Its texture id is kept in mNormalTextureId and
 * copied into mTextureId only at draw time.
 */
public class CleanedTexture extends BaseMap {
    private static final int RES_ID = R.drawable.area_texture;
    private static final int SIZE = 16;
    protected Bitmap mNormalBitmap;
    protected int mNormalTextureId;

    public CleanedTexture(Context context) {
        super(context);
        this.mNormalBitmap = BitmapFactory.decodeResource(context.getResources(), RES_ID, null);
    }

    @Override
    public void processPose(float[] fArr) {
        double d = (double) Math.abs(fArr[0] - fArr[4]);
        Double.isNaN(d);
        double d2 = (double) Math.abs(fArr[1] - fArr[5]);
        Double.isNaN(d2);
        // Copies input corners 0, 3, 1, 2 (as x,y pairs) into mPosition, in that order.
        this.mPosition[0] = fArr[0];
        this.mPosition[1] = fArr[1];
        this.mPosition[2] = fArr[6];
        this.mPosition[3] = fArr[7];
        this.mPosition[4] = fArr[2];
        this.mPosition[5] = fArr[3];
        this.mPosition[6] = fArr[4];
        this.mPosition[7] = fArr[5];
        float[] fArr2 = this.mCoordinate;
        // The texture repeats grow with the edge length. For example, a 0.8 edge gives 0.8 / 0.4 *
        // 16 = 32.
        float f = (float) (d / 0.4d);
        fArr2[3] = SIZE * f;
        fArr2[4] = (float) (d2 / 0.4d) * SIZE;
        fArr2[6] = fArr2[4];
        fArr2[7] = fArr2[3];
        // put advances each buffer's position. Resetting it to 0 lets GL read from the first
        // vertex.
        this.mPositionBuffer.put(this.mPosition);
        ((Buffer) this.mPositionBuffer).position(0);
        this.mCoordinateBuffer.put(this.mCoordinate);
        ((Buffer) this.mCoordinateBuffer).position(0);
    }

    @Override
    public int createTexture() {
        this.mNormalTextureId = getTextureId(this.mNormalBitmap);
        recycleBitmap();
        return 0;
    }

    @Override
    public void recycleBitmap() {
        Bitmap bitmap = this.mNormalBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            this.mNormalBitmap.recycle();
            this.mNormalBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        recycleBitmap();
        GLES20.glDeleteTextures(1, new int[]{this.mNormalTextureId}, 0);
    }

    public void drawNormalMap(int i, int i2) {
        this.mTextureId = this.mNormalTextureId;
        drawMap(i, i2);
    }
}
