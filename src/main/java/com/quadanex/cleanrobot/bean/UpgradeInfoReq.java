/*
 * Carries the fields of an upgrade query and turns them into a JSON request body through toString.
 * The body nests packageType and version as the single element of a packageVersions array and puts
 * projectType, robotType and username at the top level.
 */
package com.quadanex.cleanrobot.bean;

public class UpgradeInfoReq {



    /**
     * Builds the JSON by concatenation. With packageType "app", version 3 and projectType "p", the
     * text begins {"packageVersions":[{"packageType":"app","version":3}],"projectType":"p", and so
     * on. Version is unquoted because it is an int, and a string field that was never set appears
     * as null inside quotes.
     */
    @Override
    public String toString() {
        return "{" +
                "\"packageVersions\":[{" +
                "\"packageType\":\"" + packageType +"\"," +
                "\"version\":" + version +
                "}]," +
                "\"projectType\":\"" + projectType +"\"," +
                "\"robotType\":\"" + robotType +"\"," +
                "\"username\":\"" + username +"\"" +
                '}';
    }

    /**
     * projectType	string	产品标识
     * robotType	string	设备类型标识
     * username	string	用户账号
     * packageType	string	升级包类型
     * version	int	当前产品版本号
     */
    private String projectType;
    private String robotType;
    private String username;
    private String packageType;
    private int version;

    public UpgradeInfoReq() {
    }

    public UpgradeInfoReq(String projectType, String robotType, String username, String packageType, int version) {
        this.projectType = projectType;
        this.robotType = robotType;
        this.username = username;
        this.packageType = packageType;
        this.version = version;
    }

    public String getProjectType() {
        return projectType;
    }

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    public String getRobotType() {
        return robotType;
    }

    public void setRobotType(String robotType) {
        this.robotType = robotType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
