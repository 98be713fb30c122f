/*
 * Loads one drawable into mNormalBitmap, turns an eight-float pose of four corners into a textured
 * quad whose texture coordinates grow with the covered span, and draws it with mNormalTextureId.
 * createTexture must run before drawNormalMap so that id is set; after it mNormalBitmap is null,
 * so a later createTexture call hands getTextureId a null bitmap.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.dorrorix.R;

import java.nio.Buffer;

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
    public void processPose(float[] pose) {
        // spanX and spanY are the distances on each axis between the corners (pose[0], pose[1])
        // and (pose[4], pose[5]).
        double spanX = (double) Math.abs(pose[0] - pose[4]);
        Double.isNaN(spanX);
        double spanY = (double) Math.abs(pose[1] - pose[5]);
        Double.isNaN(spanY);
        // The pose's four x,y pairs are copied in the order 0, 3, 1, 2.
        this.mPosition[0] = pose[0];
        this.mPosition[1] = pose[1];
        this.mPosition[2] = pose[6];
        this.mPosition[3] = pose[7];
        this.mPosition[4] = pose[2];
        this.mPosition[5] = pose[3];
        this.mPosition[6] = pose[4];
        this.mPosition[7] = pose[5];
        float[] coordinate = this.mCoordinate;
        // Only entries 3, 4, 6 and 7 of mCoordinate are rewritten, each as the span / 0.4 × 16, so
        // a span of 0.8 gives 2 × 16 = 32; entries 0, 1, 2 and 5 keep their earlier values.
        coordinate[3] = SIZE * (float) (spanX / 0.4d);
        coordinate[4] = (float) (spanY / 0.4d) * SIZE;
        coordinate[6] = coordinate[4];
        coordinate[7] = coordinate[3];
        // put writes from the position the last rewind left at 0, so each call overwrites the same
        // slots; position(0) lets GL read from the start.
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
        // The null and isRecycled checks let createTexture and onDestroy both call this without
        // recycling twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            this.mNormalBitmap.recycle();
            this.mNormalBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        recycleBitmap();
        // If no texture was ever created the id is 0, which glDeleteTextures ignores.
        GLES20.glDeleteTextures(1, new int[]{this.mNormalTextureId}, 0);
    }

    public void drawNormalMap(int positionHandle, int coordinateHandle) {
        // The base drawMap binds mTextureId, so it is switched to the normal texture first.
        this.mTextureId = this.mNormalTextureId;
        drawMap(positionHandle, coordinateHandle);
    }
}
