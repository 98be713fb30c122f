package com.quadanex.cleanrobot.ui.fragment;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.StatusInfo;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.RobotSelectAdapter;
import com.quadanex.cleanrobot.bean.ConfigurationInfo;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.configuration.ActivityConfiguration;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;

/**
 * 描述：地图类fragment
 */
public class HomeFragmentNew extends BaseFragment implements NetChangeBroadcast.NetEvent,
        RobotMapApi.StatusListener, RobotMapApi.MapListener {

    private RobotMapApi mRobotMapApi;
    /**
     * Armed before a map save. Reply 3520 reads it and clears it.
     */
    private boolean mSaveMapFlag;
    /**
     * Arrival time, in milliseconds, of the last 4015 map packet.
     */
    private long mRecTime;
    private int mAreaCleanFlag;
    private Handler mHandler;

    /* TitleView */
    private TextView mTitleText;
    private ImageView mLogoImage;
    private LinearLayout mRobotNameLayout;
    private ImageView mTitleDownImage;
    /**
     * While true, the next 4015 or 4016 map packet opens the clean-plan editor.
     */
    private boolean mGoMapEdit;
    private int mSetMapNameType;
    /**
     * True during a robot switch. It is cleared only on the UI thread after a successful 2012
     * reply.
     */
    private boolean mIsChangeRobot;

    /* ControlView */
    private RobotSelectAdapter mListAdapter;
    private ConfigurationInfo mConfigurationInfo;
    private RelativeLayout mControlLayout;
    private RelativeLayout mConfigurationLayout;
    private RelativeLayout mChargeLayout;
    private RelativeLayout mStandByLayout;
    private ImageView mChargeImage;
    private ImageView mStandByImage;
    private ImageView mConfigurationImage;
    private FrameLayout mHomeMapLayout;
    private RelativeLayout mFirstCleanLayout;
    private TextView mFirstText;

    //地图数据
    private String mMapName;

    /* BottomBarView */
    private ImageView mFindImage;
    private RelativeLayout mBatteryLayout;
    private TextView mDeviceBatteryText;
    private ImageView mBatteryImage;
    private TextView mCleanTimeText;
    private TextView mCleanAreaText;
    private TextView mStatusText;
    private SwitchCompat mPlanSwitch;

    private LinearLayout mCleanInfoLayout;
    private TextView mCleanText;
    private TextView mRechargeText;
    private TextView mPowerModeText;
    private TextView mWaterModeText;
    private TextView mCleanModeText;
    private ImageView mRechargeImage;
    private ImageView mPowerModeImage;
    private ImageView mWaterModeImage;
    private ImageView mCleanModeImage;

    private LinearLayout mMapNameLayout;
    private LinearLayout mPlanNameLayout;
    private TextView mMapTitleText;
    private TextView mPlanTitleText;
    private TextView mMapText;
    private TextView mPlanText;

    private RelativeLayout mHomeWarnLayout;
    private TextView mHomeWarnText;
    private RelativeLayout mAddAreaLayout;
    private RelativeLayout mAddNewMapLayout;
    private ImageView mAddAreaImage;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_robot_name_layout:
                //跳转选择设备
                showRobotSelectDialog();
                break;
            case R.id.home_clean_text:
            case R.id.home_iv_standby:
            case R.id.home_iv_standby_layout:
                //开始清扫
                clickCleanButton();
                break;
            case R.id.home_charge_image:
            case R.id.home_iv_charge:
            case R.id.home_iv_charge_layout:
                //返回充电
                showBackChargeDialog();
                break;
            case R.id.home_iv_configuration:
            case R.id.home_iv_configuration_layout:
                //配置界面
                Intent intent = new Intent(mActivity, ActivityConfiguration.class);
                intent.putExtra("ConfigurationInfo", mConfigurationInfo);
                // The configuration screen receives mConfigurationInfo under the
                // "ConfigurationInfo" key. Its result comes back with request code 22.
                startActivityForResult(intent, 22);
                break;
            case R.id.home_find_image:
                // seekLocation always runs. reLocation runs only once mRobotMapApi exists, because
                // it can still be null here.
                seekLocation();
                if (mRobotMapApi != null) {
                    mRobotMapApi.reLocation();
                }
                break;
            case R.id.home_power_mode_image:
                //功率模式设置
                showPowerModeDialog();
                break;
            case R.id.home_water_image:
                //拖地模式设置
                showWaterDialog();
                break;
            case R.id.home_clean_mode_image:
                //清扫模式设置
                showCleanModeDialog();
                break;
            case R.id.home_add_area_layout:
                //添加分区
                clickAddAreaButton();
                break;
            case R.id.home_add_new_map_layout:
                //新建地图
                showAddNewMapTipDialog();
                break;
            case R.id.home_map_name_layout:
                //切换地图
                showMoreMapDialog();
                break;
            case R.id.home_plan_name_layout:
                //清扫计划
                showCleanPlanDialog();
                break;
        }
    }

    private void initView(View view) {
        mLogoImage = view.findViewById(R.id.home_logo_image);
        mTitleText = view.findViewById(R.id.home_tv_title);
        mRobotNameLayout = view.findViewById(R.id.home_robot_name_layout);
        mTitleDownImage = view.findViewById(R.id.home_title_down);

        mHomeMapLayout = view.findViewById(R.id.home_map);
        mFindImage = view.findViewById(R.id.home_find_image);

        mBatteryLayout = view.findViewById(R.id.home_battery_layout);
        mDeviceBatteryText = view.findViewById(R.id.home_battery_text);
        mBatteryImage = view.findViewById(R.id.home_battery_image_view);
        mCleanTimeText = view.findViewById(R.id.home_time_text);
        mCleanAreaText = view.findViewById(R.id.home_area_text);
        mCleanInfoLayout = view.findViewById(R.id.home_clean_info_layout);

        mCleanText = view.findViewById(R.id.home_clean_text);
        mRechargeText = view.findViewById(R.id.home_charge_text);
        mPowerModeText = view.findViewById(R.id.home_power_mode_text);
        mWaterModeText = view.findViewById(R.id.home_water_text);
        mCleanModeText = view.findViewById(R.id.home_clean_mode_text);
        mRechargeImage = view.findViewById(R.id.home_charge_image);
        mPowerModeImage = view.findViewById(R.id.home_power_mode_image);
        mWaterModeImage = view.findViewById(R.id.home_water_image);
        mCleanModeImage = view.findViewById(R.id.home_clean_mode_image);
        mStatusText = view.findViewById(R.id.home_status_text);
        mPlanSwitch = view.findViewById(R.id.home_plan_switch);

        mHomeWarnLayout = view.findViewById(R.id.home_rl_warn);
        mHomeWarnText = view.findViewById(R.id.home_tv_warn_tip);
        // A marquee scrolls only when the text is single-line, ellipsized with MARQUEE and
        // selected. A repeat limit of -1 repeats it forever.
        mHomeWarnText.setSingleLine(true);
        mHomeWarnText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mHomeWarnText.setFocusable(true);
        mHomeWarnText.setMarqueeRepeatLimit(-1);
        mHomeWarnText.setFocusableInTouchMode(true);
        mHomeWarnText.setSelected(true);

        mAddAreaLayout = view.findViewById(R.id.home_add_area_layout);
        mAddNewMapLayout = view.findViewById(R.id.home_add_new_map_layout);
        mAddAreaImage = view.findViewById(R.id.home_add_area_image);

        mMapNameLayout = view.findViewById(R.id.home_map_name_layout);
        mPlanNameLayout = view.findViewById(R.id.home_plan_name_layout);
        mMapTitleText = view.findViewById(R.id.home_map_title_text);
        mPlanTitleText = view.findViewById(R.id.home_plan_title_text);
        mMapText = view.findViewById(R.id.home_map_name_text);
        mPlanText = view.findViewById(R.id.home_plan_name_text);

        mConfigurationImage = view.findViewById(R.id.home_iv_configuration);
        mChargeImage = view.findViewById(R.id.home_iv_charge);
        mStandByImage = view.findViewById(R.id.home_iv_standby);

        mControlLayout = view.findViewById(R.id.home_bottom_bar_layout);
        mChargeLayout = view.findViewById(R.id.home_iv_charge_layout);
        mStandByLayout = view.findViewById(R.id.home_iv_standby_layout);
        mConfigurationLayout = view.findViewById(R.id.home_iv_configuration_layout);

        mFirstCleanLayout = view.findViewById(R.id.home_first_clean_layout);
        mFirstText = view.findViewById(R.id.home_first_clean_tv_2);

        // The status shows offline until a device status updates it.
        mStatusText.setText(mContext.getString(R.string.home_status_offline));
        mStatusText.setTextColor(mContext.getResources().getColor(R.color.white));

    }

    protected void setListeners() {
        mFindImage.setOnClickListener(this);
        mRobotNameLayout.setOnClickListener(this);
        mPowerModeImage.setOnClickListener(this);
        mWaterModeImage.setOnClickListener(this);
        mCleanModeImage.setOnClickListener(this);
        mRechargeImage.setOnClickListener(this);
        mCleanText.setOnClickListener(this);
        mAddAreaLayout.setOnClickListener(this);
        mAddNewMapLayout.setOnClickListener(this);
        mMapNameLayout.setOnClickListener(this);
        mPlanNameLayout.setOnClickListener(this);
        mChargeLayout.setOnClickListener(this);
        mStandByLayout.setOnClickListener(this);
        mConfigurationLayout.setOnClickListener(this);
        // The find button has a listener but starts non-clickable, and setButtonDisable puts the
        // control buttons in their disabled starting state.
        mFindImage.setClickable(false);
        setButtonDisable();
        // The network receiver is registered only after all click listeners are attached.
        registerNetworkReceiver();
    }

    @Override
    public void NetMessage(int code, int token, String url, byte[] msg, int len) {
        super.NetMessage(code, token, url, msg, len);
        // Responses without a parsed mResponse are ignored, since every case below reads it.
        if (mResponse == null)
            return;
        switch (code) {
            case 3016:
                LogUtils.i("Robot/HomeFragmentNew", "DEVICE_CONTROL_UNLOCK");
                // This reply, logged as DEVICE_CONTROL_UNLOCK, marks the app as disconnected in
                // AppCache.
                AppCache.isConnected = false;
                break;
            case 3010:
                // For 3010, 3011, 3013 and 3041, a successful result cancels the stop-clean timer.
                // Only 3041 shows a toast on failure.
                if (mResponse.getResult() == 0) {
                    cancelStopCleanTimer();
                }
                break;
            case 3011:
                if (mResponse.getResult() == 0) {
                    cancelStopCleanTimer();
                }
                break;
            case 3013:
                if (mResponse.getResult() == 0) {
                    cancelStopCleanTimer();
                }
                break;
            case 3022:
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case 2012:
                // Finishes a robot switch. The adapter refresh, device reselection, title update
                // and flag reset run on the UI thread. A failed reply leaves mIsChangeRobot set.
                if (mIsChangeRobot && mResponse.getResult() == 0) {
                    syncDeviceList();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListAdapter.notifyDataSetChanged();
                            NativeCaller.SelectedDeviceId(AppCache.did);
                            dismissLoadingDialog();
                            mTitleText.setText(AppCache.alia);
                            mIsChangeRobot = false;
                        }
                    });
                }
                break;
            case 2024:
                // This reply only asks for the device list. The list reply, 2012, finishes the
                // robot switch, and both steps run only while mIsChangeRobot is set.
                if (mIsChangeRobot && mResponse.getResult() == 0) {
                    requestDeviceList();
                }
                break;
            case 3500:
                syncDeviceStatus();
                break;
            case 3015:
                // On success this loads global info, work status, map data, the map list and
                // device time, and drops pending handler message 3. On failure the same
                // AppCache.did is selected again.
                if (mResponse.getResult() == 0) {
                    NativeCaller.GetdeviceGlobalInfo(AppCache.did);
                    NativeCaller.GetDeviceWorkStatus();
                    getGlobalMapData(0x78FF);
                    NativeCaller.DeviceGetAllGlobalMap();
                    NativeCaller.UserGetDeviceTime();
                    if (mHandler.hasMessages(3)) {
                        mHandler.removeMessages(3);
                    }
                } else {
                    LogUtils.i("Robot/HomeFragmentNew", "SelectedDeviceId AppCache.did : " + AppCache.did);
                    NativeCaller.SelectedDeviceId(AppCache.did);
                }
                break;
            case 3029:
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mResponse.getResult() == 0) {
                            NativeCaller.UserGetDeviceTime();
                        }
                    }
                });
                break;
            case 3005:
                // An exception from getInfo, parsing or serializing skips the "historyMap" cache
                // write. The cache is written only after parseRecordInfo returns.
                try {
                    JsonObject object = mResponse.getInfo();
                    parseRecordInfo(object);
                    SerializUtil.serializ(object.toString(), mContext, "historyMap");
                } catch (Exception e) {
                    LogUtils.e("Robot/HomeFragmentNew", "clean info Exception : ", e);
                }
                break;
            case 3030:
                setTimeZone();
                break;
            case 3047:
                dismissLoadingDialog();
                break;
            case 3041:
                if (mResponse.getResult() == 0) {
                    cancelStopCleanTimer();
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RobotToast.getInstance().show(mContext.getString(R.string.set_failed));
                        }
                    });
                }
                break;
            case 3508:
                // Handler message 0 is removed before the result is checked, so it is cancelled on
                // both success and failure. The loading dialog also closes either way.
                mHandler.removeMessages(0);
                if (mResponse.getResult() == 0) {
                    dismissCleanPlanDialog();
                    dismissMapDialog();
                    getGlobalMapData(0x800);
                }
                dismissLoadingDialog();
                break;
            case 3505:
                // Same order as 3508: cancel message 0, close the dialogs and refresh the map only
                // on success, then always close the loading dialog.
                mHandler.removeMessages(0);
                if (mResponse.getResult() == 0) {
                    dismissCleanPlanDialog();
                    dismissMapDialog();
                    getGlobalMapData(0x800);
                }
                dismissLoadingDialog();
                break;
            case 3506:
                // Cancels message 0 like 3508. On success it closes the first-clean dialog rather
                // than the plan and map dialogs.
                mHandler.removeMessages(0);
                if (mResponse.getResult() == 0) {
                    dismissFirstCleanDialog();
                    getGlobalMapData(0x800);
                }
                dismissLoadingDialog();
                break;
            case 3501:
                dismissLoadingDialog();
                // Parse errors are logged and swallowed, so a bad area payload cannot break the
                // message callback. This case passes true and 3502 passes false.
                setAreaInfoResult();
                try {
                    doParseAreaInfo(true);
                } catch (Exception e) {
                    LogUtils.e("Robot/HomeFragmentNew", "doParseWallData", e);
                }
                break;
            case 3502:
                dismissLoadingDialog();
                setAreaInfoResult();
                try {
                    doParseAreaInfo(false);
                } catch (Exception e) {
                    LogUtils.e("Robot/HomeFragmentNew", "doParseAreaInfo", e);
                }
                break;
            case 3504:
                // On failure the cached "memoryMap" file is deleted along with the toast. On
                // success the map is refreshed with 0x800.
                if (mResponse.getResult() != 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RobotToast.getInstance().show(mContext.getString(R.string.set_failed));
                            SerializUtil.deleteCacheFile(mContext, "memoryMap");
                        }
                    });
                } else {
                    getGlobalMapData(0x800);
                }
                break;
            case 3517:
                dismissLoadingDialog();
                break;
            case 3048:
                dismissLoadingDialog();
                break;
            case 3009:
                dismissLoadingDialog();
                break;
            case 3522:
                // The chain map is reset before cleaning starts, and only when the reply succeeds.
                if (mResponse.getResult() == 0) {
                    mRobotMapApi.resetChainMap();
                    startClean(mActivity);
                }
                break;
            case 3520:
                dismissSaveMapDialog();
                // mSaveMapFlag is consumed here. It clears the map name and arms mGoMapEdit, then
                // asks for map data with 0x78FF, stops cleaning and refetches all maps. The
                // following 4015 or 4016 packet then opens the editor. Without the flag, only the
                // loading dialog closes.
                if (mSaveMapFlag) {
                    mSaveMapFlag = false;
                    mMapName = "";
                    mGoMapEdit = true;
                    getGlobalMapData(0x78FF);
                    stopClean(getActivity());
                    NativeCaller.DeviceGetAllGlobalMap();
                } else {
                    dismissLoadingDialog();
                }
                // Reply 3521, like 3517, 3048, 3009 and 3047, only closes the loading dialog.
                break;
            case 3521:
                dismissLoadingDialog();
                break;
        }
    }


    @Override
    public void NetBinaryMessage(int cmdType, final String url, final byte[] msg, int len) {
        super.NetBinaryMessage(cmdType, url, msg, len);
        // Logs every binary packet with its command, url and length before it is parsed.
        LogUtils.w("Robot/HomeFragmentNew", "NetBinaryMessage -> cmd : " + cmdType + " , data: " + url + " , length : " + len);
        // Every binary packet resets add_new_plan and goes to parseMapData before the switch, so
        // the map view parses even packet types that have no case below.
        mRobotMapApi.add_new_plan = false;
        mRobotMapApi.parseMapData(cmdType, msg);
        switch (cmdType) {
            case 4015:
                mHandler.removeMessages(1);
                // Keeps the arrival time of the last 4015 map packet, after dropping any pending
                // handler message 1.
                mRecTime = System.currentTimeMillis();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelGetMapTimer();
                        // mGoMapEdit is set only after a save in 3520. Whichever of 4015 or 4016
                        // arrives first with it set opens the plan editor and clears it, so the
                        // editor opens once per save.
                        if (mGoMapEdit) {
                            dismissLoadingDialog();
                            mGoMapEdit = false;
                            CleanPlanInfo.RoomCleanPlan mRoomCleanPlan = new CleanPlanInfo.RoomCleanPlan(1, "");
                            // The raw map bytes captured from this packet go to the editor with
                            // plan id 1 and an empty name, and mMapName was cleared in 3520.
                            startCleanPlanActivity(mMapName, mRoomCleanPlan, 1, msg);
                        }
                    }
                });
                break;
            case 4022:
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case 4021:
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parsePushHasWaitingBeSavedInfo(url);
                    }
                });
                break;
            case 4016:
                if (mGoMapEdit) {
                    dismissLoadingDialog();
                    mGoMapEdit = false;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CleanPlanInfo.RoomCleanPlan mRoomCleanPlan = new CleanPlanInfo.RoomCleanPlan(1, "");
                            startCleanPlanActivity(mMapName, mRoomCleanPlan, 1, msg);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onStatusListener(StatusInfo statusInfo) {
        // Only the history-map indicator from the status is kept. It becomes mAreaCleanFlag.
        mAreaCleanFlag = statusInfo.getHasHistoryMap();
    }

    @Override
    public void onFirstCleanListener() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
