package com.quadanex.cleanrobot.bean;

import java.io.Serializable;

/**
 * A robot bound to the account, as the device list and status replies carry it (Gson reads the
 * JSON keys by these field names) and as the "deviceList" cache file keeps it. Two entries are
 * the same robot when their devid is equal, which List.contains and indexOf rely on.
 */
public class Device implements Serializable {
    private int devid;
    private String alias;
    private String version;      //firmware version
    private String ctrlVersion;  //control protocol version
    private String devsn;        //serial number
    private int device_admin;
    private int deviceType;
    private int defaultID;       //1 = the default (current) robot
    private int status;          //1 = online
    private int powerValue;      //battery %; 100 + % while charging

    public int getDevid() {
        return devid;
    }

    public void setDevid(int devid) {
        this.devid = devid;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCtrlVersion() {
        return ctrlVersion;
    }

    public void setCtrlVersion(String ctrlVersion) {
        this.ctrlVersion = ctrlVersion;
    }

    public String getDevsn() {
        return devsn;
    }

    public void setDevsn(String devsn) {
        this.devsn = devsn;
    }

    public int getDevice_admin() {
        return device_admin;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDefaultID() {
        return defaultID;
    }

    public void setDefaultID(int defaultID) {
        this.defaultID = defaultID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPowerValue() {
        return powerValue;
    }

    public void setPowerValue(int powerValue) {
        this.powerValue = powerValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && ((Device) o).devid == devid;
    }

    @Override
    public int hashCode() {
        return devid;
    }

    @Override
    public String toString() {
        return "Device{" +
                "devid=" + devid +
                ", alias='" + alias + '\'' +
                ", version='" + version + '\'' +
                ", ctrlVersion='" + ctrlVersion + '\'' +
                ", devsn='" + devsn + '\'' +
                ", device_admin=" + device_admin +
                ", deviceType=" + deviceType +
                ", defaultID=" + defaultID +
                ", status=" + status +
                ", powerValue=" + powerValue +
                '}';
    }
}
