/*
 * Describes one consumable part: its kind, a resource id, used time, remaining life, a percentage,
 * total time, and text for its name, description and note. It can travel either by Java
 * serialization or as an Android Parcelable. For the parcel route, writeToParcel and the Parcel
 * constructor, reached through CREATOR, must handle the same fields in the same order: six ints
 * followed by three strings.
 */
package com.quadanex.cleanrobot.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ConsumablesInfo implements Serializable,Parcelable {
    /**
     * After the no-argument constructor every int field is zero and every string is null; nothing
     * here derives the percentage from usage and total time, so callers set it themselves.
     */
    private int mType;	    //耗材种类
    private int mResId;   //资源id
    private int mUsageTime;    //使用时长
    private int mRemainingTime;    //剩余寿命
    private int mPercentage;    //百分比
    private int mTotalTime;     //总时长
    private String mName;      //名称
    private String mDescription;   //描述
    private String mNote;          //备注


    public ConsumablesInfo() {
    }

    @Override
    public String toString() {
        return "ConsumablesInfo{" +
                "mType=" + mType +
                ", mResId=" + mResId +
                ", mUsageTime=" + mUsageTime +
                ", mRemainingTime=" + mRemainingTime +
                ", mPercentage=" + mPercentage +
                ", mTotalTime=" + mTotalTime +
                ", mName='" + mName + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mNote='" + mNote + '\'' +
                '}';
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must go at the same
     * position in both, or every later value lands in the wrong field.
     */
    public ConsumablesInfo(Parcel parcel) {
        mType = parcel.readInt();
        mResId = parcel.readInt();
        mUsageTime = parcel.readInt();
        mRemainingTime = parcel.readInt();
        mPercentage = parcel.readInt();
        mTotalTime = parcel.readInt();
        mName = parcel.readString();
        mDescription = parcel.readString();
        mNote=parcel.readString();
    }

    /**
     * Lets Android rebuild single instances and arrays from a Parcel by handing each one to the
     * Parcel constructor.
     */
    public static final Creator<ConsumablesInfo> CREATOR = new Creator<ConsumablesInfo>() {
        @Override
        public ConsumablesInfo createFromParcel(Parcel parcel) {
            return new ConsumablesInfo(parcel);
        }

        @Override
        public ConsumablesInfo[] newArray(int i) {
            return new ConsumablesInfo[i];
        }
    };

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getResId() {
        return mResId;
    }

    public void setResId(int resId) {
        mResId = resId;
    }

    public int getUsageTime() {
        return mUsageTime;
    }

    public void setUsageTime(int usageTime) {
        mUsageTime = usageTime;
    }

    public int getRemainingTime() {
        return mRemainingTime;
    }

    public void setRemainingTime(int remainingTime) {
        mRemainingTime = remainingTime;
    }

    public int getPercentage() {
        return mPercentage;
    }

    public void setPercentage(int percentage) {
        mPercentage = percentage;
    }

    public int getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(int totalTime) {
        mTotalTime = totalTime;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    /**
     * Returns 0 because only ints and strings are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * The flags argument is not used; the write order here is the contract the Parcel constructor
     * depends on.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mType);
        parcel.writeInt(mResId);
        parcel.writeInt(mUsageTime);
        parcel.writeInt(mRemainingTime);
        parcel.writeInt(mPercentage);
        parcel.writeInt(mTotalTime);
        parcel.writeString(mName);
        parcel.writeString(mDescription);
        parcel.writeString(mNote);
    }
}
