package com.quadanex.cleanrobot.ui.fragment;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.MemoryMap;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.glview.MapDataParseListener;
import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.CleanPlanListAdapter;
import com.quadanex.cleanrobot.adapter.MapListAdapter;
import com.quadanex.cleanrobot.adapter.ModeAdapter;
import com.quadanex.cleanrobot.bean.ConfigurationInfo;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;

public class HomeFragmentNew extends BaseFragment implements NetChangeBroadcast.NetEvent, RobotMapApi.StatusListener, RobotMapApi.MapListener {

    private long mReceiveDeviceStatusTime;
    private int mFirstMapTip;

    private ConfigurationInfo mConfigurationInfo;

    private RobotMapApi mRobotMapApi;

    private TextView mTitleText;

    private TextView mFirstText;
    private RelativeLayout mFirstCleanLayout;
    private ModeAdapter mCleanModeAdapter;
    private List<ModeInfo> mCleanModeList;

    private RelativeLayout mChargeLayout;
    private TextView mPlanText;
    private TextView mMapText;

    private FrameLayout mHomeMapLayout;
    private RelativeLayout mConfigurationLayout;
    private ImageView mTitleDownImage;
    private ListView mMaplistView;

    private int mCurrentMode;

    private ListView mCleanPlanLisView;
    private CleanPlanListAdapter mCleanPlanListAdapter;
    private int mCurrentPlanId;
    private String mMapName;

    private List<CleanPlanInfo.MapInfo> mMapList;
    private int mCurrentMapId;

    /**
     * A firstClean value of 0, also the default when unset, switches to the first-clean layout.
     * This method never switches back.
     */
    private void checkFirstClean() {
        int checkFirstClean = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "firstClean", 0);
        LogUtils.i("Robot/HomeFragmentNew", "checkFirstClean : " + checkFirstClean);

        if (checkFirstClean == 0) {
            mFirstText.setText(getSpannableStringFirst());
            mChargeLayout.setVisibility(View.GONE);
            mConfigurationLayout.setVisibility(View.GONE);
            mFirstCleanLayout.setVisibility(View.VISIBLE);
        }
    }

    private MapListAdapter mMapListAdapter;


    @Override
    public void onUpdateMapList(List<CleanPlanInfo.MapInfo> list) {

        // All view and adapter changes are posted to the UI thread and applied there in one pass.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapList = list;

                NativeCaller.GetdeviceCleanRecords();

                int mapId = mRobotMapApi.getMapHeadId();
                mCurrentMapId = mapId;
                // The name is reset to the default on every update. It is replaced only when an
                // entry with the current head id has a non-empty name.
                mMapName = mContext.getString(R.string.home_map_name);

                // A head id of 0 always shows the default map name, whatever the list holds.
                if (mapId == 0) {
                    mMapText.setText(mMapName);
                } else {
                    if (list != null && list.size() > 0) {
                        // There is no break, so if several entries share the head id the last one
                        // decides the text.
                        for (CleanPlanInfo.MapInfo mapInfo : list) {
                            if (mapInfo.getMapHeadId() == mapId) {
                                if (TextUtils.isEmpty(mapInfo.getMapName())) {
                                    mMapText.setText(mContext.getString(R.string.home_map_name));
                                } else {
                                    mMapName = mapInfo.getMapName();
                                    mMapText.setText(mMapName);
                                }
                            }
                        }
                    } else {
                        mMapText.setText(mContext.getString(R.string.home_map_name));
                    }
                }

                // The configuration keeps the head id even when no entry matched, paired with the
                // default name.
                mConfigurationInfo.setMapId(mCurrentMapId);
                mConfigurationInfo.setMapName(mMapName);

                setTextMarquee(mMapText);

                mMapListAdapter.setList(list, mapId);

                Log.e("Robot/HomeFragmentNew", "   onUpdateMapList-->> " + list.size() + " , " + list.toString());

                if (list.size() > 0) {
                    if (mActivity != null) {
                        setMapListViewHeight(mMaplistView);
                    }
                }

                mMapListAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Runs on the calling thread and touches no views. Each memory map takes its name from the
     * plan map entry whose head id equals its map id, and the first match wins.
     */
    @Override
    public void onMemoryMapList(ArrayList<MemoryMap> list) {
        if (list != null) {
            Log.e("Robot/HomeFragmentNew", "onMemoryMapList: " + list.size() + " , " + list);
            for (int i = 0; i < list.size(); i++) {
                MemoryMap mMemoryMap = list.get(i);
                CleanPlanInfo cleanPlanInfo = mMemoryMap.getCleanPlanInfo();

                if (cleanPlanInfo != null) {
                    List<CleanPlanInfo.MapInfo> uMapInfoList = cleanPlanInfo.getMapList();

                    if (uMapInfoList != null) {
                        for (int j = 0; j < uMapInfoList.size(); j++) {
                            if (mMemoryMap != null) {
                                if (uMapInfoList.get(j).getMapHeadId() == mMemoryMap.getmMapId()) {
                                    mMemoryMap.setMapName(uMapInfoList.get(j).getMapName());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The whole list is written to "memoryMap" whenever it is non-null, even if no name
            // changed. updateCacheMapView deletes this file when the device changes.
            SerializUtil.serializ(list, mActivity, "memoryMap");
        }
    }

    private int mAreaCleanFlag;
    /**
     * Every field is read before any view or configuration change, so a missing or non-numeric key
     * throws, lands in the catch, and leaves the screen, mConfigurationInfo and
     * mReceiveDeviceStatusTime as they were.
     */
    private void syncDeviceStatus() {
        if (mResponse.getResult() != 0)
            return;
        try {
            mAreaCleanFlag = mResponse.getInfo().get("areaCleanFlag").getAsInt();
            int cleanDuration = mResponse.getInfo().get("cleanTime").getAsInt();
            int battery = mResponse.getInfo().get("battary").getAsInt();
            int cleanSize = mResponse.getInfo().get("cleanSize").getAsInt();
            int state = mResponse.getInfo().get("chargeStatus").getAsInt();
            int mode = mResponse.getInfo().get("workMode").getAsInt();
            int power = mResponse.getInfo().get("cleanPerference").getAsInt();
            int times = mResponse.getInfo().get("repeatClean").getAsInt();
            // The value is not kept, but the key must still be present and numeric, or the sync
            // aborts like any other missing field.
            mResponse.getInfo().get("map_head_id").getAsInt();
            int warnType = mResponse.getInfo().get("type").getAsInt();
            int faultCode = mResponse.getInfo().get("faultCode").getAsInt();
            int water = mResponse.getInfo().get("waterlevel").getAsInt();
            int dustBoxType = mResponse.getInfo().get("dustBox_type").getAsInt();
            int mopType = mResponse.getInfo().get("mop_type").getAsInt();
            LogUtils.d("Robot/HomeFragmentNew", "TTT_mAreaCleanFlag-->" + mAreaCleanFlag + ",,workMode-->" + mode);

            // Only areaCleanFlag 0 together with workMode 0 shows the first-clean layout. Any
            // other pair hides it and shows the charge and configuration layouts.
            if (mAreaCleanFlag == 0 && mode == 0) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(mMapName)) {
                            mTitleText.setText("");
                        }

                        mTitleDownImage.setVisibility(View.GONE);

                        mFirstCleanLayout.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFirstCleanLayout.setVisibility(View.GONE);
                        mChargeLayout.setVisibility(View.VISIBLE);
                        mConfigurationLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

            // The configuration gets the same values that refreshStatus shows, and it is updated
            // before the views are refreshed.
            mConfigurationInfo.setAreaCleanFlag(mAreaCleanFlag);
            mConfigurationInfo.setWorkMode(mode);
            mConfigurationInfo.setPower(power);
            mConfigurationInfo.setTwice(times);
            mConfigurationInfo.setWater(water);
            Log.i("Robot", "ConfigurationInfo : " + mConfigurationInfo);

            // Set only after a successful parse, so it marks the last status that was fully
            // applied.
            mReceiveDeviceStatusTime = System.currentTimeMillis();

            refreshStatus(cleanDuration, battery, cleanSize, state, mode, power, times, water, dustBoxType, mopType);
            // Warnings are handled after the status refresh, so a warning view can overlay fresh
            // status.
            handleWarn(warnType, faultCode);
        } catch (Exception e) {
            LogUtils.e("Robot/HomeFragmentNew", "syncDeviceStatus", e);
        }

    }

    /**
     * The plan text starts as whole cleaning. It keeps that text, and planName stays "", when no
     * plan has the checked id.
     */
    @Override
    public void onUpdateCleanPlanList(int checkedId, List<CleanPlanInfo.RoomCleanPlan> list) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mPlanText.setText(mContext.getString(R.string.home_whole_cleaning));

                List<CleanPlanInfo.RoomCleanPlan> cleanPlanList = new ArrayList<CleanPlanInfo.RoomCleanPlan>();

                mCurrentPlanId = checkedId;
                String planName = "";
                for (CleanPlanInfo.RoomCleanPlan roomCleanPlan : list) {

                    if (roomCleanPlan.getRoomCleanPlanId() == checkedId) {

                        // Only the checked plan updates the grid map. Every plan, checked or not,
                        // goes into the adapter list.
                        updateGridMap(roomCleanPlan, checkedId);

                        // Plan id 1 always shows the localized whole-cleaning text, ignoring its
                        // stored name.
                        if (roomCleanPlan.getRoomCleanPlanId() == 1) {
                            planName = mContext.getString(R.string.home_whole_cleaning);
                            mPlanText.setText(planName);
                        } else {
                            planName = roomCleanPlan.getPlanName();
                            mPlanText.setText(planName);
                        }
                    }

                    cleanPlanList.add(roomCleanPlan);
                }

                setTextMarquee(mPlanText);

                mCleanPlanListAdapter.setList(cleanPlanList, checkedId);

                if (cleanPlanList.size() > 0) {
                    if (mActivity != null) {
                        setCleanPlanListViewHeight(mCleanPlanLisView);
                    }
                }

                // With no plans at all, map entries with head id 0 are removed from the shared map
                // list that the map adapter shows.
                if (cleanPlanList.size() == 0) {
                    for (int i = 0; i < mMapList.size(); i++) {
                        if (mMapList.get(i).getMapHeadId() == 0) {
                            mMapList.remove(i);
                            mMapListAdapter.notifyDataSetChanged();
                            setMapListViewHeight(mMaplistView);
                        }
                    }
                }

                mConfigurationInfo.setPlanId(mCurrentPlanId);
                mConfigurationInfo.setPlanName(planName);

                mCleanPlanListAdapter.notifyDataSetChanged();
                Log.e("Robot/HomeFragmentNew", "   onUpdateCleanPlanList-->> " + cleanPlanList.size() + " , " + cleanPlanList.toString());
            }
        });
    }

    private ModeAdapter mPowerModeAdapter;
    private List<ModeInfo> mPowerModeList;

    private ModeAdapter mWaterModeAdapter;
    private List<ModeInfo> mWaterModeList;

    /**
     * Only rooms with clean type 1 are passed on. If none qualify, an empty list is sent with the
     * plan id.
     */
    private void updateGridMap(CleanPlanInfo.RoomCleanPlan roomCleanPlan, int currentPlanId) {
        roomCleanPlan.getRoomCleanPlanId();

        List<CleanPlanInfo.RoomCleanPlan.CleanRoomInfo> cleanRoomInfos = roomCleanPlan.getCleanRoomList();
        List<Byte> checkList = new ArrayList<>();
        for (CleanPlanInfo.RoomCleanPlan.CleanRoomInfo cleanRoomInfo : cleanRoomInfos) {
            if (cleanRoomInfo.getCleanType() == 1) {
                checkList.add(cleanRoomInfo.getRoomId());
            }
        }
        mRobotMapApi.updateGridMap(checkList, currentPlanId);

    }

    /**
     * The default of -1 sends the first run into the clearing branch unless AppCache.did is itself
     * -1.
     */
    private void updateCacheMapView() {

        int cacheDid = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "cacheDevId", -1);
        LogUtils.i("Robot/HomeFragmentNew", "AppCache.did : " + AppCache.did + ", cacheDid : " + cacheDid);
        if (AppCache.did != cacheDid) {
            // Cached data belongs to another device; drop it and remember the current one
            SharedPreferenceUtil.clearShareCache(mContext, "cleanRobot");
            SerializUtil.deleteCacheFile(mContext, "planFile");
            SerializUtil.deleteCacheFile(mContext, "globalMap");
            SerializUtil.deleteCacheFile(mContext, "memoryMap");
            // newVersion is written back as 0 after the cleanRobot store is cleared, so it reads
            // as 0 and not as a missing key.
            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "newVersion", 0);
            SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "cacheDevId", AppCache.did);
        } else {
            // Only this device's own cache is replayed. A missing or empty globalMap file leaves
            // the map view untouched.
            byte[] cacheGlobal = (byte[]) SerializUtil.derializObject(mContext, "globalMap");
            if (cacheGlobal != null && cacheGlobal.length > 0) {
                LogUtils.i("Robot/HomeFragmentNew", "updateGlobalMap cacheGlobal : " + cacheGlobal.length);
                // add_new_plan is cleared before parsing so the cached data is handled as a plain
                // map load.
                mRobotMapApi.add_new_plan = false;
                mRobotMapApi.parseMapData(0x0fAf, cacheGlobal);
            }
        }
    }

    /**
     * The status, map and room listeners are attached before the background task parses the cached
     * map, so callbacks raised by that parse reach this fragment.
     */
    private void initMap() {
        // Read once here. Later changes to firstMapTip are not seen until initMap runs again.
        mFirstMapTip = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "firstMapTip", 0);
        mRobotMapApi = new RobotMapApi();
        mRobotMapApi.initMapView(mContext, mHomeMapLayout);
        mRobotMapApi.setStatusListener(this);
        mRobotMapApi.setMapListener(this);

        mRobotMapApi.setMapDataParseListener(new MapDataParseListener() {
            @Override
            public void callGetLidarMap() {
                // The map timer is cancelled before the live map is pulled with argument 4.
                cancelGetMapTimer();
                NativeCaller.PullCleanRealMapData(4);
            }

            @Override
            public void callRefreshMap() {
            }

            @Override
            public void isGetGlobalData(boolean isGetGlobalMap) {

            }
        });

        mRobotMapApi.setRoomListener(new GlobalView.RoomListener() {
            @Override
            public void setSelect(byte id, boolean isSelect) {
                setRoomSelect(id, isSelect);
            }

            @Override
            public void clickRoomRect(int[] ints, byte b, int i) {

            }

            @Override
            public void isMapInit(boolean b) {

            }

            @Override
            public void setModeStatus(int i) {

            }
        });

        // The comparison result is passed on as returned. Its sign tells the map API how the
        // controller version stands against SUPPORT_VERSION.
        int ret = VersionUtil.compare(AppCache.ctrlVersion, UrlInfo.SUPPORT_VERSION);
        mRobotMapApi.setCtrlVersionCompare(ret);

        // The cache load and a 2000 ms pause run on an io thread. The background reset and
        // reLocation then run on the main thread, after any cached map has been handed to the map
        // view.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                updateCacheMapView();
                sleepCurrentThread(2000);
                e.onNext("");
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                try {
                    LogUtils.i("Robot/HomeFragmentNew", "checkFirstClean : "
                            + SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "firstClean", 0));
                    mRobotMapApi.setBackground(null);
                    mRobotMapApi.reLocation();
                } catch (Exception e) {
                    Log.e("Robot/HomeFragmentNew", "accept: " + "Exception--->>> " + e);
                }
            }
        });
    }

    /**
     * The three arrays are parallel and must keep the same length and order: entry i takes its
     * grey icon, blue icon and text from index i.
     */
    private void initCleanMode() {
        mCleanModeList = new ArrayList<>();
        mCleanModeList.clear();

        int[] modeImageIds = {R.drawable.ic_auto_grey, R.drawable.ic_edges_grey, R.drawable.ic_spiral_grey,
                R.drawable.ic_twice_grey, R.drawable.ic_scrubbing_grey, R.drawable.ic_areaclean_grey,
                R.drawable.ic_wall_grey, R.drawable.ic_spot_grey, R.drawable.ic_manual_grey};

        int[] modeImageEnableIds = {R.drawable.ic_auto_blue, R.drawable.ic_edges_blue, R.drawable.ic_spiral_blue,
                R.drawable.ic_twice_blue, R.drawable.ic_scrubbing_blue, R.drawable.ic_areaclean_blue,
                R.drawable.ic_wall_blue, R.drawable.ic_spot_blue, R.drawable.ic_manual_blue};

        int[] modeTextIds = {R.string.home_mode_auto, R.string.home_mode_edge, R.string.home_mode_spiral,
                R.string.home_mode_twice, R.string.home_mode_scrubbing, R.string.home_mode_area
                , R.string.home_mode_virtual_wall, R.string.home_mode_spot, R.string.home_mode_manual};

        for (int i = 0; i < modeImageIds.length; i++) {
            ModeInfo mode = new ModeInfo();
            mode.setDisableImageResId(modeImageIds[i]);
            mode.setEnableImageResId(modeImageEnableIds[i]);
            mode.setTextResId(modeTextIds[i]);
            mode.setEnable(false);
            mCleanModeList.add(mode);
        }

        int cacheTwices = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "repeatClean", 0);
        if (cacheTwices > 0) {
            mCleanModeList.get(8).setEnable(true);
        }

        Log.e("Robot/HomeFragmentNew", "initCleanMode: ----------- CLEAN_MODE_AUTO: " + mCurrentMode);
        // Auto, at index 0, is always enabled after init, whatever other entry the cached
        // repeatClean value enabled.
        mCleanModeList.get(0).setEnable(true);

        mCleanModeAdapter = new ModeAdapter(mActivity, mCleanModeList);
    }

    /**
     * Same parallel-array layout. Index 2, normal, is enabled by default.
     */
    private void initPowerMode() {
        mPowerModeList = new ArrayList<>();

        int[] modeImageIds = {R.drawable.ic_poweroff_grey, R.drawable.ic_eco_grey, R.drawable.ic_normal_grey,
                R.drawable.ic_turbo_grey};

        int[] modeImageEnableIds = {R.drawable.ic_poweroff_blue, R.drawable.ic_eco_blue, R.drawable.ic_normal_blue,
                R.drawable.ic_turbo_blue};

        int[] modeTextIds = {R.string.home_mode_off, R.string.home_mode_eco, R.string.home_mode_normal
                , R.string.home_mode_turbo};

        for (int i = 0; i < modeImageIds.length; i++) {
            ModeInfo mode = new ModeInfo();
            mode.setDisableImageResId(modeImageIds[i]);
            mode.setEnableImageResId(modeImageEnableIds[i]);
            mode.setTextResId(modeTextIds[i]);
            mode.setEnable(false);
            mPowerModeList.add(mode);
        }
        mPowerModeList.get(2).setEnable(true);

        mPowerModeAdapter = new ModeAdapter(mActivity, mPowerModeList);
    }

    /**
     * Same parallel-array layout. Index 2, medium water, is enabled by default, and index 0 is the
     * off state.
     */
    private void initWaterMode() {
        mWaterModeList = new ArrayList<>();

        int[] modeImageIds = {R.drawable.ic_dropoff_grey, R.drawable.ic_drop_1_grey, R.drawable.ic_drop_2_grey,
                R.drawable.ic_drop_3_grey};

        int[] modeImageEnableIds = {R.drawable.ic_dropoff_blue, R.drawable.ic_drop_1_blue, R.drawable.ic_drop_2_blue,
                R.drawable.ic_drop_3_blue};

        int[] modeTextIds = {R.string.home_mode_off, R.string.home_mode_water_low,
                R.string.home_mode_water_medium, R.string.home_mode_water_high};

        for (int i = 0; i < modeImageIds.length; i++) {
            ModeInfo mode = new ModeInfo();
            mode.setDisableImageResId(modeImageIds[i]);
            mode.setEnableImageResId(modeImageEnableIds[i]);
            mode.setTextResId(modeTextIds[i]);
            mode.setEnable(false);
            mWaterModeList.add(mode);
        }
        mWaterModeList.get(2).setEnable(true);

        mWaterModeAdapter = new ModeAdapter(mActivity, mWaterModeList);
    }

}
