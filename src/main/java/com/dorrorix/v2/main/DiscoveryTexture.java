/*
 * Tiles a drawable across a quad described by a pose: processPose sets the corner positions and
 * texture coordinates scaled with the quad's span, and createTexture uploads the bitmap as a
 * repeating texture whose id goes into mTextureId. processPose matches the one in CleanedTexture
 * except that its scale factor is 24 instead of 16.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.dorrorix.R;

import java.nio.Buffer;

public class DiscoveryTexture extends BaseMap {
    private static final int RES_ID = R.drawable.discovery_texture;
    private static final float SIZE = 24.0f;

    public DiscoveryTexture(Context context) {
        super(context);
        this.mBitmap = BitmapFactory.decodeResource(context.getResources(), RES_ID, null);
    }

    @Override
    public void processPose(float[] pose) {
        double spanX = (double) Math.abs(pose[0] - pose[4]);
        Double.isNaN(spanX);
        double spanY = (double) Math.abs(pose[1] - pose[5]);
        Double.isNaN(spanY);
        this.mPosition[0] = pose[0];
        this.mPosition[1] = pose[1];
        this.mPosition[2] = pose[6];
        this.mPosition[3] = pose[7];
        this.mPosition[4] = pose[2];
        this.mPosition[5] = pose[3];
        this.mPosition[6] = pose[4];
        this.mPosition[7] = pose[5];
        float[] coordinate = this.mCoordinate;
        // A span of 0.4 maps to 24 repeats, so a span of 0.2 gives 0.5 × 24 = 12; the GL_REPEAT
        // wrap set in createTexture makes values above 1 tile the image.
        coordinate[3] = SIZE * (float) (spanX / 0.4d);
        coordinate[4] = (float) (spanY / 0.4d) * SIZE;
        coordinate[6] = coordinate[4];
        coordinate[7] = coordinate[3];
        this.mPositionBuffer.put(this.mPosition);
        ((Buffer) this.mPositionBuffer).position(0);
        this.mCoordinateBuffer.put(this.mCoordinate);
        ((Buffer) this.mCoordinateBuffer).position(0);
    }

    @Override
    public int createTexture() {
        int[] textures = new int[1];
        Bitmap bitmap = this.mBitmap;
        // Without a usable bitmap no texture is generated and 0 is returned, leaving mTextureId as
        // it was.
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Nearest filtering keeps texel edges sharp; these GL calls only take effect where a GL
        // context is current.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.mBitmap, 0);
        // The id is stored before recycleBitmap; after texImage2D GL holds its own copy of the
        // pixels.
        this.mTextureId = textures[0];
        recycleBitmap();
        return textures[0];
    }
}
