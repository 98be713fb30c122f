/*
 * A ScrollView that stops intercepting touches falling inside a registered ListView, so gestures
 * there reach the list instead of scrolling the outer view. Elsewhere, or with no list set, it
 * behaves as a normal ScrollView.
 */
package com.quadanex.cleanrobot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class EChangeScrollView extends ScrollView {

    private ListView listView = null;

    public EChangeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EChangeScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listView != null && checkArea(listView, ev))
            //判断是否拦截触摸事件
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

    /**
     * Compares raw screen coordinates with the view's on-screen bounds, so the test holds at any
     * scroll offset. Edges are excluded: a view at x 100 and 200 px wide accepts only 100 < x <
     * 300.
     */
    private boolean checkArea(View view, MotionEvent moveEvent) {
        float moveX = moveEvent.getRawX(), moveY = moveEvent.getRawY();
        int areaX[] = new int[2];
        //获取控件在屏幕绝对位置
        view.getLocationOnScreen(areaX);
        int leftArea = areaX[0], rightArea = leftArea + view.getWidth();
        int topArea = areaX[1], buttomArea = topArea + view.getHeight();
        return leftArea < moveX && moveX < rightArea && topArea < moveY && moveY < buttomArea;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Passing null restores normal ScrollView interception everywhere.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }
}
