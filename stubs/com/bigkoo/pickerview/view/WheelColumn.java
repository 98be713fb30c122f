/*
 * Draws one numeric wheel. onDraw paints the selected value and its neighbours shifted by mScroll,
 * and onTouchEvent turns drag distance into whole-item steps of mValue, keeping the remainder
 * under half an item and clamping or wrapping at 0 and max; lifting the finger snaps mScroll back
 * to zero.
 */
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * STAND-IN for the Android-PickerView library (com.bigkoo.pickerview), not the library, which no
 * repository serves here. One wheel of a TimePickerView: the numbers 0..max as two digits, five
 * in sight, the selected one in the middle between two divider lines; dragging it up or down
 * selects the next or previous number (around past the ends when cyclic).
 */
public class WheelColumn extends View {

    private static final int VISIBLE_ITEMS = 5;

    private final int mMax;
    private int mValue;
    private boolean mCyclic;
    private String mLabel = "";
    private boolean mCenterLabel = true;
    private int mXOffset;
    private float mItemHeight;
    /** How far the wheel is dragged down from the selected item, in pixels. */
    private float mScroll;
    private float mLastY;
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDividerPaint = new Paint();

    public WheelColumn(Context context, int max, int value) {
        super(context);
        mMax = max;
        mValue = value;
        mCenterPaint.setTextAlign(Paint.Align.CENTER);
        mOutPaint.setTextAlign(Paint.Align.CENTER);
    }

    void setLook(float textSize, float lineSpacing, int centerColor, int outColor, int dividerColor,
                 int xOffset) {
        mCenterPaint.setTextSize(textSize);
        mOutPaint.setTextSize(textSize);
        mItemHeight = textSize * lineSpacing;
        mCenterPaint.setColor(centerColor);
        mOutPaint.setColor(outColor);
        mDividerPaint.setColor(dividerColor);
        mXOffset = xOffset;
    }

    void setLabel(String label, boolean centerOnly) {
        mLabel = label == null ? "" : label;
        mCenterLabel = centerOnly;
    }

    void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = Math.max(0, Math.min(mMax, value));
        mScroll = 0;
        invalidate();
    }

    private int wrap(int value) {
        return (value % (mMax + 1) + mMax + 1) % (mMax + 1);
    }

    private String text(int value) {
        return String.format(Locale.US, "%02d", value) + (mCenterLabel ? "" : mLabel);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = mCenterPaint.measureText(text(mMax) + mLabel) * 2;
        setMeasuredDimension(resolveSize((int) width, widthMeasureSpec),
                resolveSize((int) (mItemHeight * VISIBLE_ITEMS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f + mXOffset;
        float centerY = getHeight() / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int value = mValue + i;
            if (mCyclic) {
                value = wrap(value);
            } else if (value < 0 || value > mMax) {
                continue;
            }
            float y = centerY + i * mItemHeight + mScroll;
            Paint paint = Math.abs(y - centerY) < mItemHeight / 2 ? mCenterPaint : mOutPaint;
            canvas.drawText(text(value), centerX, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
        if (mCenterLabel && !mLabel.isEmpty()) {
            float x = centerX + mCenterPaint.measureText(text(mValue)) / 2
                    + mCenterPaint.measureText(mLabel) / 2;
            canvas.drawText(mLabel, x, centerY - (mCenterPaint.descent() + mCenterPaint.ascent()) / 2,
                    mCenterPaint);
        }
        float top = centerY - mItemHeight / 2;
        float bottom = centerY + mItemHeight / 2;
        canvas.drawLine(0, top, getWidth(), top, mDividerPaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, mDividerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                mScroll += event.getY() - mLastY;
                mLastY = event.getY();
                while (mScroll > mItemHeight / 2) {
                    mScroll -= mItemHeight;
                    mValue--;
                }
                while (mScroll < -mItemHeight / 2) {
                    mScroll += mItemHeight;
                    mValue++;
                }
                if (mCyclic) {
                    mValue = wrap(mValue);
                } else if (mValue < 0 || (mValue == 0 && mScroll > 0)) {
                    mValue = 0;
                    mScroll = 0;
                } else if (mValue > mMax || (mValue == mMax && mScroll < 0)) {
                    mValue = mMax;
                    mScroll = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mScroll = 0;
                break;
        }
        invalidate();
        return true;
    }
}
