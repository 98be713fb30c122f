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
    private boolean isDeleteShown;
    private int mDeleteBtnWidth;
    private LinearLayout.LayoutParams mLayoutParams;
    private ViewGroup mPointChild;
    private int mScreenWidth;
    private int mDownX;
    private int mDownY;
    private long mDownTime = 0;

    public SlideListView(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);

    }

    public SlideListView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        ((WindowManager) paramContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(localDisplayMetrics);
        this.mScreenWidth = localDisplayMetrics.widthPixels;
    }

    private void performActionDown(MotionEvent paramMotionEvent) {
        // This runs while mPointChild still refers to the row touched earlier, so that row's
        // margin is reset before a new row is picked.
        if (this.isDeleteShown) {
            turnToNormal();
        }

        this.mDownX = (int) paramMotionEvent.getX();
        this.mDownY = (int) paramMotionEvent.getY();
        // Adapter position minus the first visible position gives the index among the on-screen
        // child views.
        ViewGroup child = (ViewGroup) getChildAt(pointToPosition(this.mDownX, this.mDownY) - getFirstVisiblePosition());
        if (child == null) {
            return;
        }
        this.mPointChild = child;
        // Each row is a ViewGroup with content at index 0 and the delete button at index 1, whose
        // fixed width is the slide distance.
        this.mDeleteBtnWidth = this.mPointChild.getChildAt(1).getLayoutParams().width;
        this.mLayoutParams = ((LinearLayout.LayoutParams) this.mPointChild.getChildAt(0).getLayoutParams());
        // Widening the content to the screen width pushes the button off-screen, so a negative
        // leftMargin reveals it.
        this.mLayoutParams.width = this.mScreenWidth;
        this.mPointChild.getChildAt(0).setLayoutParams(this.mLayoutParams);
    }

    private boolean performActionMove(MotionEvent paramMotionEvent) {
        int x = (int) paramMotionEvent.getX();
        int y = (int) paramMotionEvent.getY();

        // Only a mostly horizontal drag is consumed; a vertical one goes to ListView for
        // scrolling.
        if (this.mLayoutParams == null || pointToPosition(this.mDownX, this.mDownY) == INVALID_POSITION) {
            return super.onTouchEvent(paramMotionEvent);
        }
        if (Math.abs(x - this.mDownX) > Math.abs(y - this.mDownY)) {
            if (x < mDownX) {
                // The margin tracks the drag, rounded toward zero to an even value: a drag of -75
                // gives i = -37 and a margin of -74.
                int i = (x - this.mDownX) / 2;

                // Clamp the slide so it never goes past the delete button
                if (-i >= this.mDeleteBtnWidth) {
                    this.mLayoutParams.leftMargin = -this.mDeleteBtnWidth * 2;
                } else {
                    this.mLayoutParams.leftMargin = i * 2;
                }
                this.mPointChild.getChildAt(0).setLayoutParams(this.mLayoutParams);
            }
            return true;
        }
        return super.onTouchEvent(paramMotionEvent);
    }

    private void performActionUp() {
        if (this.mLayoutParams == null) {
            return;
        }

        int i;
        i = -this.mLayoutParams.leftMargin;
        // With a 100 px button, a release after sliding 50 px or more snaps the row open; anything
        // less slides it back.
        if (i >= this.mDeleteBtnWidth / 2) {
            this.mLayoutParams.leftMargin = (-this.mDeleteBtnWidth * 2);
            this.isDeleteShown = true;
        } else {
            Log.i("slidelist", "performActionUp: ACTION_UP   " + (System.currentTimeMillis() - mDownTime));
            turnToNormal();
        }
        this.mPointChild.getChildAt(0).setLayoutParams(this.mLayoutParams);
    }

    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        switch (paramMotionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i("slidelist", "onTouchEvent: ACTION_DOWN");
                mDownTime = System.currentTimeMillis();

                performActionDown(paramMotionEvent);
                break;
            case MotionEvent.ACTION_UP:
                Log.i("slidelist", "onTouchEvent: ACTION_UP");
                performActionUp();
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("slidelist", "onTouchEvent: ACTION_MOVE");
                return performActionMove(paramMotionEvent);
        }
        return super.onTouchEvent(paramMotionEvent);
    }

    public void turnToNormal() {
        this.mLayoutParams.leftMargin = 0;
        this.mPointChild.getChildAt(0).setLayoutParams(this.mLayoutParams);
    }

    public boolean canClick() {
        return !isDeleteShown;
    }

    public boolean isShowMenu() {
        return isDeleteShown;
    }

    /**
     * Clears the flag only; the row's margin is unchanged.
     */
    public void setShowMenu() {
        this.isDeleteShown = false;
    }

}
