/*
 * Drives the main map screen of a cleaning robot app: it shows the robot's map, status, battery,
 * clean counters and fault banner, and turns taps into native commands. Replies arrive in two
 * ways. NetMessage gets JSON replies keyed by a code, and NetBinaryMessage gets map bytes, which
 * it hands to RobotMapApi. The status reply flows through syncDeviceStatus, refreshStatus and
 * refreshWorkMode, which rewrite the shared fields mCurrentWorkStatus and mCurrentMode that every
 * button handler reads to choose a command. A Handler runs the info poll, the offline note and the
 * status watchdog, while a Timer repeats map requests until map data arrives or the screen pauses.
 * The lifecycle callbacks reselect the device whenever the screen shows and save the configuration
 * and the last map when it pauses or hides.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.MemoryMap;
import com.dorrorix.v2.bean.StatusInfo;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.glview.MapDataParseListener;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.CleanPlanListAdapter;
import com.quadanex.cleanrobot.adapter.FirstCleanPageAdapter;
import com.quadanex.cleanrobot.adapter.MapListAdapter;
import com.quadanex.cleanrobot.adapter.ModeAdapter;
import com.quadanex.cleanrobot.adapter.RobotSelectAdapter;
import com.quadanex.cleanrobot.bean.ConfigurationInfo;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.dialog.AlexaMonthlyPopDialog;
import com.quadanex.cleanrobot.dialog.CleanTipRobotDialog;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.configuration.ActivityCleanPlan;
import com.quadanex.cleanrobot.ui.configuration.ActivityConfiguration;
import com.quadanex.cleanrobot.ui.configuration.ActivityManualControl;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.Utils;
import com.quadanex.cleanrobot.utils.VersionUtil;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.Nullable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 描述：地图类fragment
 */
public class HomeFragmentNew extends BaseFragment implements NetChangeBroadcast.NetEvent, RobotMapApi.StatusListener, RobotMapApi.MapListener {
    protected final String TAG = "Robot/HomeFragmentNew";
    private static final int GET_MAP_TIME_OUT = 6 * 1000;
    /**
     * Thirty seconds, used for two things: the interval of the repeating MSG_GET_INFO poll, and
     * the delay before the offline note appears. A successful device selection (reply 3015)
     * removes that note first.
     */
    private static final int GET_INFO_TIME_OUT = 30000;
    /**
     * The first parameter of command 3044: setCleanPreference sends 1 with a power or water value,
     * and setTwiceEnable sends 2 with an on or off flag.
     */
    private static final int CLEAN_PREFERENCE_POWER = 1;
    private static final int CLEAN_PREFERENCE_TWICE = 2;
    /**
     * Power levels 0 to 3 are also the indexes into mPowerModeList and the cleanPreference value
     * of the status reply, so refreshPowerMode selects the list entry with the same number.
     */
    private static final int POWER_MODE_OFF = 0;
    private static final int POWER_MODE_ECO = 1;
    private static final int POWER_MODE_NORMAL = 2;
    private static final int POWER_MODE_TURBO = 3;
    /**
     * Water levels travel with an offset of 10. The water dialog sends position plus 10, and
     * refreshPowerMode subtracts 10 from the reported level, so level 12 selects list index 2, the
     * medium entry.
     */
    private static final int WATER_MODE_OFF = 0;
    private static final int WATER_MODE_ONE = 1;
    private static final int WATER_MODE_TWO = 2;
    private static final int WATER_MODE_THREE = 3;
    private static final int WATER_MODE_PADDING = 10;
    /**
     * These values match the workMode codes that refreshWorkMode and the button handlers compare
     * against. Most families (edge, area, scrubbing, explore) have a running, pause, go-home,
     * broken and idle code; for example, area cleaning uses 30, 31, 32, 33 and 35.
     */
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

    /**
     * refreshPowerMode, setWaterModeStatus, setPlanSwitch and showWaterDialog treat dust box type
     * 0 or 1, or mop type 0, as having no water. In that case the water entry is forced to off,
     * and the water dialog is replaced by an install hint.
     */
    public static final int TYPE_NONE_BOX = 0;
    public static final int TYPE_DUST_BOX = 1;
    public static final int TYPE_WATER_BOX = 2;
    public static final int TYPE_BOTH_BOX = 3;
    public static final int TYPE_NONE_MOP = 0;
    public static final int TYPE_HAS_MOP = 1;
    /**
     * These are the arguments clickCleanMode passes to DeviceGetIntoModeIdle for edge (5), spiral
     * (4), scrubbing (7) and explore (8). The device then reports the matching idle work mode.
     */
    public static final int INTO_MODE_IDLE_AUTO = 1;
    public static final int INTO_MODE_IDLE_NAVIGATION = 2;
    public static final int INTO_MODE_IDLE_POINT = 3;
    public static final int INTO_MODE_IDLE_SPIRAL = 4;
    public static final int INTO_MODE_IDLE_EDGE = 5;
    public static final int INTO_MODE_IDLE_AREA = 6;
    public static final int INTO_MODE_IDLE_SCRUBBING = 7;
    public static final int INTO_MODE_IDLE_EXPLORE = 8;
    /**
     * These index mCleanModeList in grid order and are the values mCurrentMode takes. Explore (88)
     * has no grid entry, and manual (7) and twice (8) are grid actions that are never stored as
     * mCurrentMode.
     */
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
    /**
     * These mirror the second list parameter after the device id: stopClean sends 0, startClean 1,
     * pauseClean 2 and pauseFakeClean 3.
     */
    private static final int MODE_CLEAN_STOP = 0;
    private static final int MODE_CLEAN_START = 1;
    private static final int MODE_CLEAN_PAUSE = 2;
    public static final int MODE_CLEAN_FAKE_PAUSE = 3;
    public static final int CLEAN_MODE_CURRENT = 0;
    /**
     * Ten seconds: the delay of MSG_TIME_OUT, which closes a loading dialog when no reply arrives
     * to close it first.
     */
    private static final int TIME_OUT = 10 * 1000;
    private static final int SET_MAP_NAME_RENAME = 1;
    private static final int SET_MAP_NAME_FIRST = 2;
    /**
     * Message codes for mHandler. The MSG_GET_INFO and MSG_CHECK_DEVICE_STATUS messages each
     * re-post themselves, so each runs as a repeating cycle.
     */
    private static final int MSG_TIME_OUT = 0;
    private static final int MSG_GET_MAP = 1;
    private static final int MSG_GET_INFO = 2;
    private static final int MSG_GET_INFO_OFF_LINE_NOTE = 3;
    private static final int MSG_CHECK_DEVICE_STATUS = 4;
    /**
     * Arguments to setStatusView. STATUS_CONNECT and STATUS_OFFLINE both show the offline text;
     * only STATUS_OFFLINE also dims the standby icon and forgets the work status.
     */
    private final int STATUS_CONNECT = 0;
    private final int STATUS_ONLINE = 1;
    private final int STATUS_WORKING = 2;
    private final int STATUS_CHARGING = 3;
    private final int STATUS_CHARGED = 4;
    private final int STATUS_RECHARGE = 5;
    private final int STATUS_OFFLINE = 6;
    private final int STATUS_CHARGE_FINISH = 7;
    /**
     * The values 1 and 2 match the status argument of setCleanModeStatus, setPowerModeStatus,
     * setWaterModeStatus and setChargeStatus: 1 shows the blue image of the selected entry and 2
     * shows the grey one.
     */
    private final int STATUS_DISABLE = 0;
    private final int STATUS_BLUE = 1;
    private final int STATUS_GREY = 2;
    private final int CLEAN_TYPE_AUTO = 0;
    private final int CLEAN_TYPE_SCRUBBING = 1;
    private final int CLEAN_TYPE_EDGE = 2;

    // 当前机器人工作状态
    private int mCurrentWorkStatus = -1;
    /**
     * Charging flag from the status reply, where 1 means charging. It locks the charge button,
     * starts the battery animation and makes idle states show STATUS_CHARGING.
     */
    private int mChargeStatus = -1;
    /**
     * The app-side clean mode, one of the CLEAN_MODE_* values, which start, pause and stop use to
     * pick the command. Value 5 means virtual wall editing, and refreshWorkMode keeps it while the
     * robot runs or pauses so an open wall edit survives status replies.
     */
    private int mCurrentMode = 0;
    /**
     * The clean mode in effect before wall editing started. doParseAreaInfo and saveAreaMap
     * restore it when an automatic save resumes cleaning.
     */
    private int mPreviousMode = 0;
    /**
     * Time of the last map request or map arrival. refreshStatus waits until more than 5 seconds
     * have passed since this time before asking for fresh map data during a clean.
     */
    private long mRecTime = 0;
    private RobotMapApi mRobotMapApi = null;
    /**
     * Set to 1 when a saved map exists. Area, wall, spot and plan features check for 1 and
     * otherwise show the map-save hint. The value comes from both the status reply and the map
     * view's status listener.
     */
    private int mAreaCleanFlag = -1;
    /**
     * Fault code of the last status reply. The map refresh and the charge dialog read it, and it
     * is reset to -1 when the device changes.
     */
    private int mPreFaultCode = -1;
    /**
     * Last reported suction and water levels, written by refreshPowerMode. The starting values
     * match the preselected list entries (normal power, water index 2).
     */
    private int mPowerPreference = 2;
    private int mWaterPreference = 12;
    /**
     * The device id this screen's map belongs to. onResume and onHiddenChanged compare it with
     * AppCache.did to detect that another robot was chosen elsewhere.
     */
    private int mDeviceDid = -1;
    /**
     * True while the connectivity receiver is registered, so registration and unregistration each
     * happen at most once.
     */
    private boolean mReceiverTag = false;
    /**
     * Plan and map shown in the title bar, copied into mConfigurationInfo for the configuration
     * screen.
     */
    private int mCurrentPlanId = 0;
    private int mCurrentMapId = 0;
    /**
     * Set when the user picks a robot in the selector. Only while it is set do the 2024 and 2012
     * replies continue the switch, so list replies caused elsewhere do nothing here.
     */
    private boolean mIsChangeRobot = false;
    /**
     * Time of the last status reply, or of the last explicit status request. The watchdog in
     * mHandler compares it with the clock.
     */
    private long mReceiveDeviceStatusTime = 0;
    /**
     * Device time zone offset in seconds, read from the 3030 reply and compared with the phone's
     * offset.
     */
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
    /**
     * Created on the first charging display and reused afterwards; only its duration changes
     * between starts.
     */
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
    /**
     * Battery level bucket from Utils.getBatteryLevel. It drives both the static battery image and
     * the start and speed of the charging animation.
     */
    private int mBatteryLevel;
    /**
     * Raw battery value from the status reply, copied onto the Device entry when this screen is
     * hidden.
     */
    private int mBatteryPower;
    /**
     * First parameter of the last 3044 command: 1 for power or water, 2 for twice.
     */
    private int mCleanPreference;
    /**
     * Accessory types from the status reply. Their values decide whether water settings and the
     * plan switch are offered.
     */
    private int mDustBoxType;
    private int mMopType;
    //区域保存成功后是否自动继续（开始清扫/退出编辑）
    private boolean mIsAuto;
    private List<ModeInfo> mCleanModeList;
    private List<ModeInfo> mPowerModeList;
    private List<ModeInfo> mWaterModeList;
    private ListView mMaplistView;
    private Dialog mCleanModeDialog;
    /**
     * The last value passed to setStatusView. refreshPowerMode applies it again so the toolbar
     * icons reflect the entries it just selected.
     */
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
    /**
     * Repeating stop-command timer, ended by a successful reply to a mode command in NetMessage.
     */
    private Timer mStopCleanTimer;
    private TimerTask mStopCleanTask;
    /**
     * Repeating map request timer and its task. Both are non-null together while a poll runs, and
     * both are cleared by cancelGetMapTimer.
     */
    private Timer mGetMapTimer;
    private TimerTask mTask;

    private RobotSelectAdapter mListAdapter;
    private boolean mFirstStartDevice;
    private NetChangeBroadcast mNetChangeBroadcast;
    private Dialog mCleanPlanDialog;
    private TextView mMapTitleText;
    private TextView mMapText;
    // 地图列表
    private List<CleanPlanInfo.MapInfo> mMapList;
    private TextView mPlanText;
    private SwitchCompat mPlanSwitch;
    /**
     * Set by the plan switch listener whenever the user toggles it.
     */
    private boolean mPlanSwitchIsChange;
    private ListView mCleanPlanLisView;
    private CleanPlanListAdapter mCleanPlanListAdapter;
    private LinearLayout mPlanNameLayout;
    private LinearLayout mMapNameLayout;
    private LinearLayout mRobotNameLayout;
    private MapListAdapter mMapListAdapter;
    //地图数据
    private String mMapName;
    private int mSetMapNameType;
    /**
     * When true, the next map binary (4015 or 4016) opens the plan editor with those bytes and
     * then clears the flag.
     */
    private boolean mGoMapEdit;
    private String mGoMapName;
    /**
     * Plan id from the last area reply. A value of 1 makes setPlanSwitch check the switch, and
     * clickAreaCleanButton resets it to 0.
     */
    private int mPlanId = 0;
    /**
     * The user's answer to the save-map prompt. It decides whether the 3520 reply goes on to open
     * the plan editor.
     */
    private boolean mSaveMapFlag;
    /**
     * All timers here run on this Handler: the info poll, the offline note and the device-status
     * watchdog. Each is started or cleared by posting or removing its message code.
     * Message 0 is posted 10000 ms after each loading dialog shown for a map request.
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
                    // A did of 0 or less means no device is selected yet, so this poll cycle sends
                    // nothing but still reschedules itself.
                    if(AppCache.did > 0) {
                        NativeCaller.GetdeviceGlobalInfo(AppCache.did);
                    }
                    // Removing first keeps exactly one pending copy, so the request repeats every
                    // 30 seconds for as long as the fragment lives; only onDestroy's
                    // removeCallbacksAndMessages ends it.
                    mHandler.removeMessages(MSG_GET_INFO);
                    mHandler.sendEmptyMessageDelayed(MSG_GET_INFO, GET_INFO_TIME_OUT);
                    break;
                case MSG_GET_INFO_OFF_LINE_NOTE:
                    showOffLineNoteDialog();
                    break;
                case MSG_CHECK_DEVICE_STATUS:
                    // Any queued copy is dropped before re-posting, so extra posts from onResume
                    // or onHiddenChanged cannot start a second parallel 5-second cycle.
                    if(mHandler.hasMessages(MSG_CHECK_DEVICE_STATUS)) {
                        mHandler.removeMessages(MSG_CHECK_DEVICE_STATUS);
                    }
                    // Example: the last status arrived 35 seconds ago, so elapsed is 35000, which
                    // exceeds 30000. The view switches to connecting and the device is selected
                    // again. This repeats every 5 seconds until a 3500 reply refreshes the
                    // timestamp.
                    long elapsed = System.currentTimeMillis() - mReceiveDeviceStatusTime;
                    LogUtils.i(TAG, "handleMessage: MSG_CHECK_DEVICE_STATUS --> " + elapsed);
                    // no status received for too long: show connecting and select the device again
                    if(elapsed > 30000) {
                        setStatusView(STATUS_CONNECT);
                        NativeCaller.SelectedDeviceId(AppCache.did);
                    }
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
        // Recorded so a later device change made on another screen is detected by onResume and
        // onHiddenChanged.
        mDeviceDid = AppCache.did;
        mHandler.sendEmptyMessageDelayed(MSG_GET_INFO, GET_INFO_TIME_OUT);
        mHandler.sendEmptyMessageDelayed(MSG_GET_INFO_OFF_LINE_NOTE, GET_INFO_TIME_OUT);
        mTitleText.setText(AppCache.alia);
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
    public void onResume() {
        super.onResume();
        LogUtils.i(TAG, "SelectedDeviceId AppCache.did : " + AppCache.did);
        NativeCaller.SelectedDeviceId(AppCache.did);
        NativeCaller.GetDeviceWorkStatus();
        mReceiveDeviceStatusTime = System.currentTimeMillis();
        if(!mHandler.hasMessages(MSG_CHECK_DEVICE_STATUS)) {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE_STATUS, 0);
        }
        if(mRobotMapApi != null) {
            mRobotMapApi.onResume();
        }
        // A different robot was chosen while away: the old map is dropped, and the mode grid goes
        // back to auto until the new device reports.
        if(mDeviceDid != AppCache.did) {
            mDeviceDid = AppCache.did;
            LogUtils.i(TAG, "reselected DeviceId : " + mDeviceDid);
            mRobotMapApi.resetMap();
            setCleanModeFlag(CLEAN_MODE_CURRENT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelGetMapTimer();

        SerializUtil.serializ(mConfigurationInfo, mContext, "configueFile");

        Log.i("Robot/HomeFragmentNew", "onPause: --->>>mConfigurationInfo " + " " + mConfigurationInfo);

        // The map bytes are written to globalMap on an io thread so the file write does not run in
        // the pause callback; nothing is observed on completion.
        Observable.create(
                new ObservableOnSubscribe<ArrayList>() {
                    @Override
                    public void subscribe(ObservableEmitter<ArrayList> emitter) {
                        // A null or empty result leaves the previously saved file in place, and
                        // updateCacheMapView reloads that file at the next start for the same
                        // device.
                        byte[] bytes = mRobotMapApi.getCacheGlobal();
                        if (bytes != null && bytes.length > 0) {
                            SerializUtil.serializ(bytes, mContext, "globalMap");
                            LogUtils.i("Robot/HomeFragmentNew", "save globalMap");
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe();

        if (mRobotMapApi != null)
            mRobotMapApi.onPause();

        cancelGetMapTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            // Another robot was selected while hidden. The map, its md5 and chain data, the fault
            // state and the mode are cleared, buttons are locked and connecting is shown until the
            // new device reports.
            if(mDeviceDid != AppCache.did) {
                mDeviceDid = AppCache.did;
                LogUtils.i(TAG, "reselected DeviceId : " + mDeviceDid);
                if(mRobotMapApi != null) {
                    mRobotMapApi.resetMap();
                }
                mCurrentWorkStatus = -1;
                mPreFaultCode = -1;
                resetCleanMode();
                setButtonDisable();
                setStatusView(STATUS_CONNECT);
                mRobotMapApi.clearMd5();
                mRobotMapApi.resetChainMap();
            }
            // As in onResume, the status timestamp is reset so the watchdog does not treat the
            // time spent hidden as silence from the device.
            NativeCaller.SelectedDeviceId(AppCache.did);
            NativeCaller.GetDeviceWorkStatus();
            mReceiveDeviceStatusTime = System.currentTimeMillis();
            if(!mHandler.hasMessages(MSG_CHECK_DEVICE_STATUS)) {
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE_STATUS, 0);
            }
            mRobotMapApi.setCtrlVersionCompare(VersionUtil.compare(AppCache.ctrlVersion, UrlInfo.SUPPORT_VERSION));
            // Finds the current device in the shared list. A device whose status is 0 is shown
            // offline at once instead of waiting 30 seconds for the watchdog.
            for(Device device : BridgeService.sDevices) {
                if(device.getDevid() == mDeviceDid) {
                    setCurrentDevice(device);
                    LogUtils.i(TAG, "onShow -> device : " + device);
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
            for (Device device : BridgeService.sDevices) {
                if(device.getDevid() == mDeviceDid) {
                    device.setPowerValue(mBatteryPower);
                    break;
                }
            }
            SerializUtil.serializ(mConfigurationInfo, mContext, "configueFile");
            Log.i(TAG, "onHiddenChanged: --->>>mConfigurationInfo  "+mConfigurationInfo);
            if(mHandler.hasMessages(MSG_CHECK_DEVICE_STATUS)) {
                mHandler.removeMessages(MSG_CHECK_DEVICE_STATUS);
            }
        }
    }

    @Override
    public void onDestroy() {
        unregisterNetworkReceiver();
        cancelGetMapTimer();
        dismissLoadingDialog();
        mHandler.removeCallbacksAndMessages(null);

        if (mBatteryAnimator != null) {
            mBatteryAnimator.cancel();
        }

        mPreFaultCode = -1;

        if (mRobotMapApi != null)
            mRobotMapApi.onDestroy();

        if (mHomeMapLayout != null)
            mHomeMapLayout.removeAllViews();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityConfiguration.REQUEST_CODE_CONFIGURATION && resultCode == ActivityConfiguration.REQUEST_CODE_CONFIGURATION) {
            mCurrentMode = data.getExtras().getInt("CurrentMode");
            mCurrentWorkStatus = data.getExtras().getInt("CurrentWorkMode");
            NativeCaller.GetDeviceWorkStatus();
            setButtonDisable();
            showTimeOutLoadingDialog();
            Log.e("Robot/HomeFragmentNew", "onActivityResult: mCurrentMode " + mCurrentMode + " , " + mCurrentWorkStatus);
        }
    }

    /**
     * Looks up every view once and keeps it in a field; later status replies only change these
     * views. The status label starts as offline until the first status reply arrives.
     */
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
        // A single line with a marquee, repeating without end (limit -1), made focusable and
        // selected, lets a long fault message scroll across the banner.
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

        mStatusText.setText(mContext.getString(R.string.home_status_offline));
        mStatusText.setTextColor(mContext.getResources().getColor(R.color.white));

    }

    /**
     * Every tap is routed through onClick. The find button starts unclickable and the main
     * controls start disabled; setOnlineView and setButtonEnable open them once a status reply
     * arrives. Registering the connectivity receiver here pairs with unregisterNetworkReceiver in
     * onDestroy.
     */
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
        mFindImage.setClickable(false);
        setButtonDisable();
        registerNetworkReceiver();
    }

    /**
     * The flag turns repeated calls into no-ops, so the receiver is never registered twice.
     */
    private void registerNetworkReceiver() {
        if (!mReceiverTag) {
            mReceiverTag = true;
            if (mNetChangeBroadcast == null) {
                mNetChangeBroadcast = new NetChangeBroadcast();
            }
            mNetChangeBroadcast.setNetEventListener(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mActivity.registerReceiver(mNetChangeBroadcast, intentFilter);
        }
    }

    /**
     * The listener is detached before unregistering so a late broadcast cannot reach a torn-down
     * fragment. unregisterReceiver throws IllegalArgumentException for a receiver it does not
     * know; that exception is logged and ignored.
     */
    private void unregisterNetworkReceiver() {
        if (mReceiverTag) {
            mReceiverTag = false;
            if (mNetChangeBroadcast != null) {
                mNetChangeBroadcast.setNetEventListener(null);
                try {
                    mActivity.unregisterReceiver(mNetChangeBroadcast);
                } catch (IllegalArgumentException exception) {
                    LogUtils.e("Robot/HomeFragmentNew", "unregisterReceiver Exception", exception);
                }
            }
        }
    }

    /**
     * A stored firstClean of 0, which is also the default when the key was never written, means no
     * clean was ever started from the app. In that case the first-clean hint replaces the charge
     * and settings buttons until clickCleanButton stores 1.
     */
    private void checkFirstClean() {
        int checkFirstClean = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "firstClean", 0);
        LogUtils.i("Robot/HomeFragmentNew", "checkFirstClean : " + checkFirstClean);

        if (checkFirstClean == 0) {
            mFirstText.setText(getSpannableStringFirst());
            mChargeLayout.setVisibility(View.GONE);
            mConfigurationLayout.setVisibility(View.GONE);
            mFirstCleanLayout.setVisibility(View.VISIBLE);
            ((ActivityMain) mActivity).setFistClean(true);
        }
    }

    /**
     * Creates the map view inside mHomeMapLayout and routes its status, map list, plan and room
     * callbacks to this fragment. The saved map is loaded off the main thread. After a fixed
     * 2-second pause, the view's background is cleared and it recentres on the robot on the main
     * thread.
     */
    private void initMap() {
        mFirstMapTip = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "firstMapTip", 0);
        mRobotMapApi = new RobotMapApi();
        mRobotMapApi.initMapView(mContext, mHomeMapLayout);
        mRobotMapApi.setStatusListener(this);
        mRobotMapApi.setMapListener(this);

        mRobotMapApi.setMapDataParseListener(new MapDataParseListener() {
            @Override
            public void callGetLidarMap() {
                // A lidar map request takes over from the repeating global map poll, so the timer
                // is stopped before the pull.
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
                // Room taps on the map only flip the enable flag of matching rooms in the plan
                // info held by the map API; nothing is sent to the device here.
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

        // The map view learns how the controller version compares with the supported one;
        // onHiddenChanged repeats this after a device switch.
        mRobotMapApi.setCtrlVersionCompare(VersionUtil.compare(AppCache.ctrlVersion, UrlInfo.SUPPORT_VERSION));

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                updateCacheMapView();
                // The sleep runs on the io scheduler, so it delays only the main-thread follow-up
                // and never blocks the UI.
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

    private void updateCacheMapView() {

        // The default of -1 means no device was cached yet, so a first run always takes the
        // clearing branch and records the current device.
        int cacheDid = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "cacheDevId", -1);
        LogUtils.i("Robot/HomeFragmentNew", "AppCache.did : " + AppCache.did + ", cacheDid : " + cacheDid);
        if (AppCache.did != cacheDid) {
            // Cached data belongs to another device; drop it and remember the current one
            SharedPreferenceUtil.clearShareCache(mContext, "cleanRobot");
            SerializUtil.deleteCacheFile(mContext, "planFile");
            SerializUtil.deleteCacheFile(mContext, "globalMap");
            SerializUtil.deleteCacheFile(mContext, "memoryMap");
            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "newVersion", 0);
            SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "cacheDevId", AppCache.did);
        } else {
            // Same device as last time: the saved global map bytes are replayed through the normal
            // parser with a fixed type value, so the map shows before the device sends fresh data.
            byte[] cacheGlobal = (byte[]) SerializUtil.derializObject(mContext, "globalMap");
            if (cacheGlobal != null && cacheGlobal.length > 0) {
                LogUtils.i("Robot/HomeFragmentNew", "updateGlobalMap cacheGlobal : " + cacheGlobal.length);
                mRobotMapApi.add_new_plan = false;
                mRobotMapApi.parseMapData(0x0fAf, cacheGlobal);
            }
        }
    }

    /**
     * Builds the nine grid entries in the index order of the CLEAN_MODE_* constants, each with
     * grey, blue and label resources. The three arrays must keep the same length and order,
     * because setCleanModeFlag and refreshStatus reach entries by mode number.
     */
    private void initCleanMode() {
        mCleanModeList = new ArrayList<>();
        mCleanModeList.clear();

        int[] modeImageIds = {R.drawable.ic_auto_grey, R.drawable.ic_edges_grey, R.drawable.ic_spiral_grey,
                R.drawable.ic_scrubbing_grey, R.drawable.ic_areaclean_grey, R.drawable.ic_wall_grey,
                R.drawable.ic_spot_grey, R.drawable.ic_manual_grey, R.drawable.ic_twice_grey};

        int[] modeImageEnableIds = {R.drawable.ic_auto_blue, R.drawable.ic_edges_blue, R.drawable.ic_spiral_blue,
                R.drawable.ic_scrubbing_blue, R.drawable.ic_areaclean_blue, R.drawable.ic_wall_blue,
                R.drawable.ic_spot_blue, R.drawable.ic_manual_blue, R.drawable.ic_twice_blue};

        int[] modeTextIds = {R.string.home_mode_auto, R.string.home_mode_edge, R.string.home_mode_spiral,
                R.string.home_mode_scrubbing, R.string.home_mode_area
                , R.string.home_mode_virtual_wall, R.string.home_mode_spot, R.string.home_mode_manual, R.string.home_mode_twice};

        for (int i = 0; i < modeImageIds.length; i++) {
            ModeInfo mode = new ModeInfo();
            mode.setDisableImageResId(modeImageIds[i]);
            mode.setEnableImageResId(modeImageEnableIds[i]);
            mode.setTextResId(modeTextIds[i]);
            mode.setEnable(false);
            mCleanModeList.add(mode);
        }

        // The twice entry keeps a flag of its own, separate from the selected mode, and starts
        // from the cached repeatClean value. Each status reply then overwrites it.
        int cacheTwices = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "repeatClean", 0);
        if (cacheTwices > 0) {
            mCleanModeList.get(8).setEnable(true);
        }

        Log.e("Robot/HomeFragmentNew", "initCleanMode: ----------- CLEAN_MODE_AUTO: " + mCurrentMode);
        // Auto is marked as the starting mode until a status reply selects the real one.
        mCleanModeList.get(0).setEnable(true);

        mCleanModeAdapter = new ModeAdapter(mActivity, mCleanModeList);
    }

    /**
     * Four entries in the order off, eco, normal, turbo, matching the cleanPreference numbers of
     * the status reply. Normal is preselected until the first reply.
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
     * Four entries in the order off, low, medium, high, reached by the reported water level minus
     * 10. Medium is preselected until the first reply.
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

    /**
     * Builds the plan list dialog and its three text controls. Edit hides itself and shows done.
     * Done, cancel, delete and add all bring back edit and hide done, so the labels always match
     * the adapter's edit flag. Item taps check isChangeMapAndStopRobot, so a running clean is
     * confirmed before the plan changes.
     */
    private void initCleanPlanDialog() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_clean_list_layout, null);
        mCleanPlanLisView = view.findViewById(R.id.dialog_clean_list);
        TextView titleTextView = view.findViewById(R.id.dialog_clean_list_title_text);
        LinearLayout layout = view.findViewById(R.id.dialog_clean_layout);
        TextView editTextView = view.findViewById(R.id.home_clean_edit_text);
        TextView addTextView = view.findViewById(R.id.home_clean_add_new_text);
        TextView doneTextView = view.findViewById(R.id.home_clean_done_text);
        int width = getResources().getDimensionPixelOffset(R.dimen.dialog_clean_width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        titleTextView.setText(mContext.getString(R.string.home_plan_selection));
        mCleanPlanListAdapter = new CleanPlanListAdapter(mActivity);
        // The delete callback closes the list before the confirmation dialog opens, so the two
        // dialogs never stack.
        mCleanPlanListAdapter.setOnDeleteClickListener(new CleanPlanListAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position) {
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                mCleanPlanListAdapter.setEdit(true);
                mCleanPlanListAdapter.notifyDataSetChanged();
                dismissCleanPlanDialog();
                showDeletePlanDialog(position);
            }
        });
        mCleanPlanLisView.setAdapter(mCleanPlanListAdapter);
        editTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextView.setVisibility(View.GONE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.VISIBLE);
                mCleanPlanListAdapter.setEdit(true);
                mCleanPlanListAdapter.notifyDataSetChanged();
            }
        });
        addTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a plan needs memory maps enabled (the default is 1 when the value was
                // never stored) and a saved map (mAreaCleanFlag of 1). The list is also capped at
                // 10 plans: with 10 plans listed, the toast shows and no dialog opens.
                int historyEnabele = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "historyMapEnable", 1);
                if (historyEnabele == 0) {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_enable_memory_map_tip));
                    return;
                }
                if (mAreaCleanFlag != 1) {
                    showMapSaveTipDialog();
                    return;
                }
                List<CleanPlanInfo.RoomCleanPlan> list = mCleanPlanListAdapter.getList();
                if (list != null && list.size() >= 10) {
                    RobotToast.getInstance().show(mContext.getString(R.string.clean_plan_size_limit));
                    return;
                }
                mCleanPlanListAdapter.setEdit(false);
                mCleanPlanListAdapter.notifyDataSetChanged();
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                dismissCleanPlanDialog();
                showAddPlanDialog();
            }
        });
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCleanPlanListAdapter.setEdit(false);
                mCleanPlanListAdapter.notifyDataSetChanged();
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
            }
        });
        // A running clean is confirmed through showChangePlanDialog, which stops the robot before
        // applying the plan; an idle robot switches straight away.
        mCleanPlanLisView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.i("Robot/HomeFragmentNew", "onItemClick : " + position);
                dismissCleanPlanDialog();
                if (isChangeMapAndStopRobot()) {
                    showChangePlanDialog(position, editTextView, addTextView, doneTextView);
                } else {
                    clickPlanItem(position, editTextView, addTextView, doneTextView);
                }
            }
        });
        mCleanPlanDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mCleanPlanDialog.setContentView(view);
        mCleanPlanDialog.setCanceledOnTouchOutside(true);
        mCleanPlanDialog.setCancelable(true);
        // Cancelling by back or outside touch resets edit mode, so the next opening starts in
        // browse state.
        mCleanPlanDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCleanPlanListAdapter.setEdit(false);
                mCleanPlanListAdapter.notifyDataSetChanged();
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                dismissCleanPlanDialog();
            }
        });
    }

    private void initNewMapDialog() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_clean_list_layout, null);
        LinearLayout linearLayout = view.findViewById(R.id.dialog_clean_layout);
        TextView titleTextView = view.findViewById(R.id.dialog_clean_list_title_text);
        RelativeLayout newLayout = view.findViewById(R.id.dialog_clean_new_layout);
        LinearLayout mapLayout = view.findViewById(R.id.dialog_clean_list_layout);
        titleTextView.setVisibility(View.GONE);
        newLayout.setVisibility(View.VISIBLE);
        mapLayout.setVisibility(View.GONE);
        int width = getResources().getDimensionPixelOffset(R.dimen.dialog_clean_width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        newLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a new map is refused once five maps exist. Otherwise the dialog closes
                // and the history map screen opens.
                List<CleanPlanInfo.MapInfo> list = mMapListAdapter.getList();
                if (list != null && list.size() >= 5) {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_map_size_limit));
                    return;
                }
                dismissMapDialog();
                startHistoryMapFragment();
            }
        });
        mNewMapDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mNewMapDialog.setContentView(view);
        mNewMapDialog.setCanceledOnTouchOutside(true);
        mNewMapDialog.setCancelable(true);
    }

    private void initMoreMapDialog() {
        // The adapter is created here and then used by onUpdateMapList, the map count checks and
        // startHistoryMapFragment, so this must run before any map data arrives.
        mMapListAdapter = new MapListAdapter(mActivity);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_clean_list_layout, null);
        mMaplistView = view.findViewById(R.id.dialog_clean_list);
        TextView title = view.findViewById(R.id.dialog_clean_list_title_text);
        LinearLayout linearLayout = view.findViewById(R.id.dialog_clean_layout);
        TextView editTextView = view.findViewById(R.id.home_clean_edit_text);
        TextView addTextView = view.findViewById(R.id.home_clean_add_new_text);
        TextView doneTextView = view.findViewById(R.id.home_clean_done_text);
        title.setText(mContext.getString(R.string.home_map_selection));
        int width = getResources().getDimensionPixelOffset(R.dimen.dialog_clean_width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        mMaplistView.setAdapter(mMapListAdapter);
        // Deleting closes the list and asks for confirmation with the tapped position.
        mMapListAdapter.setOnDeleteClickListener(new MapListAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position) {
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                mMapListAdapter.setEdit(false);
                mMapListAdapter.notifyDataSetChanged();
                dismissMapDialog();
                showDeleteMapDialog(position);
            }
        });
        editTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextView.setVisibility(View.GONE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.VISIBLE);
                mMapListAdapter.setEdit(true);
                mMapListAdapter.notifyDataSetChanged();
            }
        });
        addTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CleanPlanInfo.MapInfo> list = mMapListAdapter.getList();
                // A new map is allowed only while fewer than five exist; a null list is handled as
                // full. A running clean is confirmed through showChangeMapDialog, which stops it
                // first.
                if (list != null && list.size() < 5) {
                    editTextView.setVisibility(View.VISIBLE);
                    addTextView.setVisibility(View.VISIBLE);
                    doneTextView.setVisibility(View.GONE);
                    mMapListAdapter.setEdit(false);
                    mMapListAdapter.notifyDataSetChanged();
                    dismissMapDialog();
                    if (isChangeMapAndStopRobot()) {
                        showChangeMapDialog();
                    } else {
                        startHistoryMapFragment();
                    }
                } else {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_map_size_limit));
                }
            }
        });
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                mMapListAdapter.setEdit(false);
                mMapListAdapter.notifyDataSetChanged();
            }
        });
        // Same pattern as the plan list: a running clean is confirmed before switching maps, and
        // an idle robot switches straight away.
        mMaplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissMapDialog();
                if (isChangeMapAndStopRobot()) {
                    showChangeMapDialog(position, editTextView, addTextView, doneTextView);
                } else {
                    clickMapItem(position, editTextView, addTextView, doneTextView);
                }
            }
        });
        mMoreMapDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mMoreMapDialog.setContentView(view);
        mMoreMapDialog.setCanceledOnTouchOutside(true);
        mMoreMapDialog.setCancelable(true);
        mMoreMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                dismissMapDialog();
                mMapListAdapter.setEdit(false);
                mMapListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onNetChange(int netType) {
        LogUtils.i(TAG, "onNetChange netType : " + netType);
        if(netType == 0) {
            mHomeWarnLayout.setVisibility(View.VISIBLE);
            mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_tip));
            mHomeWarnText.setText(mContext.getString(R.string.fault_check_net_available));
        } else {
            if(mHomeWarnLayout.getVisibility() == View.VISIBLE) {
                if(TextUtils.equals(mContext.getString(R.string.fault_check_net_available), mHomeWarnText.getText().toString())) {
                    mHomeWarnLayout.setVisibility(View.GONE);
                    mHomeWarnText.setText("");
                }
            }
            NativeCaller.SelectedDeviceId(AppCache.did);
        }
    }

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
                startActivityForResult(intent, ActivityConfiguration.REQUEST_CODE_CONFIGURATION);
                break;
            // Asks the robot to make itself known and recentres the map on it.
            case R.id.home_find_image:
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

    @Override
    public void NetMessage(int code, int token, String url, byte[] msg, int len) {
        super.NetMessage(code, token, url, msg, len);
        if (mResponse == null)
            return;
        switch (code) {
            case 3016:
                LogUtils.i("Robot/HomeFragmentNew", "DEVICE_CONTROL_UNLOCK");
                AppCache.isConnected = false;
                break;
            // A successful reply to these mode commands ends any repeating stop-clean task.
            case 3010:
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
            // Second step of a robot switch. The device list has been refreshed, so the selector
            // is redrawn, the new device is selected and the title is updated. mIsChangeRobot is
            // cleared so later list replies are ignored.
            case 2012:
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
            // First step of a robot switch started in showRobotSelectDialog. The default device
            // has been set, so the device list is requested, and its reply arrives as 2012.
            case 2024:
                if (mIsChangeRobot && mResponse.getResult() == 0) {
                    requestDeviceList();
                }
                break;
            // Status push or reply, parsed and applied by syncDeviceStatus.
            case 3500:
                syncDeviceStatus();
                break;
            // Reply to SelectedDeviceId. On success, the full refresh set is requested: global
            // info, work status, a map poll, all maps and the device time.
            case 3015:
                if (mResponse.getResult() == 0) {
                    NativeCaller.GetdeviceGlobalInfo(AppCache.did);
                    NativeCaller.GetDeviceWorkStatus();
                    getGlobalMapData(0x78FF);
                    NativeCaller.DeviceGetAllGlobalMap();
                    NativeCaller.UserGetDeviceTime();
                    // The device answered, so the offline note queued in onCreateView is
                    // withdrawn.
                    if (mHandler.hasMessages(MSG_GET_INFO_OFF_LINE_NOTE)) {
                        mHandler.removeMessages(MSG_GET_INFO_OFF_LINE_NOTE);
                    }
                } else {
                    LogUtils.i("Robot/HomeFragmentNew", "SelectedDeviceId AppCache.did : " + AppCache.did);
                    // A failed selection is sent again at once, so selection keeps retrying for as
                    // long as replies report failure.
                    NativeCaller.SelectedDeviceId(AppCache.did);
                }
                break;
            case 3029:
                // Reply to UserSetDeviceTime. On success the time is read back, and the resulting
                // 3030 reply runs the zone check again; that check stops once the zones match.
                final int setTimeResult = mResponse.getResult();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (setTimeResult == 0) {
                            NativeCaller.UserGetDeviceTime();
                        }
                    }
                });
                break;
            // Clean records. parseRecordInfo attaches task ids to the maps, and the raw JSON is
            // cached as historyMap. A missing info object throws inside the try and is only
            // logged.
            case 3005:
                try {
                    JsonObject object = mResponse.getInfo();
                    parseRecordInfo(object);
                    SerializUtil.serializ(object.toString(), mContext, "historyMap");
                } catch (Exception e) {
                    LogUtils.e("Robot/HomeFragmentNew", "clean info Exception : ", e);
                }
                break;
            // Device time reply, handled by setTimeZone.
            case 3030:
                setTimeZone();
                break;
            case 3047:
                dismissLoadingDialog();
                break;
            // 3041 is the command startClean sends for mode 1. A failed reply shows a toast on the
            // UI thread.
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
            // Replies to selecting or deleting a plan or map: the timeout is dropped, and on
            // success the list dialogs close and the map poll restarts, so the new map or plan is
            // drawn.
            case 3508:
                mHandler.removeMessages(MSG_TIME_OUT);
                if (mResponse.getResult() == 0) {
                    dismissCleanPlanDialog();
                    dismissMapDialog();
                    getGlobalMapData(0x800);
                }
                dismissLoadingDialog();
                break;
            case 3505:
                mHandler.removeMessages(MSG_TIME_OUT);
                if (mResponse.getResult() == 0) {
                    dismissCleanPlanDialog();
                    dismissMapDialog();
                    getGlobalMapData(0x800);
                }
                dismissLoadingDialog();
                break;
            // Same as above, but it also closes the first-clean name dialog.
            case 3506:
                mHandler.removeMessages(MSG_TIME_OUT);
                if (mResponse.getResult() == 0) {
                    dismissFirstCleanDialog();
                    getGlobalMapData(0x800);
                }
                dismissLoadingDialog();
                break;
            // Area list replies: 3501 carries virtual walls and 3502 cleaning areas, as the
            // boolean passed to doParseAreaInfo shows. The save result is handled before the list
            // is parsed, so the editor closes before the optional auto start.
            case 3501:
                dismissLoadingDialog();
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
            // A failed reply shows a toast and deletes the cached memoryMap file; a success
            // restarts the map poll.
            case 3504:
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
            // On success, the chain map is reset and a clean starts in the current mode.
            case 3522:
                if (mResponse.getResult() == 0) {
                    mRobotMapApi.resetChainMap();
                    startClean(mActivity);
                }
                break;
            // Reply to DeviceSetWaitingMaps. If the user chose to save, mGoMapEdit is set so the
            // next map binary opens the plan editor, the map poll restarts, the clean is stopped
            // and all maps are requested. Otherwise only the loading dialog closes.
            case 3520:
                dismissSaveMapDialog();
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
                break;
            case 3521:
                dismissLoadingDialog();
                break;
        }
    }


    @Override
    public void NetBinaryMessage(int cmdType, final String url, final byte[] msg, int len) {
        super.NetBinaryMessage(cmdType, url, msg, len);
        LogUtils.w("Robot/HomeFragmentNew", "NetBinaryMessage -> cmd : " + cmdType + " , data: " + url + " , length : " + len);
        mRobotMapApi.add_new_plan = false;
        mRobotMapApi.parseMapData(cmdType, msg);
        switch (cmdType) {
            // Map data arrived: a pending MSG_GET_MAP is dropped, the arrival time is stamped for
            // refreshStatus's 5-second throttle, and the repeating map poll stops on the UI
            // thread.
            case 4015:
                mHandler.removeMessages(MSG_GET_MAP);
                mRecTime = System.currentTimeMillis();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelGetMapTimer();
                        // A pending save-and-edit receives exactly these bytes, so the plan editor
                        // opens on the map that was just saved.
                        if (mGoMapEdit) {
                            dismissLoadingDialog();
                            mGoMapEdit = false;
                            CleanPlanInfo.RoomCleanPlan mRoomCleanPlan = new CleanPlanInfo.RoomCleanPlan(1, "");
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
            // Here url carries JSON; parsePushHasWaitingBeSavedInfo chooses the text of the
            // save-map prompt from it.
            case 4021:
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parsePushHasWaitingBeSavedInfo(url);
                    }
                });
                break;
            // Same save-and-edit hand-off as 4015, but without stopping the poll or stamping the
            // time.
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


    @Override
    public void onUpdateMapList(List<CleanPlanInfo.MapInfo> list) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapList = list;

                NativeCaller.GetdeviceCleanRecords();

                int mapId = mRobotMapApi.getMapHeadId();
                mCurrentMapId = mapId;
                mMapName = mContext.getString(R.string.home_map_name);

                if (mapId == 0) {
                    mMapText.setText(mMapName);
                } else {
                    if (list != null && list.size() > 0) {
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

                // The resolved id and name also go to mConfigurationInfo, which the configuration
                // screen receives and which is saved on pause.
                mConfigurationInfo.setMapId(mCurrentMapId);
                mConfigurationInfo.setMapName(mMapName);

                setTextMarquee(mMapText);

                mMapListAdapter.setList(list, mapId);

                Log.e("Robot/HomeFragmentNew", "   onUpdateMapList-->> " + list.size() + " , " + list.toString());

                // The dialog height is recalculated only for a non-empty list, because the
                // measurement reads item 0.
                if (list.size() > 0) {
                    if (mActivity != null) {
                        setMapListViewHeight(mMaplistView);
                    }
                }

                mMapListAdapter.notifyDataSetChanged();
            }
        });

    }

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
            SerializUtil.serializ(list, mActivity, "memoryMap");
        }
    }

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

                        updateGridMap(roomCleanPlan, checkedId);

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

                // With no plans at all, map entries with head id 0 are removed. The i-- keeps the
                // index on the element that slid into the removed slot: for head ids [0, 0, 4],
                // both zeros go and 4 remains.
                if (cleanPlanList.size() == 0 && mMapList != null) {
                    for (int i = 0; i < mMapList.size(); i++) {
                        if (mMapList.get(i).getMapHeadId() == 0) {
                            mMapList.remove(i);
                            i--;
                            mMapListAdapter.notifyDataSetChanged();
                            setMapListViewHeight(mMaplistView);
                        }
                    }
                }

                // The chosen plan is copied into the configuration handed to the settings screen.
                mConfigurationInfo.setPlanId(mCurrentPlanId);
                mConfigurationInfo.setPlanName(planName);

                mCleanPlanListAdapter.notifyDataSetChanged();
                Log.e("Robot/HomeFragmentNew", "   onUpdateCleanPlanList-->> " + cleanPlanList.size() + " , " + cleanPlanList.toString());
            }
        });
    }
    /**
     * Parses the status reply. Every field is read before anything is applied, so a missing key
     * throws, is logged, and leaves the screen as it was. A non-zero result is ignored in the same
     * way.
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
            mResponse.getInfo().get("map_head_id").getAsInt();
            int warnType = mResponse.getInfo().get("type").getAsInt();
            int faultCode = mResponse.getInfo().get("faultCode").getAsInt();
            int water = mResponse.getInfo().get("waterlevel").getAsInt();
            int dustBoxType = mResponse.getInfo().get("dustBox_type").getAsInt();
            int mopType = mResponse.getInfo().get("mop_type").getAsInt();
            LogUtils.d("Robot/HomeFragmentNew", "TTT_mAreaCleanFlag-->" + mAreaCleanFlag + ",,workMode-->" + mode);

            // Work mode 0 with no saved map shows the first-clean prompt. Any other combination
            // hides it and brings back the charge and settings buttons.
            if (mAreaCleanFlag == 0 && mode == 0) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(mMapName)) {
                            mTitleText.setText("");
                        }

                        mTitleDownImage.setVisibility(View.GONE);

                        mFirstCleanLayout.setVisibility(View.VISIBLE);
                        ((ActivityMain) mActivity).setFistClean(true);
                    }
                });

            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFirstCleanLayout.setVisibility(View.GONE);
                        mChargeLayout.setVisibility(View.VISIBLE);
                        mConfigurationLayout.setVisibility(View.VISIBLE);
                        ((ActivityMain) mActivity).setFistClean(false);
                    }
                });
            }

            // The configuration handed to the settings screen mirrors the latest status.
            mConfigurationInfo.setAreaCleanFlag(mAreaCleanFlag);
            mConfigurationInfo.setWorkMode(mode);
            mConfigurationInfo.setPower(power);
            mConfigurationInfo.setTwice(times);
            mConfigurationInfo.setWater(water);
            mConfigurationInfo.setDustBoxType(dustBoxType);
            mConfigurationInfo.setMopType(mopType);
            Log.i("Robot", "ConfigurationInfo : " + mConfigurationInfo);

            // Refreshes the watchdog timestamp. The fault code is stored before refreshStatus is
            // queued, so its map throttle check already sees this reply's fault.
            mReceiveDeviceStatusTime = System.currentTimeMillis();
            mPreFaultCode = faultCode;

            refreshStatus(cleanDuration, battery, cleanSize, state, mode, power, times, water, dustBoxType, mopType);
            handleWarn(warnType, faultCode);
        } catch (Exception e) {
            LogUtils.e("Robot/HomeFragmentNew", "syncDeviceStatus", e);
        }

    }

    /**
     * Applies a status reply on the UI thread. refreshPowerMode and setButtonEnable run before
     * refreshWorkMode, because that method may disable the buttons or set the play button to pause
     * again for the same reply. mCurrentWorkStatus takes the new value only after refreshWorkMode
     * and is then used by isRoomEnableMode.
     */
    private void refreshStatus(final int cleanTime, final int batteryPower, final double cleanArea, final int chargeStatus, final int workMode, final int cleanPreference, final int repeatClean, final int waterLevel, final int dustBoxType, final int mopType) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChargeStatus = chargeStatus;
                mBatteryPower = batteryPower;
                LogUtils.i("Robot/HomeFragmentNew", "mCurrentWorkStatus: " + mCurrentWorkStatus
                        + ", workMode : " + workMode + ", mCurrentMode : " + mCurrentMode);
                refreshPowerMode(cleanPreference, waterLevel, dustBoxType, mopType);
                setButtonEnable();
                dismissLoadingDialog();
                refreshWorkMode(workMode);
                mCurrentWorkStatus = workMode;
                mRobotMapApi.setRoomEnableEdit(isRoomEnableMode());
                // The first status only stamps mRecTime. Later replies request map data while the
                // robot is in a running state and more than 5 seconds have passed since the last
                // request or map arrival. For example, replies 3, 6 and 9 seconds after a stamp:
                // only the one at 6 seconds requests, and it resets the stamp.
                long difTime = System.currentTimeMillis() - mRecTime;
                if (mRecTime == 0) {
                    mRecTime = System.currentTimeMillis();
                } else {
                    Log.e("Robot/HomeFragmentNew", "getGlobalMapData-->>>> difTime : " + difTime + " ," + mRecTime);
                    if (isNeedGetGlobalMapData() && (difTime > 5000)) {
                        mRecTime = System.currentTimeMillis();
                        NativeCaller.DeviceMapIDGetGlobalMapData(30975);
                    }
                }

                // While charging, the charge button cannot be pressed.
                setChargeButton(mChargeStatus == 1);
                // The twice entry follows the device's repeatClean value on every reply.
                mCleanModeList.get(8).setEnable(repeatClean > 0);

                // The battery layout is hidden by STATUS_CONNECT and STATUS_OFFLINE and shown
                // again here on each reply.
                mBatteryLevel = Utils.getBatteryLevel(batteryPower);
                LogUtils.i("Robot/HomeFragmentNew", "mBatteryLevel : " + mBatteryLevel);
                mBatteryLayout.setVisibility(View.VISIBLE);

                // While charging, the climbing animation plays; otherwise the animation is
                // cancelled and a static image for the level is shown.
                if (mChargeStatus == 1) {
                    startBatteryAnimation();
                } else {
                    if (mBatteryAnimator != null) {
                        mBatteryAnimator.cancel();
                    }
                    setBatteryImage(mBatteryLevel);
                }
                mCleanTimeText.setText(String.format("%d", cleanTime));
                // cleanArea is divided by 100 and shown with one decimal. 250 gives 2.5. 40 gives
                // .4, which the branch below turns into 0.4. 99 gives 0.99, formatted as 1.0,
                // which needs no prefix.
                String result = new DecimalFormat("#.0").format(cleanArea * 0.01);
                // "#.0" omits the leading zero for values below one
                if (cleanArea < 95.0) {
                    mCleanAreaText.setText("0" + result);
                } else {
                    mCleanAreaText.setText(result);
                }
            }
        });
    }

    /**
     * Selects one power entry and one water entry from the reply. A power value outside 0 to 3
     * keeps the previous power selection.
     */
    private void refreshPowerMode(int cleanPreference, int waterLevel, int dustBoxType, int mopType) {
        LogUtils.i("Robot/HomeFragmentNew", "refreshPowerMode -> cleanPreference : " + cleanPreference
                + ", waterLevel : " + waterLevel);
        mPowerPreference = cleanPreference;
        mWaterPreference = waterLevel;
        mDustBoxType = dustBoxType;
        mMopType = mopType;
        if (cleanPreference >= 0 && cleanPreference <= 3){
            for ( ModeInfo mode : mPowerModeList){
                mode.setEnable(false);
            }
            mPowerModeList.get(cleanPreference).setEnable(true);
        }

        // Water entries are always cleared first. Without a water tank or mop, the off entry is
        // chosen. With one, waterLevel minus 10 picks the entry: 13 gives index 3. A level outside
        // 10 to 13 leaves no water entry selected, so the water icon keeps its last image.
        for (ModeInfo mode : mWaterModeList){
            mode.setEnable(false);
        }
        if ((dustBoxType == 0 || dustBoxType == 1) || mopType == 0){
            mWaterModeList.get(0).setEnable(true);
        } else if (dustBoxType == 2 || dustBoxType == 3){
            int select = waterLevel - 10;
            if (select >= 0 && select <= 3){
                mWaterModeList.get(select).setEnable(true);
            }
        }

        // The current status view is applied again so the toolbar icons show the newly selected
        // entries.
        setStatusView(mStatusValue);
    }

    /**
     * Maps the device work mode to the app-side clean mode, mode label, status view, play button
     * and editor state. Running states show pause and close editors. Pause and idle states show
     * start and may reopen the area or spot editor. Go-home and broken states lock the buttons.
     * Codes not listed change nothing beyond hiding the new-map button.
     */
    private void refreshWorkMode(int workMode) {
        // Hidden first; only the idle and some pause branches show it again, and never the explore
        // ones.
        setAddNewMapButtonGone();
        switch (workMode) {
            // Idle: an open wall edit stays open; otherwise the mode resets to auto, the area and
            // spot marks are cleared and a new map may be started.
            case 0:
                setPlayButton(false);
                if (mCurrentMode == 5) {
                    setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    resetCleanMode();
                    setAddNewMapButtonVisibile();
                    setCleanModeFlag(0);
                }
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            // Auto running. A wall edit in progress keeps mCurrentMode at 5, while the grid flag
            // still shows auto.
            case 1:
                if (mCurrentMode != 5) {
                    mCurrentMode = 0;
                }
                setCleanModeFlag(0);
                setTitleText(mContext.getString(R.string.home_mode_auto));
                setStatusView(STATUS_WORKING);
                setPlayButton(true);
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            // Manual control runs on its own screen, which also closes the loading dialog that
            // clickCleanMode opened.
            case 2:
                startManualControl();
                break;
            // Auto paused: either back into wall editing, or shown as a paused auto clean with the
            // new-map button.
            case 4:
                setPlayButton(false);
                if (mCurrentMode == 5) {
                    setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 0;
                    setTitleText(mContext.getString(R.string.home_mode_auto));
                    setCleanModeFlag(0);
                    exitAreaEditView();
                    setAddNewMapButtonVisibile();
                }
                setStatusView(STATUS_ONLINE);
                clearAreaAndSpot();
                break;
            // Returning home from auto: the controls stay locked and the map view leaves edit
            // mode.
            case 5:
            case 10:
                mCurrentMode = 0;
                setCleanModeFlag(0);
                setTitleText(mContext.getString(R.string.home_mode_auto));
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                exitAreaEditView();
                break;
            // Spot or navigation running. Any value other than wall editing becomes spot mode (6),
            // so the play button pauses it.
            case 6:
            case 7:
                if (mCurrentMode != 5) {
                    mCurrentMode = 6;
                }
                setCleanModeFlag(6);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_spot));
                exitAreaEditView();
                break;
            // Navigation paused: the spot editor reopens so a new target can be placed, unless a
            // wall edit is open.
            case 9:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 6;
                    setCleanModeFlag(6);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_spot));
                    intoSpotEditView();
                }
                break;
            // Auto interrupted. The controls are locked, but the play text stays clickable, and
            // clickCleanButton answers status 11 with the end-task dialog.
            case 11:
                mCurrentMode = 0;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_auto));
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                break;
            // Returning home from navigation or spot: mCurrentMode is left as it is, so the map
            // keeps the mode the robot is coming back from.
            case 12:
            case 13:
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                break;
            // Idle after navigation or spot: the spot editor reopens unless a wall edit is open.
            case 14:
                if (mCurrentMode == 5) {
                    setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 6;
                    setCleanModeFlag(6);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_spot));
                    intoSpotEditView();
                }
                // Replaces the setStatusView(STATUS_ONLINE) of the branch above when charging.
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            // Spiral running, mode 2, with marks cleared and the editor closed.
            case 20:
                mCurrentMode = 2;
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_spiral));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case 21:
                mCurrentMode = 2;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_spiral));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            // Idle after a spot clean: spot stays the mode and the play button offers a start.
            case 22:
                mCurrentMode = 6;
                setCleanModeFlag(6);
                setPlayButton(false);
                setTitleText(mContext.getString(R.string.home_mode_spot));
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            // Spiral idle. clickCleanButton starts spiral only from this status.
            case 23:
                mCurrentMode = 2;
                setCleanModeFlag(2);
                setPlayButton(false);
                setTitleText(mContext.getString(R.string.home_mode_spiral));
                exitAreaEditView();
                clearAreaAndSpot();
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            // Edge running: mode 1 unless a wall edit is open.
            case 25:
                if (mCurrentMode != 5) {
                    mCurrentMode = 1;
                }
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_edge));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            // Edge returning home: locked controls, edge label.
            case 26:
                mCurrentMode = 1;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_edge));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            // Edge paused: either back into wall editing or a paused edge clean with the new-map
            // button.
            case 27:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 1;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_edge));
                    exitAreaEditView();
                    setAddNewMapButtonVisibile();
                }
                clearAreaAndSpot();
                break;
            // Edge idle: the same as paused, plus the charging check for the status label.
            case 29:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 1;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_edge));
                    exitAreaEditView();
                    setAddNewMapButtonVisibile();
                }
                clearAreaAndSpot();
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            // Area running. The plan switch is disabled and any navigation target is cleared,
            // since area and spot marks do not mix.
            case 30:
                if (mCurrentMode != 5) {
                    mCurrentMode = 4;
                }
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                setPlanSwitch(false);
                mRobotMapApi.clearNavigationPose();
                break;
            // Area paused: the area editor reopens so areas can be changed before resuming.
            case 31:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 4;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_area));
                    intoAreaEditView();
                }
                setPlanSwitch(false);
                mRobotMapApi.clearNavigationPose();
                break;
            // Area returning home: locked controls.
            case 32:
                mCurrentMode = 4;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                mRobotMapApi.clearNavigationPose();
                break;
            // Area interrupted: locked controls, and clickCleanButton offers to end the task.
            case 33:
                mCurrentMode = 4;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                mRobotMapApi.clearNavigationPose();
                break;
            // Area idle: the area editor opens with the plan switch enabled; wall editing takes
            // priority if it was open.
            case 35:
                if (mCurrentMode == 5) {
                    setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 4;
                    setCleanModeFlag(4);
                    setPlayButton(false);
                    setTitleText(mContext.getString(R.string.home_mode_area));
                    intoAreaEditView();
                    setPlanSwitch(true);
                    mRobotMapApi.clearNavigationPose();
                }
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            // Scrubbing running: mode 3 unless a wall edit is open.
            case 36:
                if (mCurrentMode != 5) {
                    mCurrentMode = 3;
                }
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            // Scrubbing paused: wall editing, or a paused scrubbing clean with the new-map button.
            case 37:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 3;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                    exitAreaEditView();
                    setAddNewMapButtonVisibile();
                }
                clearAreaAndSpot();
                break;
            // Scrubbing returning home: locked controls.
            case 38:
                mCurrentMode = 3;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case 39:
                mCurrentMode = 3;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            // Scrubbing idle: the same as paused, plus the charging check.
            case 40:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 3;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                    exitAreaEditView();
                    setAddNewMapButtonVisibile();
                }
                clearAreaAndSpot();
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            // Explore running: mode 88. In every explore state the new-map button stays hidden.
            case 45:
                if (mCurrentMode != 5) {
                    mCurrentMode = 88;
                }
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_explore));
                exitAreaEditView();
                clearAreaAndSpot();
                setAddNewMapButtonGone();
                break;
            // Explore paused: wall editing if open, otherwise a paused explore.
            case 46:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 88;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_explore));
                    exitAreaEditView();
                    setAddNewMapButtonGone();
                }
                clearAreaAndSpot();
                break;
            // Explore returning home: locked controls.
            case 47:
                mCurrentMode = 88;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_explore));
                exitAreaEditView();
                clearAreaAndSpot();
                setAddNewMapButtonGone();
                break;
            case 48:
                mCurrentMode = 88;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_explore));
                exitAreaEditView();
                clearAreaAndSpot();
                setAddNewMapButtonGone();
                break;
            // Explore idle: the same as paused, plus the charging check.
            case 49:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 88;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_explore));
                    exitAreaEditView();
                    setAddNewMapButtonGone();
                }
                clearAreaAndSpot();
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows, changes or hides the warning banner on the UI thread. The type selects the message
     * table and faultCode the entry.
     */
    private void handleWarn(final int type, final int faultCode) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.i("Robot/HomeFragmentNew", "handleWarn -> type : " + type + ", faultCode : " + faultCode);
                // While the add-area control is visible, only type 9 (edit tips) may change the
                // banner.
                if (mAddAreaLayout.getVisibility() == View.VISIBLE && type != 9) {
                    return;
                }

                // Type 9 with code 0 comes from exitAreaEditView and intoSpotEditView. It removes
                // only the area or wall edit tip and leaves a fault message in place.
                if (type == 9 && faultCode == 0) {
                    if (TextUtils.equals(mHomeWarnText.getText(), mContext.getString(R.string.home_area_edit_tip))
                            || TextUtils.equals(mHomeWarnText.getText(), mContext.getString(R.string.home_wall_edit_tip))) {
                        mHomeWarnText.setText("");
                        mHomeWarnLayout.setVisibility(View.GONE);
                    }
                    return;
                }

                // Any other type with code 0 means no fault, so the banner is cleared.
                if (faultCode == 0) {
                    mHomeWarnText.setText("");
                    mHomeWarnLayout.setVisibility(View.GONE);
                    return;
                }

                // Made visible before the message is chosen, so a code without a table entry
                // leaves the earlier text showing.
                mHomeWarnLayout.setVisibility(View.VISIBLE);

                switch (type) {
                    case 0:
                        showErrorTip(faultCode);
                        break;

                    case 1:
                        showExceptionTip(faultCode);
                        break;

                    case 2:
                        showWarningTip(faultCode);
                        break;

                    case 3:
                        showStatusTip(faultCode);
                        break;

                    case 9:
                        showExtraTip(faultCode);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Only codes 100 to 200 produce text; other codes keep whatever the banner showed before.
     */
    private void showErrorTip(int faultCode) {
        if (faultCode >= 100 && faultCode <= 200) {
            mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_error));
            mHomeWarnText.setText(mContext.getString(R.string.fault_give_back));
        }
    }

    /**
     * Maps each known exception code to a message on the error colour; codes without a case keep
     * the previous text.
     */
    private void showExceptionTip(int fault) {
        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_error));
        switch (fault) {
            case 2003:
                mHomeWarnText.setText(mContext.getString(R.string.fault_low_power_plan_dis));
                break;
            case 500:
                mHomeWarnText.setText(mContext.getString(R.string.fault_lidar_time_out));
                break;
            case 501:
                mHomeWarnText.setText(mContext.getString(R.string.fault_wheel_up));
                break;
            case 502:
                mHomeWarnText.setText(mContext.getString(R.string.fault_low_start_battery));
                break;
            case 503:
                mHomeWarnText.setText(mContext.getString(R.string.fault_dustbox_not_exist));
                break;
            case 504:
                mHomeWarnText.setText(mContext.getString(R.string.fault_geomagetism_struct));
                break;
            case 505:
                mHomeWarnText.setText(mContext.getString(R.string.fault_start_dock_failed));
                break;
            case 506:
                mHomeWarnText.setText(mContext.getString(R.string.fault_followe_ir_exception));
                break;
            case 507:
                mHomeWarnText.setText(mContext.getString(R.string.fault_relocalization_failed));
                break;
            case 508:
                mHomeWarnText.setText(mContext.getString(R.string.fault_slope_start_failed));
                break;
            case 509:
                mHomeWarnText.setText(mContext.getString(R.string.fault_cliff_ir_struct));
                break;
            case 510:
                mHomeWarnText.setText(mContext.getString(R.string.fault_bumper_struct));
                break;
            case 511:
                mHomeWarnText.setText(mContext.getString(R.string.fault_go_dock_failed));
                break;
            case 512:
                mHomeWarnText.setText(mContext.getString(R.string.fault_put_machine_dock));
                break;
            // Both escape failure codes share one message.
            case 513:
            case 514:
                mHomeWarnText.setText(mContext.getString(R.string.fault_escape_failed));
                break;
            case 515:
                mHomeWarnText.setText(mContext.getString(R.string.fault_dock_clip_exception));
                break;
            case 516:
                mHomeWarnText.setText(mContext.getString(R.string.fault_battery_tempature));
                break;
            case 517:
                mHomeWarnText.setText(mContext.getString(R.string.fault_system_upgrade));
                break;
            case 518:
                mHomeWarnText.setText(mContext.getString(R.string.fault_wait_charge_finish));
                break;
            case 519:
                mHomeWarnText.setText(mContext.getString(R.string.fault_roll_brush_stall));
                break;
            case 520:
                mHomeWarnText.setText(mContext.getString(R.string.fault_side_brush_stall));
                break;
            case 521:
                mHomeWarnText.setText(mContext.getString(R.string.fault_water_box_not_exist));
                break;
            case 522:
                mHomeWarnText.setText(mContext.getString(R.string.fault_mopping_not_exist));
                break;
            case 523:
                mHomeWarnText.setText(mContext.getString(R.string.fault_handppen_dust_box_full));
                break;
            case 525:
                mHomeWarnText.setText(mContext.getString(R.string.fault_water_trunk_empty));
                break;
            case 526:
                mHomeWarnText.setText(mContext.getString(R.string.fault_dishcloth_dirty));
                break;
            case 527:
                mHomeWarnText.setText(mContext.getString(R.string.fault_dust_box_full));
                break;
            default:
                break;
        }
    }

    /**
     * 显示警告:低电
     */
    private void showWarningTip(int warning) {
        // Only code 2003 has a text here, the same one that exception code 2003 uses.
        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_error));
        switch (warning) {
            case 2003:
                mHomeWarnText.setText(mContext.getString(R.string.fault_low_power_plan_dis));
                break;
            default:
                break;
        }
    }

    /**
     * 显示Tip
     */
    private void showStatusTip(int status) {
        // Tip colour. The status view chosen here overrides the one refreshWorkMode chose for the
        // same reply, because syncDeviceStatus queues handleWarn after refreshStatus.
        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_tip));
        switch (status) {
            // 2101, 2103 and 2106 hide the banner and show charging; 2101 also switches the play
            // button to pause.
            case 2101:
                mHomeWarnText.setText("");
                mHomeWarnLayout.setVisibility(View.GONE);
                setStatusView(STATUS_CHARGING);
                setPlayButton(true);
                break;
            case 2103:
                mHomeWarnText.setText("");
                mHomeWarnLayout.setVisibility(View.GONE);
                setStatusView(STATUS_CHARGING);
                break;
            case 2104: // 回充中
                mHomeWarnText.setText(mContext.getString(R.string.home_status_recharge));
                setStatusView(STATUS_RECHARGE);
                break;
            case 2106:
                mHomeWarnText.setText("");
                mHomeWarnLayout.setVisibility(View.GONE);
                setStatusView(STATUS_CHARGING);
                break;
            case 2107: // 全局指定清扫
                mHomeWarnText.setText(mContext.getString(R.string.fault_global_appoint_clean));
                break;
            case 2108: // 重定位中
                mHomeWarnText.setText(mContext.getString(R.string.fault_robot_relocalition_ing));
                break;
            case 2110: // 自检
                mHomeWarnText.setText(mContext.getString(R.string.fault_robot_self_checking));
                break;
            case 2109: // 重复清扫中
                mHomeWarnText.setText(mContext.getString(R.string.fault_robot_repeat_cleaning));
                break;
            case 2105:
                mHomeWarnText.setText("");
                mHomeWarnLayout.setVisibility(View.GONE);
                setStatusView(STATUS_CHARGE_FINISH);
                break;
            case 2102:
                mHomeWarnText.setText(mContext.getString(R.string.home_clean_ok_go_home));
                setStatusView(STATUS_RECHARGE);
                break;
            case 2100:  //异常中断归巢中
                mHomeWarnText.setText(mContext.getString(R.string.fault_broken_go_home));
                setStatusView(STATUS_RECHARGE);
                break;
            default:
                break;
        }
    }

    /**
     * 显示额外提示
     */
    private void showExtraTip(int extra) {
        // Extra tips of type 9: 1 is offline, 2 the area edit hint and 3 the wall edit hint, which
        // intoAreaEditView requests.
        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_tip));
        switch (extra) {
            case 1:
                mHomeWarnText.setText(mContext.getString(R.string.home_status_offline));
                break;
            case 2:
                mHomeWarnText.setText(mContext.getString(R.string.home_area_edit_tip));
                break;
            case 3:
                mHomeWarnText.setText(mContext.getString(R.string.home_wall_edit_tip));
                break;
            default:
                break;
        }
    }

    /**
     * 设置所有按钮可点击
     */
    private void setButtonEnable() {
        // Also resets the play button to start; refreshWorkMode sets it back to pause for running
        // states right after.
        setPlayButton(false);
        mChargeLayout.setClickable(true);
        mStandByLayout.setClickable(true);
        mConfigurationLayout.setClickable(true);
    }

    /**
     * 设置所有按钮不可点击
     */
    private void setButtonDisable() {
        // The play text and the find button are not touched here, so the clean button stays
        // clickable.
        mChargeLayout.setClickable(false);
        mStandByLayout.setClickable(false);
        mConfigurationLayout.setClickable(false);
    }

    /**
     * 设置回充按钮可点击
     */
    private void setChargeButton(boolean isWorking) {
        // isWorking is the charging flag: while charging, a return-home request is not offered.
        if (isWorking) {
            mChargeLayout.setClickable(false);
        } else {
            mChargeLayout.setClickable(true);
        }
    }

    /**
     * 设置清扫模式状态
     */
    private void setCleanModeStatus(int status) {
        // Shows the first selected entry other than twice in the toolbar icon, blue for 1 and grey
        // for 2. Twice is skipped because it can be selected alongside a real mode.
        for (ModeInfo info : mCleanModeList) {
            if (info.getTextResId() == R.string.home_mode_twice) {
                continue;
            }
            if (info.isEnable()) {
                switch (status) {
                    case 1:
                        mCleanModeImage.setImageResource(info.getEnableImageResId());
                        break;
                    case 2:
                        mCleanModeImage.setImageResource(info.getDisableImageResId());
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * 设置吸力模式状态
     */
    private void setPowerModeStatus(int status) {
        // Shows the selected power entry, blue for 1 and grey for 2; with nothing selected the
        // icon keeps its image.
        for (ModeInfo info : mPowerModeList) {
            if (info.isEnable()) {
                switch (status) {
                    case 1:
                        mPowerModeImage.setImageResource(info.getEnableImageResId());
                        break;
                    case 2:
                        mPowerModeImage.setImageResource(info.getDisableImageResId());
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * 设置水箱模式状态
     */
    private void setWaterModeStatus(int status) {
        // Even in a running state (1), the water icon stays grey when no water tank or mop is
        // fitted.
        for (ModeInfo info : mWaterModeList) {
            if (info.isEnable()) {
                switch (status) {
                    case 1:
                        if (mDustBoxType == 0 || mDustBoxType == 1 || mMopType == 0) {
                            mWaterModeImage.setImageResource(info.getDisableImageResId());
                        } else {
                            mWaterModeImage.setImageResource(info.getEnableImageResId());
                        }
                        break;
                    case 2:
                        mWaterModeImage.setImageResource(info.getDisableImageResId());
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * 设置充电状态
     */
    private void setChargeStatus(int status) {
        // Blue for 1 and grey for 2; only the offline states use grey here.
        switch (status) {
            case 1:
                mRechargeImage.setImageResource(R.drawable.ic_home_blue);
                break;
            case 2:
                mRechargeImage.setImageResource(R.drawable.ic_home_grey);
                break;
            default:
                break;
        }
    }

    /**
     * 设置状态显示
     */
    private void setStatusView(int statusValue) {
        // Stores the value so refreshPowerMode can apply it again. The standby icon is reset to on
        // first, and only STATUS_OFFLINE switches it off.
        mStatusValue = statusValue;
        mStandByImage.setImageResource(R.drawable.ic_standby_on);
        switch (statusValue) {
            // Connecting hides the battery and counters, greys every icon and hides the banner,
            // without forgetting the work status.
            case 0:
                mBatteryLayout.setVisibility(View.INVISIBLE);
                mStatusText.setText(mContext.getString(R.string.home_status_offline));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.white));
                setOnlineView(false);
                mHomeWarnLayout.setVisibility(View.GONE);
                mCleanInfoLayout.setVisibility(View.INVISIBLE);
                setChargeStatus(2);
                setCleanModeStatus(2);
                setPowerModeStatus(2);
                setWaterModeStatus(2);
                break;
            case 1:
                mStatusText.setText(mContext.getString(R.string.home_status_online));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.white));
                setOnlineView(true);
                mCleanInfoLayout.setVisibility(View.INVISIBLE);
                setCleanModeStatus(2);
                setPowerModeStatus(2);
                setWaterModeStatus(2);
                break;
            // The text is set only when it differs from the current text, so a running label is
            // not rewritten on every reply.
            case 2:
                String statusWorking = mContext.getString(R.string.home_status_working);
                if (!mStatusText.getText().toString().equals(statusWorking)) {
                    mStatusText.setText(statusWorking);
                }
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.white));
                setOnlineView(true);
                mCleanInfoLayout.setVisibility(View.VISIBLE);
                setCleanModeStatus(1);
                setPowerModeStatus(1);
                setWaterModeStatus(1);
                break;
            // Charging and charged look the same here.
            case 3:
                mStatusText.setText(mContext.getString(R.string.home_status_charging));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.white));
                setOnlineView(true);
                mCleanInfoLayout.setVisibility(View.INVISIBLE);
                setCleanModeStatus(2);
                setPowerModeStatus(2);
                setWaterModeStatus(2);
                break;
            case 4:
                mStatusText.setText(mContext.getString(R.string.home_status_charging));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.white));
                setOnlineView(true);
                mCleanInfoLayout.setVisibility(View.INVISIBLE);
                setCleanModeStatus(2);
                setPowerModeStatus(2);
                setWaterModeStatus(2);
                break;
            // Returning home shows the working text and the counters with blue icons.
            case 5:
                mStatusText.setText(mContext.getString(R.string.home_status_working));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.white));
                setOnlineView(true);
                mCleanInfoLayout.setVisibility(View.VISIBLE);
                setCleanModeStatus(1);
                setPowerModeStatus(1);
                setWaterModeStatus(1);
                break;
            case 6:
                mStandByImage.setImageResource(R.drawable.ic_standby_off);
                // Offline forgets the work status (-1 matches none of the states the handlers
                // test) and hides battery, counters and banner.
                mCurrentWorkStatus = -1;
                mBatteryLayout.setVisibility(View.INVISIBLE);
                mStatusText.setText(mContext.getString(R.string.home_status_offline));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.white));
                setOnlineView(false);
                mHomeWarnLayout.setVisibility(View.GONE);
                mCleanInfoLayout.setVisibility(View.INVISIBLE);
                setChargeStatus(2);
                setCleanModeStatus(2);
                setPowerModeStatus(2);
                setWaterModeStatus(2);
                break;
            case 7:
                mStatusText.setText(mContext.getString(R.string.home_status_charge_finish));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.white));
                setOnlineView(true);
                mCleanInfoLayout.setVisibility(View.INVISIBLE);
                setCleanModeStatus(2);
                setPowerModeStatus(2);
                setWaterModeStatus(2);
                break;
        }
    }

    /**
     * Levels 0 and 1 share the lowest image, and anything above 3 shows the full one, which also
     * covers the value 5 that the charging animation reaches.
     */
    private void setBatteryImage(int level) {
        switch (level) {
            case 0:
            case 1:
                mBatteryImage.setImageResource(R.drawable.ic_bat_lvl_1_white);
                break;

            case 2:
                mBatteryImage.setImageResource(R.drawable.ic_bat_lvl_2_white);
                break;

            case 3:
                mBatteryImage.setImageResource(R.drawable.ic_bat_lvl_3_white);
                break;

            default:
                mBatteryImage.setImageResource(R.drawable.ic_bat_lvl_4_white);
                break;
        }
    }

    /**
     * 电池充电动画
     */
    private void startBatteryAnimation() {
        // Already running: nothing changes, so repeated status replies while charging do not
        // restart the sweep.
        if (mBatteryAnimator != null && mBatteryAnimator.isRunning()) {
            return;
        }

        // Built once; an endless, linear sweep from 0 to 1 whose listener reads mBatteryLevel on
        // each frame.
        if (mBatteryAnimator == null) {
            mBatteryAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            mBatteryAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float percent = valueAnimator.getAnimatedFraction();
                    // Interpolates from the real level toward 4.5. With level 2 the rounded values
                    // run 2, 3, 4 and finally 5 (4.5 rounds up), and setBatteryImage shows 4 and 5
                    // the same way.
                    int level = Math.round(mBatteryLevel + percent * (4.5f - mBatteryLevel));
                    setBatteryImage(level);
                }
            });
            mBatteryAnimator.setInterpolator(new LinearInterpolator());
            mBatteryAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }

        // The duration shrinks as the level rises: level 2 gives 1500 ms per sweep and level 4
        // gives 500 ms. It is set on every start, so a level change between charging sessions
        // takes effect.
        mBatteryAnimator.setDuration((5 - mBatteryLevel) * 500);
        mBatteryAnimator.start();

        LogUtils.i("Robot/HomeFragmentNew", "startBatteryAnimation");
    }

    private void setCleanModeFlag(int cause) {
        // Marks the mode entry of the grid (0..7); explore (88) has none, and twice keeps its own.
        clearCleanModeFlag();
        if (cause >= 0 && cause < CLEAN_MODE_TWICE) {
            mCleanModeList.get(cause).setEnable(true);
        }
        mCleanModeAdapter.notifyDataSetChanged();
    }

    private void clearCleanModeFlag() {
        for (ModeInfo info : mCleanModeList) {
            if (info.getTextResId() == R.string.home_mode_twice) {
                // 保存用户设置的核对模式
                continue;
            }
            info.setEnable(false);
        }
    }

    private void setOnlineView(boolean isOnline) {
        // The find button works only while the robot is online.
        mFindImage.setClickable(isOnline);
    }

    /**
     * 清扫按钮
     */
    private void setPlayButton(boolean preState) {
        // While a clean runs the button pauses it; otherwise it starts one.
        mCleanText.setText(preState ? R.string.home_pause : R.string.home_clean);
    }

    /**
     * Sets the mode label under the mode icon, not the toolbar title.
     */
    private void setTitleText(String text) {
        mCleanModeText.setText(text);
    }

    private void setAddNewMapButtonGone() {
        mAddNewMapLayout.setVisibility(View.GONE);
    }

    private void setAddNewMapButtonVisibile() {
        mAddNewMapLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 判断是否需要地图数据
     */
    private boolean isNeedGetGlobalMapData() {
        // Map refresh is skipped while the last fault code is 2110 or 2108, the codes
        // showStatusTip labels as self-check and relocalization. Otherwise only the running states
        // 1, 7, 25, 20 and 36 qualify.
        if (mPreFaultCode == 2110 || mPreFaultCode == 2108) {
            return false;
        }
        return mCurrentWorkStatus == 1
                || mCurrentWorkStatus == 7
                || mCurrentWorkStatus == 25
                || mCurrentWorkStatus == 20
                || mCurrentWorkStatus == 36;
    }

    /**
     * Starts a repeating map request for the given type value. Any running poll is cancelled
     * first, so only one poll runs and the newest type wins.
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
                // The first request runs at once and the rest every 5 seconds on the Timer thread,
                // until cancelGetMapTimer runs. That happens on map arrival (4015), on a lidar
                // pull, on pause and on destroy.
                mGetMapTimer.schedule(mTask, 0, 5000);
            }
        } catch (IllegalStateException ie) {
            LogUtils.e(TAG, ie);
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }
    }

    /**
     * The Timer object is discarded, not only cancelled, because a cancelled java.util.Timer
     * rejects new tasks; getGlobalMapData therefore always builds a fresh one.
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

    private void getMapDelay(int i) {
        if (!(i == 0 || i == 2 || i == 4 || i == 9 || i == 31 || i == 37)) {
            mHandler.sendEmptyMessageDelayed(MSG_GET_MAP, GET_MAP_TIME_OUT);
        }
    }

    private void stopCleanTimer() {
        if (mCurrentWorkStatus == 1 || mCurrentWorkStatus == 4
                || mCurrentWorkStatus == 6 || mCurrentWorkStatus == 30
                || mCurrentWorkStatus == 31 || mCurrentWorkStatus == 7 || mCurrentWorkStatus == 9) {
            if (mStopCleanTimer == null) {
                mStopCleanTimer = new Timer();
            }
            if (mStopCleanTask == null) {
                mStopCleanTask = new TimerTask() {
                    @Override
                    public void run() {
                        stopClean(mActivity);
                    }
                };
                mStopCleanTimer.schedule(mStopCleanTask, 0, 1000);
            }
        } else {
            cancelStopCleanTimer();
        }
    }

    /**
     * As with the map timer, the cancelled Timer is dropped so the next use creates a new one.
     */
    private void cancelStopCleanTimer() {
        if (mStopCleanTimer != null) {
            mStopCleanTimer.cancel();
            mStopCleanTimer = null;
        }
        if (mStopCleanTask != null) {
            mStopCleanTask = null;
        }
    }

    /**
     * Collects the room ids whose clean type is 1 and passes them, with the plan id, to the map
     * view for the plan being displayed.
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

    //设置对对应房间的选择
    private void setRoomSelect(byte roomId, boolean select) {
        // Every room whose id matches has its flag changed. A missing plan info or an empty room
        // list ignores the tap.
        LogUtils.i("Robot/HomeFragmentNew", "setRoomSelect roomId : " + roomId + ", select : " + select);
        CleanPlanInfo eCleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (eCleanPlanInfo == null) {
            return;
        }
        List<CleanPlanInfo.CleanRoom> cleanRooms = eCleanPlanInfo.getCleanRoomList();
        if (cleanRooms == null || cleanRooms.isEmpty()) {
            return;
        }
        for (CleanPlanInfo.CleanRoom clean : cleanRooms) {
            if (clean.getRoomId() == roomId) {
                clean.setEnable(select);
            }
        }
    }

    /**
     * 时区同步处理
     */
    private void setTimeZone() {
        // On an error reply the device time is requested again, so the read repeats until it
        // succeeds. A missing field is logged and stops the sync.
        if (mResponse.getResult() != 0) {
            NativeCaller.UserGetDeviceTime();
            return;
        }
        try {
            mDeviceTime = mResponse.getInfo().get("deviceTime").getAsLong();
            mTimezone = mResponse.getInfo().get("deviceTimezone").getAsInt();
            syncTimeZone();
        } catch (Exception e) {
            LogUtils.e(TAG, "setTimeZone", e);
        }
    }

    /**
     * 同步时区
     */
    private void syncTimeZone() {
        // Both offsets are in seconds east of UTC, including daylight saving on the phone side: a
        // phone at UTC+8 gives 28800000 ms divided by 1000, which is 28800.
        int timezone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        Log.i(TAG, "syncTimeZone: --->>>> mobile timezone: " + timezone + " ,Device mTimezone: " + mTimezone);
        if (mTimezone == timezone) {
            return;
        }
        // Only a mismatch pushes the phone's clock and zone. The 3029 reply reads the time back,
        // and the second comparison then ends the loop.
        NativeCaller.UserSetDeviceTime((int) (System.currentTimeMillis() / 1000), timezone, true);
    }

    private void parseRecordInfo(JsonObject jsonObject) {
        LogUtils.i("Robot/HomeFragmentNew", "parseRecordInfo : " + jsonObject);
        // Nothing happens until onUpdateMapList has stored a non-empty list, which is why that
        // method requests the records itself.
        if (jsonObject == null || mMapList == null || mMapList.isEmpty()) {
            LogUtils.e("Robot/HomeFragmentNew", "parseRecordInfo info is null !");
            return;
        }

        List<HistoryInfo> allHistoryList = new ArrayList<>();
        try {
            JsonArray cleantask = jsonObject.getAsJsonArray("cleantask");
            if (cleantask != null) {
                for (JsonElement element : cleantask) {
                    JsonObject infoJsonObject = element.getAsJsonObject();
                    HistoryInfo historyInfo = new Gson().fromJson(infoJsonObject, HistoryInfo.class);
                    // Records with map id 0 are skipped; a record that fails to parse ends the
                    // loop, and the records collected so far are still used.
                    if (historyInfo.getMapId() == 0) {
                        continue;
                    }
                    allHistoryList.add(historyInfo);
                }
            }
        } catch (Exception e) {
            LogUtils.e("Robot/HomeFragmentNew", "query device clean info Exception : ", e);
        }

        if (allHistoryList.isEmpty()) {
            return;
        }

        // Each map takes the task id of the first record with the same map id. Maps without a
        // record keep their old task id.
        for (CleanPlanInfo.MapInfo mapInfo : mMapList) {
            int mapId = mapInfo.getMapHeadId();
            for (HistoryInfo historyInfo : allHistoryList) {
                if (mapId == historyInfo.getMapId()) {
                    mapInfo.setTaskId(historyInfo.getTaskId());
                    break;
                }
            }
        }

        LogUtils.i("Robot/HomeFragmentNew", "parseRecordInfo mMapList : " + mMapList);
    }

    /**
     * Chooses the save-map prompt text from map_type 1, 2 or 3. Unparseable JSON, a null response
     * and a missing map_type fall back to the generic text. A non-zero result or another map type
     * shows no prompt.
     */
    private void parsePushHasWaitingBeSavedInfo(String waitInfo) {
        if (waitInfo == null) {
            return;
        }

        Gson gson = new Gson();
        try {
            Response response = gson.fromJson(waitInfo, Response.class);
            if (response == null) {
                showSaveMapDialog(mContext.getString(R.string.clean_plan_save_new_map_summery));
                return;
            }

            if (response.getResult() == 0) {
                JsonObject jsonObject = response.getInfo();
                JsonElement mapType = jsonObject.get("map_type");
                if (mapType == null) {
                    showSaveMapDialog(mContext.getString(R.string.clean_plan_save_new_map_summery));
                    return;
                }

                int type = mapType.getAsInt();
                if (type == 1) {
                    showSaveMapDialog(mContext.getString(R.string.clean_plan_save_new_map_summery_1));
                } else if (type == 2) {
                    showSaveMapDialog(mContext.getString(R.string.clean_plan_save_new_map_summery_2));
                } else if (type == 3) {
                    showSaveMapDialog(mContext.getString(R.string.clean_plan_save_new_map_summery_3));
                }
            }
        } catch (Exception e) {
            showSaveMapDialog(mContext.getString(R.string.clean_plan_save_new_map_summery));
            Log.e("Robot/HomeFragmentNew", "parsePushHasWaitingBeSavedInfo: Exception: " + e.getMessage());
        }
    }




    /**
     * Applies an area or wall list reply to the map view, only while the app is in area mode (4)
     * or wall mode (5) and the result is 0.
     */
    private void doParseAreaInfo(boolean isVirwall) {
        LogUtils.i("Robot/HomeFragmentNew", "doParseAreaInfo -> mCurrentMode : " + mCurrentMode );
        if (mCurrentMode != 4 && mCurrentMode != 5) {
            return;
        }

        if (mResponse.getResult() != 0) {
            return;
        }

        mResponse.getInfo().get("map_head_id").getAsInt();
        // The plan id from the reply later decides the plan switch state in setPlanSwitch.
        mPlanId = mResponse.getInfo().get("clean_plan_id").getAsInt();

        int count = 0;
        if (isVirwall) {
            count = mResponse.getInfo().get("virwallcount").getAsInt();
        } else {
            count = mResponse.getInfo().get("areacount").getAsInt();
        }

        // A count of 0 clears the data with nulls. An empty list (dataArray.size() == 0 below)
        // does the same, yet still passes the count as received.
        if (count == 0) {
            mRobotMapApi.updateAreaData(isVirwall, count, null, null, null);
        } else {
            JsonArray dataArray = null;
            if (isVirwall) {
                dataArray = mResponse.getInfo().get("VirwallList").getAsJsonArray();
            } else {
                dataArray = mResponse.getInfo().get("AreaList").getAsJsonArray();
            }

            // Each entry becomes an id, a type and a flat float array of x,y pairs. For example,
            // Count 3 with points (1,2), (3,4), (5,6) gives [1, 2, 3, 4, 5, 6]. Entries with Count
            // 0 are skipped, so the vectors can hold fewer entries than count.
            if (dataArray.size() == 0) {
                mRobotMapApi.updateAreaData(isVirwall, count, null, null, null);
            } else {
                Vector<Integer> idVector = new Vector<>();
                Vector<Integer> typeVector = new Vector<>();
                Vector<float[]> posVector = new Vector<>();

                for (JsonElement element : dataArray) {
                    JsonObject dataObj = element.getAsJsonObject();
                    int id = dataObj.get("ID").getAsInt();
                    int type = dataObj.get("Type").getAsInt();
                    int pointCount = dataObj.get("Count").getAsInt();
                    if (pointCount == 0) {
                        continue;
                    }
                    JsonArray pointArray = dataObj.get("PointList").getAsJsonArray();

                    float[] floatArray = new float[pointCount * 2];
                    int pointIndex = 0;
                    for (JsonElement el : pointArray) {
                        JsonObject pointObj = el.getAsJsonObject();
                        float x = pointObj.get("PointX").getAsFloat();
                        floatArray[pointIndex++] = x;
                        float y = pointObj.get("PointY").getAsFloat();
                        floatArray[pointIndex++] = y;
                    }

                    idVector.add(id);
                    typeVector.add(type);
                    posVector.add(floatArray);
                }

                mRobotMapApi.updateAreaData(isVirwall, count, idVector, typeVector, posVector);
            }
        }

        LogUtils.i("Robot/HomeFragmentNew", "doParseAreaInfo mIsAuto : " + mIsAuto);
        // Only a save started with isAuto continues into cleaning.
        if (!mIsAuto) {
            return;
        }

        // Wall mode first restores the mode the user came from, so startClean sends that mode's
        // command rather than the wall one.
        if (mCurrentMode == 5) {
            mCurrentMode = mPreviousMode;
        }

        startClean(mContext);
    }

    /**
     * Sends the areas or walls drawn on the map to the device. mIsAuto is stored first because the
     * reply handlers, setAreaInfoResult and doParseAreaInfo, read it to decide whether to close
     * the editor and start cleaning.
     */
    private void saveAreaMap(boolean isAuto) {
        LogUtils.i("Robot/HomeFragmentNew", "saveAreaMap isAuto : " + isAuto);
        mIsAuto = isAuto;
        if (mRobotMapApi.getGlobalView() == null) {
            return;
        }

        //拖动编辑中（EVENT_DRAG）时不自动保存
        if (isAuto && mRobotMapApi.getEventMode() == 1) {
            LogUtils.i("Robot/HomeFragmentNew", "getEventMode is EVENT_DRAG");
            return;
        }

        // An automatic save in area mode with no areas drawn is refused with a toast, since an
        // area clean needs at least one area.
        if(isAuto && mCurrentMode == 4 && mRobotMapApi.getAreaNumber(false) == 0) {
            RobotToast.getInstance().show(mContext.getString(R.string.home_area_at_least));
            return;
        }

        Vector<float[]> wallArray = mRobotMapApi.getAreaData();//获取区域数据
        if (wallArray == null) {
            return;
        }

        LogUtils.w("Robot/HomeFragmentNew", "wallArray.size() : " + wallArray.size());
        // Each element is [id, type, pointCount, x0, y0, ...]. For two areas with 4 and 3 points,
        // totalCount is 7, data holds 14 floats, and the pairs are joined in list order while
        // count[] records how many belong to each area.
        if (wallArray.size() > 0) {
            int[] id = new int[wallArray.size()];
            int[] type = new int[wallArray.size()];
            int[] count = new int[wallArray.size()];
            int totalCount = 0;

            for (int i = 0; i < wallArray.size(); i++) {
                totalCount = totalCount + (int)wallArray.get(i)[2];
            }
            float[] data = new float[totalCount * 2];
            int dataIndex = 0;
            for (int i = 0; i < wallArray.size(); i++) {
                id[i] =  (int) wallArray.get(i)[0];
                type[i] = (int)wallArray.get(i)[1];
                count[i] = (int)wallArray.get(i)[2];
                for (int k = 0; k < count[i] * 2; ++k) {
                    data[dataIndex++] = wallArray.get(i)[3 + k]; // 给data数组赋值
                }
            }
            LogUtils.i("Robot/HomeFragmentNew", "saveAreaMap -> Area type  =" + Arrays.toString(type));
            LogUtils.i("Robot/HomeFragmentNew", "saveAreaMap -> Area data  =" + Arrays.toString(data));
            // The loading dialog closes on the 3501 or 3502 reply, or after the 10-second
            // MSG_TIME_OUT.
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            // Area mode sends the area command with the plan switch as delete mode; any other
            // mode, in practice wall mode, sends the wall command with 0.
            if (mCurrentMode == 4) {
                int deleteMode = 0;
                if (mPlanSwitch.isChecked()) {
                    deleteMode = 1;
                } else {
                    deleteMode = 0;
                }
                NativeCaller.DeviceSetMapIDAreaCleanInfo(mRobotMapApi.getMapHeadId(),deleteMode,type, id, count, data, wallArray.size());
            } else {
                NativeCaller.DeviceSetMapIDVirwallListInfo(mRobotMapApi.getMapHeadId(),0,type, id, count, data, wallArray.size());
            }
        } else {
            //地图没有区域
            if (isAuto && mCurrentMode == 4) {
                RobotToast.getInstance().show(mContext.getString(R.string.home_area_at_least));
            } else if (mCurrentMode == 5) {
                // With no walls drawn there is nothing to send; an automatic save then returns
                // straight to the previous mode and starts cleaning.
                if (mRobotMapApi.getAreaNumber(false) == 0 && isAuto) {
                    mCurrentMode = mPreviousMode;
                    startClean(mActivity);
                }
            }
        }
    }

    private void setAreaInfoResult() {
        // The result is read before posting, so the runnable uses this reply's value even if
        // mResponse changes afterwards.
        final int result = mResponse.getResult();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == 0) {
                    LogUtils.i("Robot/HomeFragmentNew", "setAreaInfoResult mIsAuto : " + mIsAuto);
                    // A manual save keeps the editor open; only an automatic one closes it.
                    if (!mIsAuto) {
                        return;
                    }

                    exitAreaEditView();
                } else {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_area_save_failed));
                }
            }
        });
    }

    /**
     * Sends the start command for mCurrentMode with params [device id, 1]. Wall mode (5) starts
     * like auto, with 3010. Codes without a case send nothing. This is also called from
     * NetMessage, so the UI changes in the refusal branches are posted to the UI thread.
     */
    private void startClean(Context context) {
        LogUtils.i("Robot/HomeFragmentNew", "startClean -> mCurrentMode = " + mCurrentMode + ", mCurrentWorkStatus = " + mCurrentWorkStatus);
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add("1");
        switch (mCurrentMode) {
            case 4://区域模式
                // Area mode with no areas drawn reopens the area editor and shows a toast instead
                // of starting.
                if (mRobotMapApi.getAreaNumber(false) == 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCleanModeFlag(4);
                            //设置play按钮
                            setPlayButton(false);
                            setTitleText(mContext.getString(R.string.home_mode_area));
                            intoAreaEditView();
                            setPlanSwitch(true);
                            mRobotMapApi.clearNavigationPose();
                            RobotToast.getInstance().show(mContext.getString(R.string.home_area_at_least));
                        }
                    });
                    return;
                }
                NativeCallerImpl.getInstance().invokeNative(context, 3009, list);
                break;
            case 6://指哪扫模式
                // Spot mode needs a target. A null pose, or a coordinate of 1100 (the value
                // stopClean sends to clear it), reopens the spot editor with a toast.
                float[] point = mRobotMapApi.userGetSettingNavigationPose();
                if (point == null) {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_toast_set_point));
                    return;
                }
                //坐标为1100时表示未设置目标点
                if (point[0] == 1100 || point[1] == 1100) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCleanModeFlag(6);
                            //设置play按钮
                            setPlayButton(false);
                            setStatusView(STATUS_ONLINE);

                            setTitleText(mContext.getString(R.string.home_mode_spot));
                            intoSpotEditView();
                            RobotToast.getInstance().show(mContext.getString(R.string.home_toast_set_point));
                        }
                    });
                    return;
                }
                // Spot uses its own list: map head id, 1, x, y, 0, sent as command 3503 without
                // the device id.
                List<String> listMap = NativeCallerImpl.getInstance().getListParams();
                listMap.add(mRobotMapApi.getMapHeadId() + "");
                listMap.add("1");
                listMap.add(point[0] + "");
                listMap.add(point[1] + "");
                listMap.add("0");
                NativeCallerImpl.getInstance().invokeNative(context, 3503, listMap);
                break;
            case 1:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, list);
                break;
            case 2:
                NativeCallerImpl.getInstance().invokeNative(context, 3043, list);
                break;
            case 3:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, list);
                break;
            case 0://自动清扫模式
            case 5://虚拟墙模式
                NativeCallerImpl.getInstance().invokeNative(context, 3010, list);
                break;
            case 88:
                NativeCallerImpl.getInstance().invokeNative(context, 3046, list);
                break;
            default:
                break;
        }
    }

    private void startAreaClean() {
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add("1");
        NativeCallerImpl.getInstance().invokeNative(mContext, 3009, list);
    }

    private void startAutoClean() {
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add("1");
        NativeCallerImpl.getInstance().invokeNative(mContext, 3010, list);
    }

    //按当前模式下发参数为3的清扫指令
    private void pauseFakeClean(Context context) {
        // Used when the robot must halt while the user edits areas or walls (clickAreaCleanButton
        // and clickWallCleanButton). Modes 2, 5 and 0, and unknown modes, use the auto command.
        LogUtils.i("Robot/HomeFragmentNew", "pauseFakeClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add("3");
        switch (mCurrentMode) {
            case 1:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, list);
                break;
            case 3:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, list);
                break;
            case 88:
                NativeCallerImpl.getInstance().invokeNative(context, 3046, list);
                break;
            case 4://区域模式
                NativeCallerImpl.getInstance().invokeNative(context, 3009, list);
                break;
            case 6://指哪扫模式
                float[] point = mRobotMapApi.userGetSettingNavigationPose();
                if (point == null) {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_toast_set_point));
                    return;
                }
                List<String> listMap = NativeCallerImpl.getInstance().getListParams();
                listMap.add(mRobotMapApi.getMapHeadId() + "");
                listMap.add("3");
                listMap.add(point[0] + "");
                listMap.add(point[1] + "");
                listMap.add("0");
                NativeCallerImpl.getInstance().invokeNative(context, 3503, list);
                break;
            case 2:
            case 5://虚拟墙模式
            case 0://自动清扫模式
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, list);
                break;
        }
    }

    /**
     * Uses the same command per mode as startClean, with value 2. Mode 2 has no case here and
     * takes the default command 3010.
     */
    private void pauseClean(Context context) {
        LogUtils.i("Robot/HomeFragmentNew", "pauseClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        List<String> values = NativeCallerImpl.getInstance().getListParams();
        values.add(AppCache.did + "");
        values.add("2");

        switch (mCurrentMode) {
            case 0:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, values);
                break;
            case 1:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, values);
                break;
            case 3:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, values);
                break;
            case 4:
                NativeCallerImpl.getInstance().invokeNative(context, 3009, values);
                break;
            // Spot pause resends the current target with value 2, so a missing target stops the
            // pause with a toast.
            case 6:
                float[] coor = mRobotMapApi.userGetSettingNavigationPose();
                if (coor == null) {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_toast_set_point));
                    return;
                }
                List<String> spotParams = NativeCallerImpl.getInstance().getListParams();
                //map
                spotParams.add(mRobotMapApi.getMapHeadId() + "");
                spotParams.add("2");
                //x
                spotParams.add(coor[0] + "");
                //y
                spotParams.add(coor[1] + "");
                spotParams.add(0 + "");
                NativeCallerImpl.getInstance().invokeNative(context, 3503, spotParams);
                break;
            case 88:
                NativeCallerImpl.getInstance().invokeNative(context, 3046, values);
                break;
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, values);
                break;
        }
    }

    /**
     * Sends value 0 with the mode's command. Callers include the stop-clean timer, the
     * confirmation dialogs and NetMessage's 3520 case.
     */
    public void stopClean(Context context) {
        LogUtils.i("Robot/HomeFragmentNew", "stopClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus );
        List<String> values = NativeCallerImpl.getInstance().getListParams();
        values.add(AppCache.did + "");
        values.add("0");

        switch (mCurrentMode) {
            case 0:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, values);
                break;
            case 1:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, values);
                break;
            case 2:
                NativeCallerImpl.getInstance().invokeNative(context, 3043, values);
                break;
            case 3:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, values);
                break;
            case 4:
                NativeCallerImpl.getInstance().invokeNative(context, 3009, values);
                break;
            // Spot stop clears the target by sending 1100.0 for both coordinates, the same marker
            // startClean treats as no target.
            case 6:
                List<String> spotParams = NativeCallerImpl.getInstance().getListParams();
                //map
                spotParams.add(mRobotMapApi.getMapHeadId() + "");
                spotParams.add("0");
                //x
                spotParams.add("1100.0");
                //y
                spotParams.add("1100.0");
                spotParams.add(0 + "");
                NativeCallerImpl.getInstance().invokeNative(context, 3503, spotParams);
                break;
            case 88:
                NativeCallerImpl.getInstance().invokeNative(context, 3046, values);
                break;
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, values);
                break;
        }
    }

    private void setTargetModeRoomClean(Context context, int cleanType, int ctrlValue) {
        if (context instanceof Activity) {

            showTimeOutLoadingDialog();
        }
        CleanPlanInfo mCleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (mCleanPlanInfo == null) {
            NativeCaller.DeviceTargetModeRoomClean(cleanType, ctrlValue, 0, new byte[]{} );
            return;
        }

        int mapCnt = 0;
        byte[] data = null;
        List<CleanPlanInfo.CleanRoom> mCleanRooms = mCleanPlanInfo.getCleanRoomList();
        List<Byte> mCleanRoomsById = new ArrayList<>();
        for (int i = 0; i < mCleanRooms.size(); i++) {
            CleanPlanInfo.CleanRoom mCleanRoom = mCleanRooms.get(i);
            if (mCleanRoom.getEnable()) {
                mCleanRoomsById.add(mCleanRoom.getRoomId());
            }
        }

        byte[] roomArray = new byte[mCleanRoomsById.size()];
        for (int i = 0; i < roomArray.length; i++) {
            roomArray[i] = mCleanRoomsById.get(i);
        }
        mapCnt = roomArray.length;
        data = roomArray;


        LogUtils.i("Robot/HomeFragmentNew", "setTargetModeRoomClean -> cleanType : " +  cleanType + ", ctrlValue : " + ctrlValue + ", data " + Arrays.toString(data) );
        NativeCaller.DeviceTargetModeRoomClean(cleanType, ctrlValue, mapCnt, data );
    }


    private boolean addNavigationPose(List<String> values) {
        if (values == null) {
            return false;
        }
        if (mRobotMapApi.getGlobalView() == null) {
            values.add(0 + "");
            values.add(0 + "");
        } else {
            float[] coor = mRobotMapApi.userGetSettingNavigationPose();
            if (coor == null) {
                RobotToast.getInstance().show(mContext.getString(R.string.home_toast_set_point));
                return false;
            }
            LogUtils.i("Robot/HomeFragmentNew", "addNavigationPose -> x : " + coor[0] + ", y : " + coor[1]);
            values.add("" + coor[0]);
            values.add("" + coor[1]);
        }

        return true;
    }

    /**
     * isCharge becomes the text true or false in the second parameter of 3008.
     * showBackChargeDialog passes false to cancel a return already in progress.
     */
    private void clickBackCharge(boolean isCharge) {
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add(isCharge + "");
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3008, list);
    }

    /**
     * 设置清扫模式
     */
    private void setCleanPreference(int type) {
        // Sends a power value (0 to 3) or a water value (10 to 13) as [1, type] through 3044.
        LogUtils.i(TAG, "setCleanPreference -> type : " + type + ", mPowerPreference : " + mPowerPreference + ", mWaterPreference : " + mWaterPreference);
        // Turbo together with twice cleaning is refused. Only the power value 3 can trigger this,
        // since water positions arrive as 10 to 13.
        if (type == 3 && mCleanModeList.get(8).isEnable()) {
            showNotCompatibleDialog();
            return;
        }
        mCleanPreference = 1;
        ArrayList params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + mCleanPreference);
        params.add("" + type);
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3044, params);
    }

    /**
     * Sends [2, 1] or [2, 0] through 3044. The twice entry in the grid changes only when a later
     * status reply reports repeatClean.
     */
    private void setTwiceEnable(boolean enable) {
        mCleanPreference = 2;
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add("2");
        if (enable) {
            list.add("1");
        } else {
            list.add("0");
        }

        NativeCallerImpl.getInstance().invokeNative(mActivity, 3044, list);
    }

    /**
     * 找一找我
     */
    private void seekLocation() {
        // Only the device id is sent; onClick recentres the map after this call.
        ArrayList params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + AppCache.did);
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3040, params);
    }

    /**
     * Starts the robot switch. The 2024 reply continues it in NetMessage because the caller sets
     * mIsChangeRobot.
     */
    private void setDefaultDevice(int devid) {
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add(devid + "");
        NativeCallerImpl.getInstance().invokeNative(mContext, 2024, params);
    }

    /**
     * 清扫/暂停/继续按钮点击
     */
    private void clickCleanButton() {
        // Chooses start, pause, stop or end-task from mCurrentMode and the last work status.
        // Unknown statuses fall back to the button label. Modes outside the listed six, spiral (2)
        // and explore (88), start only from status 23 and stop otherwise.
        Log.i("Robot/HomeFragmentNew", "clickCleanButton: " + mCurrentMode + " ,mCurrentWorkStatus " + mCurrentWorkStatus);
        if (mCurrentMode == 0 || mCurrentMode == 5 || mCurrentMode == 6
                || mCurrentMode == 3 || mCurrentMode == 1
                || mCurrentMode == 4) {
            // Idle and paused states start. Status 6 (spot running) stops instead of pausing.
            // Running states pause. The interrupted states 11, 33 and 39 ask before ending the
            // task.
            if (mCurrentWorkStatus == 0 || mCurrentWorkStatus == 14
                    || mCurrentWorkStatus == 35
                    || mCurrentWorkStatus == 4
                    || mCurrentWorkStatus == 9
                    || mCurrentWorkStatus == 27
                    || mCurrentWorkStatus == 31) {
                startClean(mActivity);//开始清扫
            } else if (mCurrentWorkStatus == 6) {
                stopClean(mActivity);//停止清扫
            } else if (mCurrentWorkStatus == 1
                    || mCurrentWorkStatus == 7
                    || mCurrentWorkStatus == 36
                    || mCurrentWorkStatus == 30
                    || mCurrentWorkStatus == 25) {//工作中的暂停
                pauseClean(mActivity);
            } else if (mCurrentWorkStatus == 11
                    || mCurrentWorkStatus == 33
                    || mCurrentWorkStatus == 39) {
                showEndTaskDialog();
            } else {
                if (TextUtils.equals(mCleanText.getText().toString(), mContext.getString(R.string.home_clean))) {
                    startClean(mActivity);//开始清扫
                } else {
                    stopClean(mActivity);//停止清扫
                }
            }
        } else {
            if (mCurrentWorkStatus == 23) {
                startClean(mActivity);//开始清扫
            } else {
                stopClean(mActivity);//停止清扫
            }
        }

        // Runs after the command, so the first tap both starts the robot and removes the
        // first-clean hint, and its flag is saved so the hint never returns.
        int firstClean = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "firstClean", 0);
        if (firstClean == 0) {
            SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "firstClean", 1);
            mRobotMapApi.setBackground(null);
            mRobotMapApi.reLocation();
            mChargeLayout.setVisibility(View.VISIBLE);
            mConfigurationLayout.setVisibility(View.VISIBLE);
            mFirstCleanLayout.setVisibility(View.GONE);
            ((ActivityMain) mActivity).setFistClean(false);
        }
    }

    //点击启动清扫按钮的处理(实际下发指令见方法startClean())
    private void clickCleanButton2() {
        //模式0、1、3、4、5、6时按工作状态处理
        if (mCurrentMode == 0 || mCurrentMode == 5 || mCurrentMode == 6 || mCurrentMode == 3 || mCurrentMode == 1 || mCurrentMode == 4) {
            if (mCurrentWorkStatus == 0 || mCurrentWorkStatus == 14 || mCurrentWorkStatus == 35 || mCurrentWorkStatus == 4
                    || mCurrentWorkStatus == 9 || mCurrentWorkStatus == 27 || mCurrentWorkStatus == 31) {
                //开始清扫
                startClean(mActivity);
            } else if (mCurrentWorkStatus == 6) {
                //停止清扫
                stopClean(mActivity);
            } else if (mCurrentWorkStatus == 1 || mCurrentWorkStatus == 7 || mCurrentWorkStatus == 36 || mCurrentWorkStatus == 30 || mCurrentWorkStatus == 25) {
                //点击暂停清扫按钮
                pauseClean(mActivity);
            } else if (mCurrentWorkStatus == 11 || mCurrentWorkStatus == 33 || mCurrentWorkStatus == 39) {
                //清扫结束弹框
                showEndTaskDialog();
            } else {
                //按按钮文字开始或停止清扫
                if (TextUtils.equals(mCleanText.getText().toString(), mContext.getString(R.string.home_clean))) {
                    startClean(mActivity);
                } else {
                    stopClean(mActivity);
                }
            }
        } else {//其他模式按按钮文字开始或停止清扫
            if (TextUtils.equals(mCleanText.getText().toString(), mContext.getString(R.string.home_clean))) {
                startClean(mActivity);
            } else {
                stopClean(mActivity);
            }
        }
    }


    /**
     * 点击清扫方式
     */
    private void clickCleanMode(int i) {
        // Grid position equals the CLEAN_MODE_* index. Without a network the dialog closes with a
        // toast and nothing is sent.
        if (!NativeCaller.NetConnctStatus()) {
            dismissCleanModeDialog();
            RobotToast.getInstance().show(mContext.getString(R.string.fault_check_net_available));
            return;
        }
        // Twice is a flag on top of the mode, so it is handled without changing mCurrentMode.
        if (i == 8) {
            // 核对清扫
            clickTwiceButton();
        } else {
            dismissCleanModeDialog();
            // Manual control stops the current clean, resets to auto and asks the device for
            // manual control. The loading dialog stays until the status reply for work mode 2
            // opens the manual screen, or until the 10-second timeout.
            if (i == 7) {
                // 手动控制
                stopClean(mContext);
                resetCleanMode();
                setCleanModeFlag(0);
                showLoadingDialog();
                mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                NativeCaller.DeviceManualCtrl(AppCache.did, 10);
            } else {
                // Picking the mode already in effect does nothing.
                if (mCurrentMode == i) {
                    return;
                }
                // Leaving wall editing saves the walls without continuing into a clean.
                if (mCurrentMode == 5) {
                    saveAreaMap(false);
                }
                switch (i) {
                    // Auto switches locally: mode 0 and an unknown work status, followed by a
                    // stop, so the next status shows auto idle.
                    case 0:
                        mCurrentMode = 0;
                        mCurrentWorkStatus = -1;
                        stopClean(mActivity);
                        break;
                    // Edge, spiral, scrubbing and explore ask the device to enter the mode's idle
                    // state and wait; the status reply switches mCurrentMode through
                    // refreshWorkMode.
                    case 1:
                        showTimeOutLoadingDialog();
                        NativeCaller.DeviceGetIntoModeIdle(5);
                        break;
                    case 2:
                        showTimeOutLoadingDialog();
                        NativeCaller.DeviceGetIntoModeIdle(4);
                        break;
                    case 3:
                        showTimeOutLoadingDialog();
                        NativeCaller.DeviceGetIntoModeIdle(7);
                        break;
                    case 4://区域清扫
                        setAddNewMapButtonGone();
                        clickAreaCleanButton();
                        break;
                    case 5:
                        setAddNewMapButtonGone();
                        clickWallCleanButton();
                        break;
                    case 6://点扫模式
                        clickSpotCleanButton();
                        break;
                    case 88:
                        showTimeOutLoadingDialog();
                        NativeCaller.DeviceGetIntoModeIdle(8);
                        break;

                }
            }
        }
    }


    /**
     * 点击核对清扫按钮
     */
    private void clickTwiceButton() {
        // Turning twice off always goes through. Turning it on is refused while turbo (power index
        // 3) is selected or the mode is auto, and otherwise asks for confirmation first.
        if (mCleanModeList.get(8).isEnable()) {
            dismissCleanModeDialog();
            setTwiceEnable(false);
        } else {
            if (mPowerModeList.get(3).isEnable() || mCurrentMode == 0) {
                dismissCleanModeDialog();
                showNotCompatibleDialog();
            } else {
                showTwiceTipDialog();
            }
        }
    }


    private void startManualControl() {
        // Closes the loading dialog opened by the manual mode request before the manual screen
        // appears.
        dismissLoadingDialog();
        Intent intent = new Intent(mActivity, ActivityManualControl.class);
        startActivity(intent);
    }

    private void clickAreaCleanButton() {
        //判断是否设置记忆地图
        if (SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "historyMapEnable", 1) == 0) {
            Toast.makeText(mContext, mContext.getString(R.string.home_enable_memory_map_tip), Toast.LENGTH_LONG).show();
            return;
        }
        //判断是否可以进行区域清扫
        if (mAreaCleanFlag != 1) {
            showMapSaveTipDialog();
            return;
        }
        //赋默认值
        mPlanId = 0;
        //区域模式
        mCurrentMode = 4;
        // Status 30 (area running) is halted with the value-3 command. Status 31 or 35 (area
        // paused or idle) already has the map data, so the editor opens at once. Any other state
        // is stopped.
        if (mCurrentWorkStatus == 30) {
            pauseFakeClean(mContext);
        } else if (mCurrentWorkStatus == 31 || mCurrentWorkStatus == 35) {
            intoAreaEditView();
            return;
        } else {
            stopClean(mContext);
        }
        //重置工作状态
        mCurrentWorkStatus = -1;
        // mCurrentWorkStatus of -1 marks the status as unknown until the next reply, so taps in
        // between match no state.
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
        showLoadingDialog();
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        // The area editor opens when the status reply for area idle arrives; the loading dialog
        // covers the wait for map data.
        getGlobalMapData(31231);
    }

    private void clickWallCleanButton() {
        // Entry point for wall editing. Idle states are handled in isIdleWall. Charging is refused
        // with a toast, and a missing map shows a no-map toast.
        LogUtils.i("Robot/HomeFragmentNew", "clickWallCleanButton -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        if (isIdleWall()) {
            return;
        }
        //充电中时提示
        if (mChargeStatus == 1) {
            Toast.makeText(mContext, mContext.getString(R.string.home_wall_auto_clean_tip), Toast.LENGTH_LONG).show();
            return;
        }
        //地图未初始化时提示没有地图
        if (null != mRobotMapApi && !mRobotMapApi.isMapInitialized()) {
            Toast.makeText(mContext, mContext.getString(R.string.home_no_map), Toast.LENGTH_LONG).show();
        } else if (mCurrentWorkStatus == 0) {
            Toast.makeText(mContext, mContext.getString(R.string.home_wall_auto_clean_tip), Toast.LENGTH_LONG).show();
        } else if (mCurrentWorkStatus == 1 || mCurrentWorkStatus == 25 || mCurrentWorkStatus == 36 || mCurrentWorkStatus == 30 || mCurrentWorkStatus == 7) {
            // Running states are halted with the value-3 command, and wall mode begins while
            // remembering the previous mode, so an automatic save can resume it.
            pauseFakeClean(mActivity);
            //进入虚拟墙模式
            mPreviousMode = mCurrentMode;
            mCurrentMode = 5;
            mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
            // Each entry installs four map listeners: they save after a wall is deleted and warn
            // when a wall covers the robot, the dock or the spot.
            setDeleteVWallRectListener();
            setRobotPoseDetectListener();
            setChargeBaseDetectListener();
            setSpotDetectListener();
        } else if (mCurrentWorkStatus == 4 || mCurrentWorkStatus == 27 || mCurrentWorkStatus == 37 || mCurrentWorkStatus == 31 || mCurrentWorkStatus == 9) {
            //进入虚拟墙模式
            mPreviousMode = mCurrentMode;
            // Paused states enter wall editing directly, with no command, because the robot is
            // already halted.
            mCurrentMode = 5;
            setCleanModeFlag(mCurrentMode);
            intoAreaEditView();
            setDeleteVWallRectListener();
            setRobotPoseDetectListener();
            setChargeBaseDetectListener();
            setSpotDetectListener();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.home_wall_not_other_mode), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true whenever the status is an idle state, even when it refuses, so
     * clickWallCleanButton stops there. Memory maps must be enabled and a saved map present.
     */
    private boolean isIdleWall() {
        if (mCurrentWorkStatus == 0
                || mCurrentWorkStatus == 14
                || mCurrentWorkStatus == 35
                || mCurrentWorkStatus == 29
                || mCurrentWorkStatus == 40) {
            LogUtils.i("Robot/HomeFragmentNew", "into Idle Wall !");
            //判断是否设置记忆地图
            if (SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "historyMapEnable", 1) == 0) {
                Toast.makeText(mContext, mContext.getString(R.string.home_enable_memory_map_tip), Toast.LENGTH_LONG).show();
                return true;
            }
            //判断是否可以进行区域清扫/虚拟墙
            if (mAreaCleanFlag != 1) {
                showMapSaveTipDialog();
                return true;
            }
            // Status 0 (idle) and statuses 29 or 40 need map data first, so a loading dialog and a
            // map poll precede editing.
            if (mCurrentWorkStatus == 0) {
                showLoadingDialog();
                mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                getGlobalMapData(31999);
                //进入虚拟墙模式
                mPreviousMode = mCurrentMode;
                mCurrentMode = 5;
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                setDeleteVWallRectListener();
                setRobotPoseDetectListener();
                setChargeBaseDetectListener();
                setSpotDetectListener();
                setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                setCleanModeFlag(mCurrentMode);
                intoAreaEditView();
            } else if (mCurrentWorkStatus == 14) {
                // Status 14 reuses the map it already has and opens the editor without a poll.
                mPreviousMode = mCurrentMode;
                mCurrentMode = 5;
                setDeleteVWallRectListener();
                setRobotPoseDetectListener();
                setChargeBaseDetectListener();
                setSpotDetectListener();
                setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                setCleanModeFlag(mCurrentMode);
                intoAreaEditView();
            } else if (mCurrentWorkStatus == 35) {
                // Status 35 has the area editor open, so its areas are saved (without continuing)
                // before the switch to walls.
                saveAreaMap(false);
                mPreviousMode = mCurrentMode;
                mCurrentMode = 5;
                setDeleteVWallRectListener();
                setRobotPoseDetectListener();
                setChargeBaseDetectListener();
                setSpotDetectListener();
                setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                setCleanModeFlag(mCurrentMode);
                intoAreaEditView();
            } else if (mCurrentWorkStatus == 29
                    || mCurrentWorkStatus == 40) {
                showLoadingDialog();
                mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                getGlobalMapData(31999);
                //进入虚拟墙模式
                mPreviousMode = mCurrentMode;
                mCurrentMode = 5;
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                setDeleteVWallRectListener();
                setRobotPoseDetectListener();
                setChargeBaseDetectListener();
                setSpotDetectListener();
                setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                setCleanModeFlag(mCurrentMode);
                intoAreaEditView();
            }
            // Handled here even when no branch matched, so the caller does nothing further.
            return true;
        }
        return false;
    }

    private void clickSpotCleanButton() {
        //判断是否设置记忆地图
        if (SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "historyMapEnable", 1) == 0) {
            Toast.makeText(mContext, mContext.getString(R.string.home_enable_memory_map_tip), Toast.LENGTH_LONG).show();
            return;
        }

        //判断是否可以进行指哪扫
        if (mAreaCleanFlag != 1) {
            showMapSaveTipDialog();
            return;
        }
        // Status 14 (idle after navigation) opens the spot editor directly with the map already
        // loaded.
        if (mCurrentWorkStatus == 14) {
            mCurrentMode = 6;
            setCleanModeFlag(mCurrentMode);

            setPlayButton(false);
            setStatusView(STATUS_ONLINE);
            setTitleText(mContext.getString(R.string.home_mode_spot));
            intoSpotEditView();
            return;
        }
        // Any other non-idle state is stopped first; then spot mode waits for map data with a
        // loading dialog.
        if (mCurrentWorkStatus != 0) {
            stopClean(mContext);
        }
        mCurrentMode = 6;
        showLoadingDialog();
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        getGlobalMapData(31487);
        //设置判断spot区域是否重合的回调
        setSpotDetectListener();
    }

    private void clickAddAreaButton() {
        LogUtils.i("Robot/HomeFragmentNew", "clickAddAreaButton mCurrentMode : " + mCurrentMode);
        // Ignored while a drag is in progress (event mode 1), so an area is not added under the
        // user's finger.
        if (mRobotMapApi.getEventMode() == 1) {
            return;
        }
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);
        if (mCurrentMode == 4) {
            int areaNumber = mRobotMapApi.addCleanArea(false);
            // The toast shows once the returned count has reached 10.
            if (areaNumber >= 10) {
                RobotToast.getInstance().show(mContext.getString(R.string.home_area_num_limited));
            }
        } else {
            int vwallNumber = mRobotMapApi.addWallArea(true, 1);
            if (vwallNumber >= 10) {
                RobotToast.getInstance().show(mContext.getString(R.string.home_wall_num_limited));
            }
        }
    }

    private void setDeleteVWallRectListener() {
        mRobotMapApi.setDeleteVWallRectListener(new GlobalView.DeleteVWallRectListener() {
            @Override
            public void deleteVWallRect(int rectId) {
                // Deleting a wall saves the rest immediately, without continuing into a clean.
                saveAreaMap(false);
            }
        });
    }

    private void setRobotPoseDetectListener() {
        // The map view calls these from its own code path, so each toast is posted to the UI
        // thread.
        mRobotMapApi.setRobotPoseDetectListener(new GlobalView.RobotPoseDetectListener() {
            @Override
            public void robotPoseDetect() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_wall_cover_point));
                    }
                });
            }
        });
    }

    private void setSpotDetectListener() {
        mRobotMapApi.setSpotDetectListener(new GlobalView.SpotDetectListener() {
            @Override
            public void spotDetect() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_wall_cover_spot));
                    }
                });
            }
        });
    }

    private void setChargeBaseDetectListener() {
        mRobotMapApi.setChargeBaseDetectListener(new GlobalView.ChargeBaseDetectListener() {
            @Override
            public void chargeBaseDetect() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_wall_cover_charge_base));
                    }
                });
            }
        });
    }

    /**
     * Makes the map editable for the current mode. Area (4) and wall (5) each set their add icon,
     * label, grid flag and edit tip: handleWarn(9, 2) for areas and (9, 3) for walls. Other modes
     * only become editable.
     */
    private void intoAreaEditView() {
        mAddAreaLayout.setVisibility(View.GONE);
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);
        if (mCurrentMode == 4) {
            mAddAreaImage.setImageResource(R.drawable.ic_areaclean_add);
            setTitleText(mContext.getString(R.string.home_mode_area));
            setCleanModeFlag(mCurrentMode);
            handleWarn(9, 2);
        } else if (mCurrentMode == 5) {
            mAddAreaImage.setImageResource(R.drawable.ic_wall_add);
            setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
            setCleanModeFlag(mCurrentMode);
            handleWarn(9, 3);
        }
    }

    /**
     * Editable for placing a spot target; handleWarn(9, 0) removes any area or wall tip.
     */
    private void intoSpotEditView() {
        mAddAreaLayout.setVisibility(View.GONE);
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);
        handleWarn(9, 0);
    }

    /**
     * Ends editing and removes any area or wall tip; drawn marks stay until clearAreaAndSpot.
     */
    private void exitAreaEditView() {
        mAddAreaLayout.setVisibility(View.GONE);
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
        handleWarn(9, 0);
    }

    //规划清扫、拖地开关设置
    private void setPlanSwitch(boolean flag) {
        // The switch stays hidden in every branch. flag only sets its enabled look and listener,
        // and mPlanId of 1 checks it, which saveAreaMap turns into delete mode 1. Without a water
        // tank or mop it is only hidden.
        if (mDustBoxType == 0 || mDustBoxType == 1 || mMopType == 0) {
            mPlanSwitch.setVisibility(View.GONE);
            return;
        }
        if (flag) {
            mPlanSwitch.setVisibility(View.GONE);
            mPlanSwitch.setAlpha(1f);
            mPlanSwitch.setEnabled(true);
            mPlanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_mode_scrubbing_mode));
                    } else {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_mode_cleaning_mode));
                    }
                    mPlanSwitchIsChange = true;
                }
            });
        } else {
            mPlanSwitch.setVisibility(View.GONE);
            mPlanSwitch.setAlpha(0.5f);
            mPlanSwitch.setEnabled(false);
            mPlanSwitch.setOnCheckedChangeListener(null);
        }
        if (mPlanId == 1) {
            mPlanSwitch.setChecked(true);
        } else {
            mPlanSwitch.setChecked(false);
        }
    }

    private void resetCleanMode() {
        // Back to auto with the map out of edit mode and every area and spot mark removed.
        LogUtils.i("Robot/HomeFragmentNew", "resetCleanMode");
        mCurrentMode = 0;
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
        clearAreaAndSpot();
    }

    private void clearAreaAndSpot() {
        mRobotMapApi.clearAreaMap();
        mRobotMapApi.clearNavigationPose();
    }

    // Work status codes in which the robot is not counted as working
    private boolean isWorkingMode() {
        // Everything not listed counts as working, including the unknown -1, so
        // startCleanPlanActivity sends a stop in that case too.
        if (mCurrentWorkStatus == 0
                || mCurrentWorkStatus == 14
                || mCurrentWorkStatus == 35
                || mCurrentWorkStatus == 4
                || mCurrentWorkStatus == 9
                || mCurrentWorkStatus == 27
                || mCurrentWorkStatus == 31
                || mCurrentWorkStatus == 37
                || mCurrentWorkStatus == 46) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isRoomEnableMode() {
        // Rooms on the map can be edited only in idle (0) or in the auto, edge and scrubbing pause
        // states (4, 27, 37).
        if (mCurrentWorkStatus == 0
                || mCurrentWorkStatus == 4
                || mCurrentWorkStatus == 27
                || mCurrentWorkStatus == 37) {
            return true;
        } else {
            return false;
        }
    }


    private boolean isChangeMapAndStopRobot() {
        // The running states of auto, navigation, edge, scrubbing and area. Changing map or plan
        // in these needs a confirmation that also stops the robot.
        return mCurrentWorkStatus == 1
                || mCurrentWorkStatus == 25
                || mCurrentWorkStatus == 36
                || mCurrentWorkStatus == 30
                || mCurrentWorkStatus == 7;
    }

    /**
     * 显示吸力模式弹框
     */
    private void showPowerModeDialog() {
        // Built once and reused; each call refreshes the adapter so the selected entry matches the
        // last status. The onTouchEvent override closes the dialog on taps the grid does not
        // consume.
        if (mPowerModeDialog == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_power_mode, null);
            GridView gridView = view.findViewById(R.id.dialog_power_mode_grid_view);
            gridView.setNumColumns(4);
            gridView.setAdapter(mPowerModeAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mPowerModeDialog != null && !mActivity.isFinishing()) {
                        mPowerModeDialog.dismiss();
                    }
                    // Position equals the power value 0 to 3 sent through setCleanPreference.
                    setCleanPreference(position);
                }
            });

            mPowerModeDialog = new Dialog(mActivity, R.style.AlertDialogStyle) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    dismiss();
                    return false;
                }
            };
            mPowerModeDialog.setContentView(view);
            mPowerModeDialog.setCanceledOnTouchOutside(true);
            mPowerModeDialog.setCancelable(true);
            mPowerModeDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }
        mPowerModeAdapter.notifyDataSetChanged();
        mPowerModeDialog.show();
    }

    /**
     * 显示水箱模式弹框
     */
    private void showWaterDialog() {
        // Without a water tank or mop, only an install hint is shown.
        if (mDustBoxType == 0 || mDustBoxType == 1 || mMopType == 0) {
            showInstallWaterTankMopDialog();
        } else {
            if (mWaterModeDialog == null) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_power_mode, null);
                View threeView = view.findViewById(R.id.dialog_power_mode_three_view);
                View fourView = view.findViewById(R.id.dialog_power_mode_four_view);
                GridView gridView = view.findViewById(R.id.dialog_power_mode_grid_view);
                // Shares the power layout, but shows the three-option view instead of the
                // four-option one.
                threeView.setVisibility(View.VISIBLE);
                fourView.setVisibility(View.GONE);
                gridView.setNumColumns(4);
                gridView.setAdapter(mWaterModeAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mWaterModeDialog != null && !mActivity.isFinishing()) {
                            mWaterModeDialog.dismiss();
                        }
                        // Position plus 10 is sent: position 1 sends 11, the low level.
                        setCleanPreference(position + 10);
                    }
                });

                mWaterModeDialog = new Dialog(mActivity, R.style.AlertDialogStyle) {
                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        dismiss();
                        return false;
                    }
                };
                mWaterModeDialog.setContentView(view);
                mWaterModeDialog.setCanceledOnTouchOutside(true);
                mWaterModeDialog.setCancelable(true);
                mWaterModeDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
            }
            mWaterModeAdapter.notifyDataSetChanged();
            mWaterModeDialog.show();
        }

    }

    private void showCleanModeDialog() {
        // Built on first use; each later show refreshes the flags so the grid reflects mode
        // changes from status replies.
        if (mCleanModeDialog == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_clean_mode, null);
            GridView gridView = (GridView) view.findViewById(R.id.dialog_clean_mode_grid_view);
            gridView.setAdapter(mCleanModeAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    clickCleanMode(position);
                }
            });
            // Any touch that reaches the dialog itself, rather than being consumed by the grid,
            // dismisses it. The window fills the screen (setLayout below), so there is no outside
            // area for setCanceledOnTouchOutside to act on, and this override closes the dialog on
            // taps over its empty space.
            mCleanModeDialog = new Dialog(mActivity, R.style.AlertDialogStyle) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    LogUtils.i("Robot/HomeFragmentNew", "onTouchEvent");
                    dismiss();
                    return false;
                }
            };
            mCleanModeDialog.setContentView(view);
            mCleanModeDialog.setCanceledOnTouchOutside(true);
            mCleanModeDialog.setCancelable(true);
            mCleanModeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        mCleanModeAdapter.notifyDataSetChanged();
        mCleanModeDialog.show();
    }

    private void dismissCleanModeDialog() {
        if (mCleanModeDialog != null && !mActivity.isFinishing()) {
            mCleanModeDialog.dismiss();
        }
    }

    private void showRobotSelectDialog() {
        // Builds a new popup and adapter over the shared device list on every call. Choosing a
        // robot sets it as default on the device side and waits under a loading dialog; the 2024
        // and 2012 replies finish the switch.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_robot_select_layout, null);
        ListView listView = view.findViewById(R.id.dialog_robot_name_list);
        int width = getResources().getDimensionPixelOffset(R.dimen.dialog_robot_width);
        LinearLayout dialog = view.findViewById(R.id.dialog_robot_select_list);
        LinearLayout selectLayout = view.findViewById(R.id.dialog_robot_select_layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setLayoutParams(params);
        mListAdapter = new RobotSelectAdapter(getActivity(), BridgeService.sDevices);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setDefaultDevice(BridgeService.sDevices.get(position).getDevid());
                mIsChangeRobot = true;
                showTimeOutLoadingDialog();
                Log.i("Robot/HomeFragmentNew", "onItemClick: RobotSelectAdapter ---->>> " + position);
            }
        });
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        selectLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_background_dialog_corner_name));
        int[] mLocationOnScreen = new int[2];
        mRobotNameLayout.getLocationOnScreen(mLocationOnScreen);
        // Placed centred at the top, with y at the name layout's screen top plus two thirds of its
        // height: a layout at y 100 with height 90 gives 160.
        popupWindow.showAtLocation(mRobotNameLayout, Gravity.TOP | Gravity.CENTER, 0, mLocationOnScreen[1] + mRobotNameLayout.getHeight() * 2 / 3);
    }

    private void showCleanPlanDialog() {
        // Opens the plan picker as a fragment. Nothing happens without plan info or with map head
        // id 0. A map without rooms shows the map-save hint instead.
        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) {
            return;
        }
        if (cleanPlanInfo.getCleanRoomNumber() == 0) {
            showMapSaveTipDialog();
            return;
        }
        if (mRobotMapApi.getMapHeadId() == 0) {
            return;
        }
        MapPlanSelectFragment mapPlanSelectFragment = new MapPlanSelectFragment();
        mapPlanSelectFragment.setSelectType(MapPlanSelectFragment.TYPE_PLAN, mCurrentWorkStatus);
        mapPlanSelectFragment.setPlanInfo(mMapName, mCurrentPlanId, null);
        mActivity.startFragment(this, mapPlanSelectFragment);
    }

    protected void dismissCleanPlanDialog() {
        // Posted to the UI thread because NetMessage calls it too.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCleanPlanDialog != null && !mActivity.isFinishing()) {
                    mCleanPlanDialog.dismiss();
                }
            }
        });
    }

    private void showDeletePlanDialog(int planId) {
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.note)).setMessage(mContext.getString(R.string.home_delete_plan)).
                setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoadingDialog();
                        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                        NativeCaller.UserSelectMapPlan(mRobotMapApi.getMapHeadId(), planId, 2);
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    private void showAddPlanDialog() {
        // While a clean runs, the message adds a stop warning, and accepting stops the robot
        // before the editor opens in type 2 with no plan.
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.clean_plan_set_up_plan));
        if (isChangeMapAndStopRobot()) {
            dialog.setMessage(mContext.getString(R.string.clean_plan_set_up_plan_tip, mMapName) + " " + getString(R.string.clean_plan_set_up_plan_and_stop_tip));
        } else {
            dialog.setMessage(mContext.getString(R.string.clean_plan_set_up_plan_tip, mMapName));
        }
        dialog.setPositiveButton(mContext.getString(R.string.accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChangeMapAndStopRobot()) {
                    stopClean(mActivity);
                }
                startCleanPlanActivity(mMapText.getText().toString(), null, 2);
            }
        }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    private void showMoreMapDialog() {
        // Opens the map picker as a fragment, passing the current map id and work status so it can
        // decide whether a switch must stop the robot.
        LogUtils.i("Robot/HomeFragmentNew","showMoreMapDialog -> list : "+mMapListAdapter.getList());

        MapPlanSelectFragment fragment = new MapPlanSelectFragment();
        fragment.setSelectType(MapPlanSelectFragment.TYPE_MAP,mCurrentWorkStatus);
        fragment.setMapInfo(mCurrentMapId, null);

        mActivity.startFragment(HomeFragmentNew.this, fragment);
    }

    private void dismissMapDialog() {
        // Posted to the UI thread because NetMessage calls it; only dialogs currently showing are
        // dismissed.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNewMapDialog != null && mNewMapDialog.isShowing()) {
                    mNewMapDialog.dismiss();
                }
                if (mMoreMapDialog != null && mMoreMapDialog.isShowing()) {
                    mMoreMapDialog.dismiss();
                }
            }
        });
    }

    private void showDeleteMapDialog(int mapId) {
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_delete_map))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoadingDialog();
                        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                        NativeCaller.UserSelectMapPlan(mapId, 0, 2);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }


    private void showChangePlanDialog(final int position, final TextView cleanPlan, final TextView completePlan, final TextView deletePlan) {
        // Confirming stops the running clean before the plan is applied.
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.clean_plan_set_up_plan_and_stop_tip))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopClean(mActivity);
                        clickPlanItem(position, cleanPlan, completePlan, deletePlan);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    private void clickPlanItem(int i, TextView cleanPlan, TextView completePlan, TextView deletePlan) {
        // In edit mode the tapped plan opens in the editor, except plan id 1, which cannot be
        // edited.
        if (mCleanPlanListAdapter.getIsEdit()) {
            mCleanPlanListAdapter.setEdit(false);
            cleanPlan.setVisibility(View.VISIBLE);
            completePlan.setVisibility(View.VISIBLE);
            deletePlan.setVisibility(View.GONE);
            CleanPlanInfo.RoomCleanPlan cleanPlan1 = mCleanPlanListAdapter.getList().get(i);
            if (cleanPlan1 != null && cleanPlan1.getRoomCleanPlanId() == 1) {
                RobotToast.getInstance().show(mContext.getString(R.string.home_whole_cleaning_no_edit));
                dismissCleanPlanDialog();
                return;
            } else {
                startCleanPlanActivity(mMapText.getText().toString(), cleanPlan1, 2);
                dismissCleanPlanDialog();
            }
        } else {
            // Otherwise the plan is selected on the device with action 1. The 3508 or 3505 reply
            // closes the dialogs and repolls the map, and the 10-second timeout covers a missing
            // reply.
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            NativeCaller.UserSelectMapPlan(mRobotMapApi.getMapHeadId(), mCleanPlanListAdapter.getList().get(i).getRoomCleanPlanId(), 1);
        }
        // The chain map is reset in both cases, so the old plan's data is not drawn over the new
        // one.
        if (mRobotMapApi != null) {
            mRobotMapApi.resetChainMap();
        }
    }

    private void showChangeMapDialog(final int i, final TextView cleanPlan, final TextView completePlan, final TextView deletePlan) {
        // Confirming stops the running clean before the map switch.
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.clean_plan_set_up_plan_and_stop_tip))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopClean(mActivity);
                        clickMapItem(i, cleanPlan, completePlan, deletePlan);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    private void showChangeMapDialog() {
        // Confirming stops the running clean before the history map screen opens.
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.clean_plan_set_up_plan_and_stop_tip))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopClean(mActivity);
                        startHistoryMapFragment();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    private void clickMapItem(int position, TextView cleanPlan, TextView completePlan, TextView deletePlan) {
        // A position beyond the list is logged and ignored.
        List<CleanPlanInfo.MapInfo> list = mMapListAdapter.getList();
        if (list == null || position >= list.size()) {
            LogUtils.e("Robot/HomeFragmentNew", "onItemClick SelectMap Error ! position : " + position);
            return;
        }
        CleanPlanInfo.MapInfo mapInfo = list.get(position);
        int mapId = mapInfo.getMapHeadId();
        String mapName = mapInfo.getMapName();
        // Edit mode on the current map opens the editor with the current plan id and name.
        if (mMapListAdapter.getIsEdit()) {
            mMapName = mapName;
            cleanPlan.setVisibility(View.VISIBLE);
            completePlan.setVisibility(View.VISIBLE);
            deletePlan.setVisibility(View.GONE);
            mMapListAdapter.setEdit(false);
            mMapListAdapter.notifyDataSetChanged();
            if (mapId == mMapListAdapter.getCurrentMapId()) {
                int plan = mCleanPlanListAdapter.getCurrentCleanPlanId();
                String planName = "";
                if (!TextUtils.isEmpty(mPlanText.getText())) {
                    planName = mPlanText.getText().toString();
                }
                LogUtils.i("Robot/HomeFragmentNew","startCleanPlanActivity -> planId : "+plan + ", "+planName);
                startCleanPlanActivity(mapName, new CleanPlanInfo.RoomCleanPlan(plan,planName),
                        1);
            } else {
                // Edit mode on another map first selects that map with mGoMapEdit set, so the map
                // binary that follows opens the editor.
                mGoMapEdit = true;
                mGoMapName = mapName;
                showTimeOutLoadingDialog();
                NativeCaller.UserSelectMapPlan(mapId, 0, 1);
            }
        } else {
            // Outside edit mode, a tap only selects the map on the device.
            showTimeOutLoadingDialog();
            NativeCaller.UserSelectMapPlan(mapId, 0, 1);
        }
        if (mRobotMapApi != null) {
            mRobotMapApi.resetChainMap();
        }
    }

    private void showClearHistoryMap() {
        String message = mCurrentWorkStatus == 0
                ? mContext.getString(R.string.home_reset_map)
                : mContext.getString(R.string.home_reset_map_and_stop_task);
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(message)
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 用户通知机器重建地图
                        NativeCaller.DeviceMapIDClearHisttoryMap();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    /**
     * 回充弹框
     */
    private void showBackChargeDialog() {
        // No dialog while the last fault code is 2101, 2103, 2105 or 2106, the codes showStatusTip
        // treats as charging or charge finished.
        if (mPreFaultCode == 2103
                || mPreFaultCode == 2105
                || mPreFaultCode == 2101
                || mPreFaultCode == 2106) {
            return;
        }
        String message;
        boolean chargeType;
        // During a go-home state the dialog offers to cancel the return (false); otherwise it
        // offers to send the robot home (true).
        if (mCurrentWorkStatus == 5
                || mCurrentWorkStatus == 10
                || mCurrentWorkStatus == 11
                || mCurrentWorkStatus == 12
                || mCurrentWorkStatus == 13
                || mCurrentWorkStatus == 21
                || mCurrentWorkStatus == 26
                || mCurrentWorkStatus == 32
                || mCurrentWorkStatus == 38) {
            message = mContext.getString(R.string.home_dialog_charge_cancel);
            chargeType = false;
        } else {
            message = mContext.getString(R.string.home_dialog_charge_ok);
            chargeType = true;
        }
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.note))
                .setMessage(message)
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickBackCharge(chargeType);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }


    private void showTwiceTipDialog() {
        // Confirming closes the mode grid and sends twice on; the grid updates when the next
        // status reports it.
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_dialog_clean_twice))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCleanModeDialog();
                        setTwiceEnable(true);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    private void showNotCompatibleDialog() {
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_mode_not_compatible))
                .setPositiveButton(mContext.getString(R.string.ok), null)
                .show();
    }

    private void showInstallWaterTankMopDialog() {
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_install_water_tank_mop))
                .setPositiveButton(mContext.getString(R.string.ok), null)
                .show();
    }

    private void showEndTaskDialog() {
        // Confirms before stopClean for the interrupted states 11, 33 and 39 sent from
        // clickCleanButton.
        new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_stop_task))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopClean(mActivity);
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }




    private void showRenameMapDialog(final int mapId, String defaultMapName) {
        mSetMapNameType = 1;
        final RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.note)).setMessage(mContext.getString(R.string.home_map_rename)).setEditText(defaultMapName).setEditMaxLength(32).setCancelable(false).setPositiveButton(mContext.getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mapName = dialog.getEditText();
                if (TextUtils.isEmpty(mapName)) {
                    return;
                }
                if (mapName.getBytes().length > 32) {
                    RobotToast.getInstance().show(mContext.getString(R.string.name_length_limit));
                    return;
                }
                dialog.dismiss();
                showTimeOutLoadingDialog();
                LogUtils.i("Robot/HomeFragmentNew", "mapId : " + mapId + ", mapName : " + mapName);
                NativeCaller.UserChangeNameParams(mapId, 0, mapName );
            }
        }, false).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    private void showFirstCleanDialog() {
        if (mFirstCleanDialog == null) {
            mFirstCleanDialog = new RobotDialog(mActivity).builder();
            mFirstCleanDialog.setTitle(mContext.getString(R.string.notification))
                    .setMessage(mContext.getString(R.string.home_first_clean_tip))
                    .setEditTextHint(mContext.getString(R.string.input_rename))
                    .setEditMaxLength(32)
                    .setCancelable(true)
                    .setPositiveButton(mContext.getString(R.string.save), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mMapName = mFirstCleanDialog.getEditText();
                            if (TextUtils.isEmpty(mMapName)) {
                                return;
                            }
                            if (mMapName.getBytes().length > 32) {
                                RobotToast.getInstance().show(mContext.getString(R.string.name_length_limit));
                                return;
                            }

                            showLoadingDialog();
                            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                            int mapId = mRobotMapApi.getMapHeadId();
                            LogUtils.i("Robot/HomeFragmentNew", "mapId : " + mapId + ", mMapName : " + mMapName);
                            NativeCaller.UserChangeNameParams(mapId,0, mMapName );
                        }
                    }, false)
                    .setNegativeButton(mContext.getString(R.string.cancel), null);
        }
        mSetMapNameType = 2;
        if (!mFirstCleanDialog.isShowing()) {
            mFirstCleanDialog.setEditText("");
            mFirstCleanDialog.show();
        }
    }

    private void dismissFirstCleanDialog() {
        // Called from the 3506 reply, so it is posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFirstCleanDialog != null && mFirstCleanDialog.isShowing()) {
                    mFirstCleanDialog.dismiss();
                }
            }
        });
    }

    private void showMapSaveTipDialog() {
        // Shown whenever a feature needs a saved map; the message embeds the auto and eco icons
        // inline.
        new CleanTipRobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.home_clean_map_saving))
                .setMessage(getSpannableString(R.drawable.ic_auto_black, R.drawable.ic_eco_black))
                .setPositiveButton(mContext.getString(R.string.ok), null).show();
    }

    private SpannableString getSpannableString(int tip1Resource, int tip2Resource) {
        // The two spans replace the separating spaces. With tip1 "ab " (length 3) and tip2 " cd "
        // (length 4), allTip is "ab " + " " + " cd " + " " + tip3, so span1 covers index 3 and
        // span2 covers index 8.
        String tip1 = mContext.getString(R.string.home_clean_tip1) + " ";
        String tip2 = " " + mContext.getString(R.string.home_clean_tip2) + " ";
        String tip3 = mContext.getString(R.string.home_clean_tip3);
        String allTip = tip1 + " " + tip2 + " " + tip3;
        SpannableString spannableString = new SpannableString(allTip);

        Drawable mDrawable1 = mContext.getResources().getDrawable(tip1Resource);
        Drawable mDrawable2 = mContext.getResources().getDrawable(tip2Resource);
        int drawableSize = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        // Each drawable is sized to a square of drawableSize, with its top set to minus half that
        // size.
        mDrawable1.setBounds(0, -drawableSize / 2, drawableSize, drawableSize / 2);
        mDrawable2.setBounds(0, -drawableSize / 2, drawableSize, drawableSize / 2);

        ImageSpan span1 = new ImageSpan(mDrawable1);
        ImageSpan span2 = new ImageSpan(mDrawable2);

        spannableString.setSpan(span1, tip1.length(), tip1.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(span2, (tip1.length() + tip2.length() + 1), (tip1.length() + tip2.length() + 2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    private SpannableString getSpannableStringFirst() {
        // Two spaces follow the text, and the icon replaces the second one (index tip1.length() +
        // 1), leaving one plain space before it.
        String tip1 = mContext.getString(R.string.home_first_clean_2);
        String allTip = tip1 + "  ";
        SpannableString spannableString = new SpannableString(allTip);
        Drawable mDrawable = mContext.getResources().getDrawable(R.drawable.ic_standby_off);
        int drawableSize = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        mDrawable.setBounds(0, -drawableSize / 2, drawableSize, drawableSize / 2);

        ImageSpan span = new ImageSpan(mDrawable);
        spannableString.setSpan(span, tip1.length() + 1, tip1.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    private void showAddNewMapTipDialog() {
        // Confirming asks the device to rebuild its map from scratch.
        RobotDialog robotDialog = new RobotDialog(mActivity);
        robotDialog.builder().setTitle(mContext.getString(R.string.note))
                .setMessage(getString(R.string.home_map_new))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NativeCaller.DeviceForceRebuildMap();
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    private void showStartCleanDialog() {
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.popup_first_clean_tip, null, false);
        TextView skip = inflate.findViewById(R.id.dialog_first_clean_skip);
        RelativeLayout cleanLayout = inflate.findViewById(R.id.dialog_clean_layout);
        LinearLayout dialogPointLayout = inflate.findViewById(R.id.dialog_point_layout);
        ViewPager viewPager = inflate.findViewById(R.id.dialog_view_pager);

        viewPager.setAdapter(new FirstCleanPageAdapter(mActivity));

        updatePointLayout(dialogPointLayout, 0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePointLayout(dialogPointLayout, position);
                if (position == 2) {
                    cleanLayout.setVisibility(View.VISIBLE);
                } else {
                    cleanLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        final Dialog dialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); //设置窗口大小
        dialog.show();

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mActivity.isFinishing() && dialog.isShowing()) {
                    SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "firstClean", 1);
                    dialog.dismiss();
                }
            }
        });

        cleanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mActivity.isFinishing() && dialog.isShowing()) {
                    SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "firstClean", 1);
                    dialog.dismiss();
                }

                showTimeOutLoadingDialog();
                NativeCaller.DeviceAutoEcoClean();
            }
        });
    }

    public void updatePointLayout(LinearLayout pointLayout, int selectIndex) {
        pointLayout.removeAllViews();
        // add three page indicator points
        for (int i = 0; i < 3; i++) {
            ImageView imageView = new ImageView(mActivity);
            int pointWidth = getResources().getDimensionPixelSize(R.dimen.device_list_point_size);

            imageView.setLayoutParams(new ViewGroup.LayoutParams(pointWidth, pointWidth));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(pointWidth, pointWidth));

            if (i == selectIndex)
                imageView.setBackgroundResource(R.drawable.shape_tip_selected);
            else
                imageView.setBackgroundResource(R.drawable.shape_tip_no_selected);

            int margin = getResources().getDimensionPixelSize(R.dimen.device_list_layout_margin);
            params.leftMargin = margin;
            params.rightMargin = margin;

            pointLayout.addView(imageView, params);
        }
    }

    private void showSelectDebugDialog() {
        if (mSelectDebugDialog == null) {
            int selectIndex = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "debugMode", 0);
            String[] dlgArray = {"Hide Catch Log View",
                    "Show Catch Log View"};

            LogUtils.i("Robot/HomeFragmentNew", "showSelectDebugDialog : " + selectIndex);

            if (selectIndex == 1) {
                selectIndex = 1;
            } else {
                selectIndex = 0;
            }
            AlertDialog.Builder mSingleDialog = new AlertDialog.Builder(mActivity);
            mSingleDialog.setTitle("Please select debug mode");
            mSingleDialog.setSingleChoiceItems(dlgArray, selectIndex
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogUtils.i("Robot/HomeFragmentNew", "debug mode index : " + which);
                            dismissSelectServerDialog();
                            if (which == 1) {
                                mCatchLogText.setVisibility(View.VISIBLE);
                                SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "debugMode", 1);
                            } else {
                                mCatchLogText.setVisibility(View.GONE);
                                SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "debugMode", 0);
                            }
                        }
                    });
            mSingleDialog.setNegativeButton(getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissSelectServerDialog();
                        }
                    });
            mSelectDebugDialog = mSingleDialog.create();
        }

        if (!mSelectDebugDialog.isShowing()) {
            mSelectDebugDialog.show();
        }
    }

    private void dismissSelectServerDialog() {
        if (mSelectDebugDialog != null && mSelectDebugDialog.isShowing()
                && !mActivity.isFinishing()) {
            mSelectDebugDialog.dismiss();
            mSelectDebugDialog = null;
        }
    }

    private void showSaveMapDialog(String save) {
        LogUtils.i("Robot/HomeFragmentNew", "showSaveMapDialog");

        // Created once. Both answers go to DeviceSetWaitingMaps (1 to save, 0 to discard), and
        // mSaveMapFlag records the choice for the 3520 reply.
        if (mSaveMapDialog == null) {
            mSaveMapDialog = new RobotDialog(mActivity).builder();
            mSaveMapDialog.setTitle(mContext.getString(R.string.note)).setMessage(save)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(false)
                    .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSaveMapFlag = true;
                            showTimeOutLoadingDialog();
                            NativeCaller.DeviceSetWaitingMaps(1);
                        }
                    }, false).setNegativeButton(mContext.getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSaveMapFlag = false;
                    showTimeOutLoadingDialog();
                    NativeCaller.DeviceSetWaitingMaps(0);
                }
            });
        }

        // Not shown again while already visible or while the activity is finishing.
        if (!mSaveMapDialog.isShowing() && !mActivity.isFinishing()) {
            LogUtils.i("Robot/HomeFragmentNew", "showSaveMapDialog show");
            mSaveMapDialog.show();
        }
    }

    private void dismissSaveMapDialog() {
        // Posted to the UI thread because NetMessage's 3520 case calls it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSaveMapDialog != null && mSaveMapDialog.isShowing() && !mActivity.isFinishing()) {
                    mSaveMapDialog.dismiss();
                }
            }
        });
    }

    private void checkAlexaMonthlyPopDialog() {
        // on the first day of a new month, reset the "don't ask again" flag
        Calendar calendar = Calendar.getInstance();
        int date = calendar.get(Calendar.DATE);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        // The stored month defaults to the current month, and the not-ask flag defaults to false,
        // so a first run skips the reset test and shows the monthly reminder.
        int month = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "alexaMonthlyFlag", currentMonth);
        boolean isAlexaNotAsk = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "alexaMonthlyFlagNotAsk", false);
        Log.i("Robot/HomeFragmentNew", "checkAlexaMonthlyPopDialog: " + date + ",flagNotAsk:  " + isAlexaNotAsk +
                " ,currentMonth: " + currentMonth + " ,month: " + month);
        // The flag is reset only on day 1 of a month different from the stored one, the month in
        // which the reminder was last answered.
        if (date == 1 && currentMonth != month && isAlexaNotAsk) {
            SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "alexaMonthlyFlagNotAsk", false);
            SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "alexaMonthlyFlag", currentMonth);
            isAlexaNotAsk = false;
        }
        // The not-ask flag, unless reset above, suppresses the reminder for the rest of the
        // period.
        if (isAlexaNotAsk) {
            return;
        }
        AlexaMonthlyPopDialog dialog = new AlexaMonthlyPopDialog(getActivity()).builder();
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state and the month are saved when the positive button is pressed:
                // ticking it in March stops prompts until day 1 of a later month.
                SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "alexaMonthlyFlagNotAsk", dialog.getRemindCheckBox());
                SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "alexaMonthlyFlag", currentMonth);
            }
        });
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void showOffLineNoteDialog() {
        // Shown by MSG_GET_INFO_OFF_LINE_NOTE 30 seconds after creation, unless the 3015 success
        // reply removed that message first.
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.dialog_off_line))
                .setMessage(getString(R.string.dialog_off_line_tip))
                .setPositiveButton(mContext.getString(R.string.dialog_off_line_know), null).show();
    }





    //全局加载
    @Override
    protected void showTimeOutLoadingDialog() {
        // The timeout is queued before the dialog shows; dismissLoadingDialog removes it when a
        // reply arrives first.
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        showLoadingDialog();
    }

    @Override
    public void showLoadingDialog() {
        // Any existing dialog is replaced by a new one on each call, so repeated calls never
        // stack. The dialog cannot be cancelled by the user and closes only through
        // dismissLoadingDialog or the timeout.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mActivity.isFinishing()) {
                    return;
                }
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                mLoadingDialog = new Dialog(mActivity, R.style.CustomProgressDialog);
                View v = LayoutInflater.from(mActivity).inflate(R.layout.loading, null);
                ImageView loading_image = v.findViewById(R.id.loading_image);
                loading_image.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.loading_anim));
                mLoadingDialog.setContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();
            }
        });
    }

    @Override
    public void dismissLoadingDialog() {
        LogUtils.i("Robot/HomeFragmentNew", "dismissLoadingDialog" );
        // The pending timeout is removed right away, not in the posted runnable, so this request's
        // timeout cannot close a dialog shown for a later one.
        mHandler.removeMessages(MSG_TIME_OUT);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mActivity.isFinishing()) {
                    return;
                }

                // A dialog already closed, or never created, is left alone; nothing happens while
                // the activity is finishing.
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            }
        });
    }

    private void startCleanPlanActivity(String name, CleanPlanInfo.RoomCleanPlan plan, int type) {
        startCleanPlanActivity(name, plan, type, null);
    }

    private void startCleanPlanActivity(String name, CleanPlanInfo.RoomCleanPlan plan, int type, byte[] cacheGlobal) {
        // A working robot is stopped before the editor opens, using isWorkingMode's list.
        if (isWorkingMode()) {
            stopClean(mContext);
        }
        Intent intent = new Intent(mContext, ActivityCleanPlan.class);
        intent.putExtra("type", type);
        intent.putExtra("map_name", name);
        if (plan != null) {
            intent.putExtra("plan_name", plan.getPlanName());
            intent.putExtra("plan_id", plan.getRoomCleanPlanId());
        } else {
            intent.putExtra("plan_name", "");
            intent.putExtra("plan_id", -1);
        }
        // Without bytes from the caller, the map API's cached global map is sent, so the editor
        // always receives map data.
        if (cacheGlobal == null) {
            cacheGlobal = mRobotMapApi.getCacheGlobal();
            intent.putExtra("cache_global", cacheGlobal);
        } else {
            intent.putExtra("cache_global", cacheGlobal);
        }
        // The result returns to the activity under CLEAN_PLAN_REQUEST_CODE, and the transition
        // animation is disabled.
        mActivity.startActivityForResult(intent, ActivityMain.CLEAN_PLAN_REQUEST_CODE);
        mActivity.overridePendingTransition(0, 0);
    }

    private void setTextMarquee(TextView textView) {
        // A limit of -1 repeats the marquee without end; setting the view selected is what lets
        // the marquee run.
        textView.setMarqueeRepeatLimit(-1);
        textView.setSelected(true);
    }

    private void startHistoryMapFragment(){
        // The picker receives the current map list so it can show or count the existing maps.
        HistoryMapFragment fragment = new HistoryMapFragment();
        fragment.setMapList(mMapListAdapter.getList());
        mActivity.startFragment(HomeFragmentNew.this, fragment);
    }


    private void setMapListViewHeight(ListView listView) {
        // Sizes the list from one measured item: height is itemHeight times min(count, 5). For
        // example, items of 120 px with 7 maps give 600 px and the list scrolls. A failed
        // measurement is logged and leaves the size unchanged.
        try {
            if (mMapListAdapter == null) {
                return;
            }
            int width = getResources().getDimensionPixelOffset(R.dimen.dialog_clean_width);

            View listItem = mMapListAdapter.getView(0, null, listView);
            listItem.measure(0, 0);  // 计算子项View的宽高
            int height = listItem.getMeasuredHeight();
            int count = mMapListAdapter.getCount();
            LinearLayout.LayoutParams params = null;
            // 最多显示5项的高度
            if (count <= 5) {
                params = new LinearLayout.LayoutParams(width, height * count);
            } else if (count > 5) {
                params = new LinearLayout.LayoutParams(width, height * 5);
            }
            listView.setLayoutParams(params);
        } catch (Exception e) {
            Log.e("Robot/HomeFragmentNew", "setMapListViewHeight: " + "Exception:: " + e.getMessage());
        }
    }


    private void setCleanPlanListViewHeight(ListView listView) {
        // Same sizing as the map list, applied to the plan list, also capped at five rows.
        try {
            if (mCleanPlanListAdapter == null) {
                return;
            }
            int width = getResources().getDimensionPixelOffset(R.dimen.dialog_clean_width);

            View listItem = mCleanPlanListAdapter.getView(0, null, listView);
            listItem.measure(0, 0);  // 计算子项View的宽高
            int height = listItem.getMeasuredHeight();
            int count = mCleanPlanListAdapter.getCount();
            LinearLayout.LayoutParams params = null;
            // 最多显示5项的高度
            if (count <= 5) {
                params = new LinearLayout.LayoutParams(width, height * count);
            } else if (count > 5) {
                params = new LinearLayout.LayoutParams(width, height * 5);
            }
            listView.setLayoutParams(params);
        } catch (Exception e) {
            Log.e("Robot/HomeFragmentNew", "setMapListViewHeight: " + "Exception:: " + e.getMessage());
        }
    }

    private void sleepCurrentThread(long sleepTime) {
        // An interrupt ends the wait early and is only printed; the caller goes on either way.
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public byte[] getCacheGlobal() {
        // Accessors for other screens. Each falls back to a default when the map API does not
        // exist yet: null bytes here, map id 0, and plan id 1, which is also returned when no plan
        // info is loaded.
        if (mRobotMapApi == null)
            return null;
        return mRobotMapApi.getCacheGlobal();
    }

    public int getCurrentMapId() {
        if (mRobotMapApi == null)
            return 0;
        return mRobotMapApi.getMapHeadId();
    }

    public int getCurrentPlanId() {
        if (mRobotMapApi == null)
            return 1;
        CleanPlanInfo planInfo = mRobotMapApi.getCleanPlanInfo();
        if (planInfo == null) {
            return 1;
        } else {
            return planInfo.getCurrentCleanPlanId();
        }
    }

    public int getDustBoxType() {
        return mDustBoxType;
    }

    public int getMopType() {
        return mMopType;
    }

    public List<CleanPlanInfo.MapInfo> getMapList() {
        return mMapList;
    }
}
