/*
 * Renders a cleaning robot's map scene with OpenGL ES 2.0 and holds the editing state behind it:
 * the occupancy grid, room layout, doors, robot, charging base, spot point, ten selection-area
 * slots, ten no-go-area slots, room labels and room divider lines. Outside callers push data into
 * the component objects, and the GL thread's onDrawFrame draws them; one ReentrantLock guards this
 * shared state in most setters and in drawing. computeMVP builds one view matrix, sMVPMatrix, from
 * scale and translation. That matrix is used for drawing and for converting touch points between
 * view pixels, GL coordinates, render units and map units. Map units become render units by
 * multiplying by GlobalView.mScreenResolution and dividing by mResolution. onSurfaceCreated must
 * run before the first frame because it builds the shader programs and textures the draw calls
 * use.
 */
package com.dorrorix.v2.prender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.dorrorix.R;
import com.dorrorix.v2.bean.AreaByteInfo;
import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.CleanRoomChain;
import com.dorrorix.v2.bean.HistoryPoseInfo;
import com.dorrorix.v2.bean.MapHeadInfo;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.main.AreaMap;
import com.dorrorix.v2.main.ChainMap;
import com.dorrorix.v2.main.ChargeBase;
import com.dorrorix.v2.main.DiscoveryTexture;
import com.dorrorix.v2.main.DividerLine;
import com.dorrorix.v2.main.DoorLine;
import com.dorrorix.v2.main.GridMap;
import com.dorrorix.v2.main.PathMap;
import com.dorrorix.v2.main.PointMap;
import com.dorrorix.v2.main.RobotMap;
import com.dorrorix.v2.main.RoomTexture;
import com.dorrorix.v2.utils.LogUtils;
import com.dorrorix.v2.utils.ShaderUtils;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 子渲染器，主要实现多个物体的绘制，各司其职，每个物体均维护自己的变化矩阵，
 * 可以进 行自己状态的改变，各个物体最后通过群变换绘制整个场景。例如，栅格地图，保护区域，
 * 充电桩，机器人，定点清扫的航迹点
 */
public class GlobalRender implements GLSurfaceView.Renderer {

    /**
     * Mode codes stored in mCleanMode and compared throughout drawing and editing. updateChain
     * treats every code from CLEAN_MODE_MAP_NAME (20) upward as one range of editing modes.
     */
    public static final int CLEAN_MODE_AUTO = 0; //自动清扫地图模式
    public static final int CLEAN_MODE_EDGE = 1; //沿边清扫地图模式
    public static final int CLEAN_MODE_SPIRAL = 2; //螺旋清扫地图模式
    public static final int CLEAN_MODE_SCRUBBING = 3; //拖地任务
    public static final int CLEAN_MODE_AREA = 4; //选区清扫地图模式
    public static final int CLEAN_MODE_WALL = 5; //设置禁区模式
    public static final int CLEAN_MODE_SPOT = 6; //定点清扫地图模式
    public static final int CLEAN_MODE_MANUAL = 7; //手动清扫地图模式
    public static final int CLEAN_MODE_TWICE = 8; //二次清扫地图模式
    public static final int CLEAN_MODE_MAP_NAME = 20; //地图命名
    public static final int CLEAN_MODE_MAP_EDIT = 21; //地图编辑
    public static final int CLEAN_MODE_EDIT_ROOMS = 22; //编辑房间
    public static final int CLEAN_MODE_ROOM_MERGE = 23; //房间合并
    public static final int CLEAN_MODE_ROOM_SPLIT = 24; //房间拆分
    public static final int CLEAN_MODE_ROOM_EDIT = 25; //房间属性编辑
    public static final int CLEAN_MODE_PLAN_NAME = 26; //新建计划
    public static final int CLEAN_MODE_PLAN_SELECT = 27; //设置房间 划分分区
    public static final int CLEAN_MODE_PLAN_WALL = 28;  //编辑禁区

    /**
     * defaultTransform restores this zoom, and mScale starts at it.
     */
    public static final float SCALE_DEFAULT = 1.6f; //默认视图比例大小
    public static final float RATIO_DEFAULT = 0.618f; //缩放比例系数
    /**
     * Step that getOffsetPose adds each time a new area is placed while the view centre has not
     * moved.
     */
    private static final float OFFSET_DEFAULT = 0.05f;

    public static final int TYPE_ADD = 1;
    public static final int TYPE_DEL = 2;
    /**
     * Both programs use the same vertex shader resource; they differ only in the fragment shader.
     */
    private static final int VERTEX = R.raw.map_vertex;
    private static final int FRAGMENT = R.raw.map_fragment;
    private static final int POINT_VERTEX = R.raw.map_vertex;
    private static final int POINT_FRAGMENT = R.raw.divider_fragment;
    public static final String TAG = "GlobalRender";
    /**
     * Set in onSurfaceChanged. These fields are static, so every instance shares the last surface
     * size, and the view/GL conversions read them.
     */
    public static int mWidth;
    public static int mHeight;
    /**
     * Larger of mWidth and mHeight. This is the side of the square viewport, and the coordinate
     * conversions divide by it.
     */
    public static int mViewMaxOutLine; // 视图最大外切正方形边长
    private Context mContext; //上下文对像
    private GridMap mGridMap; //栅格地图
    private ChainMap mChainMap; //居家布局
    private RobotMap mRobot; // 机器人
    private ChargeBase mChargeBase; // 充电桩
    private PathMap mPathMap; //清扫履迹路径
    private PointMap mPointMap; //定点清扫
    private List<AreaMap> mAreaMapList; //选区集合
    private List<AreaMap> mWallMapList; //编辑禁区集合
    private DiscoveryTexture mDiscoveryTexture; //发现地图集合
    /**
     * Guards the component objects and matrices that onDrawFrame reads on the GL thread while
     * setters change them from other threads.
     */
    private ReentrantLock mLock;
    private boolean mIsEdit = false;// 是否编辑模式
    private boolean mIsAreaEdit = false;
    private boolean mIsDoor = false;
    /**
     * Current mode. setCleanMode sets it, and it decides which lists are drawn, which list
     * getMapList(int) returns, and how grid and chain updates behave.
     */
    private int mCleanMode; // 当前状态
    /**
     * Updated in onDrawFrame only. Area and spot modes are kept as they are, edge, auto and
     * scrubbing all collapse to CLEAN_MODE_AUTO, and any other mode leaves the previous value in
     * place.
     */
    private int mPreCleanMode; //上一个清扫状态

    private DividerLine mDividerLine; // 分割线的显示
    private List<DividerLine> mDividerLineList; // 分割线的显示
    private List<DividerLine> mDoorList; // 门框的显示
    /**
     * Index into mDividerLineList of the divider being edited, set by setDividerEdit. Rotation and
     * the up/down point calls check it against the list bounds, so -1 makes them do nothing.
     */
    private int mLineId;
    private int mDoorId;
    private boolean mIsDividerEdit = false;// 是否分割线编辑

    private List<RoomTexture> mRoomTextureList; // 房间的view
    private List<DoorLine> mDoorLineList; // 门框

    /**
     * Area slot picked by the last hit in isInCircle or detectPressPoint. editAreaMap and
     * setDeleteAreaMap act on it.
     */
    private AreaMap mEditAreaMap; //当前编辑的区域
    private float mScale = SCALE_DEFAULT;
    private float mTranslateX = 0f;
    private float mTranslateY = 0f;
    private float mAngle = 0f;

    private PointF mCenterPoint = new PointF(0, 0);

    /**
     * Map resolution from the latest updateGlobalMap. Until that call the default 0.05 is used in
     * every map-to-render conversion.
     */
    private float mResolution = 0.05f;
    private int mProgram;// 自定义着色器程序

    /**
     * 图片着色位置
     */
    private int mPositionHandle, mCoordinateHandle;
    private int mColorHandle, mSizeHandle, mMatrixHandle;
    private int mPointProgram;// 自定义着色器程序
    private int mPointPositionHandle;
    private int mPointSizeHandler;
    private int mPointMatrixHandler;
    /**
     * Accumulated diagonal shift for new areas, reset to 0 when the view centre moves, when it
     * passes 0.5, or in clearAreaMap.
     */
    private float mOffSet = 0f; //偏移量
    /**
     * View-centre point in render units from the previous getOffsetPose call, used to detect that
     * the view has not moved.
     */
    private float[] mCenterPose;

    /**
     * Live view matrix written by computeMVP. Drawing reads it under the lock, but the coordinate
     * conversions invert or apply it directly.
     */
    public float[] sMVPMatrix;
    /**
     * Per-frame copy of sMVPMatrix, taken under the lock at the start of onDrawFrame, that is
     * uploaded to the main program.
     */
    private float[] mMVPMatrix;
    private boolean mIsShowArea = false;
    /**
     * Robot, spot and charge-base positions in render units, passed to AreaMap.init and
     * initFromServer when areas are placed.
     */
    private float[] mRobotPose = new float[2];
    private float[] mSpotPose = new float[2];
    private float[] mChargeBasePose = new float[2];

    /**
     * Builds every component that does not need a GL context. It fills the two area lists with ten
     * AreaMap slots each, indexed 0 to 9, and every add or load reuses these slots. computeMVP
     * runs first so sMVPMatrix is non-null before any frame or conversion uses it. GL resources
     * are made later in onSurfaceCreated.
     */
    public GlobalRender(Context context) {
        mCenterPose = new float[2];
        mMVPMatrix = new float[16];
        this.mContext = context;
        mLock = new ReentrantLock();
        computeMVP();
        mGridMap = new GridMap(context);
        mChainMap = new ChainMap(context);
        mRobot = new RobotMap(context);
        mChargeBase = new ChargeBase(context);
        mPointMap = new PointMap(context);

        mDividerLine = new DividerLine(context);

        mAreaMapList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            AreaMap areaMap = new AreaMap(context);
            areaMap.setIndex(i);
            mAreaMapList.add(areaMap);
        }

        mWallMapList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            AreaMap areaMap = new AreaMap(context);
            areaMap.setIndex(i);
            mWallMapList.add(areaMap);
        }
        mRoomTextureList = new ArrayList<>();
        mDividerLineList = new ArrayList<>();
        mDoorList = new ArrayList<>();
        mDoorLineList = new ArrayList<>();
    }

    /**
     * Compiles the main program and caches its attribute and uniform handles. aPointSize and
     * aMatrix are uniforms, and the rest are attributes. Needs a current GL context, so it runs
     * from onSurfaceCreated.
     */
    private void createProgram() {
        mProgram = ShaderUtils.createProgram(mContext.getResources(), VERTEX, FRAGMENT);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "aCoordinate");
        mColorHandle = GLES20.glGetAttribLocation(mProgram, "aColor");
        mSizeHandle = GLES20.glGetUniformLocation(mProgram, "aPointSize");
        mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "aMatrix");
    }

    /**
     * Compiles the program used for divider and door lines and caches its position, point-size and
     * matrix handles, which drawDividerLine and the door loop pass on.
     */
    public void createDividerProgram() {
        mPointProgram = ShaderUtils.createProgram(mContext.getResources(), POINT_VERTEX, POINT_FRAGMENT);

        mPointPositionHandle = GLES20.glGetAttribLocation(mPointProgram, "aPosition");
        mPointSizeHandler = GLES20.glGetUniformLocation(mPointProgram, "aPointSize");
        mPointMatrixHandler = GLES20.glGetUniformLocation(mPointProgram, "aMatrix");
    }

    /**
     * 获取地图 X轴 偏移
     */
    public float getTranslateX() {
        return mTranslateX;
    }

    /**
     * 获取地图 Y轴 偏移
     */
    public float getTranslateY() {
        return mTranslateY;
    }


    /**
     * 设置地图 X轴 偏移
     */
    public void setTranslateX(float offsetX) {
        this.mTranslateX = offsetX;
    }

    /**
     * 设置地图 Y轴 偏移
     */
    public void setTranslateY(float offsetY) {
        this.mTranslateY = offsetY;
    }


    /**
     * 地图显示比率
     */
    public float getScale() {
        return mScale;
    }

    /**
     * 设置地图显示比率
     */
    public void setScale(float scale) {
        this.mScale = scale;
    }

    /**
     * 获取旋转角度
     */
    public float getAngle() {
        return mAngle;
    }

    /**
     * 设置旋转角度
     */
    public void setAngle(float angle) {
        mAngle = angle;
    }

    /**
     * 累加 旋转角度，结果限制在 (-180, 180]
     */
    public void setIncreaseAngle(float deltaAngle) {
        // Adding 360 before the modulo keeps the result non-negative for sums not below -360, and
        // values above 180 are then shifted down. Example: angle 170 plus 30 gives (560 % 360) =
        // 200, which becomes -160; 180 stays 180.
        this.mAngle = (mAngle + deltaAngle + 360f) % 360f;
        if (this.mAngle > 180f) {
            this.mAngle -= 360f;
        }
        Log.i(TAG, "songDebug   setIncreaseAngle: " + mAngle);
        // In room-split mode the accumulated angle is also applied to the divider selected by
        // mLineId, so a two-finger rotate turns that divider.
        mLock.lock();
        if(mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT ){
            if(mDividerLineList != null && mDividerLineList.size() > 0 && mLineId >= 0 && mLineId < mDividerLineList.size()){
                mDividerLineList.get(mLineId).setDividerRotate(mAngle);
            }
        }
        mLock.unlock();
    }


    /**
     * On release in split mode, finds the room under the midpoint of the selected divider and
     * hands its id and the whole divider list to that divider. selectRoomId also marks the
     * matching room texture as being edited.
     */
    public void setDividerUpPoint (int motionEvent) {
        mLock.lock();
        if(mCleanMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT ){
            Log.i(TAG, "setDividerUpPoint: ---------");
            if(mDividerLineList != null && mDividerLineList.size() > 0 && mLineId >= 0 && mLineId < mDividerLineList.size()){
                DividerLine dividerLine = mDividerLineList.get(mLineId);
                // Midpoint of the divider's second pair of end coordinates. Example: ends (10, 4)
                // and (30, 8) give (20, 6).
                float x1 = (dividerLine.getDoorStartX2() + dividerLine.getDoorEndX2()) / 2;
                float y1 = (dividerLine.getDoorStartY2() + dividerLine.getDoorEndY2()) / 2;
                float[] point = new float[]{x1,y1};
                int id = selectRoomId(point);
                Log.i(TAG, "setDividerUpPoint: roomid " + id);
                dividerLine.setDividerUpPoint(id, mDividerLineList);
            }
        }
        mLock.unlock();

    }

    /**
     * In split mode, passes the room id of the touch-down to the selected divider. It does nothing
     * if no divider is selected or mLineId is out of range.
     */
    public void setDividerDownPoint (int roomId) {
        mLock.lock();
        if(mCleanMode == CLEAN_MODE_ROOM_SPLIT ){
            if(mDividerLineList != null && mDividerLineList.size() > 0 && mLineId >= 0 && mLineId < mDividerLineList.size()){
                mDividerLineList.get(mLineId).setDividerDownPoint(roomId);
            }
        }
        mLock.unlock();
    }

    /**
     * 默认 转换绘图参数
     */
    public void defaultTransform() {
        // Returns to the default zoom with no pan and rebuilds the matrix. The rotation angle is
        // left unchanged.
        mScale = SCALE_DEFAULT;
        mTranslateX = 0f;
        mTranslateY = 0f;
        computeMVP();
    }

    /**
     * 渲染与事件反馈的中介
     */
    public void computeMVP() {
        // Builds scale followed by translate. translateM post-multiplies, so a point p maps to s*p
        // + s*t. Dividing the translation by mScale makes the on-screen shift equal to mTranslate
        // times GlobalView.mScreenResolution at any zoom. Example: scale 2 with translate 0.1
        // gives the same shift as scale 1 with translate 0.1.
        mLock.lock();
        if (sMVPMatrix == null) {
            sMVPMatrix = new float[16];
        }
        Matrix.setIdentityM(sMVPMatrix, 0);
        Matrix.scaleM(sMVPMatrix, 0, mScale, mScale, 1f);
        Matrix.translateM(sMVPMatrix, 0, mTranslateX * GlobalView.mScreenResolution / mScale, mTranslateY * GlobalView.mScreenResolution / mScale, 0f);
        mLock.unlock();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread once a context exists. It builds both programs, the chain-map
        // program and every component texture, including all twenty area slots. These must exist
        // before onDrawFrame draws with them.
        mLock.lock();
        LogUtils.i(TAG, "onSurfaceCreated");
        GLES20.glClearColor(5f / 255, 23f / 255, 26f / 255, 1.0f);
        createProgram();
        createDividerProgram();
        mChainMap.createProgram();
        mRobot.createTexture();
        mChargeBase.createTexture();
        mPointMap.createTexture();

        for (AreaMap areaMap : mAreaMapList) {
            areaMap.createTexture();
        }
        for (AreaMap areaMap : mWallMapList) {
            areaMap.createTexture();
        }
        mLock.unlock();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Records the surface size and makes a square viewport whose side is the longer dimension,
        // centred so the shorter axis is cropped equally on both ends. The conversions below
        // assume this square.
        mWidth = width;
        mHeight = height;
        LogUtils.i("CommonView", "CommonRenderer  onSurfaceChanged:  mWidth " + mWidth + "   ,mHeight  " + mHeight);
        if (mWidth >= mHeight) {
            mViewMaxOutLine = mWidth;
        } else {
            mViewMaxOutLine = mHeight;
        }
        LogUtils.i(TAG, "onSurfaceChanged width : " + width + ", height : " + height );
        // 设置视口大小，确保绘制的图像是正方形
        int x = 0;
        int y = 0;
        // Example: portrait 1080x2000 gives x = (1080 - 2000) / 2 = -460 and viewport (-460, 0,
        // 2000, 2000). Landscape 2000x1080 gives y = -460 and viewport (0, -460, 2000, 2000).
        if (width < height) {
            x = (width - height) / 2;
            width = height;
        } else {
            y = (height - width) / 2;
        }
        GLES20.glViewport(x, y, width, width);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        mLock.lock();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Copying under the lock gives the whole frame one consistent matrix even if computeMVP
        // runs on another thread.
        System.arraycopy(sMVPMatrix, 0, mMVPMatrix, 0, mMVPMatrix.length);
        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0);
        // The grid map is drawn first so every later layer lies on top of it.
        mGridMap.drawMap(mPositionHandle, mCoordinateHandle);
        // Tracks the last cleaning-type mode. Area and spot are kept, edge, auto and scrubbing all
        // record as auto, and editing modes do not change it.
        if(mCleanMode == CLEAN_MODE_AREA || mCleanMode == CLEAN_MODE_SPOT){
            mPreCleanMode = mCleanMode;
        }else if(mCleanMode == CLEAN_MODE_EDGE || mCleanMode == CLEAN_MODE_AUTO || mCleanMode == CLEAN_MODE_SCRUBBING){
            mPreCleanMode = CLEAN_MODE_AUTO;
        }
        if(mCleanMode != CLEAN_MODE_MAP_EDIT && mCleanMode != CLEAN_MODE_ROOM_MERGE
                        && mCleanMode != CLEAN_MODE_ROOM_SPLIT  && mCleanMode != CLEAN_MODE_ROOM_EDIT
                        && mCleanMode != CLEAN_MODE_PLAN_NAME && mCleanMode != CLEAN_MODE_PLAN_SELECT
                        && mCleanMode != CLEAN_MODE_PLAN_WALL && mCleanMode == CLEAN_MODE_WALL){
        }
        // The main program and matrix are bound again, so the charge base and robot draw with them
        // whatever the grid map's draw left bound.
        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0);
        // 绘制充电桩和机器人
        mChargeBase.drawMap(mPositionHandle, mCoordinateHandle);
        mRobot.drawMap(mPositionHandle, mCoordinateHandle);

        drawAreaOrWall();
        // Room labels and divider lines appear only in room merge, split, room edit, plan name and
        // plan select modes.
        if(mCleanMode == CLEAN_MODE_ROOM_MERGE || mCleanMode == CLEAN_MODE_ROOM_SPLIT
                || mCleanMode == CLEAN_MODE_ROOM_EDIT || mCleanMode == CLEAN_MODE_PLAN_NAME
                || mCleanMode == CLEAN_MODE_PLAN_SELECT
        ){
            drawRoomTexture();
            drawDividerLine();
        }

        // 绘制门
        if(mDoorLineList != null){
            // Doors are drawn last in every mode, with the divider program and the live sMVPMatrix
            // and zoom.
            for (DoorLine doorLine : mDoorLineList
            ) {
                doorLine.drawMap(sMVPMatrix ,mPointProgram, mPointMatrixHandler, mPointPositionHandle, mPointSizeHandler,mScale);
            }
        }
        mLock.unlock();
    }

    /**
     * Reads a w x h block from the current framebuffer into an ARGB_8888 Bitmap. It returns null
     * if glReadPixels throws GLException. Two int arrays of w*h are allocated, so large sizes can
     * throw OutOfMemoryError, which the method declares.
     */
    protected Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) throws OutOfMemoryError {
        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);
        try {
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            for (int i = 0, k = 0; i < h; i++, k++) {
                for (int j = 0; j < w; j++) {
                    int texturePixel = bitmapBuffer[i * w + j];
                    // Keeps alpha and green and swaps the low byte with bits 16-23. Example:
                    // 0xFF332211 gives blue 0x33 and red 0x110000, so the result is 0xFF002200 |
                    // 0x110000 | 0x33 = 0xFF112233.
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    // GL rows start at the bottom and Bitmap rows at the top, so source row k is
                    // written to row h - k - 1.
                    bitmapSource[(h - k - 1) * w + j] = pixel;
                }
            }
        } catch (GLException e) {
            return null;
        }
        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * The no-go list is always passed to drawArea, which draws nothing unless mIsShowArea is set.
     * The selection list is drawn only in area or wall mode, and the spot marker only in spot or
     * wall mode. Size labels need both mIsEdit and mIsShowArea and follow the list that belongs to
     * the mode.
     */
    private void drawAreaOrWall() {
        drawArea(mWallMapList);
        if (mCleanMode == CLEAN_MODE_AREA || mCleanMode == CLEAN_MODE_WALL) {
            drawArea(mAreaMapList);
        }
        if (mCleanMode == CLEAN_MODE_SPOT || mCleanMode == CLEAN_MODE_WALL) {
            // 定点清扫 更显示 航迹点
            mPointMap.drawMap(mPositionHandle, mCoordinateHandle);
        }
        if (mIsEdit && mIsShowArea) {
            if (mCleanMode == CLEAN_MODE_WALL || mCleanMode == CLEAN_MODE_PLAN_WALL) {
                drawAreaTextSize(mWallMapList);
            }
            if (mCleanMode == CLEAN_MODE_AREA) {
                drawAreaTextSize(mAreaMapList);
            }
        }
    }

    /**
     * Draws every occupied slot (flag not -1) as a fill plus an outline scaled by the zoom. Only
     * when mIsAreaEdit is on does the slot in edit state also get its edge points, outline, resize
     * handle and delete handle.
     */
    private void drawArea(List<AreaMap> mapList) {
        if (mIsShowArea) {
            for (AreaMap mapArea : mapList) {
                if (mapArea.getFlag() == -1) {
                    continue;
                }
                mapArea.drawArea(mPositionHandle, mCoordinateHandle);
                mapArea.drawWallLine(mPositionHandle, mColorHandle, mSizeHandle, mScale);

                if (mIsAreaEdit) {
                    if (mapArea.isEdit()) {
                        //绘制边缘 点
                        mapArea.drawEditArea(mPositionHandle, mCoordinateHandle);
                        //完善 禁区矩形框 WallLine
                        mapArea.drawEditWallLine(mPositionHandle, mColorHandle, mSizeHandle, mScale);
                        //绘制 edit 点
                        mapArea.drawEdit(mPositionHandle, mCoordinateHandle);
                        //绘制 delete点
                        mapArea.drawDelete(mPositionHandle, mCoordinateHandle);
                    }
                }
            }
        }
    }

    //绘制Text
    private void drawAreaTextSize(List<AreaMap> mapList) {
        // Passes the current zoom to each occupied slot before drawing its size label, so the
        // label matches the current scale.
        for (AreaMap mapArea : mapList) {
            if (mapArea.getFlag() == -1) {
                continue;
            }
            mapArea.setScale(mScale);
            mapArea.drawText(mPositionHandle, mCoordinateHandle);
        }
    }

    /**
     * Draws dividers and then door lines with the divider program. If mDividerLineList is null,
     * the door lines are skipped as well.
     */
    private void drawDividerLine(){
        // 绘制房间分割线和门
        if(mDividerLineList == null){
            return;
        }
        for (DividerLine dividerLine : mDividerLineList
             ) {
            dividerLine.drawMap(sMVPMatrix ,mPointProgram, mPointMatrixHandler, mPointPositionHandle, mPointSizeHandler,mScale);
        }
        if(mDoorList == null){
            return;
        }
        for (DividerLine dividerLine : mDoorList
        ) {
            dividerLine.drawMap(sMVPMatrix ,mPointProgram, mPointMatrixHandler, mPointPositionHandle, mPointSizeHandler,mScale);
        }
    }


    /**
     * Gives every room label the current zoom and mode before drawing, so the label can change
     * with the plan or edit mode.
     */
    private void drawRoomTexture() {
        for (RoomTexture roomTexture : mRoomTextureList
        ) {
            roomTexture.setScale(mScale);
            roomTexture.drawMap(mPositionHandle, mCoordinateHandle, mCleanMode);
        }
    }

    public boolean isMapInitialized() {
        return mGridMap.isMapInitialized();
    }

    /**
     * 更新地图
     */
    public void updateGlobalMap(int mapWidth, int mapHeight, float maxX, float maxY,
                                float minX, float minY, float resolution, byte[] mapData) {
        // Passes the new grid to the grid map and the map resolution to every component, including
        // all area slots. Later conversions use the stored mResolution, so poses converted before
        // this call use the 0.05 default.
        mLock.lock();
        float scale = GlobalView.mScreenResolution;

        // The grid map receives the mode before the data, so the update can depend on the current
        // mode.
        mGridMap.setCurrentMode(mCleanMode);
        mGridMap.updateGlobalMap(mapWidth, mapHeight, maxX, maxY, minX, minY, resolution, mapData);
        mChainMap.setResolution(resolution);
        mChainMap.setMinX(minX);
        mChainMap.setMinY(minY);

        mRobot.setResolution(resolution);

        mChargeBase.setResolution(resolution);
        // 设置定点 底图分辨率
        mPointMap.setResolution(resolution);

        //区域
        for (AreaMap mapArea : mAreaMapList) {
            mapArea.setResolution(resolution);
        }
        for (AreaMap mapArea : mWallMapList) {
            mapArea.setResolution(resolution);
        }
        this.mResolution = resolution;
        mLock.unlock();
    }

    /**
     * 更新清扫轨迹
     */
    public void updateHistoryPath(List<HistoryPoseInfo> pathInfoList) {
        mLock.lock();
        mLock.unlock();
    }

    /**
     * 更新居家布局和门框
     */
    public void updateChain(List<CleanRoomChain.ChainPoint> chainList) {
        // Rebuilds the room layout from the chain points and takes the door lines the chain map
        // derives. In editing modes (code 20 and above) doors are drawn at width 0.8 instead of
        // 0.5. Each door is re-laid at its own end coordinates so the width takes effect.
        mLock.lock();
        mChainMap.setMode(mCleanMode);
        mChainMap.setResolution(mResolution);
        mChainMap.updateChain(chainList);
        mDoorLineList = mChainMap.getDoorLineList();
        float lineWidth = 0.5f;
        if (mCleanMode >= GlobalRender.CLEAN_MODE_MAP_NAME) {
            lineWidth = 0.8f;
        }
        for (DoorLine doorLine : mDoorLineList){
            // 更新门框 位置 尺寸
            doorLine.updateDoorLine(doorLine.getDoorStartX2(), doorLine.getDoorStartY2(), doorLine.getDoorEndX2(), doorLine.getDoorEndY2(), lineWidth);
        }
        mLock.unlock();
    }


    public void updateCoverMap(float[] coverPose) {
        mLock.lock();
        mGridMap.updateCoverMap(coverPose);
        mLock.unlock();
    }

    public void clearNavigationPose() {
        mLock.lock();
        mPointMap.clearPose();
        mLock.unlock();
    }

    public void updateHistoryCoverMap(int mapWidth, int mapHeight, float maxX, float maxY,
                                      float minX, float minY, float resolution, byte[] mapData) {
        mLock.lock();
        mGridMap.updateCoverHistoryMap(mapWidth, mapHeight, maxX, maxY, minX, minY, resolution, mapData);
        mLock.unlock();
    }

    public void updateHistoryCoverPose(byte[] poseData) {
        mLock.lock();
        if (mPathMap != null) {
            mPathMap.updateHistoryCoverPose(poseData);
        }
        mLock.unlock();
    }

    public void updateCoverMapExt(float[] mapData, float[] preMapData) {
        mLock.lock();
        mLock.unlock();
    }

    /**
     * 更新行车路径
     */
    public void updateRobotPath(float[] pose) {
        mLock.lock();
        if (mPathMap != null) {
            mPathMap.processPose(pose);
        }
        mLock.unlock();
    }

    /**
     * 更新机器人位置
     */
    public void updateRobotPosition(float[] pose) {
        // Stores the robot position in render units for area placement and forwards the raw map
        // pose. Example: x = 1.0 at resolution 0.05 is stored as 20 *
        // GlobalView.mScreenResolution.
        mLock.lock();
        mRobotPose[0] = pose[0] * GlobalView.mScreenResolution / mResolution;
        mRobotPose[1] = pose[1] * GlobalView.mScreenResolution / mResolution;
        mRobot.processPose(pose);
        mLock.unlock();
    }

    /**
     * 更新充电桩位置
     */
    public void updateChargePosition(float[] pose) {
        // Converts and stores the charge-base position like the robot pose. It then overwrites the
        // caller's pose[2] with PI/2, so the base is drawn with a fixed heading; pose needs at
        // least three entries.
        mLock.lock();
        mChargeBasePose[0] = pose[0] * GlobalView.mScreenResolution / mResolution;
        mChargeBasePose[1] = pose[1] * GlobalView.mScreenResolution / mResolution;
        pose[2] =  (float)(Math.PI / 2);
        mChargeBase.processPose(pose);
        mLock.unlock();
    }

    public float[] getSettingNavigationPose() {
        return mPointMap.getPoseArray();
    }

    public void setCleanMode(int cleanMode) {
        this.mCleanMode = cleanMode;
    }

    /**
     * 更新定点清扫点
     */
    public void updateNavigationPoint(float[] pose) {
        // Stores the spot position in render units, forces the caller's heading entry to PI/2 and
        // hands the pose to the point map.
        mLock.lock();
        mSpotPose[0] = pose[0] * GlobalView.mScreenResolution / mResolution;
        mSpotPose[1] = pose[1] * GlobalView.mScreenResolution / mResolution;
        pose[2] = (float) (Math.PI / 2);
        mPointMap.processPose(pose);
        LogUtils.i(TAG, "updateNavigationPoint -> pose : " + Arrays.toString(pose));
        mLock.unlock();
    }


    private int mPlanId;

    public void setCurrentCleanPlanId(int planId) {
        this.mPlanId = planId;
    }

    /**
     * 更新房间编辑
     */
    public void updateCleanPlan(List<CleanPlanInfo.CleanRoom> cleanRooms) {
        // Replaces all room labels with one per room in the plan, carrying its id, enabled flag,
        // name and a label position in render units. Edit and select flags on the old labels are
        // lost.
        mLock.lock();
        int sizeD = cleanRooms.size();
        mRoomTextureList.clear();
        for (int i = 0; i < sizeD; i++) {
            RoomTexture roomTexture = new RoomTexture(mContext);
            roomTexture.setResolution(mResolution);
            CleanPlanInfo.CleanRoom cleanRoom = cleanRooms.get(i);
            String name = cleanRoom.getCleanName();
            float[] pose = new float[2];
            // Example: room centre x = 2.5 at resolution 0.05 becomes 50 *
            // GlobalView.mScreenResolution.
            pose[0] = cleanRoom.getX() * GlobalView.mScreenResolution / mResolution;
            pose[1] = cleanRoom.getY() * GlobalView.mScreenResolution / mResolution;
            LogUtils.i(TAG, "updateCleanPlan -> i : " + i + ", name : " + name + ", point : " + Arrays.toString(pose));
            roomTexture.setRoomId(cleanRoom.getRoomId());
            roomTexture.setEnable(cleanRoom.getEnable());
            roomTexture.processPose(pose, name);
            mRoomTextureList.add(roomTexture);
        }
        mLock.unlock();

    }

    /**
     * 更新房间选中状态
     */
    public void updateCleanPlanSelect(List<CleanPlanInfo.RoomCleanPlan.CleanRoomInfo> infos) {
        // For each label, the first info with the same room id decides its selection, with a clean
        // type above 0 meaning selected. Outside plan-select mode nothing changes. Labels with no
        // matching info keep their state.
        mLock.lock();
        LogUtils.i(TAG, "updateCleanPlanSelect");
        for (RoomTexture roomTexture : mRoomTextureList) {
            for (CleanPlanInfo.RoomCleanPlan.CleanRoomInfo cleanRoom : infos) {
                if (roomTexture.getRoomId() == cleanRoom.getRoomId()) {
                    LogUtils.i(TAG, "cleanRoom.getCleanType : " + cleanRoom.getCleanType());
                    if (mCleanMode == CLEAN_MODE_PLAN_SELECT) {
                        roomTexture.setSelect(cleanRoom.getCleanType() > 0);
                    }
                    break;
                }
            }

        }
        mLock.unlock();
    }

    public void updateGridMap(List<Byte> roomIds, int planId) {
        // 根据byteList 更新 地图房间颜色
        mLock.lock();
        mGridMap.updateGridMap(roomIds, planId);
        mLock.unlock();
    }

    public void updateGridMap(int roomId, boolean select) {
        // 更新选中分区
        mLock.lock();
        mGridMap.setCurrentMode(mCleanMode);
        mGridMap.updateGridMap(roomId, select);
        mLock.unlock();
    }

    /**
     * Returns true if the point, in render units, falls inside or near any occupied no-go slot.
     * coverNavigationPoint uses it to refuse spot points there.
     */
    private boolean isSpotInWall(float spotX, float spotY) {
        for (AreaMap mapArea : mWallMapList) {
            if (mapArea.getFlag() == -1) {
                continue;
            }
            //精准点击区域内，不会触发页面排序
            float offset = 0.2f * GlobalView.mScreenResolution / mResolution;
            float[] coordinate = mapArea.getPose();
            // The test takes pose[0], pose[1] as the minimum-x, maximum-y corner and pose[4],
            // pose[5] as the maximum-x, minimum-y corner, each widened by the margin.
            if ((spotX >= (coordinate[0] - offset)) && (spotX <= coordinate[4] + offset) &&
                    (spotY <= (coordinate[1] + offset)) && (spotY >= (coordinate[5] - offset))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the start point for a new area: the render-unit point under view pixel (a quarter of
     * the square side, half of it). If that point equals the previous one exactly, the shift grows
     * by 0.05 and wraps to 0 once past 0.5, so areas added without panning do not stack.
     */
    private float[] getOffsetPose() {
        // 视图中心未变化时逐次累加偏移，避免新增区域完全重叠
        int endX = mViewMaxOutLine / 4;
        int endY = mViewMaxOutLine / 2;

        float[] coordinate = getViewToGlobalPoint(endX, endY);
        if (coordinate[0] == mCenterPose[0] && coordinate[1] == mCenterPose[1]) {
            mOffSet = mOffSet + OFFSET_DEFAULT;
            if (mOffSet > 0.5f) {
                mOffSet = 0f;
            }
        } else {
            mOffSet = 0f;
        }

        float[] offset = new float[2];
        offset[0] = coordinate[0] + mOffSet;
        offset[1] = coordinate[1] + mOffSet;
        mCenterPose = coordinate;
        return offset;
    }


    /**
     * True selects the no-go slots and false the selection slots.
     */
    private List<AreaMap> getMapList(boolean isWall) {
        return isWall ? mWallMapList : mAreaMapList;
    }

    /**
     * The choice comes from the current mCleanMode: the selection list only in CLEAN_MODE_AREA,
     * and the no-go list in every other mode.
     */
    private List<AreaMap> getMapList(int mode) {
        return mCleanMode == CLEAN_MODE_AREA ? mAreaMapList : mWallMapList;
    }
    /**
     * 添加 本地 框禁区
     *
     */
    public void addAreaRect(boolean isWall, int type) {
        // First takes edit state off every occupied slot, then fills the first free slot at the
        // offset start pose and marks it edited and changed so isChangeArea reports it. If all ten
        // slots are occupied, nothing is added.
        LogUtils.i(TAG, "addAreaRect -> mResolution : " + mResolution + ", mRobotPose : " + Arrays.toString(mRobotPose));
        mLock.lock();
        //判断是否之前已有触摸，如果有先取消之前的
        for (AreaMap mapArea : getMapList(isWall)) {
            if (mapArea.getFlag() != -1) {
                mapArea.setEdit(false);
            }
        }

        LogUtils.d(TAG, "mTranslate : " + mTranslateX + ", " + mTranslateY);
        // The loop stops after one slot, so getOffsetPose runs at most once per call.
        for (AreaMap mapArea : getMapList(isWall)) {
            if (mapArea.getFlag() == -1) {
                mapArea.init(isWall, type,mResolution, getOffsetPose(), mRobotPose, mSpotPose, mChargeBasePose);
                mapArea.setEdit(true);
                mapArea.setChange(true);
                break;
            }
        }
        mLock.unlock();
    }

    /**
     * 添加 分割线
     */
    public void addDividerLine(MapHeadInfo mapHeadInfo, byte[] map, int sizeX, int sizeY, int startX, int startY, int endX, int endY,int roomId) {
        // Creates a divider from grid data and endpoints for the given room at the current
        // resolution and appends it. The new divider is not selected.
        mLock.lock();
        DividerLine dividerLine = new DividerLine(mContext);
        dividerLine.setResolution(mResolution);
        dividerLine.addDividerLine(mapHeadInfo, map, sizeX, sizeY, startX, startY, endX, endY,roomId);
        mDividerLineList.add(dividerLine);
        mLock.unlock();
    }
    /**
     * 添加 分割线
     */
    public void addDividerLine( float centerX, float centerY) {
        // Creates a divider centred on the given point at the current resolution and appends it
        // without selecting it.
        mLock.lock();
        DividerLine dividerLine = new DividerLine(mContext);
        dividerLine.setResolution(mResolution);
        dividerLine.addDividerLine(centerX, centerY);
        mDividerLineList.add(dividerLine);
        mLock.unlock();
    }

    /**
     * 编辑当前选中的分割线
     */
    public void editDividerLine(MapHeadInfo mapHeadInfo,int roomId, float[] originalLoc, float[] targetLoc) {
        // Applies the move to the divider at mLineId only. It does nothing with no list, an empty
        // list or an out-of-range index.
        if(mDividerLineList == null || mDividerLineList.size() <= 0 || mLineId < 0 || mLineId >= mDividerLineList.size()){
            return;
        }
        mDividerLineList.get(mLineId).editDividerLine(mapHeadInfo, roomId,originalLoc, targetLoc);
    }

    /**
     * 更新禁区数据
     */
    public void updateAreaData(boolean isWall, int number, Vector<Integer> cleanTypeList, Vector<Integer> areaTypeList,
                               Vector<float[]> coordinateList) {
       // Server data is ignored while an area edit is in progress, so it cannot overwrite the
       // user's unsaved changes.
       if(getIsAreaEdit()){
           LogUtils.i(TAG, "updateAreaData isAreaEdit, return !");
           return;
       }
        List<AreaMap> mapList = getMapList(isWall);
        // The slots are cleared before validation, so a count of 0 or mismatched lists leaves the
        // list empty.
        clearAreaMap(mapList);
        if (number <= 0 || cleanTypeList == null || coordinateList == null || cleanTypeList.size() != coordinateList.size()) {
            return;
        }
        for (int i = 0; i < cleanTypeList.size(); i++) {
            int cleanType = cleanTypeList.get(i);
            int areaType = areaTypeList.get(i);
            float[] coordinates = coordinateList.get(i);
            LogUtils.i(TAG, "updateAreaData -> pose : " + Arrays.toString(coordinates));
            // Each entry fills the next free slot. Since the list was just cleared, entries beyond
            // the tenth find no free slot and are dropped.
            for (AreaMap mapArea : mapList) {
                if (mapArea.getFlag() == -1) {
                    mapArea.initFromServer(isWall,cleanType, areaType,  coordinates,mResolution, mRobotPose, mChargeBasePose);
                    break;
                }
            }
        }
    }

    /**
     * 设置禁区区域可见
     */
    public void setShowArea(boolean isShowArea) {
        this.mIsShowArea = isShowArea;
    }

    /**
     * 获取禁区可见
     */
    public boolean isShowArea() {
        return mIsShowArea;
    }

    /**
     * 设置编辑模式
     */
    public void setEdit(boolean isEdit) {
        this.mIsEdit = isEdit;
    }

    /**
     * 设置禁区编辑
     */
    public void setAreaEdit(boolean isAreaEdit) {
        this.mIsAreaEdit = isAreaEdit;
    }
    public boolean getIsAreaEdit(){return mIsAreaEdit;}
    /**
     * 是否处于分割线编辑
     */
    public boolean getDividerEdit() {
        return mIsDividerEdit;
    }
    /**
     * 房间分割编辑
     * @param isEdit 是否编辑
     * @param targetIndex 选中的分割线序号
     * @param doorIndex  选中的门序号
     */
    public void setDividerEdit(boolean isEdit, int targetIndex, int doorIndex) {

        // Only the door at doorIndex and the divider at targetIndex end up in edit, and all others
        // are cleared. An index of -1 clears everything.
        if(mDoorList != null){
            for (int i = 0; i < mDoorList.size(); i++) {
                if(doorIndex == i){
                    mDoorList.get(i).setIsEdit(true);
                }else {
                    mDoorList.get(i).setIsEdit(false);
                }
            }
        }

        if(mDividerLineList != null){
            for (int i = 0; i < mDividerLineList.size(); i++) {
                if(targetIndex == i){
                    mDividerLineList.get(i).setIsEdit(true);
                }else {
                    mDividerLineList.get(i).setIsEdit(false);
                }
            }
        }

        // mLineId drives rotation, divider up/down points and editDividerLine, so -1 turns those
        // off.
        this.mIsDividerEdit = isEdit;
        this.mLineId = targetIndex;
        this.mDoorId = doorIndex;
    }

    /**
     * 分割线列表
     */
    public List<DividerLine> getDividerLineList() {
        return mDividerLineList;
    }
    public List<DividerLine> getDoorLineList() {
        return mDoorList;
    }   // 获取门Door列表


    /**
     * 获取选中待删除的门 id
     */
    public List<Integer> getDeleteDoorIdList() {
        // Collects the door ids of door lines in edit state, in list order. The result is empty
        // when the list is null or nothing is selected.
        List<Integer> idList = new ArrayList<>();
        if(mDoorList != null){
            for (int i = 0; i < mDoorList.size(); i++) {
                if(mDoorList.get(i).isEdit()){
                    idList.add(mDoorList.get(i).getDoorId());
                }
            }
        }
        return  idList;
    }

    /**
     * 选中指定序号的门
     */
    public void setDeleteDividerLine(boolean isEdit,int targetIndex) {
        // Puts the door at targetIndex into edit state. Other doors keep their state, and an
        // out-of-range index changes nothing.
        if(mDoorList == null){
            return  ;
        }
        for (int i = 0; i < mDoorList.size(); i++) {
            if(targetIndex == i){
                mDoorList.get(i).setIsEdit(true);
                break;
            }
        }
    }

    /**
     * 删除选中的分割线
     */
    public void  deleteDividerLine() {
        // Removes only the first divider in edit state. Any later ones stay.
        if(mDividerLineList == null){
            return  ;
        }
        for (int i = 0; i < mDividerLineList.size(); i++) {
            if (mDividerLineList.get(i).isEdit()){
                mDividerLineList.remove(i);
                break;
            }
        }
    }

    public void  resetDivideLine(){
    }

    /**
     * 取消所有分割线的选中
     */
    public void  resetDivideEdit(){
        if(mDividerLineList == null){
            return  ;
        }
        for (int i = 0; i < mDividerLineList.size(); i++) {
            mDividerLineList.get(i).setIsEdit(false);
        }
    }

    /**
     * 清空分割线并取消门的选中
     */
    public void resetDividerLine() {

        // Releases each divider's map state, empties the divider list and takes edit state off
        // every door.
        mLock.lock();
        if(mDividerLineList != null){
            for (int i = 0; i < mDividerLineList.size(); i++) {
                mDividerLineList.get(i).resetMap();
            }
        }
        mDividerLineList.clear();
        if(mDoorList != null){
            for (int i = 0; i < mDoorList.size(); i++) {
                mDoorList.get(i).setIsEdit(false);
            }
        }
        mLock.unlock();
    }

    public void setVWallResult(boolean result) {

    }

    /**
     * 通过编辑矩形状态和区域列表，获取可回传的禁区数据
     */
    public Vector<float[]> getAreaData() {
        // Builds one record per slot in the mode's list that is occupied or came from the server.
        // The layout is [id, cleanType, pointNum, x0, y0, ...], with coordinates converted back to
        // map units. A server slot freed locally is still reported, with pointNum 0.
        Vector<float[]> resultList = new Vector<>();
        for (AreaMap mapArea : getMapList(mCleanMode)) {
            if(mapArea.getFlag() == -1 && !mapArea.isFormServer()){
                continue;
            }
            int pointNum = 0;
            if(mapArea.getFlag() == -1 && mapArea.isFormServer()){
                pointNum = 0;
            }
            else if (mapArea.getType() == 2) {
                // Type 2 areas report two points and every other type reports four.
                pointNum = 2;
            } else {
                pointNum = 4;
            }
            //除去数量，其他为坐标信息，占两个(x, y)
            float[] area = new float[pointNum * 2 + 3];
            float[] pose = mapArea.getPose();
            // Example: a four-point area with id 3 gives an array of 4*2 + 3 = 11 floats. A
            // two-point area gives 7.
            area[0] = mapArea.getId();
            area[1] = mapArea.getCleanType();
            area[2] = pointNum;
            int index = 3;
            for (int i = 0; i < pointNum * 2; i++) {
                // Render units back to map units: multiply by mResolution and divide by
                // GlobalView.mScreenResolution, the inverse of the forward conversion.
                area[index] = (pose[i] * mResolution / GlobalView.mScreenResolution);
                index++;
            }
            LogUtils.i(TAG, "area : " + Arrays.toString(area));
            resultList.add(area);
        }

        return resultList;
    }

    //配合Protoc使用
    public List<AreaByteInfo> getAreaByteInfo() {
        // Same selection and point count as getAreaData, but the id, clean type, count and every
        // pose value go into an AreaByteInfo instead of a flat array.
        List<AreaByteInfo> byteList = new ArrayList<>();
        for (AreaMap mapArea : getMapList(mCleanMode)) {
            if(mapArea.getFlag() == -1 && !mapArea.isFormServer()){
                continue;
            }
            AreaByteInfo byteInfo = new AreaByteInfo();
            int pointNum = 0;
            if(mapArea.getFlag() == -1 && mapArea.isFormServer()){
                pointNum = 0;
            }
            else if (mapArea.getType() == 2) {
                pointNum = 2;
            } else {
                pointNum = 4;
            }
            byteInfo.setId(mapArea.getId());
            byteInfo.setType(mapArea.getCleanType());
            byteInfo.setCount(pointNum);
            float[] points = byteInfo.getPoint();
            float[] pose = mapArea.getPose();
            int index = 0;
            // All pose values are copied whatever pointNum is, so byteInfo's point array must hold
            // at least pose.length entries.
            for (int i = 0; i < pose.length; i++) {
                points[index] = (pose[i] * mResolution / GlobalView.mScreenResolution);
                index++;
            }
            byteList.add(byteInfo);
        }
        return byteList;
    }


    /**
     * Counts occupied slots (flag not -1) in the chosen list, from 0 to 10.
     */
    public int getAreaNumber(boolean isWall) {
        int number = 0;
        for (AreaMap mapArea : getMapList(isWall)) {
            if (mapArea.getFlag() != -1) {
                number++;
            }
        }
        return number;
    }

    /**
     * Reports whether any slot that is occupied or came from the server has its change flag set.
     * addAreaRect, isInCircle and editAreaMap set that flag.
     */
    public boolean isChangeArea() {
        for (AreaMap mapArea : getMapList(mCleanMode)) {
            if(mapArea.getFlag() == -1 && !mapArea.isFormServer()){
                continue;
            }
            if(mapArea.isChange()){
                return true;
            }
        }
        return false;
    }

    /**
     * 恢复禁区
     */
    public void restoreArea() {
        // Discards local edits in the mode's list. Slots loaded from the server with a backup are
        // occupied again (flag 0) at their backed-up pose, and every other slot is freed, so areas
        // added locally disappear.
        LogUtils.i(TAG, "restoreArea");
        for (AreaMap mapArea : getMapList(mCleanMode)) {
            mapArea.setEdit(false);
            if(mapArea.isFormServer() && mapArea.getPoseBak() != null){ //服务取值
                mapArea.setFlag(0);
                // The backup is copied, so later edits to the live pose leave it unchanged for the
                // next restore.
                float[] pose = new float[mapArea.getPoseBak().length];
                System.arraycopy(mapArea.getPoseBak(),0, pose, 0, mapArea.getPoseBak().length);
                mapArea.setPose(pose);
                mapArea.changeRectPose(pose);
            }else {
                mapArea.setFlag(-1);
            }
        }
    }

    /**
     * Frees the slot being edited but keeps its id and server flag. getAreaData still reports a
     * server slot with pointNum 0 after this.
     */
    public void setDeleteAreaMap() {
        if (mEditAreaMap == null) {
            return;
        }
        mEditAreaMap.setFlag(-1);
    }

    /**
     * Takes edit state off every occupied slot in the mode's list without freeing any of them.
     */
    public void clearAreaMapEdit() {
        for (AreaMap mapArea : getMapList(mCleanMode)) {
            if (mapArea.getFlag() != -1) {
                mapArea.setEdit(false);
            }
        }
    }

    /**
     * Resets the grid, layout, robot and charge base under the lock. Area slots, dividers and room
     * labels are left unchanged.
     */
    public void resetMap() {
        LogUtils.i(TAG, "resetMap");
        mLock.lock();
        mGridMap.resetMap();
        mChainMap.resetMap();
        mRobot.resetMap();
        mChargeBase.resetMap();
        mLock.unlock();
    }

    public void resetChainMap() {
        mLock.lock();
        mChainMap.resetMap();
        mLock.unlock();
    }

    public void clearAreaMap() {
        clearAreaMap(mAreaMapList);
    }

    /**
     * Frees every slot and erases its id, server flag and backup, so restoreArea cannot bring them
     * back. It also resets the placement offset.
     */
    public void clearAreaMap(List<AreaMap> mapList) {
        mLock.lock();
        for (AreaMap mapArea : mapList) {
            mapArea.setFlag(-1);
            mapArea.setId(-1);
            mapArea.setFormServer(false);
            mapArea.setPoseBak(null);
        }
        mOffSet = 0f;
        mLock.unlock();
    }

    /**
     * Returns the handle index hit in the first occupied slot that reports one, and makes that
     * slot the edit target marked as changed. It returns -1 when nothing is hit.
     */
    public int isInCircle(float touchX, float touchY) {
        for (AreaMap mapArea : getMapList(mCleanMode)) {
            if(mapArea.getFlag() == -1){
                continue;
            }
            int index = mapArea.isInCircle(touchX, touchY);
            if (index >= 0) {
                mEditAreaMap = mapArea;
                mEditAreaMap.setChange(true);
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first divider whose hit test accepts the point, or -1 if none does.
     * Selection is left unchanged.
     */
    public int isInDivideLine(float touchX, float touchY) {
        if(mDividerLineList != null){
            for (int i = 0; i < mDividerLineList.size(); i++) {
                DividerLine dividerLine = mDividerLineList.get(i);
                Log.i(TAG, "isInDivideLine: " + dividerLine.toString());

                if(dividerLine.isInDivideLine(touchX, touchY)){
                    return i;
                }
            }
        }
        return -1;
    }

    public int isInDoorLine(float touchX, float touchY) {
        Log.i(TAG, "isInDivideLine: mDoorList: "+mDoorList.toString() );
        if(mDoorList != null){
            for (int i = 0; i < mDoorList.size(); i++) {
                DividerLine dividerLine = mDoorList.get(i);
                Log.i(TAG, "isInDivideLine: " + dividerLine.toString());
                // A hit door is also put into edit state, so repeated taps add doors to
                // getDeleteDoorIdList without removing earlier ones.
                if(dividerLine.isInDivideLine(touchX, touchY)){
                    dividerLine.setIsEdit(true);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 点击区域 移动大小调整
     */
    public boolean detectPressPoint(float pressX, float pressY) {
        // Hit-tests area slots in two passes. A slot already in edit state wins and keeps edit
        // state. Otherwise every occupied slot is reset and the first one hit is selected. It
        // returns whether any slot was hit.
        boolean isSettleIndex = false;
        //先校验编辑过的区域
        for (AreaMap mapArea : getMapList(mCleanMode)) {
            if(mapArea.getFlag() == -1){
                continue;
            }
            if (mapArea.isEdit()) {
                if (mapArea.detectPressPoint(pressX, pressY)) {
                    // Corner id -1 tells editAreaMap to move the whole area rather than drag a
                    // corner.
                    mapArea.setEditCornerId(-1);
                    mEditAreaMap = mapArea;
                    return true;
                }
            }
        }
        // Edit state and corner are cleared on every occupied slot before testing, so at most one
        // slot is left in edit state.
        for (AreaMap mapArea : getMapList(mCleanMode)) {
            if (mapArea.getFlag() == -1) {
                continue;
            }
            mapArea.setEditCornerId(-1);
            mapArea.setEdit(false);
            //选区模式下只响应清扫类型为 0 的区域
            if (!isSettleIndex && !(mCleanMode == CLEAN_MODE_AREA && mapArea.getCleanType() != 0)) {
                if (mapArea.detectPressPoint(pressX, pressY)) {
                    mapArea.setEdit(true);
                    mEditAreaMap = mapArea;
                    isSettleIndex = true;
                }
                LogUtils.i(TAG, "detectPressPoint index : " + mapArea.getIndex() + ", isPressPoint : " + isSettleIndex + ", mIsEdit : " + mapArea.isEdit());
            }
        }
        return isSettleIndex;
    }

    /**
     * 获取 编辑区域
     */
    public AreaMap getEditAreaMap() {
        return mEditAreaMap;
    }

    public float[] getRobotPose() {
        return mRobotPose;
    }

    public float[] getSpotPose() {
        return mSpotPose;
    }

    public float[] getChargeBasePose() {
        return mChargeBasePose;
    }

    /**
     * Moves the edit target by the drag vector: a corner drag when a corner id was set, otherwise
     * the whole area. It does nothing when no area is targeted.
     */
    public void editAreaMap(float[] startPose, float[] endPose) {
        if (mEditAreaMap == null) {
            return;
        }
        mEditAreaMap.setChange(true);
        if (mEditAreaMap.getEditCornerId() >= 0) {
            mEditAreaMap.dragCorner(startPose, endPose);
        } else {
            mEditAreaMap.dragAreaMap(startPose, endPose);
        }
    }

    public boolean updateRectPose(float[] touchStartPose) {
        // Works only on the first no-go slot that is occupied, in edit state and of type 1, and
        // returns that slot's result. It returns false when there is no such slot.
        for (AreaMap mapArea : mWallMapList) {
            if (mapArea.getFlag() != -1 && mapArea.isEdit() && mapArea.getType() == 1) {
                return mapArea.updateRectPose(touchStartPose);
            }
        }
        return false;
    }

    public boolean updateChargeBaseRectPose(float[] chargePose) {
        for (AreaMap mapArea : mWallMapList) {
            if (mapArea.getFlag() != -1 && mapArea.isEdit() && mapArea.getType() == 1) {
                return mapArea.updateChargeBasePoseRectPose(chargePose);
            }
        }
        return false;
    }


    public boolean updateSpotRectPose(float[] spotPose) {
        for (AreaMap mapArea : mWallMapList) {
            if (mapArea.getFlag() != -1 && mapArea.isEdit() && mapArea.getType() == 1) {
                return mapArea.updateSpotRectPose(spotPose);
            }
        }
        return false;
    }


    /**
     * Clears edit state on every room label, then marks the first one containing the point and
     * returns the pose that label gives. It returns null when no room is hit.
     */
    public float[] isInRoom(float pressX, float pressY) {
        for(RoomTexture roomTexture: mRoomTextureList){
            roomTexture.setEdit(false);
        }

        float[] pose = null;
        for (RoomTexture roomTexture : mRoomTextureList) {
            pose = roomTexture.isInRoom(pressX, pressY);
            if (pose != null) {
                roomTexture.setEdit(true);
                break;
            }
        }
        return pose;
    }

    /**
     * Looks up the room id at the point in the grid map, marks the label with that id as being
     * edited and returns the id. If no label matches, none is marked.
     */
    public int selectRoomId(float[] point) {
        for(RoomTexture roomTexture: mRoomTextureList){
            roomTexture.setEdit(false);
        }
        int id = mGridMap.selectRoomId(point);
        Log.i(TAG, "selectRoomId: ---->>> id: " + id);
        // Ids of 60 or more are shifted down by 50, for example 63 becomes 13, before matching
        // against labels.
        if(id >= 10 * 6){
            id = id - 50;
        }
        for (RoomTexture roomTexture : mRoomTextureList) {
            Log.i(TAG, "selectR-->>> id: " + roomTexture.getRoomId());
            if (roomTexture.getRoomId() == id) {
                roomTexture.setEdit(true);
                break;
            }
        }
        return id;
    }

    /**
     * Returns the id of the first label in edit state, or 0 when none is.
     */
    public byte getRoomId() {
        for (RoomTexture roomTexture : mRoomTextureList) {
            if (roomTexture.getEdit()) {
                return roomTexture.getRoomId();
            }
        }
        return 0;
    }

    /**
     * Toggles selection on the label in edit state and returns the new value. It returns false
     * when no label is in edit state.
     */
    public boolean setSelectRoom()  {
        for (RoomTexture roomTexture : mRoomTextureList) {
            if (roomTexture.getEdit()) {
                roomTexture.setSelect(!roomTexture.getSelect());
                return roomTexture.getSelect();
            }
        }
        return false;
    }

    /**
     * Deselects every label and clears each room's selection in the grid map.
     */
    public void resetSelectRoom() {
        mLock.lock();
        if(mRoomTextureList == null){
            return;
        }
        for (RoomTexture roomTexture : mRoomTextureList) {
            roomTexture.setSelect(false);
            byte id = roomTexture.getRoomId();
            mGridMap.updateGridMap(id, false);
        }
        mLock.unlock();
    }

    /**
     * Toggles the enabled flag of the label in edit state and returns the new value. It returns
     * true when no label is in edit state.
     */
    public boolean setEnableRoom() {
        for (RoomTexture roomTexture : mRoomTextureList) {
            if (roomTexture.getEdit()) {
                roomTexture.setEnable(!roomTexture.getEnable());
                return roomTexture.getEnable();
            }
        }
        return true;
    }

    /**
     * Renames only the first label in edit state.
     */
    public void setRoomText(String text) {
        for (RoomTexture roomTexture : mRoomTextureList) {
            if (roomTexture.getEdit()) {
                roomTexture.setNameText(text);
                break;
            }
        }
    }

    public List<RoomTexture> getRoomTextList() {
        return mRoomTextureList;
    }

    /**
     * Renames the first label whose id matches. It does nothing if none matches.
     */
    public void resetRoomText(int roomId, String roomName) {
        for (RoomTexture roomTexture : mRoomTextureList) {
            if (roomTexture.getRoomId() == roomId) {
                roomTexture.setNameText(roomName);
                break;
            }
        }
    }

    /**
     * Merges rooms into mergeId. Every other room in the list has its label hidden and deselected
     * and its grid cells given to mergeId, and the target label is only deselected. Each entry's
     * clean state in the caller's list is set to 0.
     */
    public void changeRoom(byte mergeId, List<CleanPlanInfo.CleanRoom> cleanRooms) {
        for (int i = 0; i < cleanRooms.size(); i++) {
            CleanPlanInfo.CleanRoom cleanRoom = cleanRooms.get(i);
            cleanRoom.setCleanState((byte) 0);
            byte id = cleanRoom.getRoomId();
            if(id != mergeId){
                for (RoomTexture roomTexture : mRoomTextureList) {
                    if (id == roomTexture.getRoomId()) {
                        roomTexture.setHide(true);
                        roomTexture.setSelect(false);
                        break;
                    }
                }
                mGridMap.changeRoom(id, mergeId);
            }else{
                for (RoomTexture roomTexture : mRoomTextureList) {
                    if (id == roomTexture.getRoomId()) {
                        roomTexture.setSelect(false);
                        break;
                    }

                }
            }
        }


    }

    /**
     * Reads the grid map's bounds under the lock, so a concurrent map update cannot change them
     * mid-read.
     */
    public float[] getValidArea() {
        mLock.lock();
        float[] area = mGridMap.getValidArea();
        mLock.unlock();
        return area;
    }

    /**
     * 获取已探索区域 指定四个边框点
     */
    public float[] getValidAreaSide() {
        mLock.lock();
        float[] area = mGridMap.getValidAreaSide();
        mLock.unlock();
        return area;
    }

    /**
     * Converts a view pixel to render units. It first shifts the pixel into the centred square,
     * then maps it to GL range [-1, 1] with y flipped, then applies the inverse of sMVPMatrix.
     */
    public float[] getViewToGlobalPoint(float viewX, float viewY) {
        float maxOutLine = mViewMaxOutLine;
        // 将视图坐标转换为图像坐标
        // 在大正方形中的偏移量
        // 在小正方形中的图像坐标
        // 将图像坐标转化为GL坐标
        float coverX = (viewX + (maxOutLine - mWidth) / 2f) / maxOutLine * 2 - 1;
        // Example: view 1080x2000 with a 2000 square. Pixel (540, 1000) gives coverX = (540 + 460)
        // / 2000 * 2 - 1 = 0 and coverY = 1 - 1000 / 2000 * 2 = 0, the GL origin.
        float coverY = 1 - (viewY + (maxOutLine - mHeight) / 2f) / maxOutLine * 2;
        // 将GL坐标转换为世界坐标
        // 须计算变换矩阵的逆矩阵,将GL坐标转换为世界坐标
        float[] inverseMatrix = new float[16];
        Matrix.invertM(inverseMatrix, 0, sMVPMatrix, 0);
        // Only the x and y rows of the inverse are used, with z = 0 and w = 1, which is enough for
        // the 2D scale and translate in sMVPMatrix.
        float worldX = inverseMatrix[0] * coverX + inverseMatrix[4] * coverY + inverseMatrix[8] * 0 + inverseMatrix[12] * 1;
        float worldY = inverseMatrix[1] * coverX + inverseMatrix[5] * coverY + inverseMatrix[9] * 0 + inverseMatrix[13] * 1;
        float[] point = new float[2];
        point[0] = worldX;
        point[1] = worldY;
        return point;
    }


    /**
     * 坐标转换
     */
    public float[] convertPoint(float spotX, float spotY) {
        // Gives the same result as getViewToGlobalPoint: view pixels in, render units out.
        float maxOutLine = mViewMaxOutLine;
        //将图像坐标转化为GL坐标
        float coverX = ((spotX + (maxOutLine - mWidth) / 2f) / maxOutLine) * 2 - 1;
        float coverY = 1 - ((spotY + (maxOutLine - mHeight) / 2f) / maxOutLine) * 2;
        //将GL坐标转换为世界坐标
        float[] inverseMatrix = new float[16];//须计算变换矩阵的逆矩阵,将GL坐标转换为世界坐标
        Matrix.invertM(inverseMatrix, 0, sMVPMatrix, 0);
        float worldX = inverseMatrix[0] * coverX + inverseMatrix[4] * coverY + inverseMatrix[8] * 0
                + inverseMatrix[12] * 1;
        float worldY = inverseMatrix[1] * coverX + inverseMatrix[5] * coverY + inverseMatrix[9] * 0
                + inverseMatrix[13] * 1;
        float[] pose = new float[2];
        pose[0] = worldX;
        pose[1] = worldY;
        return pose;
    }

    //将手机触摸屏上的点映射屏幕分辨率
    public boolean coverNavigationPoint(float spotX, float spotY) {
        // Converts the tap to render units and refuses it, returning true, if it falls inside or
        // near a no-go area. Otherwise it stores the spot and sends the point map a map-unit pose
        // with heading PI/2, then returns false.
        float[] coordinate = getViewToGlobalPoint(spotX, spotY);
        LogUtils.i(TAG, "coverNavigationPoint===========: " + Arrays.toString(coordinate));
        if (isSpotInWall(coordinate[0], coordinate[1])) {
            return true;
        }
        mLock.lock();
        mSpotPose[0] = coordinate[0];
        mSpotPose[1] = coordinate[1];
        float[] pose = new float[3];
        // Render units back to map units for the point map, which takes poses in map units as
        // updateNavigationPoint does.
        pose[0] = coordinate[0] * mResolution / GlobalView.mScreenResolution;
        pose[1] = coordinate[1] * mResolution / GlobalView.mScreenResolution;
        pose[2] = (float) (Math.PI / 2);
        mPointMap.processPose(pose);
        mLock.unlock();
        return false;
    }


    //将手机触摸屏上的点映射屏幕分辨率
    public float[] convertDrawPoint(float spotX, float spotY) {
        // View pixel to map units: getViewToGlobalPoint followed by the inverse resolution
        // scaling.
        float[] coordinate = getViewToGlobalPoint(spotX, spotY);
        float[] pose = new float[2];
        pose[0] = coordinate[0] * mResolution / GlobalView.mScreenResolution;
        pose[1] = coordinate[1] * mResolution / GlobalView.mScreenResolution;
        return pose;
    }

    /**
     * 坐标转换
     */
    public float[] convertPoint2(float spotX, float spotY) {

        // Also gives the same result as getViewToGlobalPoint: view pixels in, render units out.
        float maxOutLine = mViewMaxOutLine;
        //将图像坐标转化为GL坐标
        float coverX = ((spotX + (maxOutLine - mWidth) / 2f) / maxOutLine) * 2 - 1;
        float coverY = 1 - ((spotY + (maxOutLine - mHeight) / 2f) / maxOutLine) * 2;
        //将GL坐标转换为世界坐标
        float[] inverseMatrix = new float[16];//须计算变换矩阵的逆矩阵,将GL坐标转换为世界坐标
        Matrix.invertM(inverseMatrix, 0, sMVPMatrix, 0);
        float worldX = inverseMatrix[0] * coverX + inverseMatrix[4] * coverY + inverseMatrix[8] * 0
                + inverseMatrix[12] * 1;
        float worldY = inverseMatrix[1] * coverX + inverseMatrix[5] * coverY + inverseMatrix[9] * 0
                + inverseMatrix[13] * 1;
        float[] pose = new float[2];
        pose[0] = worldX;
        pose[1] = worldY;
        return pose;
    }


    /**
     * Passes straight to convertPoint, so the result is in render units.
     */
    public float[] SplitPointToMapPoint(float x, float y) {
        return convertPoint(x,y);
    }

    /**
     * Inverse of getViewToGlobalPoint: applies sMVPMatrix to a render-unit point, then maps GL
     * range back to view pixels. Example with a 2000 square and 1080 width: coverX 0 gives 1 *
     * 2000 / 2 - 460 = 540.
     */
    public int[] glPointToViewPoint(float x, float y) {
        float[] matrix = new float[16];
        System.arraycopy(sMVPMatrix, 0, matrix, 0, 16);
        float coverX = matrix[0] * x + matrix[4] * y + matrix[8] * 0
                + matrix[12] * 1;
        float coverY = matrix[1] * x + matrix[5] * y + matrix[9] * 0
                + matrix[13] * 1;
        float maxOutLine = mViewMaxOutLine;
        //转换为图像坐标
        float viewX = (coverX + 1) * maxOutLine / 2 - (maxOutLine - mWidth) / 2f;
        float viewY = (1 - coverY) * maxOutLine / 2 - ((maxOutLine - mHeight) / 2f);
        int[] point = new int[2];
        // The int cast truncates toward zero, so pixels can be off by one from the float result.
        point[0] = (int) viewX;
        point[1] = (int) viewY;
        return point;
    }


    /**
     * map 系数转为屏幕分辨率系数 将原始地图上的点坐标转为视图坐标
     */
    public float[] glPointToViewPointExt(float x, float y) {
        // Takes map units. The point is first scaled to render units, then goes through the same
        // projection as glPointToViewPoint, and the view pixels are kept as floats.
        x = x * GlobalView.mScreenResolution / mResolution;
        y = y * GlobalView.mScreenResolution / mResolution;
        float[] matrix = new float[16];
        System.arraycopy(sMVPMatrix, 0, matrix, 0, 16);
        float coverX = matrix[0] * x + matrix[4] * y + matrix[8] * 0
                + matrix[12] * 1;
        float coverY = matrix[1] * x + matrix[5] * y + matrix[9] * 0
                + matrix[13] * 1;

        LogUtils.i(TAG,"glPointToViewPoint -> coverX : " + coverX+", coverY : " + coverY);
        float maxOutLine = mViewMaxOutLine;
        //转换为图像坐标
        float viewX = (coverX + 1) * maxOutLine / 2 - (maxOutLine - mWidth) / 2f;
        float viewY = (1 - coverY) * maxOutLine / 2 - ((maxOutLine - mHeight) / 2f);
        float[] point = new float[2];
        point[0] = viewX;
        point[1] = viewY;
        return point;
    }


    /**
     * Releases the grid, robot, charge base and all area slots. The chain map, point map, room
     * labels and divider lines are not released here, and no lock is taken.
     */
    public void onDestroy() {
        if(mGridMap != null){
            mGridMap.onDestroy();
        }
        if(mRobot != null){
            mRobot.onDestroy();
        }
        if(mChargeBase != null){
            mChargeBase.onDestroy();
        }
        if(mAreaMapList != null){
            for (AreaMap areaMap : mAreaMapList){
                if(areaMap != null){
                    areaMap.onDestroy();
                }
            }
        }

        if(mWallMapList != null){
            for (AreaMap areaMap : mWallMapList){
                if(areaMap != null){
                    areaMap.onDestroy();
                }
            }
        }
    }
}
