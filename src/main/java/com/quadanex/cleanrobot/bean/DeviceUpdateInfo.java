/*
 * Holds the details of one installable update package: name, version string, size, MD5 checksum
 * text, publish time, download URL, and whether the update is forced. It is a Serializable value
 * holder whose getters and setters map the snake_case fields to camelCase accessors and perform no
 * checks.
 */
package com.quadanex.cleanrobot.bean;

import java.io.Serializable;

public class DeviceUpdateInfo implements Serializable {
    private static final String TAG = "DeviceUpdateInfo";
    private String package_name;//安装包名字
    private String package_version;//安装包版本号
    /**
     * Size and publish time are longs, and the code here does not fix their units, so callers must
     * agree on them.
     */
    private long package_size;//安装包大小
    private String package_md5;//安装包md5校验值
    private long package_time;//安装包发布日期
    private String package_url;
    /**
     * Defaults to false, so an instance whose flag was never set reads as a non-forced update.
     */
    private boolean force_update; //是否强制开启更新

    public String getPackageName() {
        return package_name;
    }

    public void setPackageName(String package_name) {
        this.package_name = package_name;
    }

    public String getPackageVersion() {
        return package_version;
    }

    public void setPackageVersion(String package_version) {
        this.package_version = package_version;
    }

    public long getPackageSize() {
        return package_size;
    }

    public void setPackageSize(long package_size) {
        this.package_size = package_size;
    }

    public String getPackageMd5() {
        return package_md5;
    }

    public void setPackageMd5(String package_md5) {
        this.package_md5 = package_md5;
    }

    public long getPackageTime() {
        return package_time;
    }

    public void setPackageTime(long package_time) {
        this.package_time = package_time;
    }

    public String getPackageUrl() {
        return package_url;
    }

    public void setPackageUrl(String package_url) {
        this.package_url = package_url;
    }

    public boolean isForceUpdate() {
        return force_update;
    }

    public void setForceUpdate(boolean force_update) {
        this.force_update = force_update;
    }

    @Override
    public String toString() {
        // Lists every field for logging, with the strings in single quotes; any string that was
        // never set prints as null.
        return "DeviceUpdateInfo{" +
                "package_name='" + package_name + '\'' +
                ", package_version='" + package_version + '\'' +
                ", package_size=" + package_size +
                ", package_md5='" + package_md5 + '\'' +
                ", package_time=" + package_time +
                ", package_url='" + package_url + '\'' +
                ", force_update=" + force_update +
                '}';
    }
}
