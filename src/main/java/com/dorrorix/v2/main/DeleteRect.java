/*
 * Draws one bitmap as a quad whose corners come from a pose, using the base class's two-argument
 * processPose with a fixed 0.25 and its own blended draw, which is skipped while mResetMap is set.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.dorrorix.R;

public class DeleteRect extends BaseMap {
    private static final int RES_ID = R.drawable.map_delete;

    public DeleteRect(Context context) {
        super(context);
        this.mBitmap = BitmapFactory.decodeResource(context.getResources(), RES_ID, null);
    }

    @Override // com.dorrorix.v2.main.BaseMap
    public void processPose(float[] pose) {
        processPose(pose, 0.25f);
    }

    @Override // com.dorrorix.v2.main.BaseMap
    public void drawMap(int positionHandle, int coordinateHandle) {
        // GL_ONE with one-minus-source-alpha expects colour already multiplied by alpha; blending
        // and both attribute arrays are switched off again afterwards so later draws start from
        // the default state.
        if (!this.mResetMap) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glEnableVertexAttribArray(coordinateHandle);
            // Two floats per vertex; the four vertices form the quad as a triangle strip.
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.mPositionBuffer);
            GLES20.glVertexAttribPointer(coordinateHandle, 2, GLES20.GL_FLOAT, false, 0, this.mCoordinateBuffer);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.mTextureId);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(coordinateHandle);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
