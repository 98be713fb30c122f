package com.quadanex.cleanrobot.bean;

import java.util.ArrayList;

/**
 * Reply of the app upgrade query (UrlInfo.HTTP_URL_APP_UPGRADE), read by Gson through these
 * field names: {"code":0,"result":{"packageList":[{"versionName":..,"downloadUrl":..,"force":..}]}}.
 * code 0 is success; an empty package list means the app is up to date.
 */
public class UpgradeInfoRsp {
    private int code;
    private Result result;

    public int getCode() {
        return code;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        private ArrayList<PackageInfo> packageList;

        public ArrayList<PackageInfo> getPackageList() {
            return packageList;
        }
    }

    /** A newer app package: its version name, where to get it and whether the update is forced. */
    public static class PackageInfo {
        private String versionName;
        private String downloadUrl;
        private boolean force;

        public String getVersionName() {
            return versionName;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public boolean isForce() {
            return force;
        }
    }
}
