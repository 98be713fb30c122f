/*
 * Displays a robot cleaning map on an OpenGL ES 2.0 surface and turns touch gestures into panning,
 * pinch zoom and map edits. It passes map, robot, charger, plan, area and divider data to a
 * GlobalRender2 renderer, which holds the drawn state. Drawing happens only on demand, so methods
 * that change the renderer call requestRender afterwards. onTouchEvent works as a small state
 * machine: a first finger starts a drag, a second finger switches to zoom, and lifting the finger
 * picks a tap action from mCleanMode and mIsEdit, which setCleanMode must set beforehand. Edit
 * results go back to callers through the listener interfaces declared here.
 */
package com.dorrorix.v2.map;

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
import com.dorrorix.v2.common.BitmapReadyCallback;
import com.dorrorix.v2.glview.MapDataParseListener;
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

public class GlobalView2 extends GLSurfaceView implements SurfaceHolder.Callback
{
    private static final String TAG = "RobotM/GlobalView";
    
    // 窗口缩放比例
    public static float mScreenResolution;
    /**
     * Bounds that scaleView applies after each pinch step; a computed scale outside 0.5 to 5.5 is
     * set to the nearer bound.
     */
    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 5.5f;
    
    // 触屏事件模式
    public static final int EVENT_NONE = 0;
    /**
     * The gesture modes are only ever compared with ==, so a gesture is in exactly one of these
     * modes at a time, even though the values are distinct bits.
     */
    public static final int EVENT_DRAG = 1;
    public static final int EVENT_ZOOM = 1 << 1;  
    // 触屏事件标志
    public int mEventMode= EVENT_NONE;
    // 触屏手指按下时间
    private long mFirstPressTimer=0;
    /**
     * Both timers hold MotionEvent event times in milliseconds. ACTION_UP in spot mode counts a
     * gesture as a tap only when the gap between them is under 300 ms.
     */
    private long mSecondPressTimer=0;
    
    // 清扫模式
    private int mCleanMode;
    
    // 渲染器
    private GlobalRender2 mRender;
    
    // 编辑标志
    private boolean mIsEdit = false;
    /**
     * Set after a tap in spot edit mode; while true, updateNavigationPose ignores spot data from
     * outside. Only setCleanMode(int, boolean) clears it.
     */
    private boolean mIsSpotEdit = false;

    // 分割线相关
    private boolean mIsAddDivider = false;
    /**
     * When true, move events leave a selected divider line in place even if divider editing is
     * active, so the finger pans or zooms the map instead.
     */
    private boolean mIsDelDivider=false;
    /**
     * Compared with GlobalRender.TYPE_ADD and TYPE_DEL when a finger goes down in room split mode
     * to choose between dragging a divider line and marking a door line for deletion.
     */
    private int mEditType = 0;
    
    // 手指接触点
    private PointF mPrePoint;
    /**
     * Last and current single-finger screen positions; the drag code moves the map by their
     * difference and then copies current into previous.
     */
    private PointF mCurPoint;
    private PointF mPreOnePoint;
    /**
     * Previous and current positions of the two pinch fingers, by pointer index 0 and 1; they
     * supply both the distance ratio for zoom and the angle change for rotating a divider.
     */
    private PointF mPreTwoPoint;
    private PointF mCurOnePoint;
    private PointF mCurTwoPoint;
    
    // 双指距离和角度
    private PointF mAngleOnePoint;
    private PointF mAngleTwoPoint;
    
    // 新的触屏事件标志
    public static boolean mNewTouchEvent;
    // 记录上次地图交互MD5值
    private String mGlobalDataMd5;
    /**
     * Both digests are reset together by resetMap and clearMd5.
     */
    private String mHistoryDataMd5;
    
    public static final int DIRECTION_DOWN = 0;
    public static final int DIRECTION_UP = 1;
    
    // 回调接口实例
    private RobotPoseDetectListener mRobotPoseDetectListener;
    private SpotDetectListener mSpotDetectListener;
    private ChargeBaseDetectListener mChargeBaseDetectListener;
    private DeleteVWallRectListener mDeleteVWallRectListener;
    private MapDataParseListener mMapDataParseListener;
    /**
     * Together with a clean mode numerically below CLEAN_MODE_MAP_NAME, this lets a finger lift
     * inside a room enable that room.
     */
    private boolean mRoomEnableEdit;
    /**
     * A positive value makes updateCleanPlan look for the room plan with this id and apply its
     * selection, room states and walls.
     */
    private int mPlanId;
    private RoomListener mRoomListener;
    /**
     * Header from the last updateGlobalMap call; a divider drag in split mode passes it to
     * editDividerLine.
     */
    private MapHeadInfo mMapHeadInfo;
    /**
     * Header stored by addDividerLine(MapHeadInfo, boolean). addDividerLine(int, int, int, int,
     * int) reads its map and sizes, so that overload needs the header set first.
     */
    MapHeadInfo info;
    /**
     * Sets up the surface in the order GLSurfaceView requires. The EGL client version and config
     * chooser are set before setRenderer, and the render mode after it. setShowArea and
     * defaultTransform then act on the freshly created renderer.
     */
    public GlobalView2(Context context)
    {
        super(context);
        setBackgroundColor(Color.rgb(5, 23, 26));

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Screen resolution is 1.8 divided by the horizontal dpi; for example xdpi 320 gives 1/320
        // = 0.003125, times 1.8 = 0.005625. The field is static, so the most recently built view
        // sets it for every instance.
        mScreenResolution = 1.0f / dm.xdpi;

        mScreenResolution *= 1.8f;


        LogUtils.i("CommonView", "dm.xdpi : " + dm.xdpi + ", mScreenResolution : " + mScreenResolution);
        mPrePoint = new PointF(0.0f, 0.0f);
        mCurPoint = new PointF(0.0f, 0.0f);
        mPreOnePoint = new PointF(0.0f, 0.0f);
        mPreTwoPoint = new PointF(0.0f, 0.0f);
        mCurOnePoint = new PointF(0.0f, 0.0f);
        mCurTwoPoint = new PointF(0.0f, 0.0f);

        mAngleOnePoint = new PointF(0.0f, 0.0f);
        mAngleTwoPoint = new PointF(0.0f, 0.0f);
        
        // Digests start empty, like after resetMap.
        mGlobalDataMd5 = "";
        mHistoryDataMd5 = "";
        // 设置为OpenGL ES 2.0版
        this.setEGLContextClientVersion(2);

        // 设置  RGB 值及深度值
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 0); 

        // 将 OpenGL 场景置于窗口最上层
        setZOrderOnTop(true);
        setZOrderMediaOverlay(true);

        // 创建GlobalRender2实例
        mRender = new GlobalRender2(context);

        // 设置渲染器
        this.setRenderer(mRender);

        // 设置初始化地图显示状态(必须在初始化渲染器之后)
        setShowArea(false);

        // 设置渲染模式
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
        mRender.defaultTransform();
    }
    /**
     * 地图初始化状态
     */
    public boolean isMapInitialized(){
        boolean initFlag = mRender.isMapInitialized();
        if (mRoomListener!=null) mRoomListener.isMapInit(initFlag);
        return initFlag;
    }

    public int getEventMode() {
        return mEventMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // getAction is not masked. The second finger going down matches the ACTION_POINTER_2_DOWN
        // case, while any other pointer change, such as a finger lifting during a pinch or a third
        // finger, falls to the default case and ends the gesture.
        switch (event.getAction()) 
        {
            // 单指按下并拖动移动地图
            case MotionEvent.ACTION_DOWN:
                // Every new touch starts as a drag and records its start time, which ACTION_UP
                // uses for tap detection.
                mEventMode = EVENT_DRAG;
                mPrePoint.set(event.getX(), event.getY());

                mFirstPressTimer = event.getEventTime();
                
                LogUtils.i(TAG, "DOWN->" + "[" + event.getX() + ", " + event.getY() + "]");
                LogUtils.i(TAG, "mIsEdit : " + mIsEdit + " , mCleanMode: " + mCleanMode);


                // 编辑态下改变地图上元素的位置
                if(mIsEdit && (event.getPointerCount() == 1))
                {
                    // Hit tests below work in map coordinates, so the screen point is converted
                    // once.
                    float[] point = mRender.convertPoint(event.getX(), event.getY());
                    // 区域编辑模式
                    if (mCleanMode == GlobalRender.CLEAN_MODE_WALL
                            || mCleanMode == GlobalRender.CLEAN_MODE_AREA
                            || mCleanMode == GlobalRender.CLEAN_MODE_PLAN_WALL) {
                        // A result above -1 means the press is on an area handle circle; otherwise
                        // detectPressPoint checks the area body. The area edit flag set here
                        // decides whether later moves reshape an area or pan the map.
                        int id = mRender.isInCircle(point[0], point[1]);
                        LogUtils.i(TAG, "inInCircle : " + id);


                        if (id > -1) {
                            mRender.setAreaEdit(true);
                        } else {
                            if (detectPressPoint(point[0], point[1])) {
                                mRender.setAreaEdit(true);
                            } else {
                                mRender.setAreaEdit(false);
                            }
                        }

                    } else if (mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT) {
                        // 分割线编辑模式
                        int lineId = mRender.isInDivideLine(point[0], point[1]);
                        int doorId = mRender.isInDoorLine(point[0], point[1]);
                        Log.i(TAG, "onTouchEvent:  点击 --->>> lineId: " + lineId + " ,doorId " + doorId + " , mEditType: " + mEditType);
                        // In add mode, pressing a divider line selects it for dragging and records
                        // the room under the finger as the drag anchor. The listener receives the
                        // updated divider and door line lists.
                        if (lineId != -1 && mEditType == GlobalRender.TYPE_ADD) {
                            Log.e(TAG, "onTouchEvent: 点击在分割上");

                            mRender.setDividerEdit(true, lineId, doorId);

                            float[] temp = mRender.convertPoint(event.getX(), event.getY());

                            int roomId = mRender.selectRoomId(temp);
                            mRender.setDividerDownPoint(roomId);

                            if (mRoomListener != null)
                                mRoomListener.setLineSelect(mRender.getDividerLineList(), mRender.getDoorLineList());

                        } else if (doorId != -1 && mEditType == GlobalRender.TYPE_DEL) {
                            Log.e(TAG, "onTouchEvent: 点击在分割上 TYPE_DEL");

                            mRender.setDeleteDividerLine(true, doorId);

                            if (mRoomListener != null) {
                                mRoomListener.setLineSelect(mRender.getDividerLineList(), mRender.getDoorLineList());
                            }
                        } else {
                            Log.e(TAG, "onTouchEvent: 点击在外面");
                            // A press that misses clears the divider selection only outside delete
                            // mode, so door lines already marked for deletion stay marked.
                            if (mEditType != GlobalRender.TYPE_DEL) {
                                mRender.setDividerEdit(false, -1, -1);
                            }

                        }
                        requestRender();
                    }
                }
                break;
                
            // 拖动地图
            case MotionEvent.ACTION_MOVE: 
                // The current point is updated on every move, even during a pinch, though only the
                // drag branch reads it.
                mCurPoint.set(event.getX(), event.getY());
                if(mEventMode == EVENT_DRAG)
                {
                    if(event.getPointerCount() == 1)
                    {
                        // Each branch uses the step from the previous to the current finger point.
                        // Area editing applies only when the press hit an area, and divider
                        // dragging only when a divider was selected and deletion mode is off; any
                        // other drag pans the map.
                        if((mCleanMode == GlobalRender.CLEAN_MODE_AREA
                                || mCleanMode == GlobalRender.CLEAN_MODE_WALL
                                || mCleanMode == GlobalRender.CLEAN_MODE_PLAN_WALL)  
                                && mIsEdit && mRender.getIsAreaEdit())
                        {
                            float[] startPoint = mRender.convertPoint(mPrePoint.x, mPrePoint.y);
                            float[] endPoint = mRender.convertPoint(mCurPoint.x, mCurPoint.y);
                            // 调整虚拟墙，禁区
                            mRender.editAreaMap(startPoint,endPoint);
                        }
                        else if(mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT && mIsEdit && mRender.getDividerEdit() && !mIsDelDivider)
                        {
                            float[] startPoint = mRender.convertPoint(mPrePoint.x, mPrePoint.y);
                            float[] endPoint = mRender.convertPoint(mCurPoint.x, mCurPoint.y);
                            float[] point1 = mRender.convertPoint(event.getX(), event.getY());
                            int roomId = mRender.selectRoomId(point1);
                            mRender.editDividerLine(mMapHeadInfo,roomId,startPoint,endPoint);

                        }
                        else
                        {
                            translateView(mCurPoint.x - mPrePoint.x, mCurPoint.y - mPrePoint.y);
                        }
                        // Copying current into previous makes every step incremental. Without it,
                        // each move would re-apply the whole distance since the finger went down.
                        mPrePoint.set(mCurPoint.x, mCurPoint.y);    
                    }  
                }
                else if(mEventMode == EVENT_ZOOM)
                {
                    // Zoom steps run only while exactly two pointers are down; other counts leave
                    // the map unchanged.
                    if(event.getPointerCount() == 2)
                    {
                        // Clearing the press time makes the later up-minus-down gap equal the full
                        // event time, so a pinch can never count as a short tap.
                        mFirstPressTimer=0;
                        mCurOnePoint.set(event.getX(0), event.getY(0));
                        mCurTwoPoint.set(event.getX(1), event.getY(1));
                        // With a divider selected, two fingers rotate it instead of zooming: the
                        // change in the finger-pair angle is passed as an increment. For example,
                        // 10 degrees before and 25 now gives 10 - 25 = -15.
                        if(mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT && mIsEdit && mRender.getDividerEdit() && !mIsDelDivider){
                            float angleOne = getPointAngle(mPreOnePoint,mPreTwoPoint);
                            float angleTwo = getPointAngle(mCurOnePoint,mCurTwoPoint);
                            mRender.setIncreaseAngle(angleOne-angleTwo);
                        }else{
                            scaleView();
                        }
                        // The current pair becomes the baseline, so the next zoom ratio or angle
                        // change is measured per event rather than since the second finger went
                        // down.
                        mPreOnePoint.set(mCurOnePoint.x, mCurOnePoint.y);
                        mPreTwoPoint.set(mCurTwoPoint.x, mCurTwoPoint.y);

                        // Static flag set on every pinch step; nothing in this class clears it.
                        mNewTouchEvent = true;
                    }   
                }   
                break;
                
            // 单指离开未拖动，地图表面无触碰事件
            case MotionEvent.ACTION_UP:
                LogUtils.i(TAG, "UP->" + "[" + event.getX() + ", " + event.getY() + "]");
                // Tap timing example: down at 1000 ms and up at 1250 ms gives 250, under 300, so
                // in spot edit mode a single-finger lift places a spot.
                mSecondPressTimer = event.getEventTime();

                if(mCleanMode == GlobalRender.CLEAN_MODE_SPOT && mIsEdit)
                {
                    // 在地图上选点
                    if((mSecondPressTimer - mFirstPressTimer < 300) && (event.getPointerCount() == 1))
                    {
                        boolean flag = drawPoint(event.getX(), event.getY());
                        // 更新修改点的选项
                        mIsSpotEdit = true;
                        if(flag && mSpotDetectListener != null)
                        {
                            mSpotDetectListener.spotDetect();
                        }
                    }
                }
                else if(mCleanMode == GlobalRender.CLEAN_MODE_WALL && mIsEdit && mRender.getIsAreaEdit())
                {
                    // 更新机器人、点位、充电座位置
                    boolean flag = mRender.updateRectPose(mRender.getRobotPose());
                    if(flag && mRobotPoseDetectListener != null)
                    {
                        mRobotPoseDetectListener.robotPoseDetect();
                    }

                    flag = mRender.updateSpotRectPose(mRender.getSpotPose());
                    if(flag && mSpotDetectListener != null)
                    {
                        mSpotDetectListener.spotDetect();
                    }

                    flag = mRender.updateChargeBaseRectPose(mRender.getChargeBasePose());
                    if(flag && mChargeBaseDetectListener != null)
                    {
                        mChargeBaseDetectListener.chargeBaseDetect();
                    }
                }
                else if(mCleanMode == GlobalRender.CLEAN_MODE_ROOM_EDIT && mIsEdit) {
                        float[] point = mRender.convertPoint(event.getX(), event.getY());
                        int roomId = mRender.selectRoomId(point);
                        Log.i(TAG, "onTouchEvent: --->>> id: " + roomId);
                        // Only room ids of 10 or more count as a room hit; smaller values from
                        // selectRoomId are ignored. This branch also resets the renderer's
                        // selection after notifying the listener.
                        if (roomId >= 10) {
                            boolean selectRoom = mRender.setSelectRoom();
                            byte id = mRender.getRoomId();
                            if (mRoomListener != null) {
                                mRoomListener.setSelect(id, selectRoom);
                                mRender.setCleanMode(mCleanMode);
                                mRender.resetSelectRoom();
                                mRender.updateGridMap(id, selectRoom);
                            }
                        }
                }else if(mCleanMode == GlobalRender.CLEAN_MODE_PLAN_SELECT || mCleanMode == GlobalRender.CLEAN_MODE_ROOM_MERGE || (mCleanMode == GlobalRender.CLEAN_MODE_ROOM_EDIT || mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT) && mIsEdit){
                    float[] point = mRender.convertPoint(event.getX(), event.getY());

                    int roomId = mRender.selectRoomId(point);
                    Log.i(TAG, "onTouchEvent:  点击房间 --->>> RoomId: " + roomId );
                    if (roomId >= 10) {
                        boolean selectRoom = mRender.setSelectRoom();
                        byte id = mRender.getRoomId();
                        if (mRoomListener != null) {
                            mRoomListener.setSelect(id, selectRoom);
                            mRender.setCleanMode(mCleanMode);
                            mRender.updateGridMap(id, selectRoom);
                        }
                    }
                } else if((mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT && mIsEdit)){
                    mRender.setDividerUpPoint(0);

                }else if (mCleanMode < GlobalRender.CLEAN_MODE_MAP_NAME  && mRoomEnableEdit) {
                    float[] point = mRender.convertPoint(event.getX(), event.getY());
                    if (mRender.isInRoom(point[0], point[1]) != null) {
                        // 启用所点击的房间
                        mRender.setEnableRoom();
                        mRender.getRoomId();
                    }
                }

                // Timers and mode are reset so the next gesture begins from a clean state whatever
                // branch ran.
                mFirstPressTimer = 0;
                mSecondPressTimer = 0;
                mEventMode = EVENT_NONE;
                break;


                
            // 第二根手指按下，双指放大操作
            case MotionEvent.ACTION_POINTER_2_DOWN:               
                // The second finger switches to zoom and sets the baseline pair by pointer index.
                // The first ACTION_MOVE then compares against these positions.
                mEventMode = EVENT_ZOOM;
                mPreOnePoint.set(event.getX(0), event.getY(0));
                mPreTwoPoint.set(event.getX(1), event.getY(1));
                
                mAngleOnePoint.set(event.getX(0), event.getY(0));
                mAngleTwoPoint.set(event.getX(1), event.getY(1));
                
                break;
                
            default:
                // Cancel, pointer-up and further pointers end the gesture; moves are ignored until
                // the next first-finger down.
                mEventMode = EVENT_NONE;
                break;
        }
        // The transform is recomputed and a frame requested after every event, including those
        // that changed nothing, and the event is always consumed.
        mRender.computeMVP();
        requestRender();
        return true;
    }
    
    private boolean detectPressPoint(float x, float y)
    {
        return mRender.detectPressPoint(x, y);
    }
    

    
    /**
     * 更新全局地图
     * @param mapHeadInfo
     */
    public void updateGlobalMap(MapHeadInfo mapHeadInfo)
    {

        float maxX, maxY, minX, minY;
        int sizeX, sizeY;
        float resolution;
        sizeX = mapHeadInfo.getSizeX();
        sizeY = mapHeadInfo.getSizeY();
        maxX = mapHeadInfo.getMaxX();
        maxY = mapHeadInfo.getMaxY();
        minX = mapHeadInfo.getMinX();
        minY = mapHeadInfo.getMinY();
        resolution = mapHeadInfo.getResolution();

        byte[] map = mapHeadInfo.getMap();
        // The header is kept for later divider drags in split mode before the renderer gets the
        // grid size, bounds, resolution and raw map bytes.
        this.mMapHeadInfo = mapHeadInfo;
        mRender.updateGlobalMap(sizeX, sizeY, maxX, maxY, minX, minY, resolution, map);
        // Area display is switched on only once the renderer reports the map initialised; this
        // call also tells the room listener the current state.
        if (isMapInitialized()) {
            setShowArea(true);
        }
        requestRender();
    }
    
    /**
     * 更新历史点
     * @param list
     */
    public void updateHistoryPath(List<HistoryPoseInfo> list)
    {
        // No requestRender here, so the new path appears on the next frame requested by some other
        // call.
        mRender.updateHistoryPath(list);
    }


    public void updateChain(List<CleanRoomChain.ChainPoint> chainPointList){
        mRender.updateChain(chainPointList);
        requestRender();
    }

    /**
     * 更新巡航点位
     * @param spotInfo
     */
    
    public void updateNavigationPose(SpotInfo spotInfo)
    {
        // 编辑巡航点时，不刷新巡航点位
        if(mIsSpotEdit)
        {
            return;
        }
        // Only x and y are filled; the third slot stays 0.
        float[] navigationPose = new float[3];
        navigationPose[0] = spotInfo.getPoseX();
        navigationPose[1] = spotInfo.getPoseY();
        mRender.updateNavigationPoint(navigationPose);
        requestRender();
    }
    
    
    
    /**
     * 更新机器人的位置及清扫轨迹
     * @param robotPoseInfo
     */
    public void updateRobot(RobotPoseInfo robotPoseInfo)
    {
        updateRobotPosition(robotPoseInfo);
        // robotPose is from robot;
        requestRender();
    }
    
    /**
     * 更新机器人位置
     */
    public void updateRobotPosition(RobotPoseInfo robotPoseInfo)
    {
        LogUtils.i(TAG, "updateRobotPosition -> RobotPoseInfo : " + robotPoseInfo);
        // One array serves two renderer calls: slot 2 holds the heading for updateRobotPosition
        // and is then overwritten with the update value for updateCoverMap. This method does not
        // request a frame itself; updateRobot does.
        float[] dynamicPose = new float[3];
        dynamicPose[0] = robotPoseInfo.getPoseX();
        dynamicPose[1] = robotPoseInfo.getPoseY();
        dynamicPose[2] = robotPoseInfo.getPosePhi();
        
        // 更新机器人位置
        mRender.updateRobotPosition(dynamicPose);
        // 更新机器人清扫轨迹
        dynamicPose[2] = robotPoseInfo.getUpdate();
        
        // dynamicPose is robot position;
         mRender.updateCoverMap(dynamicPose);
    }
    
    /**
     * 更新充电桩位置
     * @param chargeData
     */
    public void updateChargePosition(byte[] chargeData)

    {
        // Copies the bytes into a direct buffer in native byte order and rewinds it to position 0,
        // so RobotChargeInfo reads from the first byte.
        ByteBuffer directCharge = ByteBuffer.allocateDirect(chargeData.length).order(ByteOrder.nativeOrder());
        directCharge.put(chargeData).position(0);
        
        RobotChargeInfo robotChargeInfo = new RobotChargeInfo(directCharge);
        updateChargePosition(robotChargeInfo);

        requestRender();
    }

    /**
     * 更新充电桩位置
     */
    public void updateChargePosition(RobotChargeInfo robotChargeInfo)
    {
        LogUtils.i(TAG, "updateChargePosition -> RobotChargeInfo : " + robotChargeInfo);
        // A null info is ignored; the byte-array overload still requests a frame afterwards.
        if(robotChargeInfo == null)
        {
            return;
        }
        float[] robotChargePose = new float[3];
        robotChargePose[0] = robotChargeInfo.getPoseX();
        robotChargePose[1] = robotChargeInfo.getPoseY();
        robotChargePose[2] = robotChargeInfo.getPosePhi();
        // robotCharPose is from robot;
        mRender.updateChargePosition(robotChargePose);
    }
    
    public void updateCleanPlan(CleanPlanInfo cleanPlanInfo)
    {
        if (cleanPlanInfo == null)
        {
            return;
        }
        List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();
        LogUtils.i(TAG, "updateCleanPlan :  ,mPlanId= " + mPlanId + " ,roomList = " + cleanRoomList);
        if (null == cleanRoomList)
        {
            return;
        }

        // All rooms are sent first. Then, for a positive plan id, only the first room plan with
        // that id is applied; a plan id with no match leaves just the room list drawn.
        mRender.updateCleanPlan(cleanRoomList);
        if (mPlanId >0 ){
            if (cleanPlanInfo == null)
                return;
            List<CleanPlanInfo.RoomCleanPlan> roomCleanPlanList = cleanPlanInfo.getRoomCleanPlanList();
            if (null == roomCleanPlanList || roomCleanPlanList.isEmpty() )
                return;
            List<Byte> list = new ArrayList<>();
            for (CleanPlanInfo.RoomCleanPlan  plan:roomCleanPlanList){
                if (mPlanId ==  plan.getRoomCleanPlanId()){
                    mRender.updateCleanPlanSelect(plan.getCleanRoomList());
                    List<CleanPlanInfo.RoomCleanPlan.CleanRoomInfo> cleanRoomLists = plan.getCleanRoomList();
                    for (CleanPlanInfo.RoomCleanPlan.CleanRoomInfo cleanPlanRoomData : cleanRoomLists) {
                        // 仅收集清扫类型为 1 的房间
                        if(cleanPlanRoomData.getCleanType() == 1){
                            list.add(cleanPlanRoomData.getRoomId());
                        }
                    }
                    // The grid overlay gets only the ids collected above, so rooms of other clean
                    // types are left out of it.
                    mRender.updateGridMap(list,mPlanId);// 渲染方块
                    //修改数据信息
                    updateInfoSelect(cleanRoomList,plan.getCleanRoomList());
                    // Plan walls are loaded only in map edit or plan select mode; in other modes
                    // the existing area data is kept.
                    if(mCleanMode == GlobalRender.CLEAN_MODE_MAP_EDIT || mCleanMode == GlobalRender.CLEAN_MODE_PLAN_SELECT){
                        updateAreaData(true,plan.getWallListInfo());
                    }
                    break;
                }
            }


        }

    }
    /**
     * Copies each plan room's clean type onto the room with the same id, changing the list taken
     * from the CleanPlanInfo. The scan is every room times every plan room; if a plan lists an id
     * twice, the later entry wins.
     */
    private void updateInfoSelect(List<CleanPlanInfo.CleanRoom> cleanRooms,List<CleanPlanInfo.RoomCleanPlan.CleanRoomInfo> cleanRoomLists){
        for (CleanPlanInfo.CleanRoom room : cleanRooms){
            for (CleanPlanInfo.RoomCleanPlan.CleanRoomInfo roomInfo : cleanRoomLists){
                if (room.getRoomId() == roomInfo.getRoomId()){
                    room.setCleanState(roomInfo.getCleanType());
                }
            }
        }
    }

    /**
     * 更新房间 方格 显示
     */
    public void updateGridMap(List<Byte> roomIds, int planId) {
        mRender.updateGridMap(roomIds,planId);
   }



    /**
     * Clears the areas and both digests together, unlike clearMd5, which leaves the drawn map as
     * it is.
     */
    public void resetMap()
    {
        LogUtils.i(TAG, "resetMap");
        mRender.clearAreaMap();
        mGlobalDataMd5 = "";
        mHistoryDataMd5 = "";
        requestRender();
    }

    public void resetChainMap(){
        mRender.resetChainMap();
        requestRender();
    }

    public void resetDividerLine(){
        mRender.resetDividerLine();
        requestRender();
    }
    
    public void clearMd5()
    {
        LogUtils.i(TAG, "clearMd5");
        mGlobalDataMd5 = "";
        mHistoryDataMd5 = "";
    }
    /**
     * Changes only the mode; unlike the two-argument version, it keeps the edit flag, spot editing
     * and area edit state.
     */
    public void setCleanMode(int cleanMode){
        mCleanMode = cleanMode;
        mRender.setCleanMode(cleanMode);
        requestRender();
    }
    public void setCleanMode(int cleanMode, boolean isEdit)
    {
        LogUtils.i(TAG, "setCleanMode : " + cleanMode + ", isEdit : " + isEdit);
        mCleanMode = cleanMode;
        mIsEdit = isEdit;

        // Switching modes ends any spot edit and area drag, so the next touch cannot continue an
        // edit from the previous mode.
        mIsSpotEdit = false;
        mRender.setCleanMode(cleanMode);
        mRender.setEdit(isEdit);
        mRender.setAreaEdit(false);
        requestRender();
    }
    
    /**
     * 获取清扫模式
     */
    public int getCleanMode()
    {
        return mCleanMode;
    }
    
    /**
     * 获取编辑态
     */
    public boolean getIsEdit()
    {
        return mIsEdit;
    }
    
    /**
     * 判断是否修改过
     */
    public boolean isChangeArea()
    {
        return mRender.isChangeArea();
    }
    
    /**
     * 清扫区域恢复
     */
    public void restoreArea()
    {
        mRender.restoreArea();
        requestRender();
    }
    
    /**
     * 设置区域是否更新
     * @param isAreaEdit
     */
    public void setAreaEdit(boolean isAreaEdit)
    {
        mRender.setAreaEdit(isAreaEdit);
        requestRender();
    }
    
    /**
     * 设置地图显示
     * @param isShow
     */
    public void setShowArea(boolean isShow)
    {
        mRender.setShowArea(isShow);
    }
    
    /**
     * 获取地图显示
     */
    public boolean isShowArea()
    {
        return mRender.isShowArea();
    }
    
    /**
     * 获取全部禁区(方块)顶点
     */
    public Vector<float[]> getAreaData()
    {
        // 清除所有禁区红框(按钮状态)
        mRender.clearAreaMapEdit();
        requestRender();
        return mRender.getAreaData();
    }
    public List<AreaByteInfo> getAreaByteInfo(){
        return mRender.getAreaByteInfo();
    }
    
    /**
     * 记录虚拟墙存储结果
     * @param result
     */
    public void setVWallResult(boolean result)
    {
        mRender.setVWallResult(result);
        requestRender();
    }
    
    /**
     * 清除区域地图
     */
    public void clearAreaMap()
    {
        
        mRender.clearAreaMap();
        requestRender();
    }
    
    /**
     * 清除所有点位
     */
    public void clearNavigationPose()
    {
        mRender.clearNavigationPose();
        requestRender();
    }
    
    /**
     * 获取指定区域标签数量
     * @param isWall
     */
    public int getAreaNumber(boolean isWall)
    {
        return mRender.getAreaNumber(isWall);
    }
    
    /**
     * 获取上一次设置的点位值
     */
    public float[] getSettingNavigationPose()
    {
        return mRender.getSettingNavigationPose();
    }
    
    /**
     * 地图选点
     */
    protected boolean drawPoint(float x, float y)
    {
        // The raw screen coordinates go to the renderer unconverted, unlike the touch hit tests,
        // which convert first.
        boolean flag = mRender.coverNavigationPoint(x, y);
        requestRender();
        return flag;
    }
    
    /**
     * 增加区标
     * @param addOrRemove
     * @param areaState
     */
    public void addAreaRect(boolean addOrRemove, int areaState)
    {
        mRender.addAreaRect(addOrRemove, areaState);
        requestRender();
    }
    /**
     * 新增一条分割线
     */

    public int[] addDividerLine(MapHeadInfo mapHeadInfo ,boolean isAddDivider)
    {
        // The valid area's first two values serve as the new line's centre. The same values,
        // converted to view coordinates, are returned so callers can place UI there; without a
        // valid area nothing is added and null is returned.
        float[] validArea = mRender.getValidArea();
        if (isAddDivider && null != validArea){
            mRender.addDividerLine(validArea[0],validArea[1]);
        }
        this.info = mapHeadInfo;
        // Adding a divider forces edit mode on, so the following touches edit lines instead of
        // only panning.
        mIsEdit= true;
        this.mIsAddDivider = isAddDivider;
        requestRender();
        if (null == validArea)return null;
        return mRender.glPointToViewPoint(validArea[0],validArea[1]);
    }

    public void setDeleteDividerLine(boolean deleteDividerLine){
        mIsDelDivider = deleteDividerLine;
    }

    /**
     * 设置编辑模式（添加 or 删除）
     */
    public void setEditType(int type){
        mEditType = type;
    }

    /**
     * 删除分割线
     */
    public void deleteDividerLine()
    {
        mRender.deleteDividerLine();
        requestRender();
    }
    public List<DividerLine> getDividerLineList(){
         return mRender.getDividerLineList();
    }
    public List<DividerLine> getDoorLineList(){
        return mRender.getDoorLineList();
    }
    public List<Integer> getDeleteDoorIdList(){
        return mRender.getDeleteDoorIdList();
    }
    public void resetDivideLine(){
        mRender.resetDivideLine();
        requestRender();
    }

    public void addDividerLine(int roomId ,int startX,int startY,int endX,int  endY ){
        // Uses the header stored by addDividerLine(MapHeadInfo, boolean); the map bytes and sizes
        // come from that earlier call.
        mRender.addDividerLine(info,info.getMap(),info.getSizeX(),info.getSizeY(),roomId,startX,startY,endX,endY);
        requestRender();
    }

    public void addDividerLine(float centerX,float centerY){
        mRender.addDividerLine(centerX ,centerY);
        requestRender();
    }


    /**
     * 设置文字
     */
    public void setRoomText(String s){
        mRender.setRoomText(s);
        requestRender();
    }
    public List<RoomTexture> getRoomTextList(){
        return mRender.getRoomTextList();
    }
    public void resetRoomText(int roomID,String roomName){
        mRender.resetRoomText(roomID,roomName);
        requestRender();
    }

    /**
     *  传递电子墙
     */
    public void updateAreaData(boolean dataType ,AreaListInfo areaListInfo){
        // Flattens each area's separate x and y arrays into one interleaved array. For example,
        // count 2 with x {1, 3} and y {2, 4} gives {1, 2, 3, 4}. The three vectors stay parallel
        // by index, and number is the header's area count, not the list size.
        int number = areaListInfo.getAreaCount();
        List<AreaListInfo.AreaDataInfo> areaDataInfoList = areaListInfo.getAreaInfoList();
        Vector<Integer> typeList = new Vector<>();
        Vector<Integer> idList = new Vector<>();
        Vector<float[]> pointList  = new Vector<>();
        for (AreaListInfo.AreaDataInfo areaDataInfo : areaDataInfoList){
            int id = areaDataInfo.getId();
            int type =areaDataInfo.getType();
            int count = areaDataInfo.getCount();
            float[] xList = areaDataInfo.getX();
            float[] yList = areaDataInfo.getY();
            float[] data = new float[count*2];
            for (int i = 0 ;i < count ;i++){
                data[i*2] = xList[i];
                data[i*2+1] = yList[i];
            }
            idList.add(id);
            typeList.add(type);
            pointList.add(data);
        }
      updateAreaData(dataType,number,idList,typeList,pointList);
    }
    public void updateAreaData(boolean dataType ,int number ,Vector<Integer>  idList,Vector<Integer> typeList,Vector<float[]>pointList){
        mRender.updateAreaData(dataType,number,idList,typeList,pointList);
        requestRender();
    }





    /**
     * 改变房间名
     * @param mergeId
     * @param cleanRooms
     */
    public void changeRoom(byte mergeId ,List<CleanPlanInfo.CleanRoom> cleanRooms){
        mRender.changeRoom(mergeId, cleanRooms);
        requestRender();
    }
    /**
     * 计算两点距离
     * @param pointA
     * @param pointB
     * @return
     */
    protected float getPointDistance(PointF pointA, PointF pointB)
    {
        // Straight-line distance in screen pixels, used by scaleView to compare finger spans.
        return (float)Math.sqrt(Math.pow(pointA.x - pointB.x, 2) + Math.pow(pointA.y - pointB.y, 2));
    }
    
    /**
     * 计算角度
     * @param pointA
     * @param pointB
     * @return
     */
    protected float getPointAngle(PointF pointA, PointF pointB)
    {
        //两点的x、y值
        float x = pointA.x - pointB.x;
        float y = pointA.y - pointB.y;
        
        double angle = 0;
        // Returns the direction of A minus B in degrees. x > 0 gives values between -90 and 90, x
        // < 0 adds 180 for 90 to 270, and x = 0 gives 90, -90 or 0 by the sign of y. For example,
        // A (0, 0) and B (1, 1) give atan(1) = 45, plus 180 = 225.
        if(x == 0) 
        {
            angle = y > 0 ? 90.0 : (y < 0 ? -90.0 : 0.0);
        }
        else 
        {
            if(x > 0) 
            {
                angle = 180 * (Math.atan(y / x)) / Math.PI;
            } 
            else 
            {
                angle = 180 + 180 * (Math.atan(y / x)) / Math.PI;
            }
        }
        return (float)angle;
    }
    
    /**
     * 计算中点
     * @param pointA
     * @param pointB
     * @return
     */
    protected PointF getCenterPoint(PointF pointA, PointF pointB)
    {
        // Midpoint of the two points as a new PointF.
        return new PointF((pointA.x + pointB.x) / 2, (pointA.y + pointB.y) / 2);
    }
    
    /**
     * 将地图重新定位
     */
    public void reLocation()
    {
        mRender.defaultTransform2();
        requestRender();
    }
    
    /**
     * 标点恢复初始位置和中心缩小动画
     * @param startX
     * @param startY
     * @param startScale
     */
    public void translateAnimation(final float startX, final float startY, final float startScale) 
    {
        final float fromX = mRender.getTranslateX();
        final float fromY = mRender.getTranslateY();
        final float fromScale = mRender.getScale();
        final float fromAngle = mRender.getAngle();
        LogUtils.i(TAG, "reLocation -> X : " + fromX + ", Y : " + fromY);
        // Nothing is animated when the transform already equals the target and the angle is 0.
        if(fromX == startX && fromY == startY && fromScale == startScale && fromAngle == 0.0f)
        {
            return;
        }
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // X轴位置
                mRender.setTranslateX(startX + (fromX - startX) * (1.0f - interpolatedTime));
                // Y轴位置
                mRender.setTranslateY(startY + (fromY - startY) * (1.0f - interpolatedTime));
                // 缩放比例
                mRender.setScale(startScale + (fromScale - startScale) * (1.0f - interpolatedTime));
                // 旋转角度
                mRender.setAngle(fromAngle * (1.0f - interpolatedTime));
                
                mRender.computeMVP();
                requestRender();
            }
        };
        // The animation only drives the renderer; it runs once for 350 ms with easing at both
        // ends.
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(350);
        animation.setRepeatCount(0);
        animation.setFillAfter(true);
        this.startAnimation(animation);
        
    }
    
    /**
     * 地图缩放
     */
    protected void scaleView()
    {
        // 开平方使缩放效果更缓和
        float preDistance = getPointDistance(mPreOnePoint, mPreTwoPoint);
        // The square root softens zoom. For example, finger spans of 100 then 144 pixels give a
        // ratio of 1.44, root 1.2, so scale 2 becomes 2.4. If the fingers started at one point,
        // the ratio is infinite and the MAX_SCALE clamp caps it.
        float curDistance = getPointDistance(mCurOnePoint, mCurTwoPoint);
        float ratio = curDistance / preDistance;
        ratio = (float)Math.sqrt(ratio);
        float newScale = mRender.getScale() * ratio;
        if(0.0f !=newScale)
        {
            mRender.setScale(newScale);
        }
        
        // The clamps run after the new scale is stored, so the renderer ends each step within 0.5
        // to 5.5.
        if(mRender.getScale() > MAX_SCALE)
        {
            mRender.setScale(MAX_SCALE);
        }
        if(mRender.getScale() < MIN_SCALE)
        {
            mRender.setScale(MIN_SCALE);
        }
    }
    
    protected void translateView(float distanceX, float distanceY)
    {
        //判断地图是否全部划出

        float[] validAreaSide = mRender.getValidAreaSide();
        // Without a valid area the bounds default to zeros, placing both corners at the view
        // position of the map origin.
        if (null == validAreaSide){
            validAreaSide = new float[]{0,0,0,0};
        }
        int[] xy1 = mRender.glPointToViewPoint(validAreaSide[0], validAreaSide[1]);
        int[] xy2 = mRender.glPointToViewPoint(validAreaSide[2], validAreaSide[3]);

        float x = mRender.getTranslateX();
        float y = mRender.getTranslateY();
        int w = GlobalRender.mWidth;
        int h = GlobalRender.mHeight;

        // The map moves one third of the finger distance. Y is subtracted because screen y grows
        // downward while the translation's y is applied the other way.
        float mX =x + (distanceX/3);
        float mY = y - (distanceY/3);
        if((distanceX/3) < 0){
            // Each check rejects the whole step if it would leave less than 5% of the map's
            // on-screen width or height visible. For example, a right edge at 60 px and a map 400
            // px wide allow 60 - 20 = 40; a leftward drag of 150 px gives 50 and is ignored rather
            // than clipped.
            if (Math.abs(distanceX/3 ) > xy2[0] - ( (xy2[0] - xy1[0] ) * (0.05))){ // X
                return;
            }
        }
        if((distanceX/3) > 0){
            if (Math.abs(distanceX/3 ) > w -xy1[0] - ( (xy2[0] - xy1[0] ) * (0.05))){ // X
                return;
            }
        }
        if((distanceY/3) < 0){
            if (Math.abs(-distanceY/3 ) > xy2[1] - ( (xy2[1] - xy1[1] ) * (0.05))){ // Y
                return;
            }
        }
        if((distanceY/3) > 0){
            if (Math.abs(-distanceY/3 ) > h - xy1[1] - ( (xy2[1] - xy1[1] ) * (0.05))){ // Y
                return;
            }
        }
        mRender.setTranslateX(mX);
        mRender.setTranslateY(mY);
    }
    private boolean checkMapIsInScreen(){

        // 形成点阵
        float[] validAreaSide = mRender.getValidAreaSide();
        // The four corners are projected in the order top-left, bottom-left, bottom-right,
        // top-right, matching what isMapPointInside expects.
        if (null == validAreaSide){
            validAreaSide = new float[]{0,0,0,0};
        }
        int[] ints = mRender.glPointToViewPoint(validAreaSide[0], validAreaSide[1]);// 左上角
        int[] ints2 = mRender.glPointToViewPoint(validAreaSide[0], validAreaSide[3]); // 左下角
        int[] ints3= mRender.glPointToViewPoint(validAreaSide[2], validAreaSide[3]); // 右下角
        int[] ints4 = mRender.glPointToViewPoint(validAreaSide[2], validAreaSide[1]); // 右上角
        Log.i(TAG, "  isMapPointInside:--->>>  "+(ints3[0] - ints[0]) +"， "+ (ints3[1] - ints[1]));
        return isMapPointInside(ints,ints2,ints3,ints4);
    }

    /**
     *  convexPolygon 需要按顺序记录点
     *  左上，左下 ，右下 ，右上
     *  检测点是否在地图中
     */

    public boolean isMapPointInside(int[] point1,int[] point2,int[] point3,int[] point4) {
        // 按顺序排列地图顶点
        int[] convexPolygon = new int[]{point1[0],point1[1],point2[0],point2[1],point3[0],point3[1],point4[0],point4[1]};
        Log.i(TAG, "  isMapPointInside: "+ Arrays.toString(convexPolygon));
        int height = GlobalRender.mHeight;
        int width = GlobalRender.mWidth;
        // Screen corners listed in the same order as the map corners; the test below reduces to
        // checking that each map corner lies within 0 to width and 0 to height, bounds included.
        // For example, on a 1080-wide view a corner at x 1090 fails.
        int[] s0 = new int[]{0,0, 0,height, width,height,width,0};
        Log.i(TAG, "  isMapPointInside: s0  "+ Arrays.toString(s0));


        if (convexPolygon[0] >= s0[0] && convexPolygon[0] <= s0[0]+width
                && convexPolygon[1]  >= s0[1] && convexPolygon[1]  <= s0[1]  + height
                && convexPolygon[2] >= s0[2] && convexPolygon[2] <= s0[2]+width
                && convexPolygon[3] <= s0[3]
                && convexPolygon[3] >= s0[3] - height
                && convexPolygon[4] <= s0[4] && convexPolygon[4]  >= s0[4] - width
                && convexPolygon[5] <= s0[5]
                && convexPolygon[5]  >= s0[5]  - height
                && convexPolygon[6] <= s0[6] && convexPolygon[6] >= s0[6]  - width
                && convexPolygon[7]  >= s0[7] && convexPolygon[7] <= s0[7] + height) {
            return true;
        }
        Log.e(TAG, "translateView: "+mRender.getTranslateX()+" ,Y "+mRender.getTranslateY());
        return false;
    }
    /**
     * 设置删除区域地图
     */
    public void setDeleteAreaMap()
    {
        mRender.setDeleteAreaMap();
        requestRender();
    }
    public float[] convertDrawPoint(float x, float y)
    {
        return mRender.convertDrawPoint(x, y);
    }

    public float[] mapPointToViewPointExt(float x,  float y)
    {
        return mRender.glPointToViewPointExt(x, y);
    }

    public void resetSelectRoom(){
         mRender.resetSelectRoom();
    }
    
    /**
     * 记录机器人位置变化
     * @param listener
     */
    public void setRobotPoseDetectListener(RobotPoseDetectListener listener)
    {
        mRobotPoseDetectListener = listener;
    }
    
    /**
     * Called when a finger lifts after an area drag in wall mode and the renderer reports the
     * robot's rectangle pose changed.
     */
    public interface RobotPoseDetectListener
    {
        void robotPoseDetect();
    }
    
    /**
     * 记录当前移动后的点位坐标
     * @param listener
     */
    public void setSpotDetectListener(SpotDetectListener listener)
    {
        mSpotDetectListener = listener;
    }
    
    /**
     * Called after a spot-mode tap that placed a point, and after a wall-mode area drag that moved
     * the spot's rectangle.
     */
    public interface SpotDetectListener
    {
        void spotDetect();
    }
    
    /**
     * 记录当前移动后的充电座坐标
     * @param listener
     */
    public void setChargeBaseDetectListener(ChargeBaseDetectListener listener)
    {
        mChargeBaseDetectListener = listener;
    }
    
    /**
     * Called when a wall-mode area drag changes the charge base rectangle.
     */
    public interface ChargeBaseDetectListener
    {
        void chargeBaseDetect();
    }
    
    /**
     * 记录需要删除的虚拟墙
     * @param listener
     */
    public void setDeleteVWallRectListener(DeleteVWallRectListener listener)
    {
        mDeleteVWallRectListener = listener;
    }
    
    public interface DeleteVWallRectListener
    {
        void deleteVWallRect(int id);
    }


    public void setMapDataParseListener(MapDataParseListener listener)
    {
        this.mMapDataParseListener = listener;
    }

    public void setRoomListener(RoomListener listener){
        this.mRoomListener = listener;
    }


    /**
     * Must be set before updateCleanPlan for the plan selection there to apply; the renderer gets
     * the same id.
     */
    public void setCurrentCleanPlanId(int planId){
        LogUtils.i(TAG, "setCurrentCleanPlanId : " + planId);
        this.mPlanId = planId;
        mRender.setCurrentCleanPlanId(planId);

    }

    public void setRoomEnableEdit(boolean enableEdit){
        this.mRoomEnableEdit = enableEdit;
    }
    private void updateRoomEnable(){
    }

    public void setBitmapReadyCallbacks(BitmapReadyCallback callback){
        mRender.setBitmapReadyCallbacks(callback);
    }
    /**
     * 销毁相关资源
     */
    public void onDestroy()
    {
        LogUtils.i(TAG, "onDestroy");
        // Listeners are dropped before the renderer is released, so no callback fires into a
        // destroyed view.
        if(mRender != null)
        {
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
     * setSelect comes from room taps, setLineSelect from divider presses in split mode, and
     * isMapInit from each isMapInitialized call.
     */
    public interface RoomListener{
        void setSelect(byte id , boolean select);
        void clickRoomRect(int[] position , byte roomId, int type);
        void setLineSelect(List<DividerLine> list,List<DividerLine> list2);
        void setModeStatus(int mode);
        void isMapInit(boolean init);
    }
    /**
     * 判断当前view是否被其他view遮住
     */
    public boolean isViewCovered(final View view)
    {
        // Reports covered when the view is not fully visible, when an ancestor is hidden, or when
        // a later sibling at any level overlaps it; later children draw over earlier ones by
        // default. The walk stops at the first parent that is not a ViewGroup.
        View currentView = view;
        
        Rect currentViewRect = new Rect();
        boolean partVisible = currentView.getGlobalVisibleRect(currentViewRect);
        // Fully visible means the visible rectangle is at least the measured size. For example, a
        // 200 by 100 view clipped to 200 by 60 counts as covered.
        boolean totalViewVisible = currentViewRect.bottom - currentViewRect.top >= view.getMeasuredHeight()
                && currentViewRect.right - currentViewRect.left >= view.getMeasuredWidth();
        boolean partVisibleDisplay = partVisible && totalViewVisible;
        if(!partVisibleDisplay)
        {
            return true;
        }
        
        while(currentView.getParent() instanceof ViewGroup)
        {
            ViewGroup currentParent = (ViewGroup)currentView.getParent();
            if(currentParent.getVisibility() == View.GONE || currentParent.getVisibility() == View.INVISIBLE)
            {
                return true;
            }
            else
            {
                int start = indexOfViewInParent(currentView, currentParent) + 1;
                for(int i = start; i < currentParent.getChildCount(); i++)
                {
                    Rect viewRect = new Rect();
                    view.getGlobalVisibleRect(viewRect);
                    View otherView = currentParent.getChildAt(i);
                    Rect otherViewRect = new Rect();
                    otherView.getGlobalVisibleRect(otherViewRect);
                    
                    if(Rect.intersects(viewRect, otherViewRect))
                    {
                        return true;
                    }
                }
                currentView = (View)currentView.getParent();
            }
        }
        
        return false;
    }
    
    /**
     * Returns the child count when the view is not found, so the sibling loop in isViewCovered
     * starts past the end and checks nothing at that level.
     */
    private int indexOfViewInParent(View view, ViewGroup parent)
    {
        int index;
        for(index = 0; index < parent.getChildCount(); index++)
        {
            if(parent.getChildAt(index) == view)
                break;
        }
        return index;
    }
}
