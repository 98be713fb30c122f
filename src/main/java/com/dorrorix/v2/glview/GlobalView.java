/*
 * Shows the robot's global cleaning map in an OpenGL ES 2.0 surface and turns touch gestures into
 * map actions. Drawing, coordinate conversion and hit tests are delegated to one GlobalRender
 * instance. onTouchEvent routes each action by the clean mode chosen through setCleanMode: one
 * finger pans the map or, in edit modes, drags areas and divider lines, places spots or selects
 * rooms, while a second finger zooms or rotates a divider. Data setters such as updateGlobalMap,
 * updateRobot and updateCleanPlan unpack bean objects into plain arrays for the renderer, most of
 * them requesting a redraw because the surface renders only when dirty. Results reach the owner
 * through the nested listener interfaces, which onDestroy detaches before releasing the renderer.
 */
package com.dorrorix.v2.glview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dorrorix.v2.bean.AreaByteInfo;
import com.dorrorix.v2.bean.AreaListInfo;
import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.CleanRoomChain;
import com.dorrorix.v2.bean.HistoryPoseInfo;
import com.dorrorix.v2.bean.MapHeadInfo;
import com.dorrorix.v2.bean.RobotChargeInfo;
import com.dorrorix.v2.bean.RobotPoseInfo;
import com.dorrorix.v2.bean.SpotInfo;
import com.dorrorix.v2.main.AreaMap;
import com.dorrorix.v2.main.DividerLine;
import com.dorrorix.v2.main.RoomTexture;
import com.dorrorix.v2.prender.GlobalRender;
import com.dorrorix.v2.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * 绘制全局地图的glsurfaceView子类。
 */
public class GlobalView extends GLSurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "RobotM/GlobalView";

    /**
     * Bounds for the render scale. scaleView applies them after every pinch step and reLocation
     * applies them to its fitted scale; translateAnimation itself does not clamp its target.
     */
    public static final float MAX_SCALE = 5.5f;
    public static final float MIN_SCALE = 0.5f;

    /**
     * Static, so one value is shared by every GlobalView; onTouchEvent sets it true after each
     * two-finger move step.
     */
    public static boolean mNewTouchEvent = false;// 判断触摸事件是位移还是放大

    /**
     * Static map-to-pixel factor set in the constructor from the horizontal density: with xdpi 400
     * it is 1 / 400 * 1.8 = 0.0045. reLocation divides map offsets by it to get a view
     * translation, and since it is static the last constructed view sets it for all.
     */
    public static float mScreenResolution = 0f;

    public static final int DIRECTION_DOWN = 0;
    public static final int DIRECTION_UP = 1;

    /**
     * Gesture state: DOWN starts EVENT_DRAG, a second pointer switches to EVENT_ZOOM, and UP or
     * any unhandled action resets to EVENT_NONE; ACTION_MOVE acts only according to the current
     * mode.
     */
    public static final int EVENT_NONE = 0x00;
    public static final int EVENT_DRAG = 0x01;
    public static final int EVENT_ZOOM = 0x02;
    public int mEventMode = EVENT_NONE;

    /**
     * Event times of the last DOWN and UP; in spot mode UP counts a gap under 300 ms as a tap. A
     * pinch zeroes the first time, so the UP ending a pinch compares against 0 and never counts as
     * a tap.
     */
    private long mFirstPressTimer = 0;
    private long mSecondPressTimer = 0;

    // 用于记录开始时候的坐标点
    private android.graphics.PointF mPrePoint;
    /**
     * mPrePoint is advanced to mCurPoint after each single-finger move, so pans and drags use the
     * step since the previous MOVE, not the distance since DOWN.
     */
    private android.graphics.PointF mCurPoint;

    // 记录操作时候点1的坐标点
    private android.graphics.PointF mPreOnePoint;
    /**
     * Positions of pointers 0 and 1 from the previous and current zoom steps; the two pairs give
     * the pinch ratio in scaleView and the rotation angle for dividers.
     */
    private android.graphics.PointF mPreTwoPoint;
    private android.graphics.PointF mCurOnePoint;
    private android.graphics.PointF mCurTwoPoint;

    // 计算角度
    private android.graphics.PointF mAngleOnePoint;
    private android.graphics.PointF mAngleTwoPoint;

    /**
     * Single renderer that owns map data, transforms and hit tests; most public methods here only
     * forward to it.
     */
    private GlobalRender mRender;

    /**
     * Only when true does onTouchEvent edit areas, dividers, spots or rooms; setCleanMode(int,
     * boolean) sets it and addDividerLine(MapHeadInfo, boolean) forces it on.
     */
    private boolean mIsEdit = false; // 是否是区域编辑模式，控制事件的分发
    /**
     * Set when the user taps a spot; while true updateNavigationPose ignores pushed poses so the
     * tapped point is not overwritten. setCleanMode(int, boolean) clears it.
     */
    private boolean mIsSpotEdit = false; // 是否是目标点编辑
    /**
     * One of the GlobalRender.CLEAN_MODE_* values; decides which branch each touch action takes.
     */
    private int mCleanMode; // 清扫模式

    private boolean mIsAddDivider = false;    // 判断是否新增分割线
    /**
     * While true, single-finger moves and two-finger steps in room split mode neither drag nor
     * rotate the selected divider.
     */
    private boolean mIsDelDivider = false;    // 判断是否删除分割线
    /**
     * Compared with GlobalRender.TYPE_ADD and TYPE_DEL on DOWN in room split mode to decide
     * whether a touched line is picked for editing or marked for deletion.
     */
    private int mEditType = 0;    //0 默认 , 1 新增   2 删除

    /**
     * Both digests are emptied by resetMap and clearMd5.
     */
    private String mGlobalDataMd5;

    private String mHistoryDataMd5;

    private DeleteVWallRectListener mDeleteVWallRectListener;
    private MapDataParseListener mMapDataParseListener;
    private ChargeBaseDetectListener mChargeBaseDetectListener;
    private SpotDetectListener mSpotDetectListener;
    private RobotPoseDetectListener mRobotPoseDetectListener;
    private RoomListener mRoomListener;
    private Rect mRect;
    /**
     * Current clean plan id from setCurrentCleanPlanId; updateCleanPlan applies a plan's selection
     * only when this is above zero.
     */
    private int mPlanId;

    /**
     * When true, a tap that lands in a room in a mode below CLEAN_MODE_MAP_NAME enables that room
     * in the renderer.
     */
    private boolean mRoomEnableEdit;

    /**
     * Receives the id of the edited area after its delete handle is pressed.
     */
    public interface DeleteVWallRectListener {
        void deleteVWallRect(int id);
    }

    /**
     * Notified on UP after an area drag in wall mode when the renderer's charge base pose update
     * returns true.
     */
    public interface ChargeBaseDetectListener {
        void chargeBaseDetect();
    }

    /**
     * Notified after a tapped spot is accepted by the renderer, or after an area drag in wall mode
     * when the spot pose update returns true.
     */
    public interface SpotDetectListener {
        void spotDetect();
    }

    /**
     * Notified on UP after an area drag in wall mode when the renderer's robot pose update returns
     * true.
     */
    public interface RobotPoseDetectListener {
        void robotPoseDetect();
    }

    /**
     * setSelect receives the toggled room and its new state on each accepted room tap; isMapInit
     * receives the result of every isMapInitialized call.
     */
    public interface RoomListener {
        void setSelect(byte id, boolean select);   // 选中或反选中

        void isMapInit(boolean isInit);

        void clickRoomRect(int[] coords, byte roomId, int event); //点击事件

        //设置模式
        void setModeStatus(int mode);
    }

    /**
     * Configures the surface in the order GLSurfaceView requires: client version and config
     * chooser (8-bit RGBA, 16-bit depth, no stencil) before setRenderer, and setRenderMode after
     * it. Frames are drawn only on requestRender, so each mutator below must ask for a redraw
     * itself. The area overlay stays hidden until updateGlobalMap sees an initialized map.
     */
    public GlobalView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(5, 23, 26));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mScreenResolution = (1 / metrics.xdpi) * 1.8f;
        LogUtils.i("CommonView", "dm.xdpi : " + metrics.xdpi + ", mScreenResolution : " + mScreenResolution);

        mPrePoint = new android.graphics.PointF(0, 0);
        mCurPoint = new android.graphics.PointF(0, 0);

        mPreOnePoint = new android.graphics.PointF(0, 0);
        mPreTwoPoint = new android.graphics.PointF(0, 0);
        mCurOnePoint = new android.graphics.PointF(0, 0);
        mCurTwoPoint = new android.graphics.PointF(0, 0);

        mAngleOnePoint = new android.graphics.PointF(0, 0);
        mAngleTwoPoint = new android.graphics.PointF(0, 0);

        mGlobalDataMd5 = "";
        mHistoryDataMd5 = "";

        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setZOrderOnTop(true);
        setZOrderMediaOverlay(true);
        mRender = new GlobalRender(context);
        setRenderer(mRender);
        setShowArea(false);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        mRender.defaultTransform();
    }

    /**
     * Asks the renderer and also pushes the answer to the room listener, so each call doubles as a
     * notification.
     */
    public  boolean isMapInitialized(){
        boolean isInit = mRender.isMapInitialized();
        if (mRoomListener != null) {
            mRoomListener.isMapInit(isInit);
        }
        return isInit;
    }

    public int getEventMode() {
        return mEventMode;
    }

    /**
     * Dispatches on the unmasked action, so only the second pointer's down (ACTION_POINTER_2_DOWN)
     * starts zooming; any other pointer down or up falls to default and drops back to EVENT_NONE.
     * After the switch every event recomputes the MVP matrix and requests a redraw, and the event
     * is always consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mEventMode = EVENT_DRAG;
                mPrePoint.set(event.getX(), event.getY());
                mFirstPressTimer = event.getEventTime();
                LogUtils.i(TAG, "DOWN->[" + event.getX() + ", " + event.getY() + "]");

                LogUtils.i(TAG, "mIsEdit : " + mIsEdit + " , mCleanMode: " + mCleanMode);

                // Hit tests run in map coordinates from convertPoint and only for a single
                // pointer.
                if (mIsEdit && event.getPointerCount() == 1) {

                    float[] point = mRender.convertPoint(event.getX(), event.getY());

                    if (mCleanMode == GlobalRender.CLEAN_MODE_WALL || mCleanMode == GlobalRender.CLEAN_MODE_AREA || mCleanMode == GlobalRender.CLEAN_MODE_PLAN_WALL) {
                        // isInCircle gives a handle index or -1. The delete handle removes the
                        // area, any other handle starts editing, a miss still starts editing when
                        // detectPressPoint accepts the point, and otherwise area editing ends.
                        int inCircle = mRender.isInCircle(point[0], point[1]);
                        LogUtils.i(TAG, "inInCircle : " + inCircle);

                        if (inCircle == AreaMap.DELETE_INDEX) {
                            // The delete button frees the area and tells the owner, which saves.
                            mRender.setDeleteAreaMap();
                            if (mDeleteVWallRectListener != null) {
                                mDeleteVWallRectListener.deleteVWallRect(mRender.getEditAreaMap().getId());
                            }
                        } else if (inCircle > -1) {
                            mRender.setAreaEdit(true);
                        } else if (detectPressPoint(point[0], point[1])) {
                            mRender.setAreaEdit(true);
                        } else {
                            mRender.setAreaEdit(false);
                        }
                    } else if (mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT) {
                        // A press may hit a divider line, a door line, both or neither. In add
                        // mode a divider hit selects the line and records the room under the
                        // finger, in delete mode a door hit marks that door, and any other press
                        // clears the divider selection unless delete mode is on, which keeps
                        // earlier marks.
                        int lineId = mRender.isInDivideLine(point[0], point[1]);
                        int doorId = mRender.isInDoorLine(point[0], point[1]);
                        Log.i(TAG, "onTouchEvent:  点击 --->>> lineId: " + lineId + " ,doorId " + doorId + " , mEditType: " + mEditType);
                        if (lineId != -1 && mEditType == GlobalRender.TYPE_ADD) {
                            Log.e(TAG, "onTouchEvent: 点击在分割上");
                            mRender.setDividerEdit(true, lineId, doorId);
                            //记录坐标
                            float[] point1 = mRender.convertPoint(event.getX(), event.getY());
                            int selectRoomId = mRender.selectRoomId(point1);
                            mRender.setDividerDownPoint(selectRoomId);
                        } else if (doorId != -1 && mEditType == GlobalRender.TYPE_DEL) {
                            Log.e(TAG, "onTouchEvent: 点击在分割上 TYPE_DEL");
                            mRender.setDeleteDividerLine(true, doorId);
                        } else {
                            Log.e(TAG, "onTouchEvent: 点击在外面");
                            // 点击在外面,上一次选择的消失
                            if (mEditType != GlobalRender.TYPE_DEL) {
                                mRender.setDividerEdit(false, -1, -1);
                            }
                        }
                        requestRender();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                LogUtils.i(TAG, "UP->[" + event.getX() + ", " + event.getY() + "]");
                mSecondPressTimer = event.getEventTime();

                // A single-finger press shorter than 300 ms in spot edit mode places the
                // navigation point at the screen position. spotDetect fires only when drawPoint
                // reports success, but mIsSpotEdit is set either way.
                if (mCleanMode == GlobalRender.CLEAN_MODE_SPOT && mIsEdit) {
                    if (mSecondPressTimer - mFirstPressTimer < 300 && event.getPointerCount() == 1) {
                        boolean sendSuccess = drawPoint(event.getX(), event.getY());
                        mIsSpotEdit = true;
                        if (sendSuccess && mSpotDetectListener != null) {
                            mSpotDetectListener.spotDetect();
                        }
                    }
                } else if (mCleanMode == GlobalRender.CLEAN_MODE_WALL && mIsEdit && mRender.getIsAreaEdit()) {
                    if (mRender.updateRectPose(mRender.getRobotPose()) && mRobotPoseDetectListener != null) {
                        mRobotPoseDetectListener.robotPoseDetect();
                    }
                    if (mRender.updateSpotRectPose(mRender.getSpotPose()) && mSpotDetectListener != null) {
                        mSpotDetectListener.spotDetect();
                    }
                    if (mRender.updateChargeBaseRectPose(mRender.getChargeBasePose()) && mChargeBaseDetectListener != null) {
                        mChargeBaseDetectListener.chargeBaseDetect();
                    }
                } else if (mCleanMode == GlobalRender.CLEAN_MODE_ROOM_EDIT && mIsEdit) {
                    float[] point = mRender.convertPoint(event.getX(), event.getY());
                    int id = mRender.selectRoomId(point);
                    Log.i(TAG, "onTouchEvent: --->>> id: " + id);

                    // Only ids of 10 and above are handled as rooms. setSelectRoom toggles in any
                    // case, but the mode refresh, the selection reset and the grid update run only
                    // when a room listener is set.
                    if (id >= 10) {
                        boolean isSelect = mRender.setSelectRoom();
                        byte roomId = mRender.getRoomId();
                        if (mRoomListener != null) {
                            mRoomListener.setSelect(roomId, isSelect);
                            mRender.setCleanMode(mCleanMode);
                            mRender.resetSelectRoom();
                            mRender.updateGridMap(roomId, isSelect);
                        }
                    }
                } else if (mCleanMode == GlobalRender.CLEAN_MODE_PLAN_SELECT || mCleanMode == GlobalRender.CLEAN_MODE_ROOM_MERGE
                        || (mCleanMode == GlobalRender.CLEAN_MODE_ROOM_EDIT && mIsEdit)
                        || (mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT && mIsEdit)) {
                    float[] point = mRender.convertPoint(event.getX(), event.getY());
                    int id = mRender.selectRoomId(point);
                    Log.i(TAG, "onTouchEvent:  点击房间 --->>> RoomId: " + id);
                    if (id >= 10) {
                        boolean isSelect = mRender.setSelectRoom();
                        byte roomId = mRender.getRoomId();
                        if (mRoomListener != null) {
                            mRoomListener.setSelect(roomId, isSelect);
                            mRender.setCleanMode(mCleanMode);
                            mRender.updateGridMap(roomId, isSelect);
                        }
                    }
                } else if (mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT && mIsEdit) {
                    mRender.setDividerUpPoint(0);
                } else {
                    // With room editing enabled, a tap inside a room in a mode below
                    // CLEAN_MODE_MAP_NAME enables that room.
                    if (mCleanMode < GlobalRender.CLEAN_MODE_MAP_NAME && mRoomEnableEdit) {
                        float[] point = mRender.convertPoint(event.getX(), event.getY());
                        if (mRender.isInRoom(point[0], point[1]) != null) {
                            // 选中当前
                            mRender.setEnableRoom();
                            mRender.getRoomId();
                        }
                    }
                }

                // Clearing the timers and mode ends the gesture, so a MOVE arriving after UP does
                // nothing until the next DOWN.
                mFirstPressTimer = 0;
                mSecondPressTimer = 0;
                mEventMode = EVENT_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                mCurPoint.set(event.getX(), event.getY());
                // Single-finger moves drag the edited area or the selected divider from the
                // previous to the current point in map coordinates, or otherwise pan the view by
                // the screen delta.
                if (mEventMode == EVENT_DRAG) {
                    if (event.getPointerCount() == 1) {
                        if ((mCleanMode == GlobalRender.CLEAN_MODE_AREA
                                || mCleanMode == GlobalRender.CLEAN_MODE_WALL
                                || mCleanMode == GlobalRender.CLEAN_MODE_PLAN_WALL)
                                && mIsEdit && mRender.getIsAreaEdit()) {
                            float[] point = mRender.convertPoint(mPrePoint.x, mPrePoint.y);
                            float[] offsetPoint = mRender.convertPoint(mCurPoint.x, mCurPoint.y);
                            mRender.editAreaMap(point, offsetPoint);
                        } else if (mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT && mIsEdit && mRender.getDividerEdit() && !mIsDelDivider) {
                            float[] point = mRender.convertPoint(mPrePoint.x, mPrePoint.y);
                            float[] offsetPoint = mRender.convertPoint(mCurPoint.x, mCurPoint.y);
                            //记录坐标
                            float[] point1 = mRender.convertPoint(event.getX(), event.getY());
                            int selectRoomId = mRender.selectRoomId(point1);
                            // Uses the header saved by updateGlobalMap, not the one saved by
                            // addDividerLine.
                            mRender.editDividerLine(mMapHeadInfo, selectRoomId, point, offsetPoint);
                        } else {
                            translateView(mCurPoint.x - mPrePoint.x, mCurPoint.y - mPrePoint.y);
                        }
                        mPrePoint.set(mCurPoint.x, mCurPoint.y);
                    }
                } else if (mEventMode == EVENT_ZOOM) {
                    if (event.getPointerCount() == 2) {
                        // Zeroing the first press time keeps the final UP of a pinch from counting
                        // as a spot tap.
                        mFirstPressTimer = 0;
                        mCurOnePoint.set(event.getX(0), event.getY(0));
                        mCurTwoPoint.set(event.getX(1), event.getY(1));

                        // With a divider selected in room split mode, two fingers rotate it by the
                        // change in pointer angle: 30 degrees before and 40 now gives 30 - 40 =
                        // -10.
                        if (mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT && mIsEdit && mRender.getDividerEdit() && !mIsDelDivider) {
                            float preAngle = getPointAngle(mPreOnePoint, mPreTwoPoint);
                            float curAngle = getPointAngle(mCurOnePoint, mCurTwoPoint);
                            float increaseAngle = preAngle - curAngle;
                            mRender.setIncreaseAngle(increaseAngle);
                        } else {
                            scaleView();
                        }
                        // Storing the current pair as the previous one makes each step's ratio and
                        // angle incremental.
                        mPreOnePoint.set(mCurOnePoint.x, mCurOnePoint.y);
                        mPreTwoPoint.set(mCurTwoPoint.x, mCurTwoPoint.y);
                        mNewTouchEvent = true;
                    }
                }
                break;
            // Both pointer positions become the baseline for the first zoom or rotate step.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                mEventMode = EVENT_ZOOM;
                mPreOnePoint.set(event.getX(0), event.getY(0));
                mPreTwoPoint.set(event.getX(1), event.getY(1));

                mAngleOnePoint.set(event.getX(0), event.getY(0));
                mAngleTwoPoint.set(event.getX(1), event.getY(1));
                break;
            default:
                mEventMode = EVENT_NONE;
                break;
        }
        mRender.computeMVP();
        requestRender();
        return true;
    }

    private boolean detectPressPoint(float pX, float pY) {
        return mRender.detectPressPoint(pX, pY);
    }

    /**
     * Unpacks the header into the renderer's grid update and keeps it for divider dragging. The
     * area overlay is switched on once the renderer reports an initialized map, which also
     * notifies the room listener; the overlay is not switched off here when it reports otherwise.
     */
    public void updateGlobalMap(MapHeadInfo mapHeadInfo) {
        int sizeX = mapHeadInfo.getSizeX();
        int sizeY = mapHeadInfo.getSizeY();
        float mapMaxX = mapHeadInfo.getMaxX();
        float mapMaxY = mapHeadInfo.getMaxY();
        float mapMinX = mapHeadInfo.getMinX();
        float mapMinY = mapHeadInfo.getMinY();
        float resolution = mapHeadInfo.getResolution();
        byte[] map = mapHeadInfo.getMap();
        mMapHeadInfo = mapHeadInfo;
        mRender.updateGlobalMap(sizeX, sizeY, mapMaxX, mapMaxY, mapMinX, mapMinY, resolution, map);
        if (isMapInitialized()) {
            setShowArea(true);
        }
        requestRender();
    }

    /**
     * Forwards without requesting a redraw; the path appears on the next render.
     */
    public void updateHistoryPath(List<HistoryPoseInfo> poseList) {
        mRender.updateHistoryPath(poseList);
    }

    public void updateChain(List<CleanRoomChain.ChainPoint> list) {
        mRender.updateChain(list);
        requestRender();
    }

    /**
     * Ignored after the user tapped a spot in spot edit mode, until setCleanMode(int, boolean)
     * clears mIsSpotEdit. Only x and y are filled; the third slot stays 0.
     */
    public void updateNavigationPose(SpotInfo spotInfo) {
        if (mIsSpotEdit) {
            return;
        }

        float[] navigation = new float[3];
        navigation[0] = spotInfo.getPoseX();
        navigation[1] = spotInfo.getPoseY();

        mRender.updateNavigationPoint(navigation);
        requestRender();
    }

    public void updateRobot(RobotPoseInfo rpi) {
        updateRobotPosition(rpi);
        requestRender();
    }

    public void updateRobotPosition(RobotPoseInfo pi) {
        LogUtils.i(TAG, "updateRobotPosition -> RobotPoseInfo : " + pi);
        // One array feeds two renderer calls. Slot 2 holds the heading for the position update and
        // is then overwritten with the update value for the cover map, so these lines must keep
        // this order.
        float[] data = new float[3];
        data[0] = pi.getPoseX();
        data[1] = pi.getPoseY();
        data[2] = pi.getPosePhi();
        mRender.updateRobotPosition(data);
        data[2] = pi.getUpdate();
        mRender.updateCoverMap(data);
    }

    public void updateChargePosition(byte[] data) {
        // Copies the bytes into a direct buffer in native byte order and rewinds it to position 0,
        // so RobotChargeInfo parses from the first byte.
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
        buffer.put(data).position(0);

        RobotChargeInfo chargeInfo = new RobotChargeInfo(buffer);
        updateChargePosition(chargeInfo);
        requestRender();
    }

    public void updateChargePosition(RobotChargeInfo chargeInfo) {
        LogUtils.i(TAG, "updateChargePosition -> RobotChargeInfo : " + chargeInfo);
        // A null info returns without touching the renderer.
        if (chargeInfo == null) {
            return;
        }
        float[] data = new float[3];
        data[0] = chargeInfo.getPoseX();
        data[1] = chargeInfo.getPoseY();
        data[2] = chargeInfo.getPosePhi();
        mRender.updateChargePosition(data);
    }

    /**
     * Pushes the plan's room list, then, when a plan id above zero is set, applies only the first
     * plan with that id: its room selection, the ids of rooms with clean type 1 for the grid map,
     * and the clean types copied onto the room list. Only in map edit or plan select mode are that
     * plan's walls also loaded as clean plan areas. A null room list or an empty plan list stops
     * early.
     */
    public void updateCleanPlan(CleanPlanInfo info) {
        if (info == null) {
            return;
        }
        List<CleanPlanInfo.CleanRoom> list = info.getCleanRoomList();
        LogUtils.i(TAG, "updateCleanPlan :  ,mPlanId= " + mPlanId + " ,roomList = " + list);

        if (list == null) {
            return;
        }
        mRender.updateCleanPlan(list);
        List<CleanPlanInfo.RoomCleanPlan> planList;
        List<Byte> selectList;
        if (mPlanId > 0) {
            if (info == null) {
                return;
            }
            planList = info.getRoomCleanPlanList();
            if (planList == null || planList.isEmpty()) {
                return;
            }
            selectList = new ArrayList<>();
            for (CleanPlanInfo.RoomCleanPlan plan : planList) {
                if (mPlanId == plan.getRoomCleanPlanId()) {
                    List<CleanPlanInfo.RoomCleanPlan.CleanRoomInfo> cleanRoomList = plan.getCleanRoomList();

                    mRender.updateCleanPlanSelect(plan.getCleanRoomList());

                    // Example: room 11 with type 1 and room 12 with type 0 give selectList [11].
                    for (CleanPlanInfo.RoomCleanPlan.CleanRoomInfo roomInfo : cleanRoomList) {
                        if (roomInfo.getCleanType() == 1) {
                            selectList.add(roomInfo.getRoomId());
                        }
                    }

                    mRender.updateGridMap(selectList, mPlanId);
                    updateInfoSelect(list, plan.getCleanRoomList());

                    if (mCleanMode != GlobalRender.CLEAN_MODE_MAP_EDIT && mCleanMode != GlobalRender.CLEAN_MODE_PLAN_SELECT) {
                        break;
                    }
                    AreaListInfo wallList = plan.getWallListInfo();
                    updateAreaData(true, wallList);
                    break;
                }
            }
        }
    }

    /**
     * For each room, every plan entry with the same id overwrites its clean state, so the last
     * duplicate wins; rooms missing from the plan keep their state.
     */
    private void updateInfoSelect(List<CleanPlanInfo.CleanRoom> list, List<CleanPlanInfo.RoomCleanPlan.CleanRoomInfo> selectList) {
        for (CleanPlanInfo.CleanRoom room : list) {
            for (CleanPlanInfo.RoomCleanPlan.CleanRoomInfo roomInfo : selectList) {
                if (room.getRoomId() == roomInfo.getRoomId()) {
                    room.setCleanState(roomInfo.getCleanType());
                }
            }
        }
    }

    public void updateGridMap(List<Byte> selectList, int planId) {
        mRender.updateGridMap(selectList, planId);
    }

    /**
     * Clears the areas and both digests and redraws; clearMd5 clears only the digests.
     */
    public void resetMap() {
        LogUtils.i(TAG, "resetMap");
        mRender.clearAreaMap();
        mGlobalDataMd5 = "";
        mHistoryDataMd5 = "";
        requestRender();
    }

    public void resetChainMap() {
        mRender.resetChainMap();
        requestRender();
    }

    public void resetDividerLine() {
        mRender.resetDividerLine();
        requestRender();
    }


    public void clearMd5() {
        LogUtils.i(TAG, "clearMd5");
        mGlobalDataMd5 = "";
        mHistoryDataMd5 = "";
    }

    /**
     * Changes only the mode; the edit flag, the spot lock and area editing are kept.
     */
    public void setCleanMode(int mode) {
        this.mCleanMode = mode;
        mRender.setCleanMode(mode);
        requestRender();
    }

    /**
     * Besides the mode, resets the edit flag, the spot lock and any area editing in the renderer.
     */
    public void setCleanMode(int cleanMode, boolean isEdit) {
        LogUtils.i(TAG, "setCleanMode : " + cleanMode + ", isEdit : " + isEdit);
        this.mCleanMode = cleanMode;
        this.mIsEdit = isEdit;
        this.mIsSpotEdit = false;
        mRender.setCleanMode(cleanMode);
        mRender.setEdit(isEdit);
        mRender.setAreaEdit(false);
        requestRender();
    }

    public int getCleanMode() {
        return mCleanMode;
    }

    public boolean getIsEdit() {
        return mIsEdit;
    }

    public boolean isChangeArea() {
        return mRender.isChangeArea();
    }

    public void restoreArea() {
        mRender.restoreArea();
        requestRender();
    }

    public void setAreaEdit(boolean isAreaEdit) {
        mRender.setAreaEdit(isAreaEdit);
        requestRender();
    }

    public void setShowArea(boolean isShow) {
        mRender.setShowArea(isShow);
    }

    public boolean isShowArea() {
        return mRender.isShowArea();
    }

    public Vector<float[]> getAreaData() {
        // Ends any area editing in the renderer and redraws before the area data is read.
        mRender.clearAreaMapEdit();
        requestRender();
        return mRender.getAreaData();
    }

    public List<AreaByteInfo> getAreaByteInfo() {
        return mRender.getAreaByteInfo();
    }

    public void setVWallResult(boolean isValid) {
        mRender.setVWallResult(isValid);
        requestRender();
    }

    public void clearAreaMap() {
        mRender.clearAreaMap();
        requestRender();
    }

    public void clearNavigationPose() {
        mRender.clearNavigationPose();
        requestRender();
    }

    public int getAreaNumber(boolean isWall) {
        return mRender.getAreaNumber(isWall);
    }

    public float[] getSettingNavigationPose() {
        return mRender.getSettingNavigationPose();
    }

    protected boolean drawPoint(float x, float y) {
        // Passes the raw screen position, not map coordinates; onTouchEvent notifies the spot
        // listener only when the result is true.
        boolean result = mRender.coverNavigationPoint(x, y);
        requestRender();
        return result;
    }

    public void addAreaRect(boolean setAreaRect, int id) {
        mRender.addAreaRect(setAreaRect, id);
        requestRender();
    }


    /**
     * Stores the header for the five-int overload and forces edit mode on. When isEdit is true and
     * the renderer has a valid area, a divider is added at that area's first two values; that same
     * point comes back in view pixels, or null when there is no valid area.
     */
    public int[] addDividerLine(MapHeadInfo info, boolean isEdit) {
        float[] point = mRender.getValidArea();
        if (isEdit && point != null) {
            mRender.addDividerLine(point[0], point[1]);
        }

        this.info = info;
        mIsEdit = true;
        mIsAddDivider = isEdit;
        requestRender();


        if (point == null) return null;

        return mRender.glPointToViewPoint(point[0], point[1]);
    }


    public void setDeleteDividerLine(boolean isDel) {
        mIsDelDivider = isDel;
    }

    public void setEditType(int editType) {
        this.mEditType = editType;
    }

    public void deleteDividerLine() {
        mRender.deleteDividerLine();
        requestRender();
    }

    public List<DividerLine> getDividerLineList() {
        return mRender.getDividerLineList();
    }

    public List<DividerLine> getDoorLineList() {
        return mRender.getDoorLineList();
    }

    public List<Integer> getDeleteDoorIdList() {
        return mRender.getDeleteDoorIdList();
    }

    public void resetDivideLine() {
        mRender.resetDivideLine();
        requestRender();
    }

    /***
     * 绘制新增分割线
     * @param startX
     * @param startY
     * @param endX
     * @param endY
     * @param roomId
     */
    public void addDividerLine(int startX, int startY, int endX, int endY, int roomId) {
        // Reads the header stored by addDividerLine(MapHeadInfo, boolean), which must have been
        // called with a non-null header first.
        mRender.addDividerLine(info, info.getMap(), info.getSizeX(), info.getSizeY(), startX, startY, endX, endY, roomId);
        requestRender();
    }

    public void addDividerLine(float centerX, float centerY) {
        mRender.addDividerLine(centerX, centerY);
        requestRender();
    }

    public void setRoomText(String name) {
        mRender.setRoomText(name);
        requestRender();
    }

    public List<RoomTexture> getRoomTextList() {
        return mRender.getRoomTextList();
    }

    public void resetRoomText(int id, String name) {
        mRender.resetRoomText(id, name);
        requestRender();
    }

    /**
     * Flattens each area's x and y arrays into one interleaved array, so count 3 gives [x0, y0,
     * x1, y1, x2, y2]. The three vectors stay index-aligned with one entry per area, each x and y
     * array must hold at least count values, and areaCount is passed on as given rather than
     * recounted.
     */
    public void updateAreaData(boolean isCleanPlanArea, AreaListInfo areaListInfo) {
        int areaCount = areaListInfo.getAreaCount();
        List<AreaListInfo.AreaDataInfo> areaInfoList = areaListInfo.getAreaInfoList();
        Vector<Integer> idList = new Vector<>();
        Vector<Integer> typeList = new Vector<>();
        Vector<float[]> valueList = new Vector<>();
        for (AreaListInfo.AreaDataInfo info : areaInfoList) {
            int id = info.getId();
            int type = info.getType();
            int count = info.getCount();
            float[] x = info.getX();
            float[] y = info.getY();

            float[] value = new float[count * 2];
            for (int i = 0; i < count; i++) {
                value[2 * i] = x[i];
                value[2 * i + 1] = y[i];
            }
            idList.add(id);
            typeList.add(type);
            valueList.add(value);
        }
        updateAreaData(isCleanPlanArea, areaCount, idList, typeList, valueList);
    }

    public void updateAreaData(boolean isPath, int areaCount, Vector<Integer> idList,
                               Vector<Integer> typeList, Vector<float[]> valueList) {
        mRender.updateAreaData(isPath, areaCount, idList, typeList, valueList);
        requestRender();
    }

    public void changeRoom(byte roomId, List<CleanPlanInfo.CleanRoom> list) {
        mRender.changeRoom(roomId, list);
        requestRender();
    }

    /**
     * Euclidean distance: (0, 0) to (3, 4) gives 5.
     */
    protected float getPointDistance(android.graphics.PointF firstPoint,
                                     android.graphics.PointF secondPoint) {
        return (float) Math.sqrt(Math.pow(firstPoint.x - secondPoint.x, 2)
                + Math.pow(firstPoint.y - secondPoint.y, 2));
    }

    /**
     * Direction from the second point to the first in degrees, within -90 to below 270. A gap of
     * (10, 10) gives atan(1) = 45, a gap of (-10, 10) gives atan(-1) + 180 = 135, and a vertical
     * gap gives 90 or -90, or 0 when the points coincide.
     */
    protected float getPointAngle(android.graphics.PointF firstPoint, android.graphics.PointF secondPoint) {
        float angle = 0;
        float xGap = firstPoint.x - secondPoint.x;
        float yGap = firstPoint.y - secondPoint.y;
        if (xGap == 0) {
            if (yGap > 0) {
                angle = 90;
            } else if (yGap < 0) {
                angle = -90;
            } else {
                angle = 0;
            }
            return angle;
        } else if (xGap > 0) {
            angle = (float) (Math.atan(yGap / xGap) * 180 / Math.PI);
        } else {
            angle = (float) (Math.atan(yGap / xGap) * 180 / Math.PI + 180);
        }

        return angle;
    }

    /**
     * Midpoint of the two points, returned as a new PointF.
     */
    protected android.graphics.PointF getCenterPoint(android.graphics.PointF firstPoint, android.graphics.PointF secondPoint) {
        return new android.graphics.PointF((firstPoint.x + secondPoint.x) / 2, (firstPoint.y + secondPoint.y) / 2);
    }

    /**
     * Animates the view to fit the renderer's valid area, or back to the origin at scale 1.6 when
     * there is none. The fitted scale is the view diagonal inset by 10% of the width on each side,
     * divided by the area's on-screen diagonal and clamped: in a 1000 x 800 view the margin is
     * 100, the diagonal from (100, 100) to (900, 700) is 1000, so a 400 pixel area diagonal gives
     * 2.5.
     */
    public void reLocation() {
        LogUtils.i(TAG, "reLocation start");
        float scalePose = 0.5f;
        float[] pose = mRender.getValidArea();
        if (pose == null) {
            pose = new float[4];
            pose[0] = 0;
            pose[1] = 0;
            pose[2] = 0;
            pose[3] = 0;
            scalePose = 1.6f;
        } else {
            LogUtils.i(TAG, "reLocation -> pose : " + Arrays.toString(pose));

            float[] validArea = mRender.getValidAreaSide();
            if (validArea == null) {
                validArea = new float[4];
                validArea[0] = 0;
                validArea[1] = 0;
                validArea[2] = 0;
                validArea[3] = 0;
            }


            int[] p0 = mRender.glPointToViewPoint(validArea[0], validArea[1]);
            int[] p1 = mRender.glPointToViewPoint(validArea[2], validArea[3]);
            float mapDistance = getPointDistance(new android.graphics.PointF(p0[0], p0[1]), new android.graphics.PointF(p1[0], p1[1]));

            // 视图四周留出的边距
            float margin = GlobalRender.mWidth * 0.1f;
            float viewDistance = getPointDistance(new android.graphics.PointF(margin, margin),
                    new android.graphics.PointF(GlobalRender.mWidth - margin, GlobalRender.mHeight - margin));

            float scale = viewDistance / mapDistance;
            Log.i(TAG, "reLocation:    scale: " + scale);
            if (scale > MAX_SCALE) {
                scale = MAX_SCALE;
            }
            if (scale < MIN_SCALE) {
                scale = MIN_SCALE;
            }
            scalePose = scale;
        }
        // The target translation is the negated first two area values, times the chosen scale and
        // divided by mScreenResolution to go from map units to view units.
        translateAnimation(-pose[0] * scalePose / mScreenResolution, -pose[1] * scalePose / mScreenResolution, scalePose);
    }


    /**
     * Runs a 350 ms view animation from the renderer's current translation, scale and angle to the
     * targets, bringing the angle back to 0. Each frame sets target + (start - target) * (1 - t):
     * start X 100, target 0 and t 0.25 give 75. Returns at once when everything already matches.
     */
    public void translateAnimation(final float translateX, final float translateY, final float scale) {
        final float X = mRender.getTranslateX();
        final float Y = mRender.getTranslateY();
        final float scalePose = mRender.getScale();
        final float angle = mRender.getAngle();
        LogUtils.i(TAG, "reLocation -> X : " + X + ", Y : " + Y);

        if (X == translateX && Y == translateY && scalePose == scale && angle == 0) {
            return;
        }

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                mRender.setTranslateX(translateX + (X - translateX) * (1.0f - interpolatedTime));
                mRender.setTranslateY(translateY + (Y - translateY) * (1.0f - interpolatedTime));

                mRender.setScale(scale + (scalePose - scale) * (1.0f - interpolatedTime));

                mRender.setAngle(angle * (1.0f - interpolatedTime));

                mRender.computeMVP();
                requestRender();
            }
        };
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(350);
        animation.setRepeatCount(0);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    /**
     * Scales by the square root of the finger distance ratio, which softens the pinch: fingers
     * going from 100 to 144 pixels apart give factor 1.44 and root 1.2, so scale 2.0 becomes 2.4
     * before clamping. A zero result is not applied.
     */
    protected void scaleView() {
        float lastDistance = getPointDistance(mPreOnePoint, mPreTwoPoint);
        float curDistance = getPointDistance(mCurOnePoint, mCurTwoPoint);
        float factor = curDistance / lastDistance;
        float nowScalePose = mRender.getScale() * (float) Math.sqrt(factor);
        if (0 != nowScalePose) {
            mRender.setScale(nowScalePose);
        }
        if (mRender.getScale() > MAX_SCALE) {
            mRender.setScale(MAX_SCALE);
        }
        if (mRender.getScale() < MIN_SCALE) {
            mRender.setScale(MIN_SCALE);
        }
    }

    /**
     * Pans by a third of the finger offset, subtracting Y so the render's Y axis runs opposite to
     * the view's. The whole step is rejected when it would push the area's on-screen box past a
     * view edge by more than 5% of the box size: an area spanning x 200 to 600 allows a leftward
     * step of at most 600 - 400 * 0.05 = 580.
     */
    protected void translateView(float offsetX, float offsetY) {
        float[] validArea = mRender.getValidAreaSide();
        if (validArea == null) {
            validArea = new float[4];
            validArea[0] = 0;
            validArea[1] = 0;
            validArea[2] = 0;
            validArea[3] = 0;
        }

        int[] lineX0 = mRender.glPointToViewPoint(validArea[0], validArea[1]);// 左
        int[] lineX1 = mRender.glPointToViewPoint(validArea[2], validArea[3]);// 右

        float moveX = mRender.getTranslateX();
        float moveY = mRender.getTranslateY();
        float stepX = offsetX / 3;
        float stepY = offsetY / 3;
        float drawX = moveX + stepX;
        float drawY = moveY - stepY;

        if (stepX < 0 && Math.abs(stepX) > lineX1[0] - (lineX1[0] - lineX0[0]) * 0.05) {
            return;
        }
        if (stepX > 0 && Math.abs(stepX) > GlobalRender.mWidth - lineX0[0] - (lineX1[0] - lineX0[0]) * 0.05) {
            return;
        }
        if (stepY < 0 && Math.abs(-stepY) > lineX1[1] - (lineX1[1] - lineX0[1]) * 0.05) {
            return;
        }
        if (stepY > 0 && Math.abs(-stepY) > GlobalRender.mHeight - lineX0[1] - (lineX1[1] - lineX0[1]) * 0.05) {
            return;
        }

        mRender.setTranslateX(drawX);
        mRender.setTranslateY(drawY);
    }

    /**
     * Projects the four corners of the valid-area box to view pixels and checks them with
     * isMapPointInside; with no valid area all four corners are the projection of (0, 0).
     */
    private boolean checkMapIsInScreen() {
        float[] validArea = mRender.getValidAreaSide();
        if (validArea == null) {
            validArea = new float[4];
            validArea[0] = 0;
            validArea[1] = 0;
            validArea[2] = 0;
            validArea[3] = 0;
        }
        int[] p0 = mRender.glPointToViewPoint(validArea[0], validArea[1]);
        int[] p1 = mRender.glPointToViewPoint(validArea[0], validArea[3]);
        int[] p2 = mRender.glPointToViewPoint(validArea[2], validArea[3]);
        int[] p3 = mRender.glPointToViewPoint(validArea[2], validArea[1]);
        Log.i(TAG, "  isMapPointInside:--->>>  " + (p2[0] - p0[0]) + "， " + (p2[1] - p0[1]));
        return isMapPointInside(p0, p1, p2, p3);
    }

    /***
     * 校验界限
     */
    public boolean isMapPointInside(int[] p0, int[] p1, int[] p2, int[] p3) {
        // True only when all four points lie within 0..width and 0..height of the view. Each
        // coordinate is compared with its matching view corner in s0 over one width or height,
        // which reduces to those bounds; in a 1000 x 800 view a corner at (1010, 50) fails.
        int[] currentPoint = new int[8];
        currentPoint[0] = p0[0];
        currentPoint[1] = p0[1];
        currentPoint[2] = p1[0];
        currentPoint[3] = p1[1];
        currentPoint[4] = p2[0];
        currentPoint[5] = p2[1];
        currentPoint[6] = p3[0];
        currentPoint[7] = p3[1];

        Log.i(TAG, "  isMapPointInside: " + Arrays.toString(currentPoint));
        int width = GlobalRender.mWidth;
        int height = GlobalRender.mHeight;
        // 以上下左右做判断
        int[] s0 = new int[8];
        s0[0] = +0;
        s0[1] = 0;
        s0[2] = +0;
        s0[3] = +height;
        s0[4] = +width;
        s0[5] = +height;
        s0[6] = +width;
        s0[7] = +0;
        Log.i(TAG, "  isMapPointInside: s0  " + Arrays.toString(s0));

        if (currentPoint[0] >= s0[0] && currentPoint[0] <= s0[0] + width
                && currentPoint[1] >= s0[1] && currentPoint[1] <= s0[1] + height
                && currentPoint[2] >= s0[2] && currentPoint[2] <= s0[2] + width
                && currentPoint[3] <= s0[3] && currentPoint[3] >= s0[3] - height
                && currentPoint[4] <= s0[4] && currentPoint[4] >= s0[4] - width
                && currentPoint[5] <= s0[5] && currentPoint[5] >= s0[5] - height
                && currentPoint[6] <= s0[6] && currentPoint[6] >= s0[6] - width
                && currentPoint[7] >= s0[7] && currentPoint[7] <= s0[7] + height
        ) {
            return true;
        } else {
            Log.e(TAG, "translateView: " + mRender.getTranslateX() + " ,Y " + mRender.getTranslateY());
            return false;
        }
    }


    /***
     * 删除地图
     */
    public void setDeleteAreaMap(){
        // Removes the edited area in the renderer and redraws; unlike the delete handle in
        // onTouchEvent, it does not notify the delete listener.
        mRender.setDeleteAreaMap();
        requestRender();
    }
    public float[] convertDrawPoint(float x, float y) {
        return mRender.convertDrawPoint(x, y);

    }

    public float[] mapPointToViewPointExt(float x, float y) {
        return mRender.glPointToViewPointExt(x, y);
    }

    public void resetSelectRoom() {
        mRender.resetSelectRoom();
    }

    public void setRobotPoseDetectListener(RobotPoseDetectListener listener) {
        mRobotPoseDetectListener = listener;
    }

    public void setSpotDetectListener(SpotDetectListener listener) {
        mSpotDetectListener = listener;
    }

    public void setChargeBaseDetectListener(ChargeBaseDetectListener listener) {
        mChargeBaseDetectListener = listener;
    }

    public void setDeleteVWallRectListener(DeleteVWallRectListener listener) {
        mDeleteVWallRectListener = listener;
    }

    public void setMapDataParseListener(MapDataParseListener listener) {
        mMapDataParseListener = listener;
    }

    public void setRoomListener(RoomListener roomListener) {
        this.mRoomListener = roomListener;
    }

    /**
     * Keeps the id for updateCleanPlan and hands it to the renderer without redrawing.
     */
    public void setCurrentCleanPlanId(int id) {
        LogUtils.i(TAG, "setCurrentCleanPlanId : " + id);
        mPlanId = id;
        mRender.setCurrentCleanPlanId(id);
    }

    /**
     * 修改选中房间编辑状态
     * @param isEdit
     */
    public void setRoomEnableEdit(boolean isEdit) {
        this.mRoomEnableEdit = isEdit;
    }

    private void updateRoomEnable() {
    }

    public void onDestroy() {
        LogUtils.i(TAG, "onDestroy");

        // Clears every listener before releasing the renderer; nothing happens when no renderer
        // exists.
        if (mRender != null) {
            setMapDataParseListener(null);
            setRobotPoseDetectListener(null);
            setSpotDetectListener(null);
            setChargeBaseDetectListener(null);
            setDeleteVWallRectListener(null);
            setRoomListener(null);

            mRender.onDestroy();
        }

    }

    /**
     * Header saved by addDividerLine(MapHeadInfo, boolean) and read by the five-int
     * addDividerLine.
     */
    MapHeadInfo info;
    /**
     * Header saved by updateGlobalMap and passed to editDividerLine while a divider is dragged.
     */
    private MapHeadInfo mMapHeadInfo;


    /**
     * @param v 判断view是否被其他view覆盖。true：被覆盖或不完全可见，false：完全可见
     * @return boolean
     */
    public boolean isViewCovered(final View v) {
        // Treats v as covered when its global visible rectangle is smaller than its measured size,
        // when any ancestor is not VISIBLE, or when a later sibling of v or of one of its
        // ancestors, which draws above it in default order, intersects v's visible rectangle.
        Rect currentViewRect = new Rect();
        boolean currentVisible = v.getGlobalVisibleRect(currentViewRect);
        boolean heightVisible = currentViewRect.bottom - currentViewRect.top >= v.getMeasuredHeight();
        boolean widthVisible = currentViewRect.right - currentViewRect.left >= v.getMeasuredWidth();
        boolean totalViewVisible = currentVisible && heightVisible && widthVisible;
        if (!totalViewVisible) {
            return true;
        }

        View current = v;
        while (current.getParent() instanceof ViewGroup) {
            ViewGroup currentParent = (ViewGroup) current.getParent();
            if (currentParent.getVisibility() != VISIBLE) {
                return true;
            }
            // Only children after current are compared, and always against v's own rectangle
            // rather than current's.
            int start = indexOfViewInParent(current, currentParent);
            for (int i = start + 1; i < currentParent.getChildCount(); i++) {
                Rect viewRect = new Rect();
                v.getGlobalVisibleRect(viewRect);
                View view = currentParent.getChildAt(i);
                Rect otherViewRect = new Rect();
                view.getGlobalVisibleRect(otherViewRect);
                if (Rect.intersects(viewRect, otherViewRect)) {
                    return true;
                }
            }
            current = currentParent;
        }
        return false;
    }

    /**
     * @param child  判断this在parent中的位置。
     * @param parent 被that包含的parent
     * @return child在parent中的下标，找不到时为子view数量
     */
    private int indexOfViewInParent(View child, ViewGroup parent) {
        // Returns the child count when child is not a direct child, so isViewCovered then checks
        // no siblings at that level.
        int index;
        for (index = 0; index < parent.getChildCount(); index++) {
            if (parent.getChildAt(index) == child) {
                break;
            }
        }
        return index;
    }
}
