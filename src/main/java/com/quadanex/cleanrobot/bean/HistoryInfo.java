/*
 * Represents one cleaning history record and also serves as a row in a grouped list. The record
 * part holds the task id, start and end times, area, progress, type, end status, mode, repeat and
 * water settings, and the map and plan names. The list part adds a flag that marks a row as a
 * title or an entry, preformatted text for date, time, weekday and duration, and an optional list
 * of child records. Only the record part goes into a Parcel, in a fixed order shared by
 * writeToParcel and the Parcel constructor.
 */
package com.quadanex.cleanrobot.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 历史记录bean
 */
public class HistoryInfo implements Parcelable, Serializable {
    /**
     * The task id, begin time and end time are longs and are parcelled with writeLong, while the
     * other numeric record fields use writeInt.
     */
    private long taskId; //清扫任务ID
    private long beginTime; //开始清扫时间
    private long endTime; //结束清扫时间
    private int totalArea; //清扫面积
    private int cleanRate; //清扫进度
    private int cleanType; //清扫类型
    private int Status; //清扫结束状态
    private int ecoMode; //清扫模式
    private int repeatClean; //重复清洁
    private int waterLevel;    //出水量
    private int mapId;
    private String mapName;
    private String planName;

    //自定义集合数据
    private int flag = 0;
    private String titleTime;
    private String dataTime;
    private String weekDay;
    private String cleanTime;

    /**
     * Child records for a grouped row; stays null until setInfoList is called, and the setter
     * stores the list reference it receives.
     */
    private ArrayList<HistoryInfo> infoList;

    public HistoryInfo() {

    }

    @Override
    public String toString() {
        return "HistoryInfo{" +
                "taskId=" + taskId +
                ", beginTime=" + beginTime +
                ", endTime=" + endTime +
                ", totalArea=" + totalArea +
                ", cleanRate=" + cleanRate +
                ", cleanType=" + cleanType +
                ", Status=" + Status +
                ", ecoMode=" + ecoMode +
                ", repeatClean=" + repeatClean +
                ", waterLevel=" + waterLevel +
                ", mapId=" + mapId +
                ", mapName='" + mapName + '\'' +
                ", planName='" + planName + '\'' +
                ", flag=" + flag +
                ", titleTime='" + titleTime + '\'' +
                ", dataTime='" + dataTime + '\'' +
                ", cleanTime='" + cleanTime + '\'' +
                ", infoList=" + infoList +
                '}';
    }

    /**
     * Restores only the record fields, reading three longs, eight ints and two strings in the
     * order writeToParcel writes them. The flag, the four text fields and infoList are not read,
     * so after unparcelling the flag is 0 and the others are null.
     */
    public HistoryInfo(Parcel parcel) {
        taskId = parcel.readLong();
        beginTime = parcel.readLong();
        endTime = parcel.readLong();
        totalArea = parcel.readInt();
        cleanRate = parcel.readInt();
        cleanType = parcel.readInt();
        Status = parcel.readInt();
        ecoMode = parcel.readInt();
        repeatClean = parcel.readInt();
        waterLevel = parcel.readInt();
        mapId = parcel.readInt();
        mapName = parcel.readString();
        planName = parcel.readString();

    }

    /**
     * Any field added to the parcel must be written here and read in the Parcel constructor at the
     * same position, or every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(taskId);
        parcel.writeLong(beginTime);
        parcel.writeLong(endTime);
        parcel.writeInt(totalArea);
        parcel.writeInt(cleanRate);
        parcel.writeInt(cleanType);
        parcel.writeInt(Status);
        parcel.writeInt(ecoMode);
        parcel.writeInt(repeatClean);
        parcel.writeInt(waterLevel);
        parcel.writeInt(mapId);
        parcel.writeString(mapName);
        parcel.writeString(planName);
    }

    /**
     * Used by Android to rebuild single records and record arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<HistoryInfo> CREATOR = new Creator<HistoryInfo>() {
        @Override
        public HistoryInfo createFromParcel(Parcel parcel) {
            return new HistoryInfo(parcel);
        }

        @Override
        public HistoryInfo[] newArray(int i) {
            return new HistoryInfo[i];
        }
    };


    /**
     * Returns 0 since no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public int getCleanRate() {
        return cleanRate;
    }

    public void setCleanRate(int cleanRate) {
        this.cleanRate = cleanRate;
    }

    public int getCleanType() {
        return cleanType;
    }

    public void setCleanType(int cleanType) {
        this.cleanType = cleanType;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public int getTotalArea() {
        return totalArea;
    }

    public void setTotalArea(int totalArea) {
        this.totalArea = totalArea;
    }

    public int getEcoMode() {
        return ecoMode;
    }

    public void setEcoMode(int ecoMode) {
        this.ecoMode = ecoMode;
    }

    public int getRepeatClean() {
        return repeatClean;
    }

    public void setRepeatClean(int repeatClean) {
        this.repeatClean = repeatClean;
    }

    public String getTitleTime() {
        return titleTime;
    }

    public void setTitleTime(String titleTime) {
        this.titleTime = titleTime;
    }

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public String getCleanTime() {
        return cleanTime;
    }

    public void setCleanTime(String cleanTime) {
        this.cleanTime = cleanTime;
    }

    public String getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(String weekDay) {
        this.weekDay = weekDay;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Values for the flag: 1 marks a title row and 0 an entry row, and 0 matches the field's
     * starting value.
     */
    public static final int FLAG_TITLE = 1;
    public static final int FLAG_INFO = 0;


    /**
     * Returns the stored list itself, so changes the caller makes are visible through this object.
     */
    public ArrayList<HistoryInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(ArrayList<HistoryInfo> list) {
        this.infoList = list;
    }

    public int getMapId() {
        return mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    public int getWaterLevel() {
        return waterLevel;
    }

    public void setWaterLevel(int waterLevel) {
        this.waterLevel = waterLevel;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }
}
