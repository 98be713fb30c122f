/*
 * Holds what one mode button needs for display: an image resource for the disabled state, one for
 * the enabled state, a text resource, and whether the mode is enabled. It implements neither
 * Serializable nor Parcelable.
 */
package com.quadanex.cleanrobot.bean;

public class ModeInfo {
    private int mDisableImageResId;
    private int mEnableImageResId;
    private int mTextResId;
    private boolean mIsEnable;

    public int getDisableImageResId() {
        return mDisableImageResId;
    }

    public void setDisableImageResId(int disableImageResId) {
        mDisableImageResId = disableImageResId;
    }

    public int getEnableImageResId() {
        return mEnableImageResId;
    }

    public void setEnableImageResId(int enableImageResId) {
        mEnableImageResId = enableImageResId;
    }

    public int getTextResId() {
        return mTextResId;
    }

    public void setTextResId(int textResId) {
        mTextResId = textResId;
    }

    public boolean isEnable() {
        return mIsEnable;
    }

    public void setEnable(boolean enable) {
        mIsEnable = enable;
    }
}
