/*
 * Decodes the robot's binary map messages and drives an on-screen GlobalView from them. A
 * compressed global payload starts with an int bit mask. parseGlobalInfo hands one native-order
 * ByteBuffer to a fixed chain of section parsers; each reads its section only when its bit is set,
 * stores the bean in a field and may notify a listener. updateMap then pushes the stored beans to
 * the view. parseCMDMsg routes command ids to this path, to robot and dock pose updates, or to
 * parseAllGlobalInfo, which splits a directory of saved maps into MemoryMap objects. Many
 * view-facing methods do nothing until initMapView has created the view, and other helpers turn a
 * map's grid bytes into ARGB bitmaps.
 */
package com.dorrorix.v2.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.dorrorix.v2.bean.AreaByteInfo;
import com.dorrorix.v2.bean.AreaListInfo;
import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.CleanRoomChain;
import com.dorrorix.v2.bean.HistoryHeadInfo;
import com.dorrorix.v2.bean.HistoryPoseInfo;
import com.dorrorix.v2.bean.MapHeadInfo;
import com.dorrorix.v2.bean.MemoryMap;
import com.dorrorix.v2.bean.RobotChargeInfo;
import com.dorrorix.v2.bean.RobotPoseInfo;
import com.dorrorix.v2.bean.RoomEnableInfo;
import com.dorrorix.v2.bean.SpotInfo;
import com.dorrorix.v2.bean.StatusInfo;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.glview.MapDataParseListener;
import com.dorrorix.v2.main.DividerLine;
import com.dorrorix.v2.main.GridMap;
import com.dorrorix.v2.main.RoomTexture;
import com.dorrorix.v2.utils.LogUtils;
import com.dorrorix.v2.utils.MD5Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class RobotMapApi {

    /**
     * Command ids for map messages. Within this class parseCMDMsg acts on five of them, 4015,
     * 4016, 4017, 4019 and 4022; the rest are only named here.
     */
    public static final int DEVICE_MAP_GLOBAL_DATA = 4001;
    public static final int DEVICE_MAP_LIDAR_DATA = 4002;
    public static final int DEVICE_MAP_POSITION_DATA = 4003;
    public static final int DEVICE_MAP_PATH_DATA = 4004;
    public static final int DEVICE_MAP_NAVIGATE_DATA = 4005;
    public static final int DEVICE_MAP_ROBOT_HISTORY = 4006;
    public static final int DEVICE_MAP_RESET = 4007;
    public static final int DEVICE_COVER_PATH = 4008;
    public static final int DEVICE_ROBOT_HISTORY_EXT = 4009;
    public static final int DEVICE_LOCAL_DATA_EXT = 4010;
    public static final int DEVICE_COVER_PATH_EXT = 4011;

    public static final int DEVICE_MAP_CHARGE_POSITION = 4012;
    public static final int DEVICE_MAP_NAVIGATION_POSE = 4013;
    public static final int DEVICE_MAP_ROBOT_HISTORY_POSE = 4014;

    public static final int MAP_GET_GLOBAL_INFO = 4015;

    public static final int MAP_PUSH_GLOBAL_INFO = 4016;
    public static final int MAP_PUSH_POSITION_INFO = 4017;
    public static final int MAP_PUSH_COVER_INFO = 4018;
    public static final int MAP_PUSH_CHARGE_POSITION_INFO = 4019;
    public static final int DEVICE_DELETE_HISTORY_MAP = 4020;
    public static final int MAP_ID_PUSH_HAS_WAITING_BE_SAVED_INFO = 4021;
    public static final int MAP_ID_PUSH_ALL_GLOBAL_MAP_INFO = 4022;
    public static final int MAP_ID_FIND_OJBECT_INFO = 4023;

    /**
     * When true, parseWallList still reads the wall section but then drops the result, so
     * updateMap draws no walls from that payload.
     */
    public boolean add_new_plan = false;

    public void setShowArea() {

    }

    /**
     * Called synchronously from parseStatus, on the thread doing the parsing, each time a payload
     * carries the status bit.
     */
    public interface StatusListener {
        void onStatusListener(StatusInfo statusInfo);
    }

    /**
     * Two paths call this. parseCleanPlan calls onFirstCleanListener only when the plan has rooms,
     * then onUpdateMapList and onUpdateCleanPlanList in that order. parseAllGlobalInfo calls
     * onMemoryMapList once, and only after every directory entry passed its length check.
     */
    public interface MapListener {
        void onUpdateMapList(List<CleanPlanInfo.MapInfo> mapList);

        void onUpdateCleanPlanList(int curPlanId, List<CleanPlanInfo.RoomCleanPlan> roomCleanPlanList);

        void onMemoryMapList(ArrayList<MemoryMap> mapList);

        void onFirstCleanListener();
    }


    private static final String TAG = "RobotMapApi";
    private StatusListener mStatusListener;
    private MapListener mMapListener;

    public void setStatusListener(StatusListener statusListener) {
        mStatusListener = statusListener;
    }

    public void setMapListener(MapListener mapListener) {
        mMapListener = mapListener;
    }

    /**
     * These listener setters forward straight to the view, so a call made before initMapView has
     * created it is dropped rather than kept for later.
     */
    public void setRobotPoseDetectListener(GlobalView.RobotPoseDetectListener robotPoseDetectListener) {
        if (mGlobalView != null) {
            mGlobalView.setRobotPoseDetectListener(robotPoseDetectListener);
        }
    }

    public void setSpotDetectListener(GlobalView.SpotDetectListener spotDetectListener) {
        if (mGlobalView != null) {
            mGlobalView.setSpotDetectListener(spotDetectListener);
        }
    }

    public void setChargeBaseDetectListener(GlobalView.ChargeBaseDetectListener chargeBaseDetectListener) {
        if (mGlobalView != null) {
            mGlobalView.setChargeBaseDetectListener(chargeBaseDetectListener);
        }
    }
    
    public void setDeleteVWallRectListener(GlobalView.DeleteVWallRectListener deleteVWallRectListener) {
        if (mGlobalView != null) {
            mGlobalView.setDeleteVWallRectListener(deleteVWallRectListener);
        }
    }

    public void setMapDataParseListener(MapDataParseListener mapDataParseListener) {
        if (mGlobalView != null) {
            mGlobalView.setMapDataParseListener(mapDataParseListener);
        }
    }

    public void setRoomListener(GlobalView.RoomListener roomListener) {
        if(mGlobalView != null){
            mGlobalView.setRoomListener(roomListener);
        }
    }

    /**
     * Latest bean of each section. A field is replaced only when its bit is set in a payload, so
     * values persist across payloads until their section arrives again.
     */
    private StatusInfo mStatusInfo;
    private MapHeadInfo mMapHeadInfo;
    private HistoryHeadInfo mHistoryHeadInfo;
    private RobotChargeInfo mRobotChargeInfo;
    private CleanPlanInfo mCleanPlanInfo;
    private AreaListInfo mWallListInfo;
    private AreaListInfo mAreaListInfo;
    private SpotInfo mSpotInfo;
    private float[] mSpotPose;
    private RobotPoseInfo mRobotPoseInfo;

    private int mPoseId;

    /**
     * Every parse method gets the same mask and buffer and reads only when its own bit is set. A
     * missing section therefore consumes no bytes, and the next parser starts from the position
     * the previous one left.
     */
    private void parseStatus(int mask, ByteBuffer byteBuffer) {
        if ((mask & MAP_STATUS) > 0) {
            mStatusInfo = new StatusInfo(byteBuffer);
            LogUtils.i(TAG, "StatusInfo -> " + mStatusInfo);
            if (mStatusListener != null) {
                mStatusListener.onStatusListener(mStatusInfo);
            }
        }
    }

    /**
     * mMapHeadId is set here first; parseCleanPlan runs later in the same payload and overwrites
     * it when a plan is present.
     */
    private void parseMapHead(int mask, ByteBuffer byteBuffer) {
        if ((mask & MAP_DATA) > 0) {
            mMapHeadInfo = new MapHeadInfo(byteBuffer);
            LogUtils.i(TAG, "MapHeadInfo -> " + mMapHeadInfo);
            mMapHeadId = mMapHeadInfo.getMapHeadId();
        }
    }

    private void parseHistoryHead(int mask, ByteBuffer byteBuffer) {
        if ((mask & MAP_HISTORY) > 0) {
            mHistoryHeadInfo = new HistoryHeadInfo(byteBuffer);
            LogUtils.i(TAG, "HistoryHeadInfo -> " + mHistoryHeadInfo);
            List<HistoryPoseInfo> historyPoseInfo = mHistoryHeadInfo.getHistoryPoseInfo();
            mPoseId = mHistoryHeadInfo.getPoseId();
        }
    }

    private void parseRobotCharge(int mask, ByteBuffer byteBuffer) {
        if ((mask & MAP_CHARGE) > 0) {
            mRobotChargeInfo = new RobotChargeInfo(byteBuffer);

            LogUtils.i(TAG, "RobotChargeInfo -> " + mRobotChargeInfo);
        }
    }

    private void parseWallList(int mask, ByteBuffer byteBuffer) {
        if ((mask & MAP_WALL) > 0) {
            mWallListInfo = new AreaListInfo(byteBuffer);
            // The constructor has already read the section, so discarding the result here still
            // leaves the buffer position right for the parsers that follow.
            if (add_new_plan) {
                mWallListInfo = null;
            }

            LogUtils.i(TAG, "WallListInfo -> " + mWallListInfo);
        }
    }

    private void parseAreaList(int mask, ByteBuffer byteBuffer) {
        if ((mask & MAP_AREA) > 0) {
            mAreaListInfo = new AreaListInfo(byteBuffer);

            LogUtils.i(TAG, "AreaListInfo -> " + mAreaListInfo);
        }
    }

    private void parseSpot(int mask, ByteBuffer byteBuffer){
        if ((mask & MAP_SPOT) > 0){
            mSpotInfo = new SpotInfo(byteBuffer);
            LogUtils.i(TAG, "SpotInfo -> " + mSpotInfo);
        }
    }

    /**
     * The pose goes to the view at once here, and again from updateMap at the end of
     * parseGlobalInfo.
     */
    private void parseRobotPose(int mask, ByteBuffer byteBuffer){
        if ((mask & MAP_ROBOT) > 0) {
            mRobotPoseInfo = new RobotPoseInfo(byteBuffer);
            LogUtils.i(TAG, "RobotPoseInfo -> " + mRobotPoseInfo);
            if (mGlobalView != null) {
                mGlobalView.updateRobotPosition(mRobotPoseInfo);
            }
        }
    }

    private CleanRoomChain mCleanRoomChain;
    private Map<Byte, List<Byte>> mRoomLinkMap;
    private Map<Byte, List<Byte>> mDoorMap;
    private List<CleanRoomChain.ChainPoint> mDoorList;
    private List<CleanRoomChain.ChainPoint> mRoomPointList;
    private RoomEnableInfo roomEnableInfo;

    /**
     * An empty remaining buffer means no plan bytes were sent; the method then returns with
     * mCleanPlanInfo unchanged and no listener call. Exceptions are logged and swallowed, so the
     * later parsers still run from whatever position the buffer reached.
     */
    private void parseCleanPlan(int mask, ByteBuffer byteBuffer){
        if ((mask & MAP_CLEAN_PLAN) > 0) {
            try {
                if (byteBuffer.remaining() == 0) {
                    LogUtils.i(TAG, "parseCleanPlan -> null");
                    return;
                }

                mCleanPlanInfo = new CleanPlanInfo(byteBuffer);
                LogUtils.i(TAG, "CleanPlanInfo -> " + mCleanPlanInfo);
                // The plan's own map head id takes precedence over the one read by parseMapHead.
                mMapHeadId = mCleanPlanInfo.getMapHeadId();
                // Without a map listener the plan is still stored and later drawn by updateMap;
                // only the callbacks are skipped.
                if (mMapListener == null) {
                    return;
                }
                if (null != mCleanPlanInfo.getCleanRoomList() && mCleanPlanInfo.getCleanRoomList().size() > 0){
                    mMapListener.onFirstCleanListener();
                }
                mMapListener.onUpdateMapList(mCleanPlanInfo.getMapList());
                int currentPlanId = mCleanPlanInfo.getCurrentCleanPlanId();
                mMapListener.onUpdateCleanPlanList(currentPlanId, mCleanPlanInfo.getRoomCleanPlanList());

            } catch (Exception e) {
                Log.e(TAG, "parseCleanPlan: --->> Exception  " + e);
            }

        }
    }

    /**
     * Reads an n x n byte matrix, where n is the number of clean rooms, and a nonzero byte at row
     * i, column j marks room j as next to room i. Example: rooms with ids 10, 11 and 12 and row 0
     * bytes 0, 1, 1 give room 10 the links [11, 12]. It relies on mCleanPlanInfo from
     * parseCleanPlan, whose room order fixes how rows and columns map to ids.
     */
    private void parseRoomLink(int mask, ByteBuffer byteBuffer){
        if ((mask & MAP_ROOM_LINK)>0) {
            try {
                List<CleanPlanInfo.CleanRoom> roomList = mCleanPlanInfo.getCleanRoomList();
                if (roomList == null || roomList.isEmpty()) {
                    LogUtils.i(TAG, "parseRoomLink roomList : null");
                    return;
                }
                int size = roomList.size();
                int length = byteBuffer.remaining();
                // Checked before any byte is read, so a short matrix leaves the buffer position,
                // mRoomLinkMap and the old link lists untouched. Example: 3 rooms need at least 9
                // bytes.
                if (length < size * size) {//数据不完整
                    LogUtils.e(TAG, "parseRoomLink error -> size : " + size + ", length : " + length);
                    return;
                }
                if (mRoomLinkMap == null) {
                    mRoomLinkMap = new HashMap<Byte, List<Byte>>();
                }
                mRoomLinkMap.clear();
                Set<Byte> set = new HashSet<>();
                for (int i = 0; i < size; i++) {
                    CleanPlanInfo.CleanRoom room = roomList.get(i);
                    // The room's own list is cleared and refilled, and that same list object
                    // becomes the map value, so mRoomLinkMap and the clean-room objects share one
                    // list per room.
                    List<Byte> links = room.getLinkRoomList();
                    links.clear();
                    for (int j = 0; j < size; j++) {
                        byte link = byteBuffer.get();
                        set.add(link);
                        if (link == 0) {//不相邻

                        } else {//相邻
                            // A nonzero diagonal byte adds the room's own id to its links.
                            CleanPlanInfo.CleanRoom roomLink = roomList.get(j);
                            links.add(roomLink.getRoomId());//相邻房间的id
                        }
                    }
                    mRoomLinkMap.put(room.getRoomId(), links);
                    LogUtils.i(TAG, "parseRoomLink roomId : " + room.getRoomId() + " -> " + links.toString());
                }
                Log.e(TAG, "parseRoomLink: set: " + set );
            } catch (Exception e) {
                Log.e(TAG, "parseRoomLink: --->> Exception  " + e );
            }

        }
    }

    /**
     * If the constructor throws, roomEnableInfo is cleared and nothing is applied. A
     * room is enabled only when its id is in the received set.
     */
    private void parseRoomEnable(int mask, ByteBuffer buffer){
        if ((mask & MAP_ROOM_ENABLE) > 0){
            try {
                try {
                    roomEnableInfo = new RoomEnableInfo(buffer);
                } catch (Exception e) {
                    roomEnableInfo = null;
                    LogUtils.e(TAG, "parseRoomEnable Exception : ", e);
                }
                LogUtils.i(TAG, "RoomEnableInfo -> " + roomEnableInfo);

                // A failed or null parse leaves every room's enable flag as it was.
                if (roomEnableInfo == null){
                    return;
                }

                HashSet<Byte> list = roomEnableInfo.getRoomId();
                if (list == null || mCleanPlanInfo==null){
                    return;
                }
                List<CleanPlanInfo.CleanRoom> cleanRoomList = mCleanPlanInfo.getCleanRoomList();
                if (cleanRoomList== null || cleanRoomList.isEmpty()){
                    return;
                }

                // Example: ids {1, 3} with rooms 1, 2 and 3 enable rooms 1 and 3 and disable room
                // 2.
                for (CleanPlanInfo.CleanRoom cleanRoom : cleanRoomList) {
                    cleanRoom.setEnable(list.contains(cleanRoom.getRoomId()));
                }

            }catch (Exception e){
                Log.e(TAG, "parseRoomEnable: --->>. " + e);
            }


        }
    }

    /**
     * Turns the chain section into door points for the view. Each room's point ring is rotated so
     * that a -1 point leads, and its non -1 points are kept in ring order. Runs of equal values
     * then collapse into single door points, and the result is sorted and sent to the view. The
     * view's chain is reset before decoding, so an exception after that leaves the view with no
     * chain.
     */
    private void parseChain(int mask, ByteBuffer buffer){
        if ((mask & MAP_CHAIN) > 0){
            try {
                Log.i(TAG, "parseChain: mCleanPlanInfo +++ ");
                resetChainMap();
                mCleanRoomChain = new CleanRoomChain(buffer);
                List<CleanRoomChain.OneRoomChain> list = mCleanRoomChain.getmChainList();
                mRoomPointList = new ArrayList<>();
                if (mDoorMap == null){
                    mDoorMap = new HashMap<>();
                }
                mDoorMap.clear();
                mDoorList = new ArrayList<>();
                mDoorList.clear();
                mRoomPointList.clear();
                // tempId and tempRoomId live outside the room loop, so run collapsing at the
                // bottom carries over from one room's chain to the next.
                byte tempId = -1;
                int tempRoomId = -1;

                for (int i = 0; i < list.size(); i++) {
                    List<CleanRoomChain.ChainPoint> pointList = list.get(i).getmPointList();

                    //旋转排序，直到值为 -1 的点排在最前面------------------ ----------
                    List<CleanRoomChain.ChainPoint> tempList = new ArrayList<>();
                    int size = pointList.size();
                    // Each pass moves the head to the end, a left rotation, for at most size
                    // passes. Example: values 2, -1, 3 become -1, 3, 2 after one pass. A ring with
                    // no -1 makes size passes and ends in its starting order.
                    for (int j = 0; j < size; j++) {
                        if (pointList.get(0).getValue() == -1) {
                            break;
                        } else {
                            CleanRoomChain.ChainPoint chainPoint = pointList.get(0);
                            pointList.remove(0);
                            // After remove(0) the list holds size - 1 items, so index size - 1 is
                            // the end of the list.
                            pointList.add(size - 1, chainPoint);
                        }
                    }
                    //旋转排序------------------------------

                    //只含一个房间的有效值-----------------------
                    for (int j = 0; j < size; j++) {
                        if (pointList.get(j).getValue() != -1){
                            tempList.add(pointList.get(j));
                        }
                    }

                    //如果不是一个连续的值，例如：  1, 2 , -1, 2, 4,
                    if (tempList.size() > 1){
                        byte firstId = tempList.get(0).getValue();
                        Set<Byte> set = new HashSet<>();
                        for (CleanRoomChain.ChainPoint chainPoint : tempList) {
                            set.add(chainPoint.getValue());
                        }

                        // For each distinct value this adds the chain's first kept point and the
                        // last point carrying that value. Example: tempList 3, 2, 3 adds the first
                        // 3 and the second 3 for value 3, then the first 3 and the 2 for value 2.
                        // HashSet iteration order decides which pair comes first.
                        for (Byte doorId : set) {
                            List<CleanRoomChain.ChainPoint> itemList = new ArrayList<>();
                            for (int j = 0; j < tempList.size(); j++) {
                                if (doorId == tempList.get(j).getValue()){
                                    itemList.add(tempList.get(j));
                                }
                            }
                            Log.i(TAG, "updateChain: --->> list: " + itemList);
                            mRoomPointList.add(tempList.get(0));
                            mRoomPointList.add(itemList.get(itemList.size() - 1));
                        }
                    }
                    //------------------------

                    Log.i(TAG, "parseChain: ---<< tempList " + tempList.toString());

                    for (int j = 0; j < tempList.size(); j++) {

                        CleanRoomChain.ChainPoint point = tempList.get(j);

                        // A point becomes a door when its value differs from the last door's
                        // value, or matches it but belongs to another room. Example: values 3, 3,
                        // 5 in one room give doors for the first 3 and for the 5. A next room that
                        // starts with 5 adds another 5 because its room id differs.
                        if (tempId != point.getValue() || ((tempId == point.getValue()) && point.getmRoomId() != tempRoomId)) {
                            mDoorList.add(point);
                            tempId = point.getValue();
                            tempRoomId = point.getmRoomId();
                        }
                    }
                }

                // Sorted with ChainPoint's own compareTo, so the list order no longer follows the
                // chains.
                Collections.sort(mDoorList);
                Log.e(TAG, "parseChain: ---<< mList " + mDoorList.toString() );
                if (mGlobalView != null){
                    mGlobalView.updateChain(mDoorList);
                }
            }catch (Exception e){
                Log.e(TAG, "parseChain: --->>> " + e );
            }
        }
    }

    /**
     * Null before the first chain section. Afterwards it returns the live sorted list from the
     * latest parseChain.
     */
    public List<CleanRoomChain.ChainPoint> getDoorList() {
        return mDoorList;
    }

    /**
     * After decompression the layout is an int map count, then that many pairs of ints (map id,
     * blob length), then the blobs back to back in directory order. Any decompression, count or
     * length error returns before onMemoryMapList is called.
     */
    public void parseAllGlobalInfo(byte[] data) {
        byte[] bytes;
        try {
            bytes = ViewDataCommon.uncompress(data);
        } catch (Exception e) {
            LogUtils.e(TAG, "parseGlobalInfo uncompress Exception-->>", e);
            return;
        }
        if (bytes == null) {
            return;
        }

        // 解析mapId & mapHeadId 映射关系

        ArrayList<MemoryMap> mapList = new ArrayList<>();
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
        byteBuffer.put(bytes).position(0);
        if (byteBuffer.remaining() < 4) {
            LogUtils.e(TAG, "parseAllGlobalInfo length error -> " + bytes.length);
            return;
        }
        int mapCount = byteBuffer.getInt();
        // Each directory pair takes 8 bytes, so at most remaining / 8 entries can fit. Example: 20
        // bytes after the count allow at most 2 maps.
        if (mapCount < 0 || mapCount > byteBuffer.remaining() / 8) {
            LogUtils.e(TAG, "parseAllGlobalInfo mapCount error -> " + mapCount);
            return;
        }
        int[] mapIds = new int[mapCount];
        int[] mapDataLengths = new int[mapCount];
        for (int i = 0; i < mapCount; i++) {
            int mapId = byteBuffer.getInt();
            mapIds[i] = mapId;
            int mapDataLength = (byteBuffer.getInt());
            mapDataLengths[i] = (mapDataLength);
            MemoryMap memoryMap = new MemoryMap(mapId, mapDataLength);
            mapList.add(memoryMap);
        }
        for (int k = 0; k < mapList.size(); k++) {
            MemoryMap memoryMap = mapList.get(k);
            Log.i(TAG, "parseAllGlobalInfo: > memoryMap: " + memoryMap.toString());
            int mapLength = memoryMap.getmMapLength();
            // A negative length, or one longer than the bytes left, abandons the whole list.
            if (mapLength < 0 || mapLength > byteBuffer.remaining()) {
                LogUtils.e(TAG, "parseAllGlobalInfo mapLength error -> " + mapLength + ", remaining : " + byteBuffer.remaining());
                return;
            }
            // Each blob is copied out at its declared length before parsing. The outer position
            // therefore moves to the next blob however much of this one the beans read, which
            // keeps the next blob aligned after the continue below.
            byte[] arrays = new byte[mapLength];
            byteBuffer.get(arrays, 0, mapLength);
            ByteBuffer bufferMap = ByteBuffer.allocateDirect(mapLength).order(ByteOrder.nativeOrder());
            bufferMap.put(arrays).position(0);

            // Within a blob only the clean-plan bit is tested. A map head and then a plan are read
            // only when it is set, and other bits are ignored.
            int cleanPlanMask = bufferMap.getInt();
            boolean hasCleanPlan = ((cleanPlanMask & MAP_CLEAN_PLAN) > 0);

            if (hasCleanPlan) {
                memoryMap.setMapHeadInfo(new MapHeadInfo(bufferMap));
            }

            if (hasCleanPlan) {
                if (bufferMap.remaining() == 0) {
                    LogUtils.i(TAG, "CleanPlanInfo -> null");
                    // Only this map's clean plan is skipped; the other maps are still parsed.
                    continue;
                }
                memoryMap.setCleanPlanInfo(new CleanPlanInfo(bufferMap));
            }
        }

        Log.i(TAG, "parseAllGlobalInfo: mapCount" + mapCount + " , " + Arrays.toString(mapIds) + " , " + Arrays.toString(mapDataLengths));
        if (mMapListener != null) {
            mMapListener.onMemoryMapList(mapList);
        }
    }


    /**
     * Colours one pixel per grid cell into a bitmap of sizeX x sizeY from the head, so the map
     * array must hold at least that many cells. Signed cell values: 60 to 127 use ROOM_COLOR_A[(v
     * - 60) % len], 10 to 59 use index v - 10, 1 and 2 take the area colour, 0 the background and
     * -1 the wall. Example: cells 12 and 62 both take entry 2. Any other value leaves all four
     * bytes 0, a fully transparent pixel.
     */
    public Bitmap createBitmap(MapHeadInfo mapHeadInfo) {
        if (mapHeadInfo == null) {
            return null;
        }
        byte[] map = mapHeadInfo.getMap();
        // Four bytes per cell in r, g, b, a order, the layout updateBitmap unpacks.
        byte[] colors = new byte[map.length * 4];
        for (int i = 0; i < map.length; i++) {
            if (map[i] >= 60) {
                setColorData(colors, i, GridMap.ROOM_COLOR_A[(map[i] - 60) % (GridMap.ROOM_COLOR_A.length)]);
            } else if (map[i] >= 10) {
                int index = ((map[i] - 10) >= 50) ? (map[i] - 60) : map[i] - 10;
                setColorData(colors, i, GridMap.ROOM_COLOR_A[index % (GridMap.ROOM_COLOR_A.length)]);
            } else if (map[i] == 1 || map[i] == 2) {
                setColorData(colors, i, GridMap.COLOR_AREA);
            } else if (map[i] == 0) {
                setColorData(colors, i, GridMap.COLOR_BG);
            } else if (map[i] == -1) {
                setColorData(colors, i, GridMap.COLOR_WALL);
            }
        }


        int sx = mapHeadInfo.getSizeX();
        int sy = mapHeadInfo.getSizeY();
        return updateBitmap(sx, sy, colors);

    }

    /**
     * Crops a dz x dz square, where dz is the larger of the valid width and height from
     * getValidArea, starting at the top-left corner of the valid area. Cells are copied in
     * row-major order, and cells that fall outside the map stay 0. Colours use ROOM_COLOR with the same value rules as
     * createBitmap.
     */
    public Bitmap createBitmap2(MapHeadInfo mapHeadInfo) {
        byte[] map = mapHeadInfo.getMap();
        byte[] colors;
        Set<Byte> set = new HashSet<>();
        int dz;

        int data[] = getValidArea(mapHeadInfo);
        if (data == null) {
            return null;
        }
        int sx = data[2];
        int sy = data[3];

        if (sx > sy) {
            dz = sx;
        } else {
            dz = sy;
        }
        colors = new byte[dz * dz * 4];

        Log.e(TAG, "dbg: data " + Arrays.toString(data));

        int sx_0 = mapHeadInfo.getSizeX();
        int sy_0 = mapHeadInfo.getSizeY();
        int indexNew = 0;
        // The crop's top-left corner is the centre minus half the size. Example: minX 10 and maxX
        // 30 give centre 20 and width 20, so x0 is 10 and the crop spans columns 10 to 29.
        int x0 = data[0] - data[2] / 2;
        int y0 = data[1] - data[3] / 2;

        byte[] newMap = new byte[dz * dz];
        for (int j = 0; j < sy_0; j++) {
            for (int i = 0; i < sx_0; i++) {
                int sum = i + j * sx_0;
                if (i >= x0 && i < x0 + dz && j >= y0 && j < y0 + dz) {
                    // The destination index uses the crop's own row stride dz, not the map's
                    // width.
                    newMap[(j - y0) * dz + (i - x0)] = map[sum];
                    indexNew++;
                }
            }
        }

        for (int i = 0; i < newMap.length; i++) {
            set.add(newMap[i]);
        }
        Log.e(TAG, "dbg: data set === indexNew: " + indexNew + " ," + set);

        // The value rules are the same as in createBitmap. Cells never copied in stay 0 and so
        // draw in the background colour, like empty map cells.
        for (int i = 0; i < newMap.length; i++) {
            set.add(newMap[i]);

            if (newMap[i] >= 60) {
                setColorData(colors, i, GridMap.ROOM_COLOR[(newMap[i] - 60) % (GridMap.ROOM_COLOR.length)]);
            } else if (newMap[i] >= 10) {
                int ind = ((newMap[i] - 10) >= 50) ? (newMap[i] - 60) : newMap[i] - 10;
                setColorData(colors, i, GridMap.ROOM_COLOR[ind % (GridMap.ROOM_COLOR.length)]);
            } else if (newMap[i] == 1 || newMap[i] == 2) {
                setColorData(colors, i, GridMap.COLOR_AREA);
            } else if (newMap[i] == 0) {
                setColorData(colors, i, GridMap.COLOR_BG);
            } else if (newMap[i] == -1) {
                setColorData(colors, i, GridMap.COLOR_WALL);
            }
        }

        return updateBitmap(dz, dz, colors);
    }


    /**
     * Splits an ARGB int into bytes in r, g, b, a order. The shift on the alpha mask is signed and
     * can give a negative int, but the byte cast keeps only the low eight bits, so alpha 0xFF is
     * still stored as 0xFF.
     */
    private void setColorData(byte[] arrColor, int index, int color) {
        int a = (color & 0xff000000) >> 24;
        int r = (color & 0xff0000) >> 16;
        int g = (color & 0xff00) >> 8;
        int b = color & 0xff;
        arrColor[index * 4 + 0] = (byte) (r);
        arrColor[index * 4 + 1] = (byte) (g);
        arrColor[index * 4 + 2] = (byte) (b);
        arrColor[index * 4 + 3] = (byte) (a);
    }

    /**
     * Repacks four bytes per pixel into ARGB ints for setPixels, using row stride sx, so arrColor
     * must hold at least sx * sy * 4 bytes. A zero width or height returns null, because Android's
     * Bitmap.createBitmap rejects a zero size.
     */
    private Bitmap updateBitmap(int sx, int sy, byte[] arrColor) {
        if (sx == 0 || sy == 0) {
            LogUtils.i(TAG, "sx == 0 or sy == 0");
            return null;
        }
        LogUtils.i(TAG, "createBitmap  sx: " + sx + " , sy: " + sy);
        Bitmap bitmap = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
        int[] intArr = new int[sx * sy];
        for (int i = 0; i < intArr.length; i++) {
            // The & 0xff masks undo sign extension. Without them a byte such as 0xC8 would spread
            // ones into the higher channels of the packed int.
            int r = arrColor[i * 4] & 0xff;
            int g = arrColor[i * 4 + 1] & 0xff;
            int b = arrColor[i * 4 + 2] & 0xff;
            int a = arrColor[i * 4 + 3] & 0xff;
            intArr[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        if (!bitmap.isRecycled()) {
            bitmap.setPixels(intArr, 0, sx, 0, 0, sx, sy);
        }
        return bitmap;
    }


    /**
     * Flips the bitmap top to bottom. The matrix scales y by -1 and leaves x unchanged, and it is
     * applied through Bitmap.createBitmap with filtering on.
     */
    public Bitmap mirrorConvert(Bitmap sourceBitmap) {
        Matrix matrix = new Matrix();
        matrix.setScale(1f, -1f);
        Bitmap convertBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        return convertBitmap;
    }

    /**
     * Finds the bounding box of the nonzero cells and returns {centerX, centerY, width, height}.
     * The centre uses integer division before the float cast, and the width and height are max -
     * min. For example, minX 10 and maxX 30 give x 20 and width 20. Returns null when all
     * nonzero cells lie in a single row or column, or when there are none.
     */
    public int[] getValidArea(MapHeadInfo mapHeadInfo) {

        int sx = mapHeadInfo.getSizeX();
        int sy = mapHeadInfo.getSizeY();
        byte[] map = mapHeadInfo.getMap();
        // Minimums start at the map size and maximums at 0, so any nonzero cell moves them. With
        // no nonzero cell, minX stays sx and maxX stays 0, which fails the check below.
        int minX = sx;
        int minY = sy;
        int maxX = 0;
        int maxY = 0;
        for (int j = 0; j < sy; j++) {
            for (int i = 0; i < sx; i++) {
                int sum = i + j * sx;
                if (map[sum] != 0) {
                    if (i < minX) {
                        minX = i;
                    }
                    if (i > maxX) {
                        maxX = i;
                    }
                    if (j < minY) {
                        minY = j;
                    }
                    if (j > maxY) {
                        maxY = j;
                    }
                }
            }
        }

        int data[] = null;
        if (minX < maxX && minY < maxY) {
            float x = (float) ((minX + maxX) / 2);
            float y = (float) ((minY + maxY) / 2);
            float width = (float) (maxX - minX);
            float height = (float) (maxY - minY);
            data = new int[]{(int) x, (int) y, (int) width, (int) height};
        }
        return data;
    }


    /**
     * -1 until a map head or clean plan has been parsed; afterwards it holds the id from whichever
     * of those two was read last.
     */
    private int mMapHeadId = -1;
    /**
     * Holds the still-compressed bytes of the last global payload that had both the map and
     * clean-plan bits, as the caller's own array reference.
     */
    private byte[] mCacheGlobal;

    public int getMapHeadId() {
        return mMapHeadId;
    }

    public SpotInfo getSpotInfo() {
        return mSpotInfo;
    }

    public void setSpotInfo(SpotInfo spotInfo) {
        mSpotInfo = spotInfo;
    }


    public byte[] getCacheGlobal() {
        return mCacheGlobal;
    }
    private int mCtrlVersionCompare = -1;
    /**
     * Wraps the grid update and a render request in one Runnable for the view's queueEvent, so the
     * render follows the update. The view must already exist.
     */
    public void updateGridMap(List<Byte> roomIds, int planId){


        mGlobalView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mGlobalView.updateGridMap(roomIds, planId);
                mGlobalView.requestRender();
            }
        });

    }

    /**
     * Hash of the last global payload as received, before decompression.
     */
    private String mGlobalMd5;

    /**
     * Decodes one compressed global payload. The hash is stored before decompressing, so a
     * byte-identical repeat returns at once whatever the earlier attempt did, until clearMd5
     * resets it. The section parsers must run in this fixed order because they share one buffer,
     * and each parser starts where the previous one left the position. Exceptions and
     * out-of-memory errors are logged, and a render is still requested after a failure.
     */
    public void parseGlobalInfo(byte[] data) {
        String md5 = MD5Util.getMD5String(data);
        if (!TextUtils.isEmpty(mGlobalMd5) && TextUtils.equals(mGlobalMd5, md5)) {
            //地图未发生任何数据的变化
            return;
        }
        mGlobalMd5 = md5;

        byte[] bytes;
        try {
            bytes = ViewDataCommon.uncompress(data);
        } catch (Exception e) {
            LogUtils.e(TAG, "parseGlobalInfo uncompress Exception-->>", e);
            return;
        }
        if (bytes == null) {
            return;
        }
        LogUtils.i(TAG, "parseGlobalInfo bytes.length = " + bytes.length);
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
        byteBuffer.put(bytes).position(0);
        try {
            LogUtils.i(TAG, "parseGlobalInfo mCtrlVersionCompare : " + mCtrlVersionCompare);
            int mask = byteBuffer.getInt();
            // The cache needs both bits. Example: mask 2050 (2048 + 2) stores the data, while mask
            // 2 alone does not.
            if ((mask & MAP_DATA) > 0 && (mask & MAP_CLEAN_PLAN) > 0) {
                mCacheGlobal = data;
            }

            LogUtils.w(TAG,"parseGlobalInfo mask : " + mask + " -> " + Integer.toBinaryString(mask));
            parseStatus(mask, byteBuffer);
            parseMapHead(mask, byteBuffer);
            parseHistoryHead(mask, byteBuffer);
            parseRobotCharge(mask, byteBuffer);
            parseWallList(mask, byteBuffer);
            parseAreaList(mask, byteBuffer);
            parseSpot(mask, byteBuffer);
            parseRobotPose(mask, byteBuffer);
            parseCleanPlan(mask, byteBuffer);
            parseRoomLink(mask, byteBuffer);
            parseRoomEnable(mask, byteBuffer);
            parseChain(mask, byteBuffer);
            // updateMap uses the view without checking it for null, so the guard sits here.
            if (mGlobalView != null) {
                updateMap(mask);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "parseGlobalInfo Exception", e);
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "parseGlobalInfo --->OutOfMemoryError", e);
        }

        if (mGlobalView != null) {
            mGlobalView.requestRender();
        }
    }


    /**
     * Routes a command id. A 4015 reply clears the pause flag and a 4016 push does not; both parse
     * the compressed global payload. A 4017 push is a raw pose and is dropped while paused or
     * before the view has a map. A 4019 dock push skips only the pause test. A 4022 push lists
     * every saved map, and other ids do nothing.
     */
    public void parseCMDMsg(final int ack, final byte[] data, GlobalView globalView) {

        switch (ack) {
            case MAP_PUSH_GLOBAL_INFO:
            case MAP_GET_GLOBAL_INFO: {
                if (ack == MAP_GET_GLOBAL_INFO) {
                    mIsOnPause = false;
                }
                try {
                    parseGlobalInfo(data);
                } catch (OutOfMemoryError e) {
                    LogUtils.e(TAG, "parseGlobalInfo : " + e);
                }
            }
            break;
            case MAP_PUSH_POSITION_INFO: {
                if (globalView != null && globalView.isMapInitialized() && !mIsOnPause) {
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
                    byteBuffer.put(data).position(0);
                    RobotPoseInfo info = new RobotPoseInfo(byteBuffer);
                    globalView.updateRobot(info);
                }
            }
            break;
            case MAP_PUSH_CHARGE_POSITION_INFO: {
                if (globalView != null && globalView.isMapInitialized()) {
                    globalView.updateChargePosition(data);
                }
                break;
            }
            case MAP_ID_PUSH_ALL_GLOBAL_MAP_INFO:
                parseAllGlobalInfo(data);
                break;
            default:
                break;
        }
    }

    /**
     * Entry for every binary reply or push of a screen that owns this map: 4015/4016 map payload,
     * 4017 robot pose, 4019 dock pose, 4022 all saved maps, drawn into this object's GlobalView
     * when it has one. Other commands and empty data (a 4021 push) are ignored.
     */
    public void parseMapData(int cmd, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        parseCMDMsg(cmd, data, mGlobalView);
    }

    /**
     * Set by onPause and left set by onResume. Only a 4015 reply in parseCMDMsg clears it, so
     * position pushes stay ignored until the map has been fetched again.
     */
    private boolean mIsOnPause;

    public boolean isMapInitialized() {
        if (mGlobalView != null) {
            return mGlobalView.isMapInitialized();
        }
        return false;
    }

    public void clearNavigationPose() {
        if (mGlobalView != null) {
            mGlobalView.clearNavigationPose();

        }
    }

    public void resetMap() {
        LogUtils.i(TAG, "resetMap");
        if (mGlobalView != null) {
            mGlobalView.resetMap();
        }
    }

    /**
     * parseChain calls this before it decodes each chain section.
     */
    public void resetChainMap(){
        if (mGlobalView != null) {
            mGlobalView.resetChainMap();
        }
    }

    /**
     * The order is fixed: deleting is switched off, and the divider state is rebuilt from the
     * current map head with adding disabled. The edit type then returns to 0, and only after that
     * is the view's divider state reset.
     */
    public void resetDividerLine() {
        if (mGlobalView != null) {
            mGlobalView.setDeleteDividerLine(false);
            mGlobalView.addDividerLine(mMapHeadInfo, false);
            setSplitEditType(0);
            mGlobalView.resetDividerLine();
        }
    }

    public void setSplitEditType(int type) {
        if (mGlobalView != null) {
            mGlobalView.setEditType(type);
        }
    }

    /**
     * Clears both this hash and the view's, so the next payload is parsed and drawn even when its
     * bytes match the last one.
     */
    public void clearMd5() {
        LogUtils.i(TAG, "clearMd5");
        mGlobalMd5 = null;
        if (mGlobalView != null) {
            mGlobalView.clearMd5();
        }
    }

    public void setBackground(Drawable background) {
        if (mGlobalView != null) {
            mGlobalView.setBackground(background);
        }
    }

     public void setCurrentCleanMode(int mode,boolean changecleanmode){
        if (mGlobalView!=null){
            mGlobalView.setCleanMode(mode,changecleanmode);
        }
     }
    public int getCleanMode() {
        return  mGlobalView.getCleanMode();
    }

    /**
     * One bit per payload section, in the same order as the parsers read them. No parser in this
     * class checks 256, 512 or 1024.
     */
    public static final int MAP_STATUS = 1;
    public static final int MAP_DATA = 2;
    public static final int MAP_HISTORY = 4;
    public static final int MAP_CHARGE = 8;
    public static final int MAP_WALL = 16;
    public static final int MAP_AREA = 32;
    public static final int MAP_SPOT = 64;
    public static final int MAP_ROBOT = 128;
        public static final int MAP_AREA_MEMORY = 256;//禁区内存
    public static final int MAP_SPOT_MEMORY = 512;//点定清扫内存
    public static final int MAP_IDLE_WALL = 1024;//idle wall
    public static final int MAP_CLEAN_PLAN = 2048;//清扫计划
    public static final int MAP_ROOM_LINK = 4096;//房间链接信息
    public static final int MAP_ROOM_ENABLE = 8192;//房间启用状态
    public static final int MAP_CHAIN = 16384;

    /**
     * Every parsed section bit without the three memory bits: 255 + 2048 + 4096 + 8192 + 16384 =
     * 30975. Each of the three variants below adds one extra bit; for example, MAP_DATA_AREA is
     * 30975 | 256 = 31231.
     */
    public static final int MAP_DATA_ALL = MAP_STATUS | MAP_DATA | MAP_HISTORY
            | MAP_CHARGE | MAP_WALL | MAP_AREA | MAP_ROBOT | MAP_SPOT
            | MAP_CLEAN_PLAN | MAP_ROOM_LINK | MAP_ROOM_ENABLE | MAP_CHAIN;
    public static final int MAP_DATA_AREA = MAP_DATA_ALL | MAP_AREA_MEMORY;
    public static final int MAP_DATA_SPOT = MAP_DATA_ALL | MAP_SPOT_MEMORY;
    public static final int MAP_DATA_IDLE_WALL = MAP_DATA_ALL | MAP_IDLE_WALL;
    /**
     * addCleanArea and addWallArea stop adding once the count for that kind reaches this value.
     */
    public static final int MAX_AREA_NUM = 10; // 最大可以设置的禁区数量

    public boolean getIsEdit() {
        return mGlobalView.getIsEdit();
    }

    public void setEdit(boolean bool) {
        if (null != mGlobalView) {
            mGlobalView.setAreaEdit(bool);
        }
    }

    public int getAreaNumber(boolean isVirtualWall) {
        int number = 0;
        if (null != mGlobalView)
            number = mGlobalView.getAreaNumber(isVirtualWall);
        return number;
    }

    public void setShowArea(boolean bool) {
        if (null != mGlobalView)
            mGlobalView.setShowArea(bool);
    }

    public void setRoomEnableEdit(boolean notEdit) {
        if (null != mGlobalView){
            mGlobalView.setRoomEnableEdit(notEdit);
        }
    }

    public void clearAreaMap() {
        if (null != mGlobalView) {
            mGlobalView.clearAreaMap();
        }
    }

    public void createRectMap(boolean area, int type) {
        if (null != mGlobalView) {
            mGlobalView.addAreaRect(area, type);
        }
    }

    public boolean isChangeArea() {
        if (null != mGlobalView) {
            return mGlobalView.isChangeArea();
        }
        return false;
    }

    public void restoreWall() {
        if (null != mGlobalView) {
            mGlobalView.restoreArea();
        }
    }

    /**
     * 添加矩形禁区
     * @return 添加前已有的矩形禁区数量
     */
    public int addCleanArea(boolean area) {
        if (null != mGlobalView) {
            int number = mGlobalView.getAreaNumber(area);
            // At 10 or more, nothing is added and edit mode is not switched on, so a caller can
            // compare the returned count with MAX_AREA_NUM. The rectangle type here is always 1.
            if (number < RobotMapApi.MAX_AREA_NUM) {
                createRectMap(area, 1);
                setEdit(true);
            }
            return number;
        }
        return 0;
    }

    /**
     * Works like addCleanArea but with a caller-chosen type. It returns the count before adding,
     * or 0 when there is no view.
     */
    public int addWallArea(boolean area, int type){
        if (null != mGlobalView){
            int number = mGlobalView.getAreaNumber(area);
            if(number < RobotMapApi.MAX_AREA_NUM){
                createRectMap(area, type);
                setEdit(true);
            }
            return number;
        }
        return 0;
    }


    /**
     * 更新 WALL\AREA 区域
     */
    public void updateAreaData(boolean area, int type, Vector<Integer> idList, Vector<Integer> state, Vector<float[]> vectors) {
        if (null != mGlobalView) {
            mGlobalView.updateAreaData(area, type, idList, state, vectors);
        }
    }

    public Vector<float[]> getAreaData() {
        return mGlobalView.getAreaData();
    }


    public List<AreaByteInfo> getAreaByteInfo(){
        return mGlobalView.getAreaByteInfo();
    }

    /**
     * Returns null without a view. Otherwise it passes the current map head, which is null until a
     * map section has been parsed.
     */
    public int[] addDividerLine(boolean canAdd) {
        int[] dividerHeight = null;
        if (mGlobalView == null) {
            return dividerHeight;
        }
        dividerHeight = mGlobalView.addDividerLine(mMapHeadInfo, canAdd);
        return dividerHeight;
    }

    public void deleteDividerLine() {
        if (mGlobalView == null) {
            return;
        }
        mGlobalView.deleteDividerLine();
    }

    public void setDeleteDividerLine(boolean canDelete) {
        if (mGlobalView == null) {
            return;
        }
        mGlobalView.setDeleteDividerLine(canDelete);
    }

    public List<DividerLine> getDividerLineList() {
        if (mGlobalView == null) {
            return null;
        }
        return mGlobalView.getDividerLineList();
    }

    public List<Integer> getDeleteDoorIdList() {
        if (mGlobalView != null) {
            return mGlobalView.getDeleteDoorIdList();
        }
        return null;
    }

    public float[] userGetSettingNavigationPose(){
        if(mGlobalView == null){
            return null;
        }
        return mGlobalView.getSettingNavigationPose();
    }

    /**
     * Builds a new, unattached GlobalView for this one call and reads that view's pose, not the
     * pose held by this object's view.
     */
    public float[] userGetSettingNavigationPose(Context context){
        GlobalView globalView = new GlobalView(context);
        return globalView.getSettingNavigationPose();
    }


    public void reLocation() {
        mGlobalView.reLocation();
    }

    public int getEventMode() {
        return mGlobalView.getEventMode();
    }

    public void setRoomText(String newCom){
        mGlobalView.setRoomText(newCom);
    }

    public List<RoomTexture> getRoomTextList(){
        return mGlobalView.getRoomTextList();
    }

    public void resetRoomText(int roomId, String newName){
        mGlobalView.resetRoomText(roomId, newName);
    }

    /**
     * Returns the live plan that parseRoomLink and parseRoomEnable edit in place, or null until a
     * plan has been parsed.
     */
    public CleanPlanInfo getCleanPlanInfo() {
        return mCleanPlanInfo;
    }

    public void setCurrentCleanPlanId(int planId) {
        if (null != mGlobalView) {
            mGlobalView.setCurrentCleanPlanId(planId);
        }
    }

    public MapHeadInfo getMapInfo() {
        return mMapHeadInfo;
    }

    /**
     * Sends each stored bean to the view when its bit is set in this mask and the bean is not
     * null. The room link, enable and chain sections have no branch here; parseChain sends the
     * chain itself.
     */
    public void updateMap(int mask) {
        if ((mask & MAP_DATA) > 0) {
            if (mMapHeadInfo != null) {
                mGlobalView.updateGlobalMap(mMapHeadInfo);
                if (mMapHeadInfo.getSizeX() > 0) {
                    mMapHeadInfo.getSizeY();
                }
            }
        }
        if ((mask & MAP_CLEAN_PLAN) > 0) {
            if (mCleanPlanInfo != null) {
                mGlobalView.updateCleanPlan(mCleanPlanInfo);
            }
        }
        if ((mask & MAP_HISTORY) > 0) {
            if (mHistoryHeadInfo != null) {
                List<HistoryPoseInfo> historyPoseInfo = mHistoryHeadInfo.getHistoryPoseInfo();
                mGlobalView.updateHistoryPath(historyPoseInfo);
                mPoseId = mHistoryHeadInfo.getPoseId();
            }
        }
        if ((mask & MAP_CHARGE) > 0) {
            if (mRobotChargeInfo != null) {
                mGlobalView.updateChargePosition(mRobotChargeInfo);
            }
        }
        if ((mask & MAP_WALL) > 0) {
            if (mWallListInfo != null) {
                mGlobalView.updateAreaData(true, mWallListInfo);
            }
        }
        if ((mask & MAP_AREA) > 0) {
            if (mAreaListInfo != null) {
                mGlobalView.updateAreaData(false, mAreaListInfo);
            }
        }
        if ((mask & MAP_SPOT) > 0) {
            if (mSpotInfo != null) {
                mGlobalView.updateNavigationPose(mSpotInfo);
            }
        }
        if ((mask & MAP_ROBOT) > 0) {
            if (mRobotPoseInfo != null) {
                mGlobalView.updateRobotPosition(mRobotPoseInfo);
            }
        }
    }

    /**
     * Pushes the stored plan without any mask check, so before any plan has arrived it passes
     * null.
     */
    public void updateCleanPlan() {
        if (mGlobalView != null) {
            mGlobalView.updateCleanPlan(mCleanPlanInfo);
        }
    }

    /**
     * Created once by initMapView and reused afterwards; null until then.
     */
    private GlobalView mGlobalView;

    /**
     * The view is created on the first call only; later calls move the same view into the given
     * container after emptying it. If the view is still attached to another container, Android
     * rejects the addView call.
     */
    public void initMapView(Context context, FrameLayout frameLayout) {
        if (mGlobalView == null) {
            mGlobalView = new GlobalView(context);
        }

        if (frameLayout.getChildCount() != 0) {
            frameLayout.removeAllViews();
        }

        if (mGlobalView != null) {
            frameLayout.addView(mGlobalView);
        }

    }

    public GlobalView getGlobalView() {
        return mGlobalView;
    }


    /**
     * Only sets the flag that parseCMDMsg reads; nothing in the view is stopped here.
     */
    public void onPause() {
        mIsOnPause = true;
    }

    public void onResume() {
    }

    public void changeRoom(byte roomId, List<CleanPlanInfo.CleanRoom> list) {
        if (mGlobalView != null) {
            mGlobalView.changeRoom(roomId, list);
        }
    }


    public float[] coverDrawPoint(float x, float y) {
        if (mGlobalView != null) {
            return mGlobalView.convertDrawPoint(x, y);
        }
        return null;
    }

    public float[] coverDrawViewPoint(float x, float y){
        if (mGlobalView != null){
            return mGlobalView.mapPointToViewPointExt(x, y);
        }
        return null;
    }

    public void resetSelectRoom(){
        if (mGlobalView != null){
            mGlobalView.resetSelectRoom();
        }
    }

    /**
     * Failures in the view's teardown are logged rather than thrown, and the view reference is
     * kept.
     */
    public void onDestroy() {
        try {
            if (mGlobalView != null) {
                mGlobalView.onDestroy();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "onDestroy  " + e);
        }
    }

    public void setCtrlVersionCompare(int ctrlVersionCompare) {
        mCtrlVersionCompare = ctrlVersionCompare;
    }

    /**
     * Maps each room id to its adjacent room ids from the latest parseRoomLink, and is null before
     * the first one. The value lists are the same objects the clean rooms hold.
     */
    public Map getRoomLinkMap(){
        return mRoomLinkMap;
    }

}
