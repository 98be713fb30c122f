package com.quadanex.cleanrobot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * List row that slides left to show a delete area. It holds two children: the row content first,
 * as wide as this view, then the delete area with its own width, laid out just past the right
 * edge. A horizontal drag moves both; on release the row snaps open when more than half the delete
 * area shows, else closed. SwipeLayoutManager keeps at most one row open: a touch on another row
 * first closes the open one and does nothing else.
 */
public class RobotDelView extends FrameLayout {

    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDownScrollX;
    private boolean mIsDragging;
    private boolean mIsClosingOther;
    private boolean mIsOpen;
    private OnSwipeStateChangeListener mListener;

    public RobotDelView(Context context) {
        this(context, null);
    }

    public RobotDelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RobotDelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeStateChangeListener(OnSwipeStateChangeListener listener) {
        mListener = listener;
    }

    private int getDeleteWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, height);
        }
        if (getChildCount() > 1) {
            getChildAt(1).layout(width, 0, width + getDeleteWidth(), height);
        }
        scrollTo(mIsOpen ? getDeleteWidth() : 0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownScrollX = getScrollX();
                mIsDragging = false;
                mIsClosingOther = !SwipeLayoutManager.getInstance().isShouldSwipe(this);
                if (mIsClosingOther) {
                    // Another row is open: this whole touch only closes it.
                    SwipeLayoutManager.getInstance().closeCurrentLayout();
                    return true;
                }
                // An open row closes on a touch on its content; the delete area keeps its click.
                return mIsOpen && ev.getX() < getWidth() - getDeleteWidth();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mIsDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsClosingOther) {
                    return true;
                }
                float dx = event.getX() - mDownX;
                if (!mIsDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                    mIsDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mIsDragging) {
                    int x = Math.max(0, Math.min(getDeleteWidth(), mDownScrollX - (int) dx));
                    scrollTo(x, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsClosingOther) {
                    return true;
                }
                if (mIsDragging && getScrollX() > getDeleteWidth() / 2) {
                    open();
                } else {
                    close();
                }
                mIsDragging = false;
                return true;
            default:
                return true;
        }
    }

    private void open() {
        scrollTo(getDeleteWidth(), 0);
        SwipeLayoutManager.getInstance().setCurrentLayout(this);
        if (!mIsOpen) {
            mIsOpen = true;
            if (mListener != null) {
                mListener.onOpen(getTag());
            }
        }
    }

    /**
     * Slides the row shut and, if it was the remembered open row, forgets it.
     */
    void close() {
        scrollTo(0, 0);
        if (SwipeLayoutManager.getInstance().isShouldSwipe(this)) {
            SwipeLayoutManager.getInstance().clearCurrentLayout();
        }
        if (mIsOpen) {
            mIsOpen = false;
            if (mListener != null) {
                mListener.onClose(getTag());
            }
        }
    }

    /**
     * Called with the row's tag when it opens or closes.
     */
    public interface OnSwipeStateChangeListener {
        void onOpen(Object tag);

        void onClose(Object tag);
    }
}
