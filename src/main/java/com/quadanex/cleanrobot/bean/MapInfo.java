package com.quadanex.cleanrobot.bean;

import java.util.ArrayList;

/**
 * A saved map and its clean plans, as the schedule reply lists them under "mapinfo" (Gson reads
 * the JSON keys by these field names).
 */
public class MapInfo {
    private int mapid;
    private String mapname;
    private ArrayList<PlanInfo> planinfolist;

    public int getMapId() {
        return mapid;
    }

    public String getMapName() {
        return mapname;
    }

    public ArrayList<PlanInfo> getPlanInfoList() {
        return planinfolist;
    }

    @Override
    public String toString() {
        return "MapInfo{" +
                "mapid=" + mapid +
                ", mapname='" + mapname + '\'' +
                ", planinfolist=" + planinfolist +
                '}';
    }

    public static class PlanInfo {
        private int planid;
        private String planname;

        public int getPlanId() {
            return planid;
        }

        public String getPlanName() {
            return planname;
        }

        @Override
        public String toString() {
            return "PlanInfo{planid=" + planid + ", planname='" + planname + "'}";
        }
    }
}
