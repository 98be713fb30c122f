package com.quadanex.cleanrobot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView whose rows slide left to show their action buttons. Each row is a horizontal
 * LinearLayout: the content first, then the action views with fixed widths, which start past the
 * right edge. A left drag moves the content's left margin; on release the row snaps open when more
 * than half the actions show, else closed. One row is open at a time. A touch that starts while a
 * row is open, or that slides a row, is not an item click: listeners ask isAllowItemClick().
 */
public class SideslipListView extends ListView {

    private int mTouchSlop;
    private boolean mItemMove = true;
    private boolean mAllowItemClick = true;
    private boolean mIsSliding;
    private int mDownX;
    private int mDownY;
    private int mStartMargin;
    private int mMenuWidth;
    private ViewGroup mTouchRow;
    private ViewGroup mOpenRow;

    public SideslipListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideslipListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * false turns sliding off; rows then behave as plain list rows.
     */
    public void setItemMove(boolean itemMove) {
        mItemMove = itemMove;
    }

    public boolean isAllowItemClick() {
        return mAllowItemClick;
    }

    /**
     * Slides the open row, if any, back shut.
     */
    public void turnNormal() {
        if (mOpenRow != null) {
            setContentMargin(mOpenRow, 0);
            mOpenRow = null;
        }
    }

    private void setContentMargin(ViewGroup row, int margin) {
        View content = row.getChildAt(0);
        MarginLayoutParams params = (MarginLayoutParams) content.getLayoutParams();
        // The content keeps the row's width, so the actions stay beyond the right edge.
        params.width = row.getWidth();
        params.leftMargin = margin;
        content.setLayoutParams(params);
    }

    private int getMenuWidth(ViewGroup row) {
        int width = 0;
        for (int i = 1; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                width += Math.max(child.getWidth(), child.getLayoutParams().width);
            }
        }
        return width;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mItemMove && ev.getAction() == MotionEvent.ACTION_MOVE && mTouchRow != null
                && Math.abs(ev.getX() - mDownX) > mTouchSlop
                && Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = (int) ev.getX();
            mDownY = (int) ev.getY();
            mIsSliding = false;
            mAllowItemClick = mOpenRow == null;
            mTouchRow = null;
            View child = getChildAt(pointToPosition(mDownX, mDownY) - getFirstVisiblePosition());
            if (mItemMove && child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 1) {
                mTouchRow = (ViewGroup) child;
                mMenuWidth = getMenuWidth(mTouchRow);
                mStartMargin = mTouchRow == mOpenRow ? -mMenuWidth : 0;
            }
            // A touch outside the open row's actions closes it; the actions keep their clicks.
            if (mOpenRow != null && !(mTouchRow == mOpenRow && mDownX >= getWidth() - mMenuWidth)) {
                turnNormal();
                mTouchRow = null;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchRow == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int dx = (int) ev.getX() - mDownX;
                if (!mIsSliding && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs((int) ev.getY() - mDownY)) {
                    mIsSliding = true;
                    mAllowItemClick = false;
                    // The list drops the press, so the slide gives no item click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mIsSliding) {
                    setContentMargin(mTouchRow, Math.max(-mMenuWidth, Math.min(0, mStartMargin + dx)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsSliding) {
                    int margin = ((MarginLayoutParams) mTouchRow.getChildAt(0).getLayoutParams()).leftMargin;
                    if (-margin > mMenuWidth / 2) {
                        setContentMargin(mTouchRow, -mMenuWidth);
                        mOpenRow = mTouchRow;
                    } else {
                        setContentMargin(mTouchRow, 0);
                        mOpenRow = null;
                    }
                    mIsSliding = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
