/*
 * Shows either the robot's maps or its room clean plans in one sliding list, chosen by
 * mSelectType, and lets the user select, edit, delete or add entries. The caller must call
 * setSelectType and setMapInfo or setPlanInfo before the view is created, because initData reads
 * those fields. User actions go to the robot through NativeCaller with UserSelectMapPlan. Replies
 * come back through NetMessage, and binary map data comes through NetBinaryMessage into
 * RobotMapApi, which calls this fragment's MapListener methods to rebuild mDataList and the
 * adapter. While the fragment is visible, a Timer requests global map data every 5 seconds. The
 * timer stops on pause, on hide, or when any binary message arrives.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.MapHeadInfo;
import com.dorrorix.v2.bean.MemoryMap;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.ListViewSlideAdapter;
import com.quadanex.cleanrobot.bean.MapInfo;
import com.quadanex.cleanrobot.bean.SelectInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.configuration.ActivityCleanPlan;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;
import com.quadanex.cleanrobot.view.SideslipListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 选择地图、清扫计划界面
 */
public class MapPlanSelectFragment extends BaseFragment implements RobotMapApi.MapListener {
    private static final String TAG = "MapPlanSelectFragment";
    /**
     * Starts empty from setMapInfo and is replaced by the list that onUpdateMapList receives;
     * initData builds map rows from it.
     */
    private List<CleanPlanInfo.MapInfo> mMapInfoList;     //所有地图列表
    private List<CleanPlanInfo.RoomCleanPlan> mPlanInfoList; //所有分区计划列表

    /**
     * Loaded from the "memoryMap" cache in initMemoryMap and refilled in place by onMemoryMapList.
     * On a delete reply it loses the element at the same index as mDataList.
     */
    private ArrayList<MemoryMap> mMemoryMapList;             //所有地图缓存列表

    /**
     * Set by setMapInfo and by a type 1 clickMapItem. While it is 0, the map rows are never added,
     * so the map list stays empty.
     */
    private int mCurrentMapId;                     //当前地图id
    private String mCurrentMapName;                //当前地图名称
    private int mCurrentPlanId;                    //当前分区计划id
    /**
     * Holds TYPE_MAP or TYPE_PLAN from setSelectType. It decides the title, the add button, which
     * listener updates are accepted and which native request a tap sends.
     */
    private int mSelectType;                       //当前列表类型，地图、分区计划

    /**
     * Stays -1 until setSelectType or a successful 3500 reply sets it. With -1,
     * isChangeMapAndStopRobot returns false, so selections go out with no stop prompt.
     */
    private int mCurrentWorkStatus = -1;          //当前机器工作状态
    /**
     * Written by the delete dialogs and read when the 3508 delete reply arrives, to know which row
     * to drop.
     */
    private int mCurrentPosition;                 //当前选择position
    private OnCallBackListener mListener;

    private ImageView mBackImage;     //返回图标
    private ImageView mAddImage;      //新增图标
    private TextView mTitleText;      //标题

    private SideslipListView mListView;
    private ListViewSlideAdapter mSelectListAdapter;
    /**
     * Rows given to the adapter; the checked flag marks the robot's current map or plan.
     */
    private List<SelectInfo> mDataList;         //显示数据列表信息

    public static final int TYPE_MAP = 11;        //地图类型
    public static final int TYPE_PLAN = 12;       //清扫计划类型

    //获取地图线程
    private Timer mGetMapTimer;
    /**
     * Single repeating poll task; null means no poll is scheduled.
     */
    private TimerTask mTask;
    /**
     * Created in initData with this fragment as its MapListener. The parsing, bitmap and map head
     * id calls all go through it.
     */
    private RobotMapApi mRobotMapApi;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_map_plan_select, container, false);
        // initView must run first because initData writes to mAddImage, mTitleText and mListView.
        // setListeners must come after initData because it registers on the adapter that initData
        // creates.
        initView(view);
        initData();
        setListeners();
        if (mSelectType == TYPE_MAP) {
            // In map mode the loading dialog stays until a map list or memory map update dismisses
            // it, or the timeout message fires.
            showTimeOutLoadingDialog();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onHiddenChanged map: onResume---->> ");
        // Restarts the 5 second poll with the fixed map type value 0b100000000000, which is 2048.
        getGlobalMapData(0b100000000000);
        if (mSelectType == TYPE_MAP) {
            // Map mode also asks for all stored maps; the reply arrives as binary data and is
            // parsed in NetBinaryMessage.
            NativeCaller.DeviceGetAllGlobalMap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the poll while the fragment is not in the foreground; onResume starts it again.
        cancelGetMapTimer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // Goes back one fragment; when the back stack has nothing to pop, the hosting
                // activity is closed.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.map_plan_add_image:
                clickAddCleanPlan();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Show and hide through fragment transactions do not call onResume or onPause, so the same
        // start and stop work is repeated here.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            Log.i(TAG, "onHiddenChanged map: ---->> ");
            getGlobalMapData(0b100000000000);
            if (mSelectType == TYPE_MAP) {
                NativeCaller.DeviceGetAllGlobalMap();
            }
        } else {
            cancelGetMapTimer();
        }
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mAddImage = (ImageView) view.findViewById(R.id.map_plan_add_image);

        mTitleText = (TextView) view.findViewById(R.id.title_name);

        mListView = (SideslipListView) view.findViewById(R.id.map_plan_select_list_view);
    }

    @Override
    public void NetMessage(int msgType, int client, String act, byte[] data, int len) {

        // The base class fills mResponse from the message. When it could not be built, nothing
        // here runs.
        super.NetMessage(msgType, client, act, data, len);
        if (mResponse == null) return;

        switch (msgType) {
            case 3500:
                //获取工作模式

                if (mResponse.getResult() == 0) {
                    // The stored work mode feeds isChangeMapAndStopRobot, which decides whether
                    // later selections first need a stop confirmation.
                    mCurrentWorkStatus = mResponse.getInfo().get("workMode").getAsInt();
                }

                break;


            case 3508:
                //选择地图、清扫计划结果

                if (mResponse.getResult() == 0) {
                    final JsonObject replyInfo = mResponse.getInfo();
                    // The list and adapter are touched only on the UI thread, since network
                    // callbacks may arrive on another thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cancelling the pending timeout keeps it from firing after the reply
                            // has already been handled.
                            mHandler.removeMessages(MSG_TIME_OUT);
                            dismissLoadingDialog();

                            try {

                                // Only delete replies (ctrl_type 2, matching type 2 from the
                                // delete dialogs) change the list. A select reply only closes the
                                // loading dialog, because the row was already checked locally.
                                if (replyInfo.get("ctrl_type").getAsInt() == 2/*用户删除地图*/) {
                                    mDataList.remove(mCurrentPosition);
                                    if (mSelectType == TYPE_MAP && mMemoryMapList != null) {
                                        mMemoryMapList.remove(mCurrentPosition);
                                        // Once the last map is gone, the cache file is removed so
                                        // initMemoryMap finds nothing on the next start.
                                        if (mMemoryMapList.size() < 1) {
                                            //地图已全部删除时清除本地缓存
                                            SerializUtil.deleteCacheFile(mContext, "memoryMap");
                                        }
                                    }

                                    mSelectListAdapter.setList(mDataList);

                                    Log.e(TAG, "MapIdSelectMapPlan: mCurrentPosition " + mCurrentPosition + " ," + mDataList);
                                    mSelectListAdapter.setMemoryMapList(mMemoryMapList);
                                    // Closes any row left slid open, so the delete button of the
                                    // removed row does not stay shown on the row that moved into
                                    // its place.
                                    mListView.turnNormal();
                                    mSelectListAdapter.notifyDataSetChanged();
                                }
                                dismissLoadingDialog();
                            } catch (Exception e) {
                                Log.e(TAG, "DeviceRsp.MapIdSelectMapPlan : Exception " + e);
                            }
                        }
                    });
                }

                break;

            case 3523:
                //失败时重新获取所有地图
                if (mResponse.getResult() != 0) {
                    // A failed 3523 reply triggers a fresh request for all maps, so the list is
                    // rebuilt from the robot's state.
                    NativeCaller.DeviceGetAllGlobalMap();
                }

                break;


        }

    }

    @Override
    public void NetBinaryMessage(int i, String s, byte[] bytes, int length) {
        super.NetBinaryMessage(i, s, bytes, length);
        LogUtils.w(TAG, "NetBinaryMessage -> cmd : " + i + " , data: " + s+" , length : "+length);

        // Any binary reply ends the current poll, which therefore runs only until the first map
        // data arrives after a resume or show.
        cancelGetMapTimer();
        if (i == 4022) {
            // Command 4022 goes to the all-maps parser; every other command goes to the generic
            // parser with no extra argument.
            mRobotMapApi.parseAllGlobalInfo(bytes);
        } else {
            mRobotMapApi.parseCMDMsg(i,bytes,null);
        }
    }


    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mAddImage.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Taps are dropped while the list does not allow item clicks.
                if (!mListView.isAllowItemClick()) {
                    return;
                }

                //点击列表后需要将侧滑状态恢复
                mListView.turnNormal();
                mSelectListAdapter.notifyDataSetChanged();

                // Guards against a tap on a position that the latest list rebuild no longer
                // contains.
                if (mDataList == null || position >= mDataList.size()) {
                    return;
                }

                // Tapping the row that is already checked sends nothing. Otherwise every row is
                // unchecked when the selection goes out, and the chosen one is checked in
                // clickMapItem or clickPlanItem.
                for (int i = 0; i < mDataList.size(); i++) {
                    SelectInfo selectInfo = mDataList.get(i);
                    if (i == position && selectInfo.isChecked()) {
                        return;
                    }
                }

                // When the robot is in one of the working states, the choice waits for the confirm
                // dialog, which first sends the stop command. Otherwise the selection is sent at
                // once and the loading dialog waits for the reply.
                if (mSelectType == TYPE_MAP) {
                    //若需要在运行时切图，确认是否切换之后再下发地图id，其余直接下发
                    if (isChangeMapAndStopRobot()) {
                        showChangeMapDialog(position, 1, false);
                    } else {
                        uncheckAllItems();
                        clickMapItem(position, 1);
                        showTimeOutLoadingDialog();
                    }
                } else if (mSelectType == TYPE_PLAN) {

                    if (isChangeMapAndStopRobot()) {
                        showChangePlanDialog(position, 1, false);
                    } else {
                        uncheckAllItems();
                        clickPlanItem(position, 1);
                        showTimeOutLoadingDialog();
                    }

                }
            }
        });

        mSelectListAdapter.setOnClickListenerEditOrDelete(new ListViewSlideAdapter.OnClickListenerEditOrDelete() {
            @Override
            public void OnClickListenerEdit(int position) {
                mListView.turnNormal();
                mSelectListAdapter.notifyDataSetChanged();

                if (mSelectType == TYPE_MAP) {
                    if (isChangeMapAndStopRobot()) {
                        showChangeMapDialog(position, 1, true);
                    } else {
                        // Editing a map first selects it as current (type 1) and then opens the
                        // plan editor in mode 1 with the row's name and a placeholder plan of id 1
                        // and no name.
                        clickMapItem(position, 1);

                        int id = mDataList.get(position).getId();
                        String name = mDataList.get(position).getName();
                        CleanPlanInfo.RoomCleanPlan roomCleanPlan = new CleanPlanInfo.RoomCleanPlan(1, "");
                        startCleanPlanActivity(name, roomCleanPlan, 1);
                    }
                } else if (mSelectType == TYPE_PLAN) {
                    // Plan id 1 is the whole-house plan, which gets a fixed localized name and
                    // cannot be edited.
                    if (mDataList != null && mDataList.get(position).getId() == 1) {
                        //全屋清扫不可编辑
                        RobotToast.getInstance().show(mContext.getString(R.string.home_whole_cleaning_no_edit));
                        return;
                    } else {
                        if (isChangeMapAndStopRobot()) {
                            showChangePlanDialog(position, 1, true);
                        } else {
                            clickPlanItem(position, 1);

                            int id = mDataList.get(position).getId();
                            String name = mDataList.get(position).getName();
                            CleanPlanInfo.RoomCleanPlan roomCleanPlan = new CleanPlanInfo.RoomCleanPlan(id, name);
                            // The editor receives the global map bytes that were cached under
                            // "globalMap", passed as the "cache_global" extra.
                            byte[] globalMap = (byte[]) SerializUtil.derializObject(mContext, "globalMap");
                            startCleanPlanActivity(mCurrentMapName, roomCleanPlan, 2, globalMap);
                        }
                    }
                }
            }

            @Override
            public void OnClickListenerDelete(int position) {
                if (mSelectType == TYPE_MAP) {
                    // Map rows have no protected entry, so any of them can go to the delete
                    // dialog.
                    showDeleteMapDialog(position);
                } else if (mSelectType == TYPE_PLAN) {
                    if (mDataList != null && mDataList.get(position).getId() == 1) {
                        //不可删除全屋清扫计划
                        return;
                    }
                    showDeletePlanDialog(position);
                }
            }
        });
    }

    @Override
    public void onFirstCleanListener() {

    }
    
    @Override
    public void onUpdateMapList(final List<CleanPlanInfo.MapInfo> list) {
        // Updates for the other list type are ignored, so a plan screen never shows map rows.
        if (mSelectType != TYPE_MAP) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMapInfoList != null) {
                    mMapInfoList.clear();
                }
                mMapInfoList = list;

                // The map matching the robot's current head id gets a default localized name when
                // its own name is empty; other maps keep their names, even when empty.
                int currentMapHeadID = mRobotMapApi.getMapHeadId();
                if (list != null && list.size() > 0) {
                    for (CleanPlanInfo.MapInfo info : list) {
                        if (info.getMapHeadId() == currentMapHeadID && TextUtils.isEmpty(info.getMapName())) {
                            info.setMapName(mContext.getString(R.string.home_map_name));
                        }
                    }
                }

                Log.e(TAG, "   onUpdateMapList-->> " + list.size() + " , " + list.toString());

                if (mDataList != null) {
                    mDataList.clear();
                }
                for (int i = 0; i < mMapInfoList.size(); i++) {
                    CleanPlanInfo.MapInfo mapInfo = mMapInfoList.get(i);
                    SelectInfo selectInfo = new SelectInfo();
                    selectInfo.setName(mapInfo.getMapName());
                    selectInfo.setId(mapInfo.getMapHeadId());
                    if (mCurrentMapId == mapInfo.getMapHeadId()) {
                        selectInfo.setChecked(true);
                    }
                    // Example: with mCurrentMapId 0 and three maps received, no rows are added and
                    // the list shows empty. With mCurrentMapId 5, all three rows are added and the
                    // one with head id 5 is checked.
                    if (mCurrentMapId != 0) {
                        mDataList.add(selectInfo);
                    }
                }
                mSelectListAdapter.setList(mDataList);
                mSelectListAdapter.notifyDataSetChanged();
                // Cancels the timeout message and closes the loading dialog, because the map list
                // has now arrived.
                mHandler.removeMessages(MSG_TIME_OUT);
                dismissLoadingDialog();
            }
        });
    }

    @Override
    public void onUpdateCleanPlanList(final int currentCleanPlanId, final List<CleanPlanInfo.RoomCleanPlan> list) {
        // Map screens ignore plan updates.
        if (mSelectType != TYPE_PLAN) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "   onUpdateCleanPlanList-->> " + list.size() + " , " + list.toString());
                
                if (mDataList != null) {
                    mDataList.clear();
                }
                if (mPlanInfoList != null) {
                    mPlanInfoList.clear();
                }
                mPlanInfoList = list;
                // Allows at most 10 plans, the same limit that clickAddCleanPlan checks: with 9
                // plans the add icon shows, and with 10 it is hidden.
                if (list.size() < 10) {
                    mAddImage.setVisibility(View.VISIBLE);
                } else {
                    mAddImage.setVisibility(View.GONE);
                }
                for (int i = 0; i < mPlanInfoList.size(); i++) {
                    CleanPlanInfo.RoomCleanPlan roomCleanPlan = mPlanInfoList.get(i);
                    SelectInfo selectInfo = new SelectInfo();
                    selectInfo.setId(roomCleanPlan.getRoomCleanPlanId());
                    // The checked row comes from the id reported with this update, not from
                    // mCurrentPlanId, so it follows the robot's current state.
                    if (currentCleanPlanId == roomCleanPlan.getRoomCleanPlanId()) {
                        selectInfo.setChecked(true);
                    }
                    //全屋清扫 id=1
                    if (roomCleanPlan.getRoomCleanPlanId() == 1) {
                        selectInfo.setName(mContext.getString(R.string.home_whole_cleaning));
                    } else {
                        selectInfo.setName(roomCleanPlan.getPlanName());
                    }
                    mDataList.add(selectInfo);
                }
                mSelectListAdapter.setList(mDataList);
                mSelectListAdapter.notifyDataSetChanged();
                mHandler.removeMessages(MSG_TIME_OUT);
                dismissLoadingDialog();
            }
        });
    }

    @Override
    public void onMemoryMapList(final ArrayList<MemoryMap> list) {
        if (list != null) {
            Log.e(TAG, "onMemoryMapList: " + list.size() + " , " + list);
            // With no cached list from initMemoryMap, a new list is made for this update.
            if (mMemoryMapList == null) {
                mMemoryMapList = new ArrayList<>();
            }
            final ArrayList<MemoryMap> newList = new ArrayList<MemoryMap>();
            for (int i = 0; i < list.size(); i++) {
                MemoryMap memoryMap = list.get(i);
                //设置地图名称
                CleanPlanInfo cleanPlanInfo = memoryMap.getCleanPlanInfo();
                if (cleanPlanInfo != null) {
                    List<CleanPlanInfo.MapInfo> mapList = cleanPlanInfo.getMapList();
                    if (mapList != null) {
                        for (int j = 0; j < mapList.size(); j++) {
                            // Each map takes its name from the first entry in its own plan info
                            // whose head id equals its map id. Maps with no match keep their
                            // existing name.
                            if (mapList.get(j).getMapHeadId() == memoryMap.getmMapId()) {
                                memoryMap.setMapName(mapList.get(j).getMapName());
                                break;
                            }
                        }
                    }
                }
                newList.add(memoryMap);
            }
            //缓存到本地
            SerializUtil.serializ(list, mActivity, "memoryMap");

            for (int i = 0; i < newList.size(); i++) {
                MemoryMap memoryMap = newList.get(i);
                MapHeadInfo headInfo = memoryMap.getMapHeadInfo();
                // A map whose bitmap cannot be built stays in the list with no image rather than
                // being dropped.
                Bitmap tmpBmp = mRobotMapApi.createBitmap(headInfo);
                if (tmpBmp == null) {
                    continue;
                }
                // Each thumbnail is mirrored and then cut to a square around the map's valid area.
                // The source bitmap is recycled when a new one is made.
                tmpBmp = mRobotMapApi.mirrorConvert(tmpBmp);
                int[] area = mRobotMapApi.getValidArea(headInfo);
                Log.e(TAG, "BitmapImageCrop--->.> " + Arrays.toString(area));
                tmpBmp = ImageCrop(area, tmpBmp, true);
                memoryMap.setBitmap(tmpBmp);
            }
            mHandler.removeMessages(MSG_TIME_OUT);
            dismissLoadingDialog();

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Refills the same list object instead of swapping the reference, so the
                    // adapter and the delete handler keep sharing one list.
                    mMemoryMapList.clear();
                    mMemoryMapList.addAll(newList);
                    mSelectListAdapter.setMemoryMapList(mMemoryMapList);
                    mSelectListAdapter.notifyDataSetChanged();
                }
            });

        }
    }


    private void initData() {
        GlobalView glView = new GlobalView(mContext);
        mSelectListAdapter = new ListViewSlideAdapter(getActivity(), mContext);
        mListView.setAdapter(mSelectListAdapter);
        if (mDataList == null) {
            mDataList = new ArrayList<SelectInfo>();
        }
        // Rows are rebuilt from scratch each time the view is created, so rows from an earlier
        // view do not carry over.
        mDataList.clear();
        mRobotMapApi = new RobotMapApi();
        mRobotMapApi.setMapListener(this);
        // Passes the result of comparing the cached controller version with
        // UrlInfo.SUPPORT_VERSION.
        mRobotMapApi.setCtrlVersionCompare(VersionUtil.compare(AppCache.ctrlVersion, UrlInfo.SUPPORT_VERSION));

        if (mSelectType == TYPE_MAP) {
            //获取地图缓存
            initMemoryMap();

            mAddImage.setVisibility(View.GONE);
            mTitleText.setText(mContext.getString(R.string.home_map_selection));
            if (mMapInfoList != null) {
                for (int i = 0; i < mMapInfoList.size(); i++) {
                    CleanPlanInfo.MapInfo mapInfo = mMapInfoList.get(i);
                    SelectInfo selectInfo = new SelectInfo();
                    selectInfo.setName(mapInfo.getMapName());
                    selectInfo.setId(mapInfo.getMapHeadId());
                    if (mCurrentMapId == mapInfo.getMapHeadId()) {
                        selectInfo.setChecked(true);
                    }
                    if (mCurrentMapId != 0) {
                        mDataList.add(selectInfo);
                    }
                }
            }
        } else if (mSelectType == TYPE_PLAN) {
            mAddImage.setVisibility(View.VISIBLE);
            mTitleText.setText(mContext.getString(R.string.home_plan));
            Log.i(TAG, "initData: " + mPlanInfoList);
            // mPlanInfoList is not null-checked, so setPlanInfo must be called before the view is
            // created in plan mode.
            for (int i = 0; i < mPlanInfoList.size(); i++) {
                CleanPlanInfo.RoomCleanPlan roomCleanPlan = mPlanInfoList.get(i);
                SelectInfo selectInfo = new SelectInfo();
                selectInfo.setId(roomCleanPlan.getRoomCleanPlanId());
                if (mCurrentPlanId == roomCleanPlan.getRoomCleanPlanId()) {
                    selectInfo.setChecked(true);
                }
                //全屋清扫 id=1
                if (roomCleanPlan.getRoomCleanPlanId() == 1) {
                    selectInfo.setName(mContext.getString(R.string.home_whole_cleaning));
                } else {
                    selectInfo.setName(roomCleanPlan.getPlanName());
                }
                mDataList.add(selectInfo);
            }

        }
        mSelectListAdapter.setList(mDataList);
        // Tells the adapter which kind of rows it draws.
        mSelectListAdapter.setSelectType(mSelectType);
        mSelectListAdapter.notifyDataSetChanged();
    }

    private void initMemoryMap() {
        // Returns null when nothing has been cached, and then no thumbnails are attached.
        mMemoryMapList = (ArrayList<MemoryMap>) SerializUtil.derializObject(mContext, "memoryMap");
        if (mMemoryMapList == null) {
            return;
        }
        for (int i = 0; i < mMemoryMapList.size(); i++) {
            MemoryMap memoryMap = mMemoryMapList.get(i);
            MapHeadInfo headInfo = memoryMap.getMapHeadInfo();
            Bitmap tmpBmp = mRobotMapApi.createBitmap(headInfo);
            if (tmpBmp == null) {
                continue;
            }
            tmpBmp = mRobotMapApi.mirrorConvert(tmpBmp);
            int[] area = mRobotMapApi.getValidArea(headInfo);
            Log.e(TAG, "BitmapImageCrop--->.> " + Arrays.toString(area));
            tmpBmp = ImageCrop(area, tmpBmp, true);
            memoryMap.setBitmap(tmpBmp);
        }
        // Thumbnails are rendered the same way as in onMemoryMapList, by building, mirroring and
        // cropping each map. The adapter gets the list directly.
        mSelectListAdapter.setMemoryMapList(mMemoryMapList);
        mHandler.removeMessages(MSG_TIME_OUT);
        dismissLoadingDialog();
    }
    
    /**
     * Cuts a square around a center point. area[0] and area[1] are the center x and y, and area[2]
     * and area[3] are the extents. The side is the larger extent divided by 0.618. Example: area
     * {200,150,100,60} on a 400x400 bitmap gives w = (int)(100/0.618) = 161, left = 200-80 = 120
     * and top = 150-80 = 70. Both 281 and 231 fit within 400, so a 161x161 square is returned.
     */
    public Bitmap ImageCrop(int[] area, Bitmap bitmap, boolean recycle) {
        Bitmap cropBitmap = null;
        if (bitmap == null) {
            return null;
        }
        try {
            int area_left = area[0];
            int area_right = area[1];
            int left, top, w, h;
            
            //以有效区域中心裁剪正方形
            if (area[2] > area[3]) {
                w = (int)(area[2] / 0.618);
                // The side is capped by the width when the x extent is larger, and by the height
                // otherwise; only that one dimension is checked here.
                if (w > bitmap.getWidth()) {
                    w = bitmap.getWidth();
                }
            } else {
                w = (int)(area[3] / 0.618);
                if (w > bitmap.getHeight()) {
                    w = bitmap.getHeight();
                }
            }
            h = w;
            left = area_left - w / 2;
            top = area_right - h / 2;
            
            // A square that runs past the right or bottom edge gives null. A negative left or top
            // makes createBitmap throw, which the catch logs before returning null.
            if (left + w > bitmap.getWidth()) {
                return null;
            }
            if (top + h > bitmap.getHeight()) {
                return null;
            }
            //去除空白部分后生成新图
            cropBitmap = Bitmap.createBitmap(bitmap, left, top, w, h, null, false);
            // The source is recycled only when asked and when createBitmap returned a different
            // object, so the returned bitmap is never recycled.
            if (recycle && (bitmap != null) && !bitmap.equals(cropBitmap) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return cropBitmap;
        } catch (Exception e) {
            Log.e(TAG, "ImageCrop: Exception --->>" + e);
        }
        return cropBitmap;
    }
    
    /**
     * Cuts a centered region with the given ratio. Example: 800x300 with ratio 4:3 gives maxHeight
     * 600. Since 300 is at most 600, w = 4*300/3 = 400, h = 300 and left = (800-400)/2 = 200. A
     * zero ratio value causes an ArithmeticException, which the catch logs, and null is returned.
     */
    public static Bitmap ImageCrop(Bitmap bitmap, int widthRatio, int heightRatio, boolean recycle) {
        Bitmap cropBitmap = null;
        if (bitmap == null) {
            return null;
        }
        try {
            int left, top, w, h;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            if (width > height) {
                int maxHeight = width * heightRatio / widthRatio;
                if (height > maxHeight) {
                    h = maxHeight;
                    w = width;
                    top = (height - h) / 2;
                    left = 0;
                } else {
                    w = widthRatio * height / heightRatio;
                    h = height;
                    left = (width - w) / 2;
                    top = 0;
                }
            } else {
                // Example for a tall image: 300x800 with ratio 4:3 gives maxWidth = 800*3/4 = 600.
                // Since 300 is at most 600, h = 4*300/3 = 400, w = 300 and top = (800-400)/2 =
                // 200.
                int maxWidth = height * heightRatio / widthRatio;
                if (width <= maxWidth) {
                    h = widthRatio * width / heightRatio;
                    w = width;
                    top = (height - h) / 2;
                    left = 0;
                } else {
                    w = maxWidth;
                    h = height;
                    left = (width - w) / 2;
                    top = 0;
                }
            }
            //去除空白部分后生成新图
            cropBitmap = Bitmap.createBitmap(bitmap, left, top, w, h, null, false);
            if (recycle && (bitmap != null) && !bitmap.equals(cropBitmap) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            Log.e(TAG, "ImageCrop: Exception --->>" + e);
        }
        return cropBitmap;
    }
    
    
    private void clickAddCleanPlan() {
        if (mDataList == null) {
            return;
        }
        //添加清扫计划判断10条限制
        if (mDataList != null && mDataList.size() >= 10) {
            RobotToast.getInstance().show(mContext.getString(R.string.clean_plan_size_limit));
            return;
        }
        showAddPlanDialog();
    }

    private void showAddPlanDialog() {
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.clean_plan_set_up_plan));
        if (isChangeMapAndStopRobot()) {
            // When the robot is working, the message also warns that it will be stopped; the
            // current map name is inserted into the text.
            dialog.setMessage(mContext.getString(R.string.clean_plan_set_up_plan_tip, mCurrentMapName) + " " +
                    getString(R.string.clean_plan_set_up_plan_and_stop_tip));
        } else {
            dialog.setMessage(mContext.getString(R.string.clean_plan_set_up_plan_tip, mCurrentMapName));
        }
        dialog.setPositiveButton(mContext.getString(R.string.accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChangeMapAndStopRobot()) {
                    // Sends native command 3010 with the device id and "0", the same call the
                    // change dialogs make before a selection. It is sent only in the working
                    // states.
                    List<String> param = NativeCallerImpl.getInstance().getListParams();
                    param.add("" + AppCache.did);
                    param.add("0");
                    NativeCallerImpl.getInstance().invokeNative(mContext, 3010, param);
                }

                byte[] globalMap = (byte[]) SerializUtil.derializObject(mContext, "globalMap");
                // A new plan has no plan info, so the editor gets an empty name and plan id -1,
                // along with the cached global map.
                startCleanPlanActivity(mCurrentMapName, null, 2, globalMap);
            }
        }).setNegativeButton(mContext.getString(R.string.cancel), null).show();

    }

    /**
     * 设置当前选择列表的类型
     */
    public void setSelectType(int selectType, int workType) {
        // Must be called before onCreateView, because initData and the listener filters read the
        // type.
        mSelectType = selectType;
        mCurrentWorkStatus = workType;
    }

    /**
     * 设置列表地图信息
     *
     * @param mapId       当前地图id
     * @param mapInfoList 地图信息列表
     */
    public void setMapInfo(int mapId, ArrayList<MapInfo> mapInfoList) {
        // Only the map id is kept. The map list starts empty and is filled by onUpdateMapList once
        // the robot replies.
        mCurrentMapId = mapId;
        mMapInfoList = new ArrayList<>();
    }

    /**
     * 设置列表清扫计划信息
     * @param selectMapName 当前地图名称
     * @param planId            当前清扫计划id
     * @param dataList         清扫计划列表
     */
    public void setPlanInfo(String selectMapName, int planId, List<CleanPlanInfo.RoomCleanPlan> dataList) {
        // The plan list starts empty and is filled by onUpdateCleanPlanList. mCurrentMapName is
        // also used for the add and edit dialog texts.
        mCurrentMapName = selectMapName;
        mCurrentPlanId = planId;
        mPlanInfoList = new ArrayList<>();
    }


    /**
     * 单击地图
     */
    private void clickMapItem(int position, int type) {
        // type 1 selects the map: it records its id as current and checks the row. type 2 comes
        // from the delete dialogs and asks the robot to delete the map without touching the row
        // until the 3508 reply.
        if (mDataList != null && position < mDataList.size()) {
            SelectInfo info = mDataList.get(position);
            if (type == 1) {
                mCurrentMapId = info.getId();//获取当前地图ID
            }

            // The plan id argument is 0 for map requests.
            NativeCaller.UserSelectMapPlan(info.getId(), 0, type);
            //重置RobotMapAPi
            if (mRobotMapApi != null) {
                // The chained map data in RobotMapApi is reset after each request, so data for the
                // old map is not reused.
                mRobotMapApi.resetChainMap();
            }
            if (type == 1) {
                info.setChecked(true);
            }
            mSelectListAdapter.notifyDataSetChanged();
        } else {
            LogUtils.e("MapPlanSelectFragment", "onItemClick SelectMap Error ! position : " + position);
        }
    }

    /**
     * 单击方案
     */
    private void clickPlanItem(int position, int type) {
        if (mDataList != null && position < mDataList.size()) {
            SelectInfo info = mDataList.get(position);

            // Plan requests carry the robot's current map head id from RobotMapApi together with
            // the chosen plan id.
            NativeCaller.UserSelectMapPlan(mRobotMapApi.getMapHeadId(),
                    info.getId(), type);
            //重置RobotMapAPi
            if (mRobotMapApi != null) {
                mRobotMapApi.resetChainMap();
            }
            if (type == 1) {
                info.setChecked(true);
            }
            mSelectListAdapter.notifyDataSetChanged();
        } else {
            LogUtils.e("MapPlanSelectFragment", "onItemClick SelectMap Error ! position : " + position);
        }
    }

    private void uncheckAllItems() {
        // Called just before a type 1 selection, so exactly one row ends up checked.
        for (int i = 0; i < mDataList.size(); i++) {
            mDataList.get(i).setChecked(false);
        }
    }

    /**
     * 显示切换地图对话框
     */
    private void showChangeMapDialog(final int position, final int type, final boolean isEdit) {
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.note));
        dialog.setMessage(mContext.getString(R.string.clean_plan_set_up_plan_and_stop_tip));
        dialog.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming sends the 3010 stop call before the selection. Declining sends
                // nothing and leaves the rows as they were.
                List<String> param = NativeCallerImpl.getInstance().getListParams();
                param.add("" + AppCache.did);
                param.add("0");
                NativeCallerImpl.getInstance().invokeNative(mContext, 3010, param);
                // Only a plain select clears the other checks. Edit and delete (type 2) leave them
                // as they are.
                if (type == 1 && !isEdit) {
                    uncheckAllItems();
                }
                clickMapItem(position, type);
                showTimeOutLoadingDialog();

                // Editing then opens the plan editor in mode 1 for this map, like the direct edit
                // path, but without passing a global map.
                if (isEdit) {
                    int id = mDataList.get(position).getId();
                    String name = mDataList.get(position).getName();
                    CleanPlanInfo.RoomCleanPlan roomCleanPlan = new CleanPlanInfo.RoomCleanPlan(1, "");
                    startCleanPlanActivity(name, roomCleanPlan, 1);
                }

            }
        }).setNegativeButton(mContext.getString(R.string.cancel), null).show();

    }

    /**
     * 显示切换清扫计划对话框
     */
    private void showChangePlanDialog(final int position, final int type, final boolean isEdit) {
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.note));
        dialog.setMessage(mContext.getString(R.string.clean_plan_set_up_plan_and_stop_tip));
        dialog.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> param = NativeCallerImpl.getInstance().getListParams();
                param.add("" + AppCache.did);
                param.add("0");
                NativeCallerImpl.getInstance().invokeNative(mContext, 3010, param);
                if (type == 1 && !isEdit) {
                    uncheckAllItems();
                }
                clickPlanItem(position, type);

                if (isEdit) {
                    int id = mDataList.get(position).getId();
                    String name = mDataList.get(position).getName();
                    CleanPlanInfo.RoomCleanPlan roomCleanPlan = new CleanPlanInfo.RoomCleanPlan(id, name);
                    // The plan editor gets the global map held in RobotMapApi memory, not the
                    // "globalMap" cache file that the direct edit path reads.
                    startCleanPlanActivity(mCurrentMapName, roomCleanPlan, 2, mRobotMapApi.getCacheGlobal());
                } else {
                    // The loading dialog is shown only when no editor is opened, so it waits for
                    // the selection reply.
                    showTimeOutLoadingDialog();
                }

            }
        }).setNegativeButton(mContext.getString(R.string.cancel), null).show();

    }

    /**
     * 是否需要切换地图和发送停止指令
     *
     * @return 机器工作状态：
     * 0X01（清扫），
     * 0X07（回充），
     * 0X19（待充），
     * 0X1E（待机），
     * 0X24（暂停）
     */
    private boolean isChangeMapAndStopRobot() {
        // Returns true only for work modes 1, 7, 25, 30 and 36 (0x01, 0x07, 0x19, 0x1E and 0x24).
        // Any other value, including the initial -1, gives false.
        if (mCurrentWorkStatus == 1 || mCurrentWorkStatus == 25
                || mCurrentWorkStatus == 36 || mCurrentWorkStatus == 30
                || mCurrentWorkStatus == 7) {
            return true;
        }
        return false;
    }

    /**
     * 显示删除地图对话框
     */
    private void showDeleteMapDialog(final int position) {
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.note));
        dialog.setMessage(mContext.getString(R.string.home_delete_map));
        dialog.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a working state, a second confirm dialog is shown and the delete request
                // waits for it. Otherwise the delete (type 2) goes out at once.
                if (isChangeMapAndStopRobot()) {
                    showChangeMapDialog(position, 2, false);
                } else {
                    clickMapItem(position, 2);
                    showTimeOutLoadingDialog();
                }
                // Records the row to drop once the 3508 delete reply arrives. In the two-dialog
                // path it is set before the second dialog is confirmed.
                mCurrentPosition = position;
            }
        }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    /**
     * 显示删除清扫计划对话框
     */
    private void showDeletePlanDialog(final int position) {
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.note));
        dialog.setMessage(mContext.getString(R.string.home_delete_plan));
        dialog.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as map deletion, but the request carries the plan id.
                if (isChangeMapAndStopRobot()) {
                    showChangePlanDialog(position, 2, false);
                } else {
                    clickPlanItem(position, 2);
                    showTimeOutLoadingDialog();
                }
                mCurrentPosition = position;
            }
        }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }
    
    public void getGlobalMapData(final int mapType) {
        try {

            // cancelGetMapTimer sets both fields to null, so each call schedules a new timer and
            // task and never stacks two polls.
            cancelGetMapTimer();
            if (mGetMapTimer == null) {
                mGetMapTimer = new Timer();
            }
            if (mTask == null) {
                mTask = new TimerTask() {
                    @Override
                    public void run() {
                       
                        LogUtils.i(TAG, "getGlobalMapData -> mapType : " + mapType + " " + Integer.toBinaryString(mapType));
                        // Runs on the Timer's own thread, at once and then every 5000 ms, until
                        // cancelGetMapTimer runs.
                        NativeCaller.DeviceMapIDGetGlobalMapData(mapType);
                    }
                };
                mGetMapTimer.schedule(mTask, 0, 5000);
            }
        } catch (IllegalStateException e) {
            LogUtils.e(TAG, e);
        } 
        catch (Exception e){
            LogUtils.e(TAG, e);
        }

    }

    /**
     * 取消获取地图线程
     */
    public void cancelGetMapTimer() {
        if (mGetMapTimer != null) {
            // Timer.cancel discards the scheduled repeats; a request already running can still
            // finish.
            mGetMapTimer.cancel();
            mGetMapTimer = null;
        }
        if(mTask != null){
            mTask = null;
        }
    }

    /**
     * 跳转至地图编辑界面
     *
     * @param mapName  地图名称
     * @param planInfo 方案详情
     * @param type     编辑类型
     */
    private void startCleanPlanActivity(String mapName, CleanPlanInfo.RoomCleanPlan planInfo, int type) {
        // Opens the editor with no global map bytes. Mode 1 is used for map edits and mode 2 for
        // plan add and edit.
        startCleanPlanActivity(mapName, planInfo, type, null);
    }

    private void startCleanPlanActivity(String mapName, CleanPlanInfo.RoomCleanPlan planInfo, int type, byte[] globalMap) {
        Intent intent = new Intent(mContext, ActivityCleanPlan.class);
        intent.putExtra("type", type);
        intent.putExtra("map_name", mapName);
        // Without plan info, the editor gets an empty plan name and plan id -1, which is the
        // add-plan case.
        if (planInfo != null) {
            intent.putExtra("plan_name", planInfo.getPlanName());
            intent.putExtra("plan_id", planInfo.getRoomCleanPlanId());
        } else {
            intent.putExtra("plan_name", "");
            intent.putExtra("plan_id", -1);
        }
        if (globalMap != null) {
            intent.putExtra("cache_global", globalMap);
        }

        // The result goes to the hosting activity under CLEAN_PLAN_REQUEST_CODE, not to this
        // fragment. The zero transition turns off the open animation.
        mActivity.startActivityForResult(intent, ActivityMain.CLEAN_PLAN_REQUEST_CODE);
        mActivity.overridePendingTransition(0, 0);
    }

    private void setSelectResult(int type, List<SelectInfo> dataList) {
        // Without a registered listener the result is dropped.
        if (mListener == null) {
            return;
        }
        mListener.onCallBack(type, dataList);
    }

    public void setOnCallBackListener(OnCallBackListener onCallBack) {
        mListener = onCallBack;
    }

    public interface OnCallBackListener {
        /**
         * refreshType tells the receiver what kind of update the rows describe.
         */
        void onCallBack(int refreshType, List<SelectInfo> dataList);
    }

}
