package com.dorrorix.v2.glview;

/**
 * Requests from the map view to its owner for map data.
 */
public interface MapDataParseListener {
    /**
     * The view wants the live lidar map.
     */
    void callGetLidarMap();

    /**
     * The view wants the map sent again.
     */
    void callRefreshMap();

    /**
     * Tells whether the global map has arrived.
     */
    void isGetGlobalData(boolean isGetGlobalMap);
}
