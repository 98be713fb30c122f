/*
 * A ListView whose rows slide left on a horizontal drag to uncover the action buttons behind their
 * content. A press records the touch point and row, closes any open row, and widens the row's
 * content to the screen width. Moves shift that content with a negative left margin, capped at two
 * button widths. On release the row either snaps fully open and sets the shown flag, or slides
 * back to zero.
 */
package com.quadanex.cleanrobot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

public class SlideListView extends ListView {
    /**
     * Set when a release snaps a row open; only setShowMenu clears it, and turnToNormal leaves it
     * set.
     */
    private boolean isDeleteShown;
    private int mDeleteBtnWidth;
    private LinearLayout.LayoutParams mLayoutParams;
    private ViewGroup mPointChild;
    private int mScreenWidth;
    private int mDownX;
    private int mDownY;
    private long mDownTime = 0;

    public SlideListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public SlideListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // Read once here and used as the content width, so the buttons start past the right edge.
        this.mScreenWidth = displayMetrics.widthPixels;
    }

    private void performActionDown(MotionEvent event) {
        if (this.isDeleteShown) {
            turnToNormal();
        }

        this.mDownX = (int) event.getX();
        this.mDownY = (int) event.getY();
        // Off any row, pointToPosition gives INVALID_POSITION, the index falls outside the visible
        // children, and getChildAt yields null.
        ViewGroup child = (ViewGroup) getChildAt(pointToPosition(this.mDownX, this.mDownY) - getFirstVisiblePosition());
        if (child == null) {
            return;
        }
        this.mPointChild = child;
        // Each row is a ViewGroup with content at index 0 and its action buttons (edit, delete) at
        // index 1 and 2; child 1's fixed width is one button, and the row slides by two.
        this.mDeleteBtnWidth = this.mPointChild.getChildAt(1).getLayoutParams().width;
        this.mLayoutParams = ((LinearLayout.LayoutParams) this.mPointChild.getChildAt(0).getLayoutParams());
        this.mLayoutParams.width = this.mScreenWidth;
        this.mPointChild.getChildAt(0).setLayoutParams(this.mLayoutParams);
    }

    private boolean performActionMove(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Until a press has landed on a row, or when this press missed every row, moves fall back
        // to normal list scrolling.
        if (this.mLayoutParams == null || pointToPosition(this.mDownX, this.mDownY) == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        // Mostly horizontal moves are consumed so the list does not scroll; rightward ones are
        // consumed too but leave the margin as it is.
        if (Math.abs(x - this.mDownX) > Math.abs(y - this.mDownY)) {
            if (x < mDownX) {
                // The margin tracks the drag, rounded toward zero to an even value: a drag of -75
                // gives halfDrag = -37 and a margin of -74.
                int halfDrag = (x - this.mDownX) / 2;

                // Clamp the slide so it never goes past the delete button
                if (-halfDrag >= this.mDeleteBtnWidth) {
                    // With a button width of 100, a drag of -250 gives halfDrag -125, which pins
                    // the margin at -200.
                    this.mLayoutParams.leftMargin = -this.mDeleteBtnWidth * 2;
                } else {
                    this.mLayoutParams.leftMargin = halfDrag * 2;
                }
                this.mPointChild.getChildAt(0).setLayoutParams(this.mLayoutParams);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void performActionUp() {
        if (this.mLayoutParams == null) {
            return;
        }

        int slideWidth = -this.mLayoutParams.leftMargin;
        // The slide in margin pixels is compared with half of one button: with width 100, a margin
        // of -50 gives 50, which snaps open to -200, while -48 closes.
        if (slideWidth >= this.mDeleteBtnWidth / 2) {
            this.mLayoutParams.leftMargin = (-this.mDeleteBtnWidth * 2);
            this.isDeleteShown = true;
        } else {
            // mDownTime is used only for this elapsed-time log.
            Log.i("slidelist", "performActionUp: ACTION_UP   " + (System.currentTimeMillis() - mDownTime));
            turnToNormal();
        }
        this.mPointChild.getChildAt(0).setLayoutParams(this.mLayoutParams);
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i("slidelist", "onTouchEvent: ACTION_DOWN");
                mDownTime = System.currentTimeMillis();

                performActionDown(event);
                break;
            case MotionEvent.ACTION_UP:
                Log.i("slidelist", "onTouchEvent: ACTION_UP");
                performActionUp();
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("slidelist", "onTouchEvent: ACTION_MOVE");
                return performActionMove(event);
        }
        // Press and release still reach ListView, so item clicks keep working.
        return super.onTouchEvent(event);
    }

    public void turnToNormal() {
        // Needs the row and layout params stored by an earlier press on a row.
        this.mLayoutParams.leftMargin = 0;
        this.mPointChild.getChildAt(0).setLayoutParams(this.mLayoutParams);
    }

    public boolean canClick() {
        // Same flag as isShowMenu, inverted.
        return !isDeleteShown;
    }

    public boolean isShowMenu() {
        return isDeleteShown;
    }

    public void setShowMenu() {
        this.isDeleteShown = false;
    }

}
