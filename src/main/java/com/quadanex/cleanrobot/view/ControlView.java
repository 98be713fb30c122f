/*
 * Draws a round direction pad over a bitmap: four sectors around a central circle. Each touch maps
 * to a code, -1 for the centre, 0 to 3 for the sectors clockwise from the top, or -2 for released
 * or outside, and the code goes to a listener. A press reports its code and starts TouchHandle,
 * which repeats the report every 500 ms while mClickDown stays true. Release or cancel clears the
 * press, reports -2 and redraws. onDraw needs the bitmap loaded by setRemoteViewClickListener, and
 * the handler exists only between attach and detach.
 */
package com.quadanex.cleanrobot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;

import java.lang.ref.WeakReference;

public class ControlView extends View {

    public int solidColor = 0x00000000; //背景
    public int selectSolidColor = 0xff000000; //背景被点击时
    public int roundSolidColor = 0xff262626; //不可点击时的半透明黑色背景

    private int mCoreX;//View 中心坐标
    private int mCoreY;
    private float mDeviationDegree;//两种颜色扇面之间的过度角度
    private int mButtonSize = 4;//按键的个数
    private int mOnClickState = -2; //当前点击区域代码
    private RemoteViewClickListener mClickListener;//点击事件监听器
    private int mRoundRadius;//中心圆的半径
    private Bitmap coreBitmap;
    private boolean mClickDown;//是否被点击

    public ControlView(Context context) {
        super(context);
    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mTouchHandle = new TouchHandle(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCoreX = getWidth()/2;
        mCoreY = getHeight()/2;
        // updateView reads the centre and the fixed 150 px centre radius set here, so touch
        // mapping uses the values from the last draw.
        mRoundRadius = 150;

        final RectF oval0 = new RectF(18, 18, getWidth() - 18, getHeight() - 18);//扇形的外切圆
        // oval1 spans the middle half of the view, widened by 4 px on each side, and holds the
        // inner sectors.
        final RectF oval1 = new RectF(getWidth() / 4 - 4, getHeight() / 4 - 4, getWidth() * 3 / 4 + 4, getHeight() * 3 / 4 + 4);
        // With four buttons each sector is 90 degrees. The division is integer division, so a
        // count that does not divide 360 loses the remainder.
        final float sweepAngle = 360 / mButtonSize;
        mDeviationDegree = sweepAngle / 2;
        for (int i = 0; i < mButtonSize; i++) {
            final Paint btPaint = new Paint();
            btPaint.setAntiAlias(true);
            if (mOnClickState == i) {
                btPaint.setColor(selectSolidColor);
            } else {
                btPaint.setColor(solidColor);
            }
            // Sectors are centred on the axes. For i=0 the start is (360 - 135) % 360 = 225, so
            // the sector spans 225 to 315, centred on the top. i=1 spans 315 to 45, centred on the
            // right. This matches the codes that updateView computes.
            float startAngel = (360 + i * sweepAngle - 90 - 45) % 360;
            canvas.drawArc(oval0, startAngel, sweepAngle, true, btPaint);//最外层扇形 静止是透明

            // While pressed anywhere except the centre, including code -2, every inner sector
            // takes the dark round colour, not only the pressed one.
            if (mClickDown && mOnClickState != -1) {
                btPaint.setColor(roundSolidColor);
            } else {
                btPaint.setColor(solidColor);
            }
            canvas.drawArc(oval1, startAngel, sweepAngle, true, btPaint);//次外层扇形 静止时是深灰色
        }

        // The bitmap is stretched over the whole view on top of the sectors. coreBitmap is null
        // until setRemoteViewClickListener runs.
        Rect src = new Rect(0, 0, coreBitmap.getWidth(), coreBitmap.getHeight());
        Rect dst = new Rect(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(coreBitmap, src, dst, null);
    }

    /**
     * 处理自定义按键点击事件 动作按下（ACTION_DOWN）    动作抬起（ACTION_UP）
     * //中心点按下代码 -1
     * //抬起或在view 外代码 -2
     * 扇形等比切割 从正上方起顺时针，扇形依次添加代码 0-3
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN, UP and CANCEL are handled. Moving the finger keeps the code chosen at press time.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下时点
                updateView(event);
                if (mClickListener != null) {
                    mClickListener.OnClickListener(mOnClickState);
                }
                mClickDown = true;
                // Removing any pending repeat first keeps one press from running two repeat
                // chains. The message sent now makes TouchHandle report again right away, besides
                // the direct call above. mClickDown is already true, so the handler reschedules.
                mTouchHandle.removeMessages(TouchHandle.MSG_UPDATE);
                mTouchHandle.sendEmptyMessage(TouchHandle.MSG_UPDATE);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP://抬起时点
                // Clearing mClickDown stops the repeat chain. A message already queued still fires
                // once and reports -2, but it does not reschedule.
                mClickDown = false;
                mOnClickState = -2;
                if (mClickListener != null) {
                    mClickListener.OnClickListener(mOnClickState);
                }
                invalidate();
                break;
        }
        // Returning true claims the whole gesture, so this view keeps receiving events until UP or
        // CANCEL.
        return true;
    }

    /**
     * 判断点的位置
     */
    private void updateView(MotionEvent event) {
        final float nowX = event.getX();
        final float nowY = event.getY();
        int length;
        length = (int) getDisForTwoSpot(mCoreX, mCoreY, nowX, nowY);
        // The distance is truncated to int before comparing. Anything beyond half the view width
        // counts as outside, even in a view taller than it is wide.
        if (length <= mRoundRadius) {//判断是否触发到中心区域
            mOnClickState = -1;
        } else if (length <= getWidth() / 2) {//判断触发区域是否在view 内
            float degreeStep = 360 / mButtonSize;//等分扇形角度
            // Adding 45 moves the sector borders onto the diagonals. Example: a touch 100 px right
            // and 10 px below the centre gives 95 from getRotationBetweenLines, then (360 + 95 +
            // 45) % 360 = 140 and 140 / 90 = 1, the right sector. A reading of 354 gives 39, code
            // 0, the top.
            float nowDegree = (360 + getRotationBetweenLines(mCoreX, mCoreY, nowX, nowY) + 45) % 360;//偏移半个扇形角度后归一到 0-360
            mOnClickState = (int) (nowDegree / degreeStep);
            if (mOnClickState == 0) {
                ArcShape shape = new ArcShape(nowDegree, degreeStep);  // 创建一个AcrShape对象
                ShapeDrawable mDrawable = new ShapeDrawable(shape);
                mDrawable.getPaint().setColor(0xff000000); //设置画笔颜色
                mDrawable.getPaint().setAntiAlias(true);
                mDrawable.getPaint().setStyle(Paint.Style.STROKE);
            }
        } else {//在view 外的点击事件
            mOnClickState = -2;
        }
    }

    /**
     * x1,y1为一个固定点，x2,y2为另一个点,旋转一周和Y轴负向（正上方）的顺时针夹角
     */
    public static int getRotationBetweenLines(float x_one, float y_one, float x_other, float y_other) {
        // k1 works out to 0 when x_one is not 0, so the expression below reduces to atan(|k2|) in
        // degrees, the angle between the line to the other point and the horizontal.
        double k1 = (double) (y_one - y_one) / (x_one * 2 - x_one);
        double k2 = (double) (y_other - y_one) / (x_other - x_one);
        double tmpDegree = Math.atan(Math.abs(k1 - k2) / (k1 * k2 + 1)) / Math.PI * 180;
        double degree = 0;
        // Each screen quadrant, with y growing downward, turns that angle into a clockwise angle
        // from straight up. Example: a point 10 px left and 100 px above gives atan(10) ≈ 84.29
        // and 270 + 84.29, truncated to 354. Points level with the fixed point match no branch and
        // return 0.
        if (x_other > x_one && y_other < y_one) {//第一象限
            degree = 90 - tmpDegree;
        } else if (x_other > x_one && y_other > y_one) {//第四象限
            degree = 90 + tmpDegree;
        } else if (x_other < x_one && y_other > y_one) {//第三象限
            degree = 270 - tmpDegree;
        } else if (x_other < x_one && y_other < y_one) {
            degree = 270 + tmpDegree;
        } else if (x_other == x_one && y_other < y_one) {
            degree = 0;
        } else if (x_other == x_one && y_other > y_one) {
            degree = 180;
        }
        return (int) (degree);
    }

    /**
     * a,b为一个点 x,y为另一点 返回两点之间的距离
     */
    public static double getDisForTwoSpot(float a, float b, float x, float y) {
        float width;
        float height;
        if (a > x) width = a - x;
        else width = x - a;
        if (b > y) height = b - y;
        else height = y - b;
        // This is the Euclidean distance, computed in float before the square root. Example: (0,0)
        // to (3,4) gives 5.
        return Math.sqrt(width * width + height * height);
    }

    /**
     * Receives every reported code, -1, 0 to 3 or -2, and may get the same code several times in a
     * row during one press.
     */
    public interface RemoteViewClickListener {
        void OnClickListener(int code);
    }

    public void setRemoteViewClickListener(RemoteViewClickListener clickListener) {
        mClickListener = clickListener;
        // The centre bitmap is decoded here rather than at construction, so onDraw depends on this
        // call having been made first.
        coreBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_controller_base, null);
    }


    //util handler
    private TouchHandle mTouchHandle;

    @Override
    protected void onDetachedFromWindow() {
        // Dropping queued repeats on detach ends the repeat chain, so no reports arrive for a
        // removed view.
        mTouchHandle.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Resets the press as a release does, but without redrawing. Clearing mClickDown ends any
     * running repeat chain at its next tick.
     */
    public void onStop() {
        mClickDown = false;
        mOnClickState = -2;
        if (mClickListener != null) {
            mClickListener.OnClickListener(mOnClickState);
        }
    }

    /**
     * Holds the view through a WeakReference, so a queued message does not keep the view alive.
     * Each MSG_UPDATE reports the current code and schedules the next one while the press lasts.
     */
    static class TouchHandle extends Handler {

        private static final int MSG_UPDATE = 0;

        WeakReference<ControlView> mControlView;

        TouchHandle(ControlView controlView) {
            mControlView = new WeakReference<>(controlView);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mControlView == null) {//引用为空
                return;
            }
            ControlView controlView = mControlView.get();
            switch (msg.what) {
                case MSG_UPDATE:
                    LogUtils.e(TAG, "handleMessage ------------------- " + controlView.mOnClickState);
                    if (controlView.mClickListener != null) {
                        controlView.mClickListener.OnClickListener(controlView.mOnClickState);
                    }
                    if (controlView.mClickDown) {
                        // A press held for 1.2 s reports at about 0, 500 and 1000 ms, and once
                        // more at 1500 ms with -2 from the message still queued at release.
                        sendEmptyMessageDelayed(MSG_UPDATE, 500);
                    }
                    break;
            }
        }
    }

    private static final String TAG = "ControlView";
}
