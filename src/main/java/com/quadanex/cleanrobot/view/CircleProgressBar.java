/*
 * Draws a circular progress ring: a full background circle, a progress arc that starts at the top
 * and sweeps clockwise, and a thumb drawable at the arc's end. onMeasure derives the centre and
 * radius from the smaller side, and setProgress turns a value from 0 to 100 into degrees. Both
 * recompute the thumb corner held in mThumbLeft and mThumbTop, which onDraw then uses to place the
 * thumb.
 */
package com.quadanex.cleanrobot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quadanex.cleanrobot.R;

public class CircleProgressBar extends View {

    /** the drawable for the seek bar's thumb */
    private Drawable mThumbDrawable;

    /** the thumb's width and height */
    private int mThumbHeight= 0;
    private int mThumbWidth  = 0;

    /** the max value of this seek bar */
    private int mMax = 0;

    /** the background and progress paints */
    private Paint mBackgroundPaint = null;
    private Paint mProgressPaint = null;

    private RectF mArcRectF = null;

    private int mViewHeight = 0;
    private int mViewWidth  = 0;
    private int mSize = 0;
    private int mRadius = 0;
    private int mCenterX = 0;
    private int mCenterY = 0;

    private float mThumbLeft = 0;
    private float mThumbTop = 0;

    /**
     * Sweep of the progress arc in degrees, from 0 to 360, measured clockwise from the top.
     */
    private float mDegree = 0;

    public CircleProgressBar(Context context, AttributeSet attrs){
        super(context, attrs);

        initViewAttrs();
    }

    private void initViewAttrs(){
        mArcRectF = new RectF();
        mThumbDrawable = this.getResources().getDrawable(R.drawable.circle_seek_bar_thumb);
        mThumbWidth    = mThumbDrawable.getIntrinsicWidth();
        mThumbHeight   = mThumbDrawable.getIntrinsicHeight();

        // Both paints share one stroke width, so the progress arc lies exactly over the background
        // circle.
        float strokeWidth   = this.getResources().getDimensionPixelOffset(R.dimen.circle_progress_bar_width);
        int bkgColor = this.getResources().getColor(R.color.circle_progress_background);
        int prgColor = this.getResources().getColor(R.color.theme_color);

        mMax = 100;
        mProgressPaint = new Paint();
        mBackgroundPaint = new Paint();

        mProgressPaint.setColor(prgColor);
        mBackgroundPaint.setColor(bkgColor);

        mProgressPaint.setAntiAlias(true);
        mBackgroundPaint.setAntiAlias(true);

        mProgressPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);

        mProgressPaint.setStrokeWidth(strokeWidth);
        mBackgroundPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mViewWidth = this.getMeasuredWidth();
        mViewHeight = this.getMeasuredHeight();

        // The smaller side bounds the ring so it fits, and half the thumb width is taken off the
        // radius so the thumb stays inside the view. Example: a 300x200 view with a 40 px thumb
        // gives size 200, centre (150,100) and radius 80.
        mSize = (mViewWidth > mViewHeight ? mViewHeight : mViewWidth);
        mCenterX = mViewWidth/2;
        mCenterY = mViewHeight/2;
        mRadius = mSize/2 - mThumbWidth/2;

        mArcRectF.set(mCenterX-mRadius , mCenterY-mRadius ,
                mCenterX+mRadius , mCenterY+mRadius);

        // The thumb is placed again here because setProgress may have run before measuring, while
        // the centre and radius were still 0.
        setThumbPosition(Math.toRadians(mDegree-90));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mBackgroundPaint);
        // Canvas angles grow clockwise from the right, so -90 is the top. useCenter false draws an
        // open arc rather than a pie wedge.
        canvas.drawArc(mArcRectF, -90, mDegree, false, mProgressPaint);
        drawThumbBitmap(canvas);
        super.onDraw(canvas);
    }

    private void drawThumbBitmap(Canvas canvas){
        if(mThumbDrawable != null ){
            mThumbDrawable.setBounds((int)mThumbLeft, (int)mThumbTop,
                    (int)(mThumbLeft+ mThumbWidth), (int)(mThumbTop+ mThumbHeight));
            mThumbDrawable.draw(canvas);
        }
    }

    private void setThumbPosition(double radian){
        // Puts the thumb's centre on the ring at the given angle, then shifts by half the thumb
        // size to get its top-left corner. Callers subtract 90 degrees so that progress 0 lands at
        // the top. With centre (150,100) and radius 80, degree 0 becomes radian -pi/2 and the
        // thumb centre is (150,20).
        double x = mCenterX + mRadius * Math.cos(radian) - mThumbWidth/2;
        double y = mCenterY + mRadius * Math.sin(radian) - mThumbHeight/2;

        mThumbLeft = (float) x;
        mThumbTop  = (float) y;
    }

    /** set the progress, clamped to 0..max */
    public void setProgress(float progress){
        // Example: with mMax 100, progress 25 gives 25 * 360 / 100 = 90 degrees, a quarter ring
        // ending at the right. An input of 150 is first clamped to 100, giving 360.
        if(progress > mMax){
            progress = mMax;
        }
        if(progress < 0){
            progress = 0;
        }

        mDegree = progress * 360/mMax;

        setThumbPosition(Math.toRadians(mDegree-90));

        // invalidate schedules onDraw, which repaints with the new arc and thumb.
        invalidate();

    }

}
