/*
 * Loads two wall patterns as bitmaps, uploads them as textures once, and draws a textured quad
 * whose texture coordinates grow with its size, so the pattern tiles instead of stretching. Order
 * matters: the constructor decodes, createTexture uploads and then frees the bitmaps, processPose
 * fills the inherited position and coordinate buffers, and each draw method picks a texture id
 * before the inherited drawMap runs. onDestroy frees both textures.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.dorrorix.R;

/**
 * 墙边贴图
 */
public class WallTexture extends BaseMap {
    private static final int RES_ID = R.drawable.wall_line;
    private static final int RES_EDIT_ID = R.drawable.wall_line_edit;
    private static final int SIZE = 16;
    protected Bitmap mNormalBitmap;
    protected Bitmap mEditBitmap;
    protected int mNormalTextureId;
    protected int mEditTextureId;


    public WallTexture(Context context) {
        super(context);
        mNormalBitmap = BitmapFactory.decodeResource(context.getResources(), RES_ID, null);
        mEditBitmap = BitmapFactory.decodeResource(context.getResources(), RES_EDIT_ID, null);

    }

    /**
     * Uploads both bitmaps and then recycles them, so a second call finds no bitmaps left. The ids
     * are kept in the fields, and the returned 0 is fixed.
     */
    @Override
    public int createTexture() {
        mNormalTextureId = getTextureId(mNormalBitmap);
        mEditTextureId = getTextureId(mEditBitmap);

        //绑定到texture后释放bitmap
        recycleBitmap();
        return 0;
    }

    @Override
    public void processPose(float[] pose) {
        // x and y are the distances between the first and third corner pairs of pose.
        double x = Math.abs(pose[0] - pose[4]);
        double y = Math.abs(pose[1] - pose[5]);
        // Corners are stored in the input order first, fourth, second, third.
        mPosition[0] = pose[0];
        mPosition[1] = pose[1];
        mPosition[2] = pose[6];
        mPosition[3] = pose[7];
        mPosition[4] = pose[2];
        mPosition[5] = pose[3];
        mPosition[6] = pose[4];
        mPosition[7] = pose[5];

        // One texture repeat per 0.4 units, times SIZE: a quad 0.8 wide and 1.2 tall gives
        // coordinates 32 and 48.
        mCoordinate[3] = (float) (x / 0.4) * SIZE;
        mCoordinate[4] = (float) (y / 0.4) * SIZE;
        mCoordinate[6] = mCoordinate[4];
        mCoordinate[7] = mCoordinate[3];

        mPositionBuffer.put(mPosition);
        mPositionBuffer.position(0);

        mCoordinateBuffer.put(mCoordinate);
        mCoordinateBuffer.position(0);
    }

    public void drawNormalMap(int positionHandle, int coordinateHandle) {
        mTextureId = mNormalTextureId;
        drawMap(positionHandle, coordinateHandle);
    }

    public void drawEditMap(int positionHandle, int coordinateHandle) {
        mTextureId = mEditTextureId;
        drawMap(positionHandle, coordinateHandle);
    }

    @Override
    public void recycleBitmap() {
        if (mNormalBitmap != null && !mNormalBitmap.isRecycled()) {
            mNormalBitmap.recycle();
            mNormalBitmap = null;
        }

        if (mEditBitmap != null && !mEditBitmap.isRecycled()) {
            mEditBitmap.recycle();
            mEditBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        recycleBitmap();

        int[] textureIds = new int[1];
        textureIds[0] = mNormalTextureId;
        GLES20.glDeleteTextures(1, textureIds, 0);
        textureIds[0] = mEditTextureId;
        GLES20.glDeleteTextures(1, textureIds, 0);
    }

}
