/*
 * Holds one option of a selection list: display name, tip text, an id, a second resource id and a
 * checked flag. The checked flag is plain state changed through setChecked, and nothing here keeps
 * only one option checked at a time.
 */
package com.quadanex.cleanrobot.bean;

import java.io.Serializable;

/**
 * 选择框bean
 */
public class SelectInfo implements Serializable {
    private String mName; //名称
    private String mTip; //描述
    private int mId;
    private int mWhiteId; //白色资源
    private boolean mIsChecked;


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }


    public boolean isChecked() {
        return mIsChecked;
    }

    public void setChecked(boolean checked) {
        mIsChecked = checked;
    }

    public int getWhiteId() {
        return mWhiteId;
    }

    public void setWhiteId(int whiteId) {
        mWhiteId = whiteId;
    }

    public String getTip() {
        return mTip;
    }

    public void setTip(String tip) {
        mTip = tip;
    }

    /**
     * Prints the name, id, white resource id and checked state.
     */
    @Override
    public String toString() {
        return "SelectInfo{" +
                "mName='" + mName + '\'' +
                ", mId=" + mId +
                ", mWhiteId=" + mWhiteId +
                ", mIsChecked=" + mIsChecked +
                '}';
    }
}
