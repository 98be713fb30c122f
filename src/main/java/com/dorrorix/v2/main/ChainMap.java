package com.dorrorix.v2.main;

import android.content.Context;

import com.dorrorix.v2.bean.CleanRoomChain;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.utils.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Home layout from the room chains: turns the door points that RobotMapApi.parseChain keeps into
 * DoorLine segments. Its line program comes from PathMap.
 */
public class ChainMap extends PathMap {
    private static final String TAG = "ChainMap";

    private float mMinX;
    private float mMinY;
    private int mMode;
    private final List<DoorLine> mDoorLineList = new ArrayList<>();

    public ChainMap(Context context) {
        super(context);
    }

    public void setMinX(float minX) {
        mMinX = minX;
    }

    public void setMinY(float minY) {
        mMinY = minY;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Points carrying the same door value (one from each room's contour) are the two ends of that
     * door. Grid cells become view units at the cell centre; a value with a single point makes no
     * door. The list returned by getDoorLineList is refilled in place.
     */
    public void updateChain(List<CleanRoomChain.ChainPoint> chainList) {
        mDoorLineList.clear();
        if (chainList == null || mResolution == 0f) {
            return;
        }
        Map<Byte, List<CleanRoomChain.ChainPoint>> doors = new LinkedHashMap<>();
        for (CleanRoomChain.ChainPoint point : chainList) {
            List<CleanRoomChain.ChainPoint> points = doors.get(point.getValue());
            if (points == null) {
                points = new ArrayList<>();
                doors.put(point.getValue(), points);
            }
            points.add(point);
        }
        for (Map.Entry<Byte, List<CleanRoomChain.ChainPoint>> door : doors.entrySet()) {
            List<CleanRoomChain.ChainPoint> points = door.getValue();
            if (points.size() < 2) {
                continue;
            }
            CleanRoomChain.ChainPoint start = points.get(0);
            CleanRoomChain.ChainPoint end = points.get(points.size() - 1);
            DoorLine doorLine = new DoorLine(mContext);
            doorLine.setResolution(mResolution);
            doorLine.setDoorId(door.getKey());
            doorLine.setIsDoor(true);
            doorLine.setIsFromServer(true);
            doorLine.setDoorStartX(toViewX(start.getX()));
            doorLine.setDoorStartY(toViewY(start.getY()));
            doorLine.setDoorEndX(toViewX(end.getX()));
            doorLine.setDoorEndY(toViewY(end.getY()));
            mDoorLineList.add(doorLine);
        }
        LogUtils.i(TAG, "updateChain -> mode : " + mMode + ", doors : " + mDoorLineList);
    }

    private float toViewX(int cell) {
        return (mMinX + (cell + 0.5f) * mResolution) * GlobalView.mScreenResolution / mResolution;
    }

    private float toViewY(int cell) {
        return (mMinY + (cell + 0.5f) * mResolution) * GlobalView.mScreenResolution / mResolution;
    }

    public List<DoorLine> getDoorLineList() {
        return mDoorLineList;
    }

    @Override
    public void resetMap() {
        mDoorLineList.clear();
        super.resetMap();
    }
}
