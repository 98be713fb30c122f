/*
 * Renders a room's measured size as a text label on a textured quad. processPose stores the room's
 * corner coordinates and turns their span into metre strings for the area and for width by height.
 * Each drawMap picks one of these strings using the zoom-adjusted width, anchors a quad sized to
 * that string at the top-left corner, redraws the text bitmap and replaces the GL texture before
 * drawing it.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextUtils;

import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;

public class SizeTexture extends BaseMap {
    private static final String TAG = "SizeTexture";

    private static final int BG_COLOR = 0x22000000;
    private static final int AREA_COLOR = 0xFFFFFFFF;
    private static final int WALL_COLOR = 0xFFA62A2D;
    private static final int FONT_SIZE = 40;
    private static final float GL_SIZE = 0.4f;
    /**
     * This is the zoom-adjusted width in metres below which the area text replaces the
     * width-by-height text; e.g. a 2.0 m wide room shows its area at scale 1.6 but its dimensions
     * at 3.2, since 2.0 * 3.2 / 1.6 = 4.0.
     */
    private static final float THRESHOLD = 2.2f;
    private static final float DEFAULT_SCALE = 1.6f;

    private float[] mPose;

    protected Bitmap mBitmap;
    private boolean mIsDataChange = false;

    private DecimalFormat mDecimalFormat;
    private float mWidth;
    private String mAreaText;
    private String mSizeText;
    private float mScale = DEFAULT_SCALE;

    private Paint mPaint;

    public SizeTexture(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        mPaint.setTextSize(FONT_SIZE);
        mPaint.setColor(AREA_COLOR);

        mDecimalFormat = new DecimalFormat("#0.0");
    }

    /**
     * The colour stays in the shared paint and shows from the next drawMap, which redraws the
     * bitmap.
     */
    public void setPaintColor(boolean bound) {
        if (bound) {
            mPaint.setColor(WALL_COLOR);
        } else {
            mPaint.setColor(AREA_COLOR);
        }
    }

    /**
     * 处理房间坐标位置
     */
    @Override
    public void processPose(float[] pose) {
        if (mResolution == 0f) {
            LogUtils.i(TAG, "processPose mResolution is 0 !");
            return;
        }
        mResetMap = false;
        // The texts are derived at once, so whenever mPose is set, updatePosition and createBitmap
        // find them set too.
        mPose = pose;
        //计算面积及尺寸大小
        getAreaSizeText();
    }

    /**
     * 计算面积及尺寸大小
     */
    private void getAreaSizeText() {
        if (mPose == null) {
            return;
        }
        //尺寸计算
        float ratio = mResolution / GlobalView.mScreenResolution;
        float width = Math.abs(mPose[4] - mPose[0]) * ratio;
        float height = Math.abs(mPose[3] - mPose[1]) * ratio;
        // Kept in metres for the threshold test in updatePosition and createBitmap.
        mWidth = width;
        mAreaText = mDecimalFormat.format(width * height) + "m\u00B2";
        mSizeText = mDecimalFormat.format(width) + "m"
                + " X " + mDecimalFormat.format(height) + "m";
    }

    /**
     * 计算顶点位置
     */
    private void updatePosition() {
        if (mResolution == 0f || mPose == null) {
            return;
        }
        //以左上角为起点计算顶点位置
        float ratio = GlobalView.mScreenResolution / mResolution;
        float x = mPose[2];
        float y = mPose[3];
        float size = ratio * GL_SIZE * DEFAULT_SCALE / mScale;
        int length;
        // This must stay the same test as in createBitmap, so the quad's width matches the string
        // that the bitmap is drawn from.
        if (mWidth * mScale / DEFAULT_SCALE < THRESHOLD) {
            length = mAreaText.length();
        } else {
            length = mSizeText.length();
        }
        // The quad is size * (FONT_SIZE * length / 2 + 24) / FONT_SIZE wide, mirroring the bitmap
        // width of FONT_SIZE * length / 2 + 24, which assumes each glyph is about half the font
        // size wide.
        float quadWidth = size * (FONT_SIZE * length / 2.0f + 24) / FONT_SIZE;
        // Anchored at (pose[2], pose[3]) and extending right and down in strip order; e.g. a
        // 5-character area text at height 0.4 gives a width of 0.4 * 124 / 40 = 1.24.
        mPosition[0] = x;
        mPosition[1] = y;
        mPosition[2] = x;
        mPosition[3] = y - size;
        mPosition[4] = x + quadWidth;
        mPosition[5] = y;
        mPosition[6] = x + quadWidth;
        mPosition[7] = y - size;
        if (mPositionBuffer == null) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(mPosition.length * 4);
            buffer.order(ByteOrder.nativeOrder());
            mPositionBuffer = buffer.asFloatBuffer();
        }
        mPositionBuffer.put(mPosition);
        // Rewound so the attribute pointer reads from the first vertex and the next put overwrites
        // in place.
        mPositionBuffer.position(0);
    }

    /**
     * 创建文本图像
     */
    private void createBitmap() {
        //根据当前缩放倍数创建对应的文字图片
        String text;
        if (mWidth * mScale / DEFAULT_SCALE < THRESHOLD) {
            text = mAreaText;
        } else {
            text = mSizeText;
        }
        // With no text, the previous bitmap and texture stay in place and are drawn again.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int length = text.length();
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        // The bitmap is 40 px tall, with half the font size per character plus a 24 px margin,
        // e.g. 124 px for 5 characters; the text starts 8 px in, with its baseline at 36.
        mBitmap = Bitmap.createBitmap(Math.round(FONT_SIZE * length / 2.0f + 24), FONT_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawText(text, 8.0f, 36.0f, mPaint);
        canvas.save();
        canvas.restore();
        mIsDataChange = true;
        // The old texture is deleted before the new upload; GL ignores id 0 on the first call.
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        mTextureId = createTexture();
    }

    @Override
    public int createTexture() {//纹理的创建
        int[] texture = new int[1];
        if (mBitmap != null && !mBitmap.isRecycled()) {
            //生成纹理
            GLES20.glGenTextures(1, texture, 0);
            //绑定纹理
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            //设置缩小过滤为使用纹理中坐标最接近的一个像素的颜色作为需要绘制的像素颜色
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            //设置放大过滤为使用纹理中坐标最接近的一个像素的颜色作为需要绘制的像素颜色
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            //设置环绕方向S，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            //设置环绕方向T，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            //根据以上指定的参数生成一个2D纹理
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            return texture[0];
        }
        return 0;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    /**
     * 绘图
     */
    @Override
    public void drawMap(int positionHandle, int coordinateHandle) {
        // The quad is built before the bitmap; both read mWidth, mScale and the texts, so they
        // pick the same string.
        updatePosition();
        createBitmap();
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        //连接纹理属性Buff
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(coordinateHandle);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);//绑定纹理

        //为顶点属性赋值
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
        GLES20.glVertexAttribPointer(coordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mCoordinateBuffer);

        //绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordinateHandle);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void recycleBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        // Frees the text bitmap and then deletes its texture.
        recycleBitmap();
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
    }
}
