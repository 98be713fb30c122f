package com.quadanex.cleanrobot.view;

/**
 * Remembers the one RobotDelView row that is swiped open, so that opening or touching another
 * row closes it first.
 */
public class SwipeLayoutManager {

    private static SwipeLayoutManager sInstance = new SwipeLayoutManager();
    private RobotDelView mCurrentLayout;

    private SwipeLayoutManager() {
    }

    public static SwipeLayoutManager getInstance() {
        return sInstance;
    }

    void setCurrentLayout(RobotDelView layout) {
        mCurrentLayout = layout;
    }

    /**
     * True when no row is open or the open row is the given one.
     */
    boolean isShouldSwipe(RobotDelView layout) {
        return mCurrentLayout == null || mCurrentLayout == layout;
    }

    /**
     * Closes the open row, if one is remembered.
     */
    public void closeCurrentLayout() {
        if (mCurrentLayout != null) {
            mCurrentLayout.close();
        }
    }

    /**
     * Forgets the open row without moving it, for example once its list rows are rebuilt.
     */
    public void clearCurrentLayout() {
        mCurrentLayout = null;
    }
}
