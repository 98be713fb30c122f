package com.quadanex.cleanrobot.ui.fragment;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.CleanPlanListAdapter;
import com.quadanex.cleanrobot.adapter.MapListAdapter;
import com.quadanex.cleanrobot.adapter.ModeAdapter;
import com.quadanex.cleanrobot.adapter.RobotSelectAdapter;
import com.quadanex.cleanrobot.bean.ConfigurationInfo;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;
import io.reactivex.annotations.Nullable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home screen fragment for the selected robot. It also receives network changes and map status and
 * map callbacks, so these can arrive whenever the fragment is attached.
 */
public class HomeFragmentNew extends BaseFragment implements NetChangeBroadcast.NetEvent, RobotMapApi.StatusListener, RobotMapApi.MapListener {
    protected final String TAG = "Robot/HomeFragmentNew";
    private static final int GET_MAP_TIME_OUT = 6 * 1000;
    private static final int GET_INFO_TIME_OUT = 30000;
    private static final int CLEAN_PREFERENCE_POWER = 1;
    private static final int CLEAN_PREFERENCE_TWICE = 2;
    private static final int POWER_MODE_OFF = 0;
    private static final int POWER_MODE_ECO = 1;
    private static final int POWER_MODE_NORMAL = 2;
    private static final int POWER_MODE_TURBO = 3;
    private static final int WATER_MODE_OFF = 0;
    private static final int WATER_MODE_ONE = 1;
    private static final int WATER_MODE_TWO = 2;
    private static final int WATER_MODE_THREE = 3;
    private static final int WATER_MODE_PADDING = 10;
    public static final int WORK_MODE_DEFAULT = -1;
    public static final int WORK_MODE_IDLE = 0;
    public static final int WORK_MODE_AUTO = 1;
    public static final int WORK_MODE_MANUAL = 2;
    public static final int WORK_MODE_AUTO_PAUSE = 4;
    public static final int WORK_MODE_GO_HOME = 5;
    public static final int WORK_MODE_FIX_POINT = 6;
    public static final int WORK_MODE_NAVIGATION = 7;
    public static final int WORK_MODE_NAVIGATION_PAUSE = 9;
    public static final int WORK_MODE_GLOBAL_GO_HOME = 10;
    public static final int WORK_MODE_GLOBAL_BROKEN = 11;
    public static final int WORK_MODE_NAVIGATION_GO_HOME = 12;
    public static final int WORK_MODE_FIX_POINT_GO_HOME = 13;
    public static final int WORK_MODE_NAVIGATION_IDLE = 14;
    public static final int WORK_MODE_SCREW_CLEAN = 20;
    public static final int WORK_MODE_SCREW_GO_HOME = 21;
    public static final int WORK_MODE_POINT_IDLE = 22;
    public static final int WORK_MODE_SCREW_IDLE = 23;
    public static final int WORK_MODE_CORNERS_CLEAN = 25;
    public static final int WORK_MODE_CORNERS_GO_HOME = 26;
    public static final int WORK_MODE_CORNERS_PAUSE = 27;
    public static final int WORK_MODE_CORNERS_BROKEN = 28;
    public static final int WORK_MODE_CORNERS_IDLE = 29;
    public static final int WORK_MODE_AREA_CLEAN = 30;
    public static final int WORK_MODE_AREA_PAUSE = 31;
    public static final int WORK_MODE_AREA_GO_HOME = 32;
    public static final int WORK_MODE_AREA_BROKEN = 33;
    public static final int WORK_MODE_AREA_IDLE = 35;
    public static final int WORK_MODE_MOPPING_CLEAN = 36;
    public static final int WORK_MODE_MOPPING_PAUSE = 37;
    public static final int WORK_MODE_MOPPING_GO_HOME = 38;
    public static final int WORK_MODE_MOPPING_BROKEN = 39;
    public static final int WORK_MODE_MOPPING_IDLE = 40;
    public static final int WORK_MODE_EXPLORE = 45;
    public static final int WORK_MODE_EXPLORE_PAUSE = 46;
    public static final int WORK_MODE_EXPLORE_GO_HOME = 47;
    public static final int WORK_MODE_EXPLORE_BROKEN = 48;
    public static final int WORK_MODE_EXPLORE_IDLE = 49;

    public static final int TYPE_NONE_BOX = 0;
    public static final int TYPE_DUST_BOX = 1;
    public static final int TYPE_WATER_BOX = 2;
    public static final int TYPE_BOTH_BOX = 3;
    public static final int TYPE_NONE_MOP = 0;
    public static final int TYPE_HAS_MOP = 1;
    public static final int INTO_MODE_IDLE_AUTO = 1;
    public static final int INTO_MODE_IDLE_NAVIGATION = 2;
    public static final int INTO_MODE_IDLE_POINT = 3;
    public static final int INTO_MODE_IDLE_SPIRAL = 4;
    public static final int INTO_MODE_IDLE_EDGE = 5;
    public static final int INTO_MODE_IDLE_AREA = 6;
    public static final int INTO_MODE_IDLE_SCRUBBING = 7;
    public static final int INTO_MODE_IDLE_EXPLORE = 8;
    public static final int CLEAN_MODE_AUTO = 0;
    public static final int CLEAN_MODE_EDGE = 1;
    public static final int CLEAN_MODE_SPIRAL = 2;
    public static final int CLEAN_MODE_SCRUBBING = 3;
    public static final int CLEAN_MODE_AREA = 4;
    public static final int CLEAN_MODE_WALL = 5;
    public static final int CLEAN_MODE_SPOT = 6;
    public static final int CLEAN_MODE_MANUAL = 7;
    public static final int CLEAN_MODE_TWICE = 8;
    public static final int CLEAN_MODE_EXPLORE = 88;
    private static final int MODE_CLEAN_STOP = 0;
    private static final int MODE_CLEAN_START = 1;
    private static final int MODE_CLEAN_PAUSE = 2;
    public static final int MODE_CLEAN_FAKE_PAUSE = 3;
    public static final int CLEAN_MODE_CURRENT = 0;
    private static final int TIME_OUT = 10 * 1000;
    private static final int SET_MAP_NAME_RENAME = 1;
    private static final int SET_MAP_NAME_FIRST = 2;
    private static final int MSG_TIME_OUT = 0;
    private static final int MSG_GET_MAP = 1;
    private static final int MSG_GET_INFO = 2;
    private static final int MSG_GET_INFO_OFF_LINE_NOTE = 3;
    private static final int MSG_CHECK_DEVICE_STATUS = 4;
    private final int STATUS_CONNECT = 0;
    private final int STATUS_ONLINE = 1;
    private final int STATUS_WORKING = 2;
    private final int STATUS_CHARGING = 3;
    private final int STATUS_CHARGED = 4;
    private final int STATUS_RECHARGE = 5;
    private final int STATUS_OFFLINE = 6;
    private final int STATUS_CHARGE_FINISH = 7;
    private final int STATUS_DISABLE = 0;
    private final int STATUS_BLUE = 1;
    private final int STATUS_GREY = 2;
    private final int CLEAN_TYPE_AUTO = 0;
    private final int CLEAN_TYPE_SCRUBBING = 1;
    private final int CLEAN_TYPE_EDGE = 2;

    private int mCurrentWorkStatus = -1;
    private int mChargeStatus = -1;
    private int mCurrentMode = 0;
    private int mPreviousMode = 0;
    private long mRecTime = 0;
    private RobotMapApi mRobotMapApi = null;
    private int mAreaCleanFlag = -1;
    private int mPreFaultCode = -1;
    private int mPowerPreference = 2;
    private int mWaterPreference = 12;
    private int mDeviceDid = -1;
    private boolean mReceiverTag = false;
    private int mCurrentPlanId = 0;
    private int mCurrentMapId = 0;
    private boolean mIsChangeRobot = false;
    private long mReceiveDeviceStatusTime = 0;
    private int mTimezone;
    private Dialog mNewMapDialog;
    private Dialog mMoreMapDialog;
    private TextView mPlanTitleText;
    private TextView mTitleText;
    private ImageView mTitleDownImage;
    private ImageView mConfigurationImage;
    private RelativeLayout mConfigurationLayout;
    private ConfigurationInfo mConfigurationInfo;
    private FrameLayout mHomeMapLayout;
    private ImageView mStandByImage;
    private RelativeLayout mStandByLayout;
    private RelativeLayout mAddAreaLayout;
    private ImageView mAddAreaImage;
    private RelativeLayout mAddNewMapLayout;
    private RelativeLayout mBatteryLayout;
    private ImageView mBatteryImage;
    private long mDeviceTime;
    private ValueAnimator mBatteryAnimator;
    private TextView mDeviceBatteryText;
    private RelativeLayout mFirstCleanLayout;
    private TextView mFirstText;
    private RobotDialog mFirstCleanDialog;
    private int mFirstMapTip;
    private LinearLayout mCleanInfoLayout;
    private TextView mCleanAreaText;
    private TextView mCleanTimeText;
    private RelativeLayout mChargeLayout;
    private ImageView mChargeImage;
    private RelativeLayout mControlLayout;
    private TextView mPowerModeText;
    private TextView mCleanText;
    private ModeAdapter mCleanModeAdapter;
    private ImageView mCleanModeImage;
    private TextView mCleanModeText;
    private TextView mRechargeText;
    private int mBatteryLevel;
    private int mBatteryPower;
    private int mCleanPreference;
    private int mDustBoxType;
    private int mMopType;
    private boolean mIsAuto;
    private List<ModeInfo> mCleanModeList;
    private List<ModeInfo> mPowerModeList;
    private List<ModeInfo> mWaterModeList;
    private ListView mMaplistView;
    private Dialog mCleanModeDialog;
    private int mStatusValue;
    private ImageView mPowerModeImage;
    private Dialog mPowerModeDialog;
    private ModeAdapter mPowerModeAdapter;
    private ImageView mWaterModeImage;
    private Dialog mWaterModeDialog;
    private ModeAdapter mWaterModeAdapter;
    private TextView mWaterModeText;
    private ImageView mFindImage;
    private ImageView mRechargeImage;
    private ImageView mLogoImage;
    private TextView mStatusText;
    private AlertDialog mSelectDebugDialog;
    private TextView mCatchLogText;
    private RobotDialog mSaveMapDialog;
    private Dialog mLoadingDialog;
    private RelativeLayout mHomeWarnLayout;
    private TextView mHomeWarnText;
    private Timer mStopCleanTimer;
    private TimerTask mStopCleanTask;
    private Timer mGetMapTimer;
    private TimerTask mTask;

    private RobotSelectAdapter mListAdapter;
    private boolean mFirstStartDevice;
    private NetChangeBroadcast mNetChangeBroadcast;
    private Dialog mCleanPlanDialog;
    private TextView mMapTitleText;
    private TextView mMapText;
    private List<CleanPlanInfo.MapInfo> mMapList;
    private TextView mPlanText;
    private SwitchCompat mPlanSwitch;
    private boolean mPlanSwitchIsChange;
    private ListView mCleanPlanLisView;
    private CleanPlanListAdapter mCleanPlanListAdapter;
    private LinearLayout mPlanNameLayout;
    private LinearLayout mMapNameLayout;
    private LinearLayout mRobotNameLayout;
    private MapListAdapter mMapListAdapter;
    private String mMapName;
    private int mSetMapNameType;
    private boolean mGoMapEdit;
    private String mGoMapName;
    private int mPlanId = 0;
    private boolean mSaveMapFlag;
    /**
     * All timers here run on this Handler: the info poll, the offline note and the device-status
     * watchdog. Each is started or cleared by posting or removing its message code.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.i(TAG, "handleMessage : " + msg);
            switch (msg.what) {
                case MSG_TIME_OUT:
                    LogUtils.i(TAG, "handleMessage : MSG_TIME_OUT");
                    dismissLoadingDialog();
                    break;
                case MSG_GET_INFO:
                    // The request is skipped while no device id is set (did <= 0), but the poll
                    // still re-posts and tries again in 30 s.
                    if(AppCache.did > 0) {
                        NativeCaller.GetdeviceGlobalInfo(AppCache.did);
                    }
                    // Clears any queued copy before re-posting, so only one 30 s poll chain runs
                    // even if MSG_GET_INFO was posted again elsewhere.
                    mHandler.removeMessages(MSG_GET_INFO);
                    mHandler.sendEmptyMessageDelayed(MSG_GET_INFO, GET_INFO_TIME_OUT);
                    break;
                case MSG_GET_INFO_OFF_LINE_NOTE:
                    showOffLineNoteDialog();
                    break;
                case MSG_CHECK_DEVICE_STATUS:
                    // The tick being handled is already off the queue, so a pending copy means a
                    // second chain was started. Dropping it keeps a single 5 s watchdog loop.
                    if(mHandler.hasMessages(MSG_CHECK_DEVICE_STATUS)) {
                        mHandler.removeMessages(MSG_CHECK_DEVICE_STATUS);
                    }
                    // Example: if the last status was stamped at t=0, the ticks at 5 s to 30 s
                    // pass and the tick near 35 s (elapsed 35000) reports connecting.
                    long elapsed = System.currentTimeMillis() - mReceiveDeviceStatusTime;
                    LogUtils.i(TAG, "handleMessage: MSG_CHECK_DEVICE_STATUS --> " + elapsed);
                    // no status received for too long: show connecting and select the device again
                    if(elapsed > 30000) {
                        setStatusView(STATUS_CONNECT);
                        // mReceiveDeviceStatusTime is not refreshed here, so this re-select
                        // repeats on every 5 s tick until a newer status time is stored.
                        NativeCaller.SelectedDeviceId(AppCache.did);
                    }
                    // Re-posted whatever the outcome, so the watchdog only stops when
                    // MSG_CHECK_DEVICE_STATUS is removed, as on hide.
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE_STATUS, 5000);
                    break;
                default:
                    break;
            }
        }
    };

    public HomeFragmentNew() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_home_new, container, false);
        initView(view);
        checkFirstClean();
        initCleanMode();
        initPowerMode();
        initWaterMode();
        initMap();
        setListeners();
        mConfigurationInfo = new ConfigurationInfo();
        initNewMapDialog();
        initMoreMapDialog();
        initCleanPlanDialog();
        // Keeps the device id this view was built for, so onHiddenChanged and onResume can spot a
        // switch to another robot by comparing against AppCache.did.
        mDeviceDid = AppCache.did;
        // The first global-info poll fires only after 30 s. From then on the handler re-posts it
        // every 30 s.
        mHandler.sendEmptyMessageDelayed(MSG_GET_INFO, GET_INFO_TIME_OUT);
        // The offline note is due 30 s from creation. It is not removed anywhere in this method.
        mHandler.sendEmptyMessageDelayed(MSG_GET_INFO_OFF_LINE_NOTE, GET_INFO_TIME_OUT);
        mTitleText.setText(AppCache.alia);
        // The drop-down arrow only appears when more than one device exists. Nothing here hides it
        // again.
        if(BridgeService.sDevices.size() > 1) {
            mTitleDownImage.setVisibility(View.VISIBLE);
        }
        checkAlexaMonthlyPopDialog();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i(TAG, "onActivityCreated");
    }

    @Override
    public void onNetChange(int netType) {
        LogUtils.i(TAG, "onNetChange netType : " + netType);
        // netType 0 means no network and shows the warning banner. Any other value counts as
        // connected.
        if(netType == 0) {
            mHomeWarnLayout.setVisibility(View.VISIBLE);
            mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_tip));
            mHomeWarnText.setText(mContext.getString(R.string.fault_check_net_available));
        } else {
            if(mHomeWarnLayout.getVisibility() == View.VISIBLE) {
                // Only hides the banner if it still shows the network text, so a different warning
                // placed there stays visible.
                if(TextUtils.equals(mContext.getString(R.string.fault_check_net_available), mHomeWarnText.getText().toString())) {
                    mHomeWarnLayout.setVisibility(View.GONE);
                    mHomeWarnText.setText("");
                }
            }
            // After the network comes back the device is selected again so its status updates
            // resume.
            NativeCaller.SelectedDeviceId(AppCache.did);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            // The robot was switched while this fragment was hidden. The old map, work status,
            // fault code and clean mode are cleared before any status from the new robot arrives.
            if(mDeviceDid != AppCache.did) {
                mDeviceDid = AppCache.did;
                LogUtils.i(TAG, "reselected DeviceId : " + mDeviceDid);
                if(mRobotMapApi != null) {
                    mRobotMapApi.resetMap();
                }
                // -1 matches the starting values, so the next work status and fault code from the
                // new robot are not compared with the old robot's.
                mCurrentWorkStatus = -1;
                mPreFaultCode = -1;
                resetCleanMode();
                setButtonDisable();
                setStatusView(STATUS_CONNECT);
                mRobotMapApi.clearMd5();
                mRobotMapApi.resetChainMap();
            }
            NativeCaller.SelectedDeviceId(AppCache.did);
            NativeCaller.GetDeviceWorkStatus();
            // Restarts the watchdog clock at show time. Otherwise a status time from before hiding
            // could trip the 30 s check on the first tick.
            mReceiveDeviceStatusTime = System.currentTimeMillis();
            // Starts the watchdog at once (delay 0), but only if one is not already queued, so
            // repeated shows never stack loops.
            if(!mHandler.hasMessages(MSG_CHECK_DEVICE_STATUS)) {
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE_STATUS, 0);
            }
            int compare = VersionUtil.compare(AppCache.ctrlVersion, UrlInfo.SUPPORT_VERSION);
            mRobotMapApi.setCtrlVersionCompare(compare);
            for(Device device : BridgeService.sDevices) {
                if(device.getDevid() == mDeviceDid) {
                    setCurrentDevice(device);
                    LogUtils.i(TAG, "onShow -> device : " + device);
                    // Status 0 in the device list overrides the STATUS_CONNECT set above and shows
                    // the robot as offline.
                    if(device.getStatus() == 0) {
                        setStatusView(STATUS_OFFLINE);
                    }
                    break;
                }
            }
            mTitleText.setText(AppCache.alia);
            if(BridgeService.sDevices.size() > 1) {
                mTitleDownImage.setVisibility(View.VISIBLE);
            }
        } else {
            // On hide the last battery value is written back to the matching device entry.
            for (Device device : BridgeService.sDevices) {
                if(device.getDevid() == mDeviceDid) {
                    device.setPowerValue(mBatteryPower);
                    break;
                }
            }
            // Saves the configuration under "configueFile" each time the fragment is hidden.
            SerializUtil.serializ(mConfigurationInfo, mContext, "configueFile");
            Log.i(TAG, "onHiddenChanged: --->>>mConfigurationInfo  "+mConfigurationInfo);
            // Stops the watchdog while hidden. It is restarted the next time the fragment is
            // shown.
            if(mHandler.hasMessages(MSG_CHECK_DEVICE_STATUS)) {
                mHandler.removeMessages(MSG_CHECK_DEVICE_STATUS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i(TAG, "SelectedDeviceId AppCache.did : " + AppCache.did);
        NativeCaller.SelectedDeviceId(AppCache.did);
        NativeCaller.GetDeviceWorkStatus();
        // Same restart as on show: the 30 s staleness check counts from resume, not from the last
        // status received before pausing.
        mReceiveDeviceStatusTime = System.currentTimeMillis();
        if(!mHandler.hasMessages(MSG_CHECK_DEVICE_STATUS)) {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE_STATUS, 0);
        }
        if(mRobotMapApi != null) {
            mRobotMapApi.onResume();
        }
        // Covers a robot switch seen on resume. Only the map is reset here and the clean mode flag
        // is set to CLEAN_MODE_CURRENT (0).
        if(mDeviceDid != AppCache.did) {
            mDeviceDid = AppCache.did;
            LogUtils.i(TAG, "reselected DeviceId : " + mDeviceDid);
            mRobotMapApi.resetMap();
            setCleanModeFlag(CLEAN_MODE_CURRENT);
        }
    }
}
