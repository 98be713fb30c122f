/*
 * Shows a list of robot maps or room clean plans, chosen by the "SelectType" extra, and lets the
 * user select, edit, add or delete entries. In map mode the rows first come from a cached list of
 * memory maps, and are rebuilt when RobotMapApi reports memory maps. In plan mode they come from
 * plans passed in through setPlanInfo or reported later. While the screen is resumed, a repeating
 * timer asks the device for global map data. Binary replies go to RobotMapApi, which calls back
 * through the MapListener methods, and those rebuild mDataList on the UI thread. Selections and
 * deletions go out as UserSelectMapPlan requests, with command 3010 sent first when the last work
 * mode counts as busy, and back returns the chosen row as the activity result.
 */
package com.quadanex.cleanrobot.ui.configuration;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.MemoryMap;
import com.dorrorix.v2.common.BitmapReadyCallback;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.map.GlobalView2;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.ListViewSlideAdapter;
import com.quadanex.cleanrobot.bean.ConfigurationInfo;
import com.quadanex.cleanrobot.bean.SelectInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;
import com.quadanex.cleanrobot.view.SideslipListView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityMapPlanSelect extends BaseActivity implements RobotMapApi.MapListener {
    private final static String TAG = "Robot/ActMapPlanSelect";

    private ImageView mBackImage;
    private ImageView mNewMapImage;
    private TextView mNewMapText;
    private TextView mNewMapTipText;
    private SideslipListView mListView;
    private Button mOkButton;
    private Button mCancleButton;
    private ListViewSlideAdapter mAdapter;
    /**
     * Rows shown by the adapter, one SelectInfo per map or plan. In map mode they are built in the
     * same order as mMemoryMapList, so one position indexes both lists, which the 3508 delete
     * handling relies on.
     */
    private List<SelectInfo> mDataList;
    private ImageView mAddImage;
    private TextView mTitleText;
    private ConfigurationInfo mConfigurationInfo;
    /**
     * Last row the user selected or that a device update marked as current. onBackPressed returns
     * it, and when it is null no selection result is sent.
     */
    private SelectInfo mCurrentSelectInfo;
    private OnCallBackListener mListener;

    /**
     * Static, so a callback set through setCallBackValue is shared by every instance and stays in
     * place until it is replaced.
     */
    private static CallBackValue mCallBackValue;
    private Disposable disposable;

    public static final int TYPE_MAP = 11;
    public static final int TYPE_PLAN = 12;

    /**
     * Holds TYPE_MAP or TYPE_PLAN. A missing "SelectType" extra reads as 0, which matches neither
     * type, so no rows are built and no list callbacks are accepted.
     */
    private int mSelectType;
    private List<CleanPlanInfo.RoomCleanPlan> mPlanInfoList;
    private List<CleanPlanInfo.MapInfo> mMapInfoList;
    private int mCurrentMapId;
    private String mCurrentMapName;
    private int mCurrentPlanId;
    /**
     * Row index of the pending delete. The delete dialogs set it, and the 3508 reply with
     * ctrl_type 2 reads it to remove that row.
     */
    private int mCurrentPosition;

    /**
     * Work mode from the last successful 3500 reply. It is -1 until such a reply arrives, which
     * isChangeMapAndStopRobot treats as not busy.
     */
    private int mCurrentWorkStatus = -1;
    private ArrayList<MemoryMap> mMemoryMapList;
    private FrameLayout mMapLayout;
    private Timer mGetMapTimer;
    /**
     * When true, the screen only picks a row for the caller: taps send no select request, rows
     * cannot slide, no edit or delete listener is installed, and in plan mode the add icon is
     * hidden.
     */
    private boolean mIsSchedule;
    private RelativeLayout mNoneLayout;
    /**
     * Polling task. It is recreated each time polling starts, because a TimerTask can be scheduled
     * only once and the old Timer has been cancelled.
     */
    private TimerTask mTask;
    private RobotMapApi mRobotMapApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent the rest of setup, including initData, is skipped and the screen stays
        // empty.
        if (intent == null) return;
        showTimeOutLoadingDialog();
        // getExtras() supplies these values, and any missing key reads as 0, false or null.
        mSelectType = intent.getExtras().getInt("SelectType");
        mIsSchedule = intent.getExtras().getBoolean("isSchedule");
        mCurrentMapName= intent.getExtras().getString("CurrentMapName");
        mCurrentMapId= intent.getExtras().getInt("CurrentMapId");
        mCurrentPlanId= intent.getExtras().getInt("CurrentPlanId");
        if (mSelectType == TYPE_MAP) {
            showTimeOutLoadingDialog();
        }
        Log.i(TAG, "onCreate: mSelectType: "+mSelectType+" , mIsSchedule: "+mIsSchedule);

        // mListView must already be bound at this point. Rows slide to reveal edit and delete only
        // outside schedule mode, which matches initData installing the edit and delete listener
        // only then.
        if (!mIsSchedule) {
            mListView.setItemMove(true);
        }else {
            mListView.setItemMove(false);
        }
        // initData needs mSelectType, mIsSchedule and the current ids, so it runs only after they
        // are read from the extras.
        initData();
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "  map: onResume---->> ");

        // Starts polling for global map data right away and then every 5 s. onPause stops it, and
        // so does the first binary reply. The value 2048 is passed through as the request's
        // mapType.
        getGlobalMapData(2048);
        if (mSelectType == TYPE_MAP) {
            // In map mode this also requests the full global map list. A failed 3523 reply repeats
            // the request.
            NativeCaller.DeviceGetAllGlobalMap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling so that no map requests go out while the screen is paused.
        cancelGetMapTimer();
    }

    @Override
    protected void initViews() {
        // The layout must be set before any findViewById call, or every lookup returns null.
        setContentView(R.layout.activity_map_select);
        mBackImage = (ImageView) findViewById(R.id.title_back);
        mAddImage = (ImageView) findViewById(R.id.map_plan_add_image);
        mTitleText = (TextView) findViewById(R.id.title_name);
        mNoneLayout = (RelativeLayout) findViewById(R.id.map_select_rl_none);
        mNewMapImage = (ImageView) findViewById(R.id.map_select_iv_new_map);
        mNewMapText = (TextView) findViewById(R.id.map_select_tv_new_map);
        mNewMapTipText = (TextView) findViewById(R.id.map_select_tv_new_map_tip);
        mOkButton = (Button) findViewById(R.id.map_select_btn_ok);
        mCancleButton = (Button) findViewById(R.id.map_select_btn_cancle);
        mListView = (SideslipListView) findViewById(R.id.map_plan_select_list_view);
        mMapLayout = (FrameLayout) findViewById(R.id.schedule_map_layout);
    }

    @Override
    protected void setListeners() {
        mBackImage.setOnClickListener(this);
        mAddImage.setOnClickListener(this);
        mOkButton.setOnClickListener(this);
        mCancleButton.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!mListView.isAllowItemClick()){
                    return;
                }
                // Closes any slid-open row before the tap is handled, and the refresh redraws it.
                mListView.turnNormal();
                mAdapter.notifyDataSetChanged();

                // Ignores a position that is past the end, which can happen after the list has
                // shrunk.
                if (mDataList == null || position >= mDataList.size()) return;
                SelectInfo isChecked;
                // Keeps a single selection: every row except the tapped one is unchecked, unless a
                // confirmation dialog comes first. Tapping the row that is already checked returns
                // here, so no request goes out for an unchanged choice.
                boolean confirm = !mIsSchedule && isChangeMapAndStopRobot();
                for (int i = 0; i < mDataList.size(); i++){
                    isChecked = mDataList.get(i);
                    if (i == position && isChecked.isChecked()){
                        return;
                    }
                }

                // When confirm is true, the checks change only after the user accepts the dialog.
                // Cancelling therefore leaves the previous row checked.
                if (!confirm) {
                    uncheckAllItems();
                    mDataList.get(position).setChecked(true);
                }
                mAdapter.notifyDataSetChanged();

                // Example: in map mode with work mode 0, tapping row 2 checks that row, sends
                // UserSelectMapPlan(row id, 0, 1) through clickMapItem, and shows the loading
                // dialog until the 3508 reply arrives.
                if (!mIsSchedule) {
                    LogUtils.e(TAG, "onItemClick  mSelectType : " + mSelectType + " , mCurrentWorkStatus " + mCurrentWorkStatus);
                    if (mSelectType == TYPE_MAP) {
                        if (confirm) {
                            showChangeMapDialog(position, 1, false);
                        } else {
                            clickMapItem(position, 1);
                            showTimeOutLoadingDialog();
                        }
                    } else if (mSelectType == TYPE_PLAN) {
                        if (confirm) {
                            showChangePlanDialog(position, 1, false);
                        } else {
                            clickPlanItem(position, 1);
                            showTimeOutLoadingDialog();
                        }
                    }
                } else {  // 自定义规划
                    if (mDataList == null || position >= mDataList.size()) {
                        LogUtils.e(TAG, "onItemClick SelectMap Error ! position : " + position);
                        return;
                    }
                    // In schedule mode only the local selection and id change. The caller receives
                    // the choice through onBackPressed.
                    mCurrentSelectInfo = mDataList.get(position);
                    if (mSelectType == TYPE_PLAN) {
                        mCurrentPlanId = mCurrentSelectInfo.getId();
                    } else {
                        mCurrentMapId = mCurrentSelectInfo.getId();
                    }
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // The OK button adds a map in map mode and a plan in plan mode. The add icon always starts
        // adding a plan.
        switch (v.getId()){
            case R.id.title_back:
                onBackPressed();
                break;
            case R.id.map_plan_add_image:
                clickAddCleanPlan();
                break;
            case R.id.map_select_btn_ok:
                if (mSelectType == TYPE_MAP){
                    clickAddCleanMap();
                }else {
                    clickAddCleanPlan();
                }
                break;
            case R.id.map_select_btn_cancle:
                onBackPressed();
                break;
        }
    }

    @Override
    public void NetMessage(int cmd, int len, String data, byte[] date, int date_len) {
        super.NetMessage(cmd, len, data, date, date_len);
        // A message that has no parsed response is ignored.
        if (mResponse == null) return;
        switch (cmd){
            // work status
            case 3500 : {
                if (mResponse.getResult() == 0){
                    // Only a successful reply updates the work mode, so a failed reply keeps the
                    // last known value.
                    mCurrentWorkStatus = mResponse.getInfo().get("workMode").getAsInt();
                }
                break;
            }
            // map / plan select result
            case 3508 : {
                if (mResponse.getResult() == 0){
                    final JsonObject replyInfo = mResponse.getInfo();
                    // Changes to the list and the dialogs are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Removes the pending timeout message so that the loading dialog's
                            // timeout does not fire after the reply has arrived.
                            mHandler.removeMessages(MSG_TIME_OUT);
                            dismissLoadingDialog();
                            try {
                                int ctrl_type = replyInfo.get("ctrl_type").getAsInt();
                                // ctrl_type 2 is the type the delete dialogs send, and only that
                                // type removes the row at mCurrentPosition. Other types only close
                                // the loading dialog. Example: deleting the only map empties
                                // mMemoryMapList, so the "memoryMap" cache file is deleted and the
                                // next initMemoryMap finds nothing.
                                if (ctrl_type == 2) {
                                    mDataList.remove(mCurrentPosition);
                                    if (mSelectType == TYPE_MAP) {
                                        mMemoryMapList.remove(mCurrentPosition);
                                        if (mMemoryMapList.size() < 1) {
                                            SerializUtil.deleteCacheFile(mContext, "memoryMap");
                                        }
                                    }
                                    mAdapter.setList(mDataList);
                                    Log.e(TAG, "MapIdSelectMapPlan: mCurrentPosition " + mCurrentPosition + " ," + String.valueOf(mDataList));
                                    mAdapter.setMemoryMapList(mMemoryMapList);
                                    mListView.turnNormal();
                                    mAdapter.notifyDataSetChanged();
                                }
                                dismissLoadingDialog();
                            } catch (Exception e) {
                                Log.e(TAG, "DeviceRsp.MapIdSelectMapPlan : Exception " + e);
                            }
                        }
                    });
                }
                break;
            }
            // all global maps: request again on failure
            case 3523:{
                // A failed reply re-sends the request every time, with no retry limit.
                if (mResponse.getResult() != 0){
                    NativeCaller.DeviceGetAllGlobalMap();
                }
                break;
            }
        }

    }

    @Override
    public void NetBinaryMessage(int cmd, String data, byte[] date, int date_len) {
        super.NetBinaryMessage(cmd, data, date, date_len);
        LogUtils.w(TAG, "NetBinaryMessage -> cmd : " + cmd + " , data: " + data + " , length : " + date_len);
        // Any binary reply, whatever its cmd, stops the polling timer. Polling starts again only
        // on the next onResume.
        cancelGetMapTimer();
        // Payloads for 4022 go to parseAllGlobalInfo, and every other command goes to parseCMDMsg.
        // RobotMapApi then reports results through the listener methods below.
        if (cmd == 4022) {
            mRobotMapApi.parseAllGlobalInfo(date);
        } else {
            mRobotMapApi.parseCMDMsg(cmd, date, null);
        }
    }

    @Override
    public void onFirstCleanListener() {
        return;
    }

    @Override
    public void onUpdateMapList(final List<CleanPlanInfo.MapInfo> mapInfoList) {
        // Ignored in plan mode. The stored list is used for clickAddCleanMap's limit of 5 and is
        // passed to the history map screen. The rows themselves come from onMemoryMapList.
        if (mSelectType != TYPE_MAP)return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMapInfoList != null) {
                    mMapInfoList.clear();
                }
                mMapInfoList = mapInfoList;
                int currentMapId = mRobotMapApi.getMapHeadId();
                if (mapInfoList != null && mapInfoList.size() > 0) {
                    for (CleanPlanInfo.MapInfo info : mapInfoList) {
                        // Only the current map, matched by RobotMapApi's head id, gets the default
                        // home name when it has no name. Other maps without a name keep the empty
                        // name.
                        if (info.getMapHeadId() == currentMapId && TextUtils.isEmpty(info.getMapName())) {
                            info.setMapName(mContext.getString(R.string.home_map_name));
                        }
                    }
                }
                Log.e(TAG, "   onUpdateMapList-->> " + mapInfoList.size() + " , " + mapInfoList.toString());
            }
        });
    }

    @Override
    public void onUpdateCleanPlanList(final int currentCleanPlanId, final List<CleanPlanInfo.RoomCleanPlan> listRoomPlan) {
        // Ignored in map mode. The reported plans replace both mPlanInfoList and the rows.
        if (mSelectType != TYPE_PLAN) return;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, "   onUpdateCleanPlanList-->> " + listRoomPlan.size() + " , " + listRoomPlan.toString());
                if (mDataList != null) {
                    mDataList.clear();
                }
                if (mPlanInfoList != null) {
                    mPlanInfoList.clear();
                }
                mPlanInfoList = listRoomPlan;

                // Outside schedule mode, the add icon is shown when there are fewer than 10 plans,
                // matching the 10-plan limit in clickAddCleanPlan.
                if (!mIsSchedule) {
                    if (listRoomPlan.size() < 10) {
                        mAddImage.setVisibility(View.VISIBLE);
                    }
                }else {
                    mAddImage.setVisibility(View.GONE);
                }

                mHandler.removeMessages(MSG_TIME_OUT);
                dismissLoadingDialog();
                CleanPlanInfo.RoomCleanPlan plan;
                // The row whose id equals currentCleanPlanId is checked, and plan id 1 is always
                // shown with the whole-cleaning label. Example: plans with ids 1 and 3 and
                // currentCleanPlanId 3 give two rows, and the second one is checked and kept as
                // mCurrentSelectInfo.
                for (int i = 0; i < mPlanInfoList.size(); i++) {
                    plan = mPlanInfoList.get(i);
                    SelectInfo info = new SelectInfo();
                    info.setId(plan.getRoomCleanPlanId());
                    if (currentCleanPlanId == plan.getRoomCleanPlanId()) {
                        info.setChecked(true);
                        mCurrentSelectInfo = info;
                    }
                    if (plan.getRoomCleanPlanId() == 1) {
                        info.setName(mContext.getString(R.string.home_whole_cleaning));
                    } else {
                        info.setName(plan.getPlanName());
                    }
                    mDataList.add(info);
                }
                if (mDataList.size() > 0){
                    mListView.setVisibility(View.VISIBLE);
                    mNoneLayout.setVisibility(View.GONE);
                    mTitleText.setText(R.string.home_plan_selection);
                }else {
                    mListView.setVisibility(View.GONE);
                    mNoneLayout.setVisibility(View.VISIBLE);
                    mNewMapImage.setBackgroundResource(R.drawable.ic_room_plan);
                    mNewMapText.setText(R.string.clean_plan_new_map_tip);
                    mNewMapText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    mNewMapTipText.setText("");
                    mTitleText.setText("");
                    mAddImage.setVisibility(View.GONE);
                }

                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onMemoryMapList(final ArrayList<MemoryMap> memoryMapList) {
        // A null list is ignored, and the current rows stay as they are.
        if (memoryMapList != null) {
            Log.e(TAG, "onMemoryMapList: "+memoryMapList.size()+" , "+memoryMapList);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mMemoryMapList stays null when initMemoryMap found no cache file. In that
                    // case a new list is made for this update.
                    if (mMemoryMapList == null){
                        mMemoryMapList = new ArrayList<>();
                    }
                    mMemoryMapList.clear();
                    for (int i = 0; i < memoryMapList.size(); i++) {
                        MemoryMap memoryMap = memoryMapList.get(i);

                        // Each memory map takes its name from the first entry in its own plan
                        // info's map list whose head id equals the memory map's id. Example:
                        // memory map 5, whose plan info lists maps 4 and 5, takes map 5's name.
                        // With no match, the name is left unchanged.
                        CleanPlanInfo cleanPlanInfo = memoryMap.getCleanPlanInfo();
                        if (cleanPlanInfo != null) {
                            List<CleanPlanInfo.MapInfo> mapList = cleanPlanInfo.getMapList();
                            if (mapList != null) {
                                for (int j = 0; j < mapList.size(); j++) {
                                    CleanPlanInfo.MapInfo mapInfo = mapList.get(j);
                                    int mapId = mapInfo.getMapHeadId();
                                    int mapHeadId = memoryMap.getmMapId();
                                    if (mapId == mapHeadId) {
                                        memoryMap.setMapName(mapList.get(j).getMapName());
                                        break;
                                    }
                                }
                            }
                        }
                        mMemoryMapList.add(memoryMap);
                    }
                    // Persists the argument list under "memoryMap". It holds the same objects that
                    // were just renamed, so initMemoryMap can show the new names before the device
                    // answers next time.
                    SerializUtil.serializ(memoryMapList, ActivityMapPlanSelect.this, "memoryMap");

                    if (mDataList != null) {
                        mDataList.clear();
                    }

                    // Views from earlier builds, including those added by initMemoryMap, are
                    // removed first, so each rebuild has at most one GlobalView2 per map.
                    mMapLayout.removeAllViews();
                    for (int i = 0; i < mMemoryMapList.size(); i++) {
                        MemoryMap memoryMap = mMemoryMapList.get(i);
                        initMap(mMapLayout, memoryMap);

                        SelectInfo info = new SelectInfo();
                        info.setName(memoryMap.getMapName());
                        info.setId(memoryMap.getmMapId());
                        // Only the row whose id equals mCurrentMapId is checked and kept as the
                        // current selection.
                        if (mCurrentMapId == memoryMap.getmMapId()) {
                            info.setChecked(true);
                            mCurrentSelectInfo = info;
                        }
                        mDataList.add(info);
                    }
                    if (mMemoryMapList.size() > 0) {
                        mTitleText.setText(R.string.home_map_selection);
                        mListView.setVisibility(View.VISIBLE);
                        mNoneLayout.setVisibility(View.GONE);
                    }else{
                        mTitleText.setText(R.string.clean_plan_new_map);
                        mListView.setVisibility(View.GONE);
                        mNoneLayout.setVisibility(View.VISIBLE);
                    }
                    mHandler.removeMessages(MSG_TIME_OUT);
                    dismissLoadingDialog();
                    mAdapter.setMemoryMapList(mMemoryMapList);
                    Log.i(TAG, "onMemoryMapList : "+ String.valueOf(mDataList));
                    mAdapter.setList(mDataList);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Draws one memory map's head info into a new GlobalView2 added to mapLayout. The bitmap the
     * view reports is stored on the MemoryMap, and the adapter is then refreshed. A map with no
     * head info gets no view and no bitmap.
     */
    private void initMap(FrameLayout mapLayout, final MemoryMap memoryMap) {
        if (memoryMap.getMapHeadInfo() == null) return;
        final GlobalView2 globalView = new GlobalView2(mContext);
        mapLayout.addView(globalView);
        // The view is set up and given the map data on an io thread. The bitmap callback is
        // installed on the main thread once that emission arrives.
        disposable = Observable.create(new ObservableOnSubscribe<GlobalView2>() {
            @Override
            public void subscribe(ObservableEmitter<GlobalView2> Emitter) throws Exception {
                globalView.onDestroy();
                globalView.setZOrderOnTop(false);
                globalView.setCleanMode(-1, false);
                Log.i("songDebug", "initMap: "+memoryMap.getMapHeadInfo()+" , "+memoryMap.getCleanPlanInfo());
                globalView.updateGlobalMap(memoryMap.getMapHeadInfo());
                globalView.requestRender();
                globalView.reLocation();
                Emitter.onNext(globalView);
                Emitter.onComplete();
            }

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<GlobalView2>() {// 订阅 观察
                    @Override
                    public void accept(GlobalView2 globalView) throws Exception {
                        globalView.setBitmapReadyCallbacks(new BitmapReadyCallback() {
                            @Override
                            public void onBitmapReady(final Bitmap bitmap) {
                                // Null bitmaps are dropped. Setting the bitmap and refreshing the
                                // adapter both happen on the UI thread.
                                if (bitmap != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            memoryMap.setBitmap(bitmap);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });

    }

    /**
     * Needs the views already bound. mAdapter is created before initMemoryMap runs, because
     * initMemoryMap hands its list to the adapter.
     */
    private void initData(){
        mAdapter = new ListViewSlideAdapter(this, mContext);
        mListView.setAdapter(mAdapter);
        if (mDataList == null) {
            mDataList = new ArrayList<>();
        }
        mDataList.clear();

        mRobotMapApi = new RobotMapApi();
        mRobotMapApi.setMapListener(this);
        // Passes RobotMapApi the result of comparing AppCache.ctrlVersion with
        // UrlInfo.SUPPORT_VERSION.
        mRobotMapApi.setCtrlVersionCompare(VersionUtil.compare(AppCache.ctrlVersion, UrlInfo.SUPPORT_VERSION));

        // Cached maps are shown at once, and onMemoryMapList replaces them when the device list
        // arrives.
        if (mSelectType == TYPE_MAP){
            initMemoryMap();

            mAddImage.setVisibility(View.GONE);
            mTitleText.setText(mContext.getString(R.string.home_map_selection));
            if (mMemoryMapList != null) {
                // Rows built here are checked but do not set mCurrentSelectInfo. So pressing back
                // before any tap or device update returns no result.
                for (int i = 0; i < mMemoryMapList.size(); i++) {
                    MemoryMap info = mMemoryMapList.get(i);
                    SelectInfo selectInfo = new SelectInfo();
                    selectInfo.setName(info.getMapName());
                    selectInfo.setId(info.getmMapId());
                    if (mCurrentMapId == info.getmMapId()) {
                        selectInfo.setChecked(true);
                    }
                    mDataList.add(selectInfo);
                }
            }
            Log.i(TAG, "initData: ==="+ mDataList);
        } else if (mSelectType == TYPE_PLAN){
            if (mIsSchedule){
                mAddImage.setVisibility(View.GONE);
            }
            mTitleText.setText(mContext.getString(R.string.home_plan));
            Log.i(TAG, "initData: "+ mPlanInfoList);
            // mPlanInfoList is filled only by setPlanInfo or onUpdateCleanPlanList. When it is
            // null, the list stays empty until the plan update arrives.
            if (mPlanInfoList != null){
                // Rows are built only from a plan list handed in earlier. The id and name rules
                // are the same as in onUpdateCleanPlanList.
                for (int i = 0; i < mPlanInfoList.size(); i++){
                    CleanPlanInfo.RoomCleanPlan plan = mPlanInfoList.get(i);
                    SelectInfo info = new SelectInfo();
                    info.setId(plan.getRoomCleanPlanId());
                    if (mCurrentPlanId == plan.getRoomCleanPlanId()) {
                        info.setChecked(true);
                    }
                    if (plan.getRoomCleanPlanId() == 1) {
                        info.setName(mContext.getString(R.string.home_whole_cleaning));
                    } else {
                        info.setName(plan.getPlanName());
                    }
                    mDataList.add(info);
                }
            }
        }

        mAdapter.setList(mDataList);
        mAdapter.setSelectType(mSelectType);
        mAdapter.notifyDataSetChanged();

        // Edit and delete actions are installed only outside schedule mode.
        if (!mIsSchedule) {
            mAdapter.setOnClickListenerEditOrDelete(new ListViewSlideAdapter.OnClickListenerEditOrDelete() {
                @Override
                public void OnClickListenerEdit(final int position) {
                    mListView.turnNormal();
                    mAdapter.notifyDataSetChanged();

                    // Editing a map first selects it with type 1. It then opens ActivityCleanPlan
                    // in type 1 with the row name and a plan of id 1 with an empty name.
                    if (mSelectType == TYPE_MAP) {
                        if (isChangeMapAndStopRobot()) {
                            showChangeMapDialog(position, 1, true);
                        } else {
                            clickMapItem(position, 1);
                            int id = mDataList.get(position).getId();
                            String name = mDataList.get(position).getName();
                            CleanPlanInfo.RoomCleanPlan plan = new CleanPlanInfo.RoomCleanPlan(1, "");
                            startCleanPlanActivity(name, plan, 1);
                        }
                    } else if (mSelectType == TYPE_PLAN) {
                        // Plan id 1 cannot be edited. A toast explains this, and no request is
                        // sent.
                        if (mDataList != null && mDataList.get(position).getId() == 1) {
                            RobotToast.getInstance().show(mContext.getString(R.string.home_whole_cleaning_no_edit));
                            return;
                        }

                        if (isChangeMapAndStopRobot()) {
                            showChangePlanDialog(position, 1, true);
                        } else {
                            clickPlanItem(position, 1);
                            int id = mDataList.get(position).getId();
                            String name = mDataList.get(position).getName();
                            CleanPlanInfo.RoomCleanPlan plan = new CleanPlanInfo.RoomCleanPlan(id, name);
                            // A missing "globalMap" cache gives null, and startCleanPlanActivity
                            // then leaves out the "cache_global" extra.
                            byte[] globalMap = (byte[]) SerializUtil.derializObject(mContext, "globalMap");
                            startCleanPlanActivity(mCurrentMapName, plan, 2, globalMap);
                        }
                    }
                }

                @Override
                public void OnClickListenerDelete(final int position) {
                    if (mSelectType == TYPE_MAP) {
                        showDeleteMapDialog(position);
                    } else if (mSelectType == TYPE_PLAN) {
                        // Plan id 1 cannot be deleted either, and the tap is silently ignored.
                        if (mDataList != null && mDataList.get(position).getId() == 1) {
                            return;
                        }
                        showDeletePlanDialog(position);
                    }
                }
            });
        }

    }

    private void initMemoryMap() {
        // Returns null when there is no cache file, and then nothing is drawn. The cast assumes
        // the file holds an ArrayList of MemoryMap.
        mMemoryMapList = (ArrayList<MemoryMap>) SerializUtil.derializObject(mContext, "memoryMap");
        if (mMemoryMapList == null) return;
        for (int i = 0; i < mMemoryMapList.size(); i++) {
            MemoryMap memoryMap = mMemoryMapList.get(i);
            initMap(mMapLayout, memoryMap);
        }
        mAdapter.setMemoryMapList(mMemoryMapList);
    }


    // 添加地图
    private void clickAddCleanMap(){
        // With a known list of fewer than 5 maps, the history maps open (after stopping the
        // robot, if it works). A null list, or 5 or more maps, shows the limit toast.
        if (mMapInfoList != null && mMapInfoList.size() < 5){
            if (isChangeMapAndStopRobot()) showChangeMapDialog(); else startHistoryMapFragment();
            return;
        }
        RobotToast.getInstance().show(mContext.getString(R.string.home_map_size_limit));
    }

    private void startHistoryMapFragment(){
        Intent intent = new Intent(ActivityMapPlanSelect.this, ActivityHistoryMap.class);
        // The list is cast to Serializable for the extra. Callers reach this method only after
        // clickAddCleanMap has checked that the list is not null.
        intent.putExtra("MapList", (Serializable)mMapInfoList);
        startActivity(intent);
    }

    // 添加规划
    private void clickAddCleanPlan(){
        // With no row list, the tap does nothing.
        if (mDataList == null){
            return;
        }
        // A null plan list counts as under the limit, so the add dialog opens.
        if (mPlanInfoList != null && mPlanInfoList.size() >= 10){
            RobotToast.getInstance().show(mContext.getString(R.string.clean_plan_size_limit));
        }else {
            showAddPlanDialog();
        }
    }


    /**
     * On OK, sends command 3010 with the device id and "0", then opens the history map screen
     * without waiting for a reply.
     */
    private void showChangeMapDialog(){
        RobotDialog robotDialog1 = new RobotDialog(this).builder();
        robotDialog1.setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.clean_plan_set_up_plan_and_stop_tip))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> params = NativeCallerImpl.getInstance().getListParams();
                        params.add(""+AppCache.did);
                        params.add("0");
                        NativeCallerImpl.getInstance().invokeNative(ActivityMapPlanSelect.this, 3010, params);
                        startHistoryMapFragment();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }


    /**
     * The busy state is checked twice: once to build the message and again on accept. The 3010
     * command therefore follows the state at the moment of the tap. Accept opens ActivityCleanPlan
     * in type 2 with no plan, which becomes plan_name "" and plan_id -1.
     */
    private void showAddPlanDialog() {
        RobotDialog robotDialog = new RobotDialog(this).builder();
        robotDialog.setTitle(mContext.getString(R.string.clean_plan_set_up_plan));
        if (isChangeMapAndStopRobot()) {
            robotDialog.setMessage(mContext.getString(R.string.clean_plan_set_up_plan_tip, mCurrentMapName) + " " + getString(R.string.clean_plan_set_up_plan_and_stop_tip));
        }else {
            robotDialog.setMessage(mContext.getString(R.string.clean_plan_set_up_plan_tip, mCurrentMapName));
        }
        robotDialog.setPositiveButton(mContext.getString(R.string.accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isChangeMapAndStopRobot()){
                            List<String> params = NativeCallerImpl.getInstance().getListParams();
                            params.add("" + AppCache.did);
                            params.add("0");
                            NativeCallerImpl.getInstance().invokeNative(mContext, 3010, params);
                        }
                        byte[] globalMap = (byte[]) SerializUtil.derializObject(mContext, "globalMap");
                        startCleanPlanActivity(mCurrentMapName, null, 2, globalMap);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    public void setSelectType(int brushType, int mapType){
        this.mSelectType = brushType;
    }


    public void setMapInfo(int currentMapId, List<CleanPlanInfo.MapInfo> mapList){
        mCurrentMapId = currentMapId;
        mMapInfoList = mapList;
    }

    /**
     * These values affect the rows only if they are set before initData runs.
     */
    public void setPlanInfo(String mapName, int planId, List<CleanPlanInfo.RoomCleanPlan> planList){
        mCurrentMapName = mapName;
        mCurrentPlanId = planId;
        mPlanInfoList = planList;
    }


    /**
     * Type 1 selects: it records the selection and id and checks the row. Callers must uncheck the
     * other rows first. Type 2 comes from the delete paths and sends the same request without
     * changing the selection. The plan id is always sent as 0. The reply is handled under 3508 in
     * NetMessage.
     */
    private void clickMapItem(int position, int type) {
        if (mDataList != null && position < mDataList.size()) {
            SelectInfo selectInfo = mDataList.get(position);
            if (type == 1) {
                mCurrentSelectInfo = selectInfo;
                mCurrentMapId = selectInfo.getId();
            }
            NativeCaller.UserSelectMapPlan(selectInfo.getId(), 0, type);

            if (mRobotMapApi != null) mRobotMapApi.resetChainMap();
            if (type == 1) selectInfo.setChecked(true);
            mAdapter.notifyDataSetChanged();
        } else {
            LogUtils.e(TAG, "onItemClick SelectMap Error ! position : " + position);
        }
    }

    private void clickPlanItem(int position, int type) {
        if (mDataList != null && position < mDataList.size()) {
            SelectInfo selectInfo = mDataList.get(position);
            if (type == 1) mCurrentSelectInfo = selectInfo;
            // The map id is RobotMapApi's current head id rather than a row id, because in plan
            // mode the rows are plans.
            int mapId = mRobotMapApi.getMapHeadId();
            NativeCaller.UserSelectMapPlan(mapId, selectInfo.getId(), type);

            if (mRobotMapApi != null) mRobotMapApi.resetChainMap();
            if (type == 1) selectInfo.setChecked(true);
            mAdapter.notifyDataSetChanged();
        } else {
            LogUtils.e(TAG, "onItemClick SelectMap Error ! position : " + position);
        }
    }


    private void uncheckAllItems() {
        for (SelectInfo info : mDataList) {
            info.setChecked(false);
        }
    }

    /**
     * Runs the same steps as the direct path, but only after command 3010 is sent. Example: from a
     * tap (type 1), all rows are unchecked and the tapped row is checked here, because onItemClick
     * skipped that step when confirmation was needed.
     */
    private void showChangeMapDialog(final int position, final int type, final boolean isEdit) {
        RobotDialog robotDialog = new RobotDialog(this).builder();
        robotDialog.setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.clean_plan_set_up_plan_and_stop_tip))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> params = NativeCallerImpl.getInstance().getListParams();
                        params.add("" + AppCache.did);
                        params.add("0");
                        NativeCallerImpl.getInstance().invokeNative(mContext, 3010, params);

                        if (type == 1) {
                            uncheckAllItems();
                        }
                        clickMapItem(position, type);
                        showTimeOutLoadingDialog();
                        if (isEdit) {
                            int id = mDataList.get(position).getId();
                            String name = mDataList.get(position).getName();
                            CleanPlanInfo.RoomCleanPlan plan = new CleanPlanInfo.RoomCleanPlan(1, "");
                            startCleanPlanActivity(name, plan, 1);
                        }
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    /**
     * Editing passes RobotMapApi's cached global map instead of the "globalMap" file used by the
     * direct edit path. The loading dialog is shown only when not editing.
     */
    private void showChangePlanDialog(final int position, final int type, final boolean isEdit) {
        RobotDialog robotDialog = new RobotDialog(this).builder();
        robotDialog.setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.clean_plan_set_up_plan_and_stop_tip))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> params = NativeCallerImpl.getInstance().getListParams();
                        params.add("" + AppCache.did);
                        params.add("0");
                        NativeCallerImpl.getInstance().invokeNative(mContext, 3010, params);

                        if (type == 1) {
                            uncheckAllItems();
                        }
                        clickPlanItem(position, type);

                        if (isEdit) {
                            int id = mDataList.get(position).getId();
                            String name = mDataList.get(position).getName();
                            CleanPlanInfo.RoomCleanPlan plan = new CleanPlanInfo.RoomCleanPlan(id, name);
                            startCleanPlanActivity(mCurrentMapName, plan, 2, mRobotMapApi.getCacheGlobal());
                        } else {
                            showTimeOutLoadingDialog();
                        }
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }


    /**
     * True only for the five listed work mode values. The initial -1, or any other value, gives
     * false, so no confirmation dialog is shown and no 3010 command is sent.
     */
    private boolean isChangeMapAndStopRobot(){
        return mCurrentWorkStatus == 1
                || mCurrentWorkStatus == 25
                || mCurrentWorkStatus == 36
                || mCurrentWorkStatus == 30
                || mCurrentWorkStatus == 7;
    }


    /**
     * When busy, accepting opens a second confirmation that sends 3010 before the delete. The
     * position is stored for the 3508 reply in either case.
     */
    private void showDeleteMapDialog(final int position) {
        RobotDialog robotDialog = new RobotDialog(this).builder();
        robotDialog
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_delete_map))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isChangeMapAndStopRobot()) {
                            showChangeMapDialog(position, 2, false);
                        }else {
                            clickMapItem(position, 2);
                            showTimeOutLoadingDialog();
                        }
                        mCurrentPosition = position;
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }



    private void showDeletePlanDialog(final int position) {
        RobotDialog robotDialog = new RobotDialog(this).builder();
        robotDialog.setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_delete_plan))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isChangeMapAndStopRobot()) {
                            showChangePlanDialog(position, 2, false);
                        } else {
                            clickPlanItem(position, 2);
                            showTimeOutLoadingDialog();
                        }
                        mCurrentPosition = position;
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    /**
     * Receives the select type and the chosen row when back is pressed with a selection.
     */
    public interface CallBackValue {
        void SendMessageValue(int type, SelectInfo selectInfo);
    }

    /**
     * 拿到地图
     *
     * @param mapType
     */
    public void getGlobalMapData(final int mapType) {
        try {
            cancelGetMapTimer();

            if (mGetMapTimer == null) {
                mGetMapTimer = new Timer();
            }

            if (mTask == null) {
                mTask = new TimerTask() {
                    @Override
                    public void run() {
                        LogUtils.i(TAG, "getGlobalMapData -> mapType : " + mapType + " " + Integer.toBinaryString(mapType));
                        NativeCaller.DeviceMapIDGetGlobalMapData(mapType);
                    }
                };
                mGetMapTimer.schedule(mTask, 0, 5 * 1000);
            }
        } catch (IllegalStateException e) {
            LogUtils.e(TAG, e);
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }
    }

    /**
     * Timer.cancel drops all pending runs, though a run already in progress completes. Calling
     * this again after cancelling does nothing.
     */
    public void cancelGetMapTimer() {
        if (mGetMapTimer != null) {
            mGetMapTimer.cancel();
            mGetMapTimer = null;
        }

        if (mTask != null) {
            mTask = null;
        }
    }


    /**
     * Same as the four-argument version, but with no map bytes, so no "cache_global" extra is
     * added.
     */
    private void startCleanPlanActivity(String mapName, CleanPlanInfo.RoomCleanPlan plan, int type) {
        startCleanPlanActivity(mapName, plan, type, null);
    }

    /**
     * A null plan is sent as plan_name "" and plan_id -1. The screen is opened with request code 1
     * and no transition animation.
     */
    private void startCleanPlanActivity(String mapName, CleanPlanInfo.RoomCleanPlan plan, int type, byte[] globalMap) {
        Intent intent = new Intent(mContext, ActivityCleanPlan.class);
        intent.putExtra("type", type);
        intent.putExtra("map_name", mapName);
        if(plan!=null) {
            intent.putExtra("plan_name", plan.getPlanName());
            intent.putExtra("plan_id", plan.getRoomCleanPlanId());
        }else{
            intent.putExtra("plan_name", "");
            intent.putExtra("plan_id", -1);
        }
        if(globalMap!=null){
            intent.putExtra("cache_global", globalMap);
        }
        startActivityForResult(intent, 1);
        overridePendingTransition(0, 0);
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void setSelectResult(int selectType, List<SelectInfo> result){
        if (mListener == null) return;
        mListener.onCallBack(selectType, result);
    }

    public void setOnCallBackListener(OnCallBackListener listener){
        mListener = listener;
    }

    /**
     * With a selection, sets result code 1 with the "SelectInfo" and "SelectType" extras, updates
     * the matching current id, and notifies the static callback. Without one, sets result code 0.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentSelectInfo != null) {
            Intent intent = new Intent();
            intent.putExtra("SelectInfo", mCurrentSelectInfo);
            intent.putExtra("SelectType", mSelectType);
            setResult(1, intent);
            if (mSelectType == TYPE_PLAN) {
                mCurrentPlanId = mCurrentSelectInfo.getId();
            } else {
                mCurrentMapId = mCurrentSelectInfo.getId();
            }
            Log.i(TAG, "SendMessageValue: song--->>> "+mSelectType+" , "+mCurrentSelectInfo);
            if (mCallBackValue != null) mCallBackValue.SendMessageValue(mSelectType, mCurrentSelectInfo);
        }else {
            setResult(0);
        }
        super.onBackPressed();
    }

    public static void setCallBackValue(CallBackValue callBackValue){
        mCallBackValue = callBackValue;
    }

    /**
     * Receives the select type and a list of chosen rows through setSelectResult.
     */
    public interface OnCallBackListener{
        void onCallBack(int selectType, List<SelectInfo> result);
    }
}
