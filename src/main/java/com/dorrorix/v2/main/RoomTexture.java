/*
 * Draws a room's name label as a textured quad in an OpenGL ES 2.0 scene, with an icon beside the
 * name that depends on the mode. The constructor decodes the icon drawables once, copies their
 * pixels into int arrays and then frees them, so later frames only paste those arrays. A caller
 * supplies the label's centre and name through processPose and may move it with dragRoom. Each
 * drawMap call then recomputes the quad from the centre, text width and scale, redraws the label
 * bitmap for the given clean mode, swaps in a new texture and issues one triangle-strip draw.
 * isInRoom hit-tests against the same vertex array that the last updatePosition filled.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextUtils;
import android.util.Log;

import com.dorrorix.R;
import com.dorrorix.v2.prender.GlobalRender;
import com.dorrorix.v2.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RoomTexture extends BaseMap {
    private static final String TAG = "RoomTexture";

    /**
     * The alpha byte is zero (0x00FFFFFF), so a paint set to this colour draws nothing visible on
     * the transparent label bitmap.
     */
    private static final int TRANSPARENT_COLOR = 0xFFFFFF;//透明色
    private static final int FRAME_COLOR = 0xFF999999;//边框色
    private static final int RECT_WHITE_COLOR = 0xFFFFFFFF;//房间框白色
    private static final int RECT_THEME_COLOR = 0xFF3EB1C8;//房间框蓝色 
    private static final int TEXT_WHITE_COLOR = 0xFFFFFFFF;//字体颜色白色
    private static final int TEXT_BLACK_COLOR = 0xFF4A4A4A;//字体颜色黑色
    private static final int MORE_ID = R.drawable.room_name_more;
    private static final int ENABLE_ID = R.drawable.room_enable;
    private static final int DISABLE_ID = R.drawable.room_disable;
    private static final int ACTIVE_ID = R.drawable.room_active;
    private static final int INACTIVE_ID = R.drawable.room_inactive;
    private static final int TICK_ACTIVE_ID = R.drawable.ic_tick_room;

    /**
     * When mScale equals DEFAULT_SCALE the label is GL_SIZE tall in vertex units; updatePosition
     * divides by mScale, so the label shrinks as the scale grows.
     */
    private static final float DEFAULT_SCALE = 1.6f;
    private static final float GL_SIZE = 0.080f;

    //控件实际大小
    private int mWidth;
    private int mHeight;

    protected Bitmap mBackgroundBitmap;
    protected Bitmap mMoreBitmap;
    protected Bitmap mEnableBitmap;
    protected Bitmap mDisableBitmap;
    protected Bitmap mActiveBitmap;
    protected Bitmap mTickActiveBitmap;
    protected Bitmap mInactiveBitmap;
    protected Bitmap mBitmap;

    /**
     * Label centre, with x at index 0 and y at index 1; this is the array the caller passed to
     * processPose, not a copy, so dragRoom moves the caller's array too.
     */
    private float[] mPose;
    private boolean mIsDataChange;
    private boolean mIsEdit;
    private boolean mIsSelect;
    private boolean mIsMerge;
    private boolean mIsHide;

    private float mScale = DEFAULT_SCALE;
    //房间名称
    private String mNameText;
    //房间ID
    private byte mRoomId;
    //房间名称宽度
    private int mTextWidth;
    //房间启闭状态
    private boolean mIsEnable = true;
    //房间框属性
    private int mFontSize;
    private int mPadding;
    private int mUnit;
    //更多按钮属性
    private int mMoreWidth;
    private int mMoreHeight;
    /**
     * Row-major ARGB copies of the icon bitmaps, with a row stride equal to the icon width; they
     * outlive the recycled bitmaps and are the only icon data createBitmap reads.
     */
    private int[] mMorePixels;
    //房间状态按钮属性
    private int mEnableSize;
    private int[] mEnablePixels;
    private int[] mDisablePixels;
    //房间选择按钮属性
    private int[] mActivePixels;
    private int mActiveSize;
    private int[] mInactivePixels;
    //房间合并按钮属性
    private int[] mTickActivePixels;
    private int mTickActiveSize;

    private Paint mTextPaint;
    private Paint mRectPaint;
    private Paint mFramePaint;

    public RoomTexture(Context context) {
        super(context);
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.room_item_height);
        mPadding = context.getResources().getDimensionPixelSize(R.dimen.room_item_padding);
        mUnit = context.getResources().getDimensionPixelSize(R.dimen.unit);
        LogUtils.i(TAG, "mUnit : " + mUnit);

        // Font size is 40% of the label height, e.g. a 60 px height gives 24 px text.
        mFontSize = (int) ((float) mHeight * 0.40f);
        mMoreBitmap = BitmapFactory.decodeResource(context.getResources(), MORE_ID, null);
        mMoreWidth = mMoreBitmap.getWidth();
        mMoreHeight = mMoreBitmap.getHeight();
        mMorePixels = new int[mMoreWidth * mMoreHeight];
        mMoreBitmap.getPixels(mMorePixels, 0, mMoreWidth, 0, 0, mMoreWidth, mMoreHeight);
        mEnableBitmap = BitmapFactory.decodeResource(context.getResources(), ENABLE_ID, null);
        // The enable and disable icons are both read as squares whose side is the enable icon's
        // width, so the disable drawable must be at least that size or getPixels throws.
        mEnableSize = mEnableBitmap.getWidth();
        mEnablePixels = new int[mEnableSize * mEnableSize];
        mEnableBitmap.getPixels(mEnablePixels, 0, mEnableSize, 0, 0, mEnableSize, mEnableSize);
        mDisableBitmap = BitmapFactory.decodeResource(context.getResources(), DISABLE_ID, null);
        mDisablePixels = new int[mEnableSize * mEnableSize];
        mDisableBitmap.getPixels(mDisablePixels, 0, mEnableSize, 0, 0, mEnableSize, mEnableSize);
        mActiveBitmap = BitmapFactory.decodeResource(context.getResources(), ACTIVE_ID, null);
        // The active and tick icons are also read as squares of their own width.
        mActiveSize = mActiveBitmap.getWidth();
        mActivePixels = new int[mActiveSize * mActiveSize];
        mActiveBitmap.getPixels(mActivePixels, 0, mActiveSize, 0, 0, mActiveSize, mActiveSize);
        mTickActiveBitmap = BitmapFactory.decodeResource(context.getResources(), TICK_ACTIVE_ID, null);
        mTickActiveSize = mTickActiveBitmap.getWidth();
        mTickActivePixels = new int[mTickActiveSize * mTickActiveSize];
        mTickActiveBitmap.getPixels(mTickActivePixels, 0, mTickActiveSize, 0, 0, mTickActiveSize, mTickActiveSize);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        mTextPaint.setTextSize(mFontSize);
        mTextPaint.setColor(TEXT_BLACK_COLOR);
        mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        mRectPaint.setColor(TEXT_WHITE_COLOR);
        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        mFramePaint.setColor(FRAME_COLOR);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2.0f);
        // The decoded icons can be freed here because getPixels has already copied their pixels
        // into the int arrays.
        recycleStaticBitmap();
    }

    /**
     * 设置房间为正在编辑状态
     */
    public void setEdit(boolean edit) {
        mIsEdit = edit;
    }

    /**
     * 获取房间是否为正在编辑状态
     */
    public boolean getEdit() {
        return mIsEdit;
    }

    /**
     * 设置房间为选中状态
     */
    public void setSelect(boolean select) {
        mIsSelect = select;
    }

    /**
     * 获取房间是否为选中状态
     */
    public boolean getSelect() {
        return mIsSelect;
    }

    /**
     * 获取房间ID
     */
    public byte getRoomId() {
        return mRoomId;
    }

    /**
     * 设置房间ID
     */
    public void setRoomId(byte id) {
        mRoomId = id;
    }

    /**
     * 设置房间隐藏状态
     */
    public void setHide(boolean hide) {
        mIsHide = hide;
    }

    /**
     * 设置房间启闭状态
     */
    public void setEnable(boolean enable) {
        mIsEnable = enable;
    }

    /**
     * 获取房间启闭状态
     */
    public boolean getEnable() {
        return mIsEnable;
    }

    /**
     * 设置房间名称
     */
    public void setNameText(String name) {
        // A null or empty name is ignored, keeping the previous name and its measured width.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        mNameText = name;
        // The width is cached because updatePosition and createBitmap both size the label from it.
        mTextWidth = Math.round(mTextPaint.measureText(mNameText));
        LogUtils.i(TAG, "setNameText -> mNameText : " + mNameText + ", mTextWidth : " + mTextWidth);
    }

    /**
     * 获取房间名称
     */
    public String getNameText() {
        return mNameText;
    }

    /**
     * 处理房间坐标位置
     */
    public void processPose(float[] pose, String name) {
        // Until the inherited mResolution is non-zero, the pose and name are dropped and the label
        // keeps its earlier state.
        if (mResolution == 0f) {
            LogUtils.i(TAG, "processPose mResolution is 0 !");
            return;
        }
        mResetMap = false;
        // Stores the reference itself; dragRoom later shifts this same array in place.
        mPose = pose;
        mNameText = name;
        mTextWidth = Math.round(mTextPaint.measureText(mNameText));
        LogUtils.i(TAG, "processPose -> mNameText : " + mNameText + ", mTextWidth : " + mTextWidth);
    }

    /**
     * 判断点是否落在房间名称图标中
     */
    public float[] isInRoom(final float x, final float y) {
        // Hidden labels never report a hit.
        if (mIsHide) {
            return null;
        }
        // updatePosition stores the left x at index 0, right x at 4, top y at 1 and bottom y at 3,
        // so this is a box test in vertex space against the quad from the last drawMap. The
        // returned array is the live mPosition, which the next updatePosition overwrites.
        if (x >= mPosition[0] && x <= mPosition[4]
                && y >= mPosition[3] && y <= mPosition[1]) {
            LogUtils.i(TAG, "isInRoom : " + mNameText);
            return mPosition;
        }
        return null;
    }

    /**
     * 拖动房间名称图标
     */
    public void dragRoom(final float[] oldPos, final float[] newPos) {
        // Moves the centre by the delta between two points in vertex space, and the quad follows
        // on the next drawMap; processPose must have set mPose first.
        mPose[0] += newPos[0] - oldPos[0];
        mPose[1] += newPos[1] - oldPos[1];
    }

    /**
     * 计算顶点位置
     */
    private void updatePosition() {
        // Without a resolution or a pose, the previous vertex data is left untouched.
        if (mResolution == 0f || mPose == null) {
            return;
        }
        //根据中点计算位置
        float x = mPose[0];
        float y = mPose[1];
        //根据缩放比例计算图标的大小
        float size = GL_SIZE * DEFAULT_SCALE / mScale;
        //根据宽高比计算图标等比例的宽度
        float textRatio = (float) (mTextWidth + mPadding) / (float) mHeight;
        //根据房间名字来计算宽度
        mPosition[0] = x - size * textRatio / 2.0f;
        mPosition[1] = y + size / 2.0f;
        mPosition[2] = x - size * textRatio / 2.0f;
        mPosition[3] = y - size / 2.0f;
        mPosition[4] = x + size * textRatio / 2.0f;
        mPosition[5] = y + size / 2.0f;
        mPosition[6] = x + size * textRatio / 2.0f;
        mPosition[7] = y - size / 2.0f;
        if (mPositionBuffer == null) {
            // A direct, native-order buffer of four bytes per float, allocated once and reused on
            // every call.
            ByteBuffer buffer = ByteBuffer.allocateDirect(mPosition.length * 4);
            buffer.order(ByteOrder.nativeOrder());
            mPositionBuffer = buffer.asFloatBuffer();
        }
        mPositionBuffer.put(mPosition);
        // put leaves the position at the end; rewinding it lets glVertexAttribPointer read from
        // the first vertex and lets the next put overwrite in place.
        mPositionBuffer.position(0);
    }

    /**
     * 创建文本图像
     * cleanMode 小于20时显示房间启闭开关，23为房间合并模式
     */
    private void createBitmap(int cleanMode) {
        // Rebuilds the label on every call: it frees the previous bitmap, draws the name and an
        // optional icon onto a new one, then replaces the GL texture.
        String text = mNameText;
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        // This must stay equal to the width that updatePosition's aspect ratio assumes, or the
        // text is stretched.
        mWidth = mTextWidth + mPadding;
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        //计算房间名称位置
        int textX = (mWidth - mTextWidth) / 2;
        if (cleanMode < GlobalRender.CLEAN_MODE_MAP_NAME) {
            textX = (mWidth - mEnableSize - mTextWidth) / 2 + mEnableSize;
        } else if (cleanMode == GlobalRender.CLEAN_MODE_ROOM_EDIT) {
            // Shifts the text left of centre by half of mMoreWidth.
            textX = (mWidth - mMoreWidth - mTextWidth) / 2;
        } else if (cleanMode == GlobalRender.CLEAN_MODE_ROOM_MERGE
                || cleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT
                || cleanMode == GlobalRender.CLEAN_MODE_PLAN_SELECT) {
            // Uses the same pairing as the enable icon, with the active icon's width.
            textX = (mWidth - mActiveSize - mTextWidth) / 2 + mActiveSize;
        }
        //文字显示在中间
        int textBaseY = (mHeight - mFontSize) / 2 + mFontSize - (int) ((float) mFontSize * 0.12f);
        Canvas canvas = new Canvas(mBitmap);

        RectF rect = new RectF(0f, 0f, mWidth, mHeight);
        RectF frameRect = new RectF(1f, 1f, mWidth - 1, mHeight - 1);
        // The three paints are shared fields, so each branch sets all of them and no colour from
        // an earlier mode carries over.
        if (cleanMode < GlobalRender.CLEAN_MODE_MAP_NAME) {
            mRectPaint.setColor(TRANSPARENT_COLOR);
            mTextPaint.setColor(TEXT_BLACK_COLOR);
            mFramePaint.setColor(FRAME_COLOR);
        } else if (cleanMode != GlobalRender.CLEAN_MODE_ROOM_MERGE
                && cleanMode != GlobalRender.CLEAN_MODE_ROOM_SPLIT) {
            // In other modes except merge and split the name is white, while the rounded box and
            // frame are drawn in the zero-alpha colour.
            mRectPaint.setColor(TRANSPARENT_COLOR);
            mTextPaint.setColor(TEXT_WHITE_COLOR);
            mFramePaint.setColor(TRANSPARENT_COLOR);
            canvas.drawRoundRect(rect, 15f, 15f, mRectPaint);
            canvas.drawRoundRect(frameRect, 10f, 10f, mFramePaint);
        } else {
            // In merge and split modes the name itself uses the zero-alpha colour, leaving at most
            // the merge tick visible.
            mRectPaint.setColor(TRANSPARENT_COLOR);
            mTextPaint.setColor(TRANSPARENT_COLOR);
            mFramePaint.setColor(TRANSPARENT_COLOR);
        }
        if (!TextUtils.isEmpty(text)) {
            //房间文字
            canvas.drawText(text, textX, textBaseY, mTextPaint);
        }
        canvas.save();
        canvas.restore();
        // setPixels writes the icon's pixels directly, replacing what the canvas drew there
        // instead of blending with it.
        if (cleanMode < GlobalRender.CLEAN_MODE_MAP_NAME) {
            //房间启闭开关
            if (mIsEnable) {
                // The icon is vertically centred at the x that the text offset above leaves free.
                mBitmap.setPixels(mEnablePixels, 0, mEnableSize, (mWidth - mEnableSize - mTextWidth) / 2,
                        (mHeight - mEnableSize) / 2, mEnableSize, mEnableSize);
            } else {
                mBitmap.setPixels(mDisablePixels, 0, mEnableSize, (mWidth - mEnableSize - mTextWidth) / 2,
                        (mHeight - mEnableSize) / 2, mEnableSize, mEnableSize);
            }
        } else if (cleanMode == GlobalRender.CLEAN_MODE_PLAN_SELECT) {
            Log.e(TAG, "createBitmap: ---->>mIsSelect: " + mIsSelect);
            //房间选择开关
            if (mIsSelect) {
                // The offset uses 1.3 times the icon size, which starts the icon 0.15 of its size
                // left of the slot reserved by the text layout; nothing is drawn while the room is
                // unselected.
                mBitmap.setPixels(mActivePixels, 0, mActiveSize, (int) (mWidth - mActiveSize * 1.3f - mTextWidth) / 2,
                        (mHeight - mActiveSize) / 2, mActiveSize, mActiveSize);
            }
        } else if (cleanMode == GlobalRender.CLEAN_MODE_ROOM_MERGE) {
            Log.e(TAG, "createBitmap: CLEAN_MODE_ROOM_MERGE---->>mIsSelect: " + mIsSelect);
            //房间合并选择标记
            if (mIsSelect) {
                // The tick is centred horizontally on the whole label, over the name.
                mBitmap.setPixels(mTickActivePixels, 0, mTickActiveSize, (int) (mWidth - mTickActiveSize * 1f) / 2,
                        (mHeight - mTickActiveSize) / 2, mTickActiveSize, mTickActiveSize);
            }
        }
        mIsDataChange = true;
        // The old texture is deleted before the new one is made, so each label holds one texture;
        // GL ignores id 0, which covers the first call.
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

    /**
     * Takes effect on the next drawMap, where updatePosition reads it.
     */
    public void setScale(float scale) {
        mScale = scale;
    }

    /**
     * 绘图
     */
    public void drawMap(int positionHandle, int coordinateHandle, int cleanMode) {
        // Hidden labels skip all work, including the texture rebuild.
        if (mIsHide) {
            return;
        }
        // The position comes first and then the bitmap; the rebuild replaces mTextureId before it
        // is bound below.
        updatePosition();
        createBitmap(cleanMode);
        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE for the source matches the premultiplied-alpha pixels that GLUtils uploads from
        // Android bitmaps.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        //连接纹理属性Buff
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(coordinateHandle);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);//绑定纹理

        //为顶点属性赋值
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
        // The inherited mCoordinateBuffer supplies texture coordinates, whose vertex order must
        // match mPosition.
        GLES20.glVertexAttribPointer(coordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mCoordinateBuffer);

        //绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Attributes and blending are switched off again so that later draws using these handles
        // start with them disabled.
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

    /**
     * Frees each decoded bitmap still held and nulls its field, so repeated calls do nothing
     * further.
     */
    private void recycleStaticBitmap() {
        if (mBackgroundBitmap != null && !mBackgroundBitmap.isRecycled()) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
        if (mMoreBitmap != null && !mMoreBitmap.isRecycled()) {
            mMoreBitmap.recycle();
            mMoreBitmap = null;
        }
        if (mEnableBitmap != null && !mEnableBitmap.isRecycled()) {
            mEnableBitmap.recycle();
            mEnableBitmap = null;
        }
        if (mDisableBitmap != null && !mDisableBitmap.isRecycled()) {
            mDisableBitmap.recycle();
            mDisableBitmap = null;
        }
        if (mActiveBitmap != null && !mActiveBitmap.isRecycled()) {
            mActiveBitmap.recycle();
            mActiveBitmap = null;
        }
        if (mTickActiveBitmap != null && !mTickActiveBitmap.isRecycled()) {
            mTickActiveBitmap.recycle();
            mTickActiveBitmap = null;
        }
        if (mInactiveBitmap != null && !mInactiveBitmap.isRecycled()) {
            mInactiveBitmap.recycle();
            mInactiveBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        // The icons are normally freed by the constructor already, so this mostly deletes the
        // label's texture.
        recycleStaticBitmap();
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
    }
}
