/*
 * Holds one cleaning configuration as plain mutable fields: the map and plan it belongs to, by id
 * and name, and the integer settings for zone cleaning, work mode, repeat cleaning, suction, water
 * output, carpet mode, dust box type and mop module mode. It is Serializable, so it can be passed
 * whole. The class checks no ranges, and every int field reads zero and each name null until its
 * setter runs.
 */
package com.quadanex.cleanrobot.bean;

import java.io.Serializable;

public class ConfigurationInfo implements Serializable {
    /**
     * Map id and map name are separate fields set by separate calls, and nothing here keeps them
     * consistent, so set both from the same source.
     */
    private int mapId;
    private String mapName;
    /**
     * Plan id and plan name are likewise independent, and neither setter touches the other field.
     */
    private int planId;
    private String planName;
    private int areaCleanFlag; //指定分区
    private int workMode; //工作模式
    private int twice;//重复清洁
    private int power;//吸力控制
    private int water;//出水量
    private int carpets;//地毯模式
    private int dustBoxType;//污物盒类型
    private int mopType; //拖地模块模式

    @Override
    public String toString() {
        // Builds a debug string listing every field in declaration order, with the two names in
        // single quotes; a name that was never set prints as null.
        return "ConfigurationInfo{" +
                "mapId=" + mapId +
                ", mapName='" + mapName + '\'' +
                ", planId=" + planId +
                ", planName='" + planName + '\'' +
                ", areaCleanFlag=" + areaCleanFlag +
                ", workMode=" + workMode +
                ", twice=" + twice +
                ", power=" + power +
                ", water=" + water +
                ", carpets=" + carpets +
                ", dustBoxType=" + dustBoxType +
                ", mopType=" + mopType +
                '}';
    }

    public int getAreaCleanFlag() {
        return areaCleanFlag;
    }

    public void setAreaCleanFlag(int areaCleanFlag) {
        this.areaCleanFlag = areaCleanFlag;
    }

    public int getMapId() {
        return mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public int getPlanId() {
        return planId;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    public int getTwice() {
        return twice;
    }

    public void setTwice(int twice) {
        this.twice = twice;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getWater() {
        return water;
    }

    public void setWater(int water) {
        this.water = water;
    }

    public int getCarpets() {
        return carpets;
    }

    public void setCarpets(int carpets) {
        this.carpets = carpets;
    }

    public int getDustBoxType() {
        return dustBoxType;
    }

    public void setDustBoxType(int dustBoxType) {
        this.dustBoxType = dustBoxType;
    }

    public int getMopType() {
        return mopType;
    }

    public void setMopType(int mopType) {
        this.mopType = mopType;
    }
}
