/*
 * Describes one scheduled cleaning entry: an enable flag, a repeat flag, an order id, a weekday, a
 * time within the day, the map and plan it applies to, and the clean mode, suction, water level
 * and repeat-clean settings. Instances sort by day_time alone through compareTo, so a sorted list
 * is in time-of-day order whatever the weekday, map or plan.
 */
package com.quadanex.cleanrobot.bean;

import java.io.Serializable;

public class PlanTimeInfo implements Comparable, Serializable {
      /**
       * The enable and repeat flags are ints, not booleans, and the code here does not restrict
       * their values.
       */
      private  int enable; //计划是否有效
      private  int repeat; //是否重复
      private  int orderid;    //序列
      private  int weekday;
      /**
       * day_time is the only field that compareTo looks at.
       */
      private  int day_time;    //当天时间
      private  int mapid;    //地图id
      private  int planid;  //计划id
      private  int cleanmode; //清扫方式
      private  int windpower;  //吸力
      private  int waterlevel;   //出水量
      private  int twiceclean;  //是否重复清洁


    @Override
    public String toString() {
        return "PlanTimeInfo{" +
                "enable=" + enable +
                ", repeat=" + repeat +
                ", orderid=" + orderid +
                ", weekday=" + weekday +
                ", day_time=" + day_time +
                ", mapid=" + mapid +
                ", planid=" + planid +
                ", cleanmode=" + cleanmode +
                ", windpower=" + windpower +
                ", waterlevel=" + waterlevel +
                ", twiceclean=" + twiceclean +
                '}';
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getOrderId() {
        return orderid;
    }

    public void setOrderId(int orderId) {
        this.orderid = orderId;
    }

    public int getWeekday() {
        return weekday;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    public int getDayTime() {
         return day_time;
    }

    public void setDayTime(int dayTime) {
        this.day_time = dayTime;
    }

    public int getMapId() {
        return mapid;
    }

    public void setMapId(int mapId) {
        this.mapid = mapId;
    }

    public int getPlanId() {
        return planid;
    }

    public void setPlanId(int planId) {
        this.planid = planId;
    }

    public int getCleanMode() {
        return cleanmode;
    }

    public void setCleanMode(int cleanMode) {
        this.cleanmode = cleanMode;
    }

    public int getWindPower() {
        return windpower;
    }

    public void setWindPower(int windPower) {
        this.windpower = windPower;
    }

    public int getWaterLevel() {
        return waterlevel;
    }

    public void setWaterLevel(int waterlevel) {
        this.waterlevel = waterlevel;
    }

    public int getTwiceClean() {
        return twiceclean;
    }

    public void setTwiceClean(int twiceClean) {
        this.twiceclean = twiceClean;
    }

    /**
     * Compares day_time only and returns -1, 0 or 1. For example, 480 against 600 gives -1, and
     * 600 against 600 gives 0 even when the other fields differ. An argument that is not a
     * PlanTimeInfo, null included, gives 0 instead of throwing.
     */
    @Override
    public int compareTo(Object o) {
        PlanTimeInfo planInfo = null;
        if (o instanceof PlanTimeInfo) {
             planInfo = (PlanTimeInfo) o;
        }
        if (planInfo != null) {
            if (day_time > planInfo.day_time) {
                return 1;
            } else if (day_time == planInfo.day_time) {
                return 0;
            } else {
                return -1;
            }
        }
        return 0;
    }
}
