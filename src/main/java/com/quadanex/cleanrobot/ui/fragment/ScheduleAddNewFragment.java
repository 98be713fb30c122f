/*
 * Builds and saves a timed cleaning schedule for the robot, either a new one or an edit of a
 * PlanTimeInfo passed in through setData before the view is created. onCreateView wires the views,
 * builds the clean-mode list and then fills every control in initData: from the stored
 * configuration and the current clock for a new plan, or from the existing plan when editing. Map,
 * plan, mode and repeat rows open a ScheduleSelectFragment whose result comes back through
 * doCallBack into the m* fields, while the suction and water rows change those fields directly.
 * savePlanTime packs the fields into a 26-byte record for NativeCaller, and NetMessage closes the
 * screen once the device answers message 3512 with success.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.ConfigurationInfo;
import com.quadanex.cleanrobot.bean.MapInfo;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.quadanex.cleanrobot.bean.SelectInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.configuration.ActivityMapPlanSelect;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.ByteUtils;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加计划
 */
public class ScheduleAddNewFragment extends BaseFragment implements ActivityMapPlanSelect.CallBackValue {

    private static final String TAG = "ScheduleAddFragment";

    /**
     * Message code for the once-a-second clock tick that keeps the time label on the current time
     * while a new plan has not yet had its time picked.
     */
    private static final int MSG_TIME = 1;
    /**
     * Clean-mode codes written into the saved record; the mode picker offers auto, edge and
     * scrubbing, mapped from list positions in initCleanMode.
     */
    public static final int CLEAN_MODE_AUTO = 1;
    public static final int CLEAN_MODE_AREA = 2;
    public static final int CLEAN_MODE_EDGE = 3;
    public static final int CLEAN_MODE_SCRUBBING = 4;
    public static final int CLEAN_MODE_GO_HOME = 5;
    public static final int CLEAN_MODE_SPIRAL = 6;

    public static final int TYPE_NONE_BOX = 0;
    public static final int TYPE_DUST_BOX = 1;
    public static final int TYPE_WATER_BOX = 2;
    public static final int TYPE_BOTH_BOX = 3;

    public static final int TYPE_NONE_MOP = 0;
    public static final int TYPE_HAS_MOP = 1;
    /**
     * Power levels double as indexes into mTextPowerId and are sent as the suction byte; a stored
     * cyclone level is folded into turbo on load.
     */
    private static final int POWER_MODE_OFF = 0;
    private static final int POWER_MODE_ECO = 1;
    private static final int POWER_MODE_NORMAL = 2;
    private static final int POWER_MODE_TURBO = 3;
    private static final int POWER_MODE_CYCLONE = 4;
    /**
     * Water levels before padding; the stored and sent water value is WATER_MODE_PADDING plus one
     * of these, so off is 10 and the highest level is 13.
     */
    private static final int WATER_MODE_OFF = 0;
    private static final int WATER_MODE_ONE = 1;
    private static final int WATER_MODE_TWO = 2;
    private static final int WATER_MODE_THREE = 3;
    /**
     * Offset added to a power picker index in getPowerInfo; it is zero, so the index equals the
     * level.
     */
    private static final int POWER_VALUE_PADDING = 0;
    private static final int WATER_VALUE_PADDING = 10;
    private static final int CLEAN_PREFERENCE_POWER = 1;
    private static final int CLEAN_PREFERENCE_TWICE = 2;
    public static final int REQUEST_CODE_CONFIGURATION = 0;
    public static final int REQUEST_CODE_MAP_PLAN_SELECT = 1;
    public static final int REQUEST_CODE_MODE_SELECT = 2;
    private static final int WATER_MODE_PADDING = 10;

    private int mPowerValue;
    /**
     * Padded water value, 10 to 13, that savePlanTime sends as the water byte.
     */
    private int mWaterValue;
    private int mCleanMode = CLEAN_MODE_AUTO;
    private int mPowerPreference = CLEAN_PREFERENCE_TWICE;
    /**
     * Padded water level taken from the configuration, 10 (off) when no configuration is stored;
     * copied into mWaterValue for a new plan.
     */
    private int mWaterLevel = WATER_MODE_PADDING;
    private int mCurrentMode;
    private int mPlanId;
    private int mMapId;
    /**
     * 1 when the plan repeats on mWeeks; 0 shows none in the repeat label and opens the weekday
     * picker with nothing selected.
     */
    private int mRepeat;
    private int mTwiceClean;
    /**
     * Weekday bitmask with bit 0 for Sunday, bit 1 for Monday and so on up to bit 6; a value of 0
     * makes savePlanTime schedule a single run.
     */
    private int mWeeks;
    private String mTodayString;
    private boolean mIsWaterChange;
    private int mMopType;
    private int mAreaCleanFlag;
    private int mDustBoxType;
    private int mRepeatClean;
    private int mCleanPreference;
    private int mCurrentWorkMode;
    private ImageView mBackImage;
    private ImageView mBackImageView;
    private ImageView mSaveImageView;
    private RelativeLayout mNormalLayout;
    private RelativeLayout mTurboLayout;
    private RelativeLayout mCycloneLayout;
    private RelativeLayout mPowerOffLayout;
    private RelativeLayout mWaterOffLayout;
    private RelativeLayout mEcoLayout;
    private RelativeLayout mWater1Layout;
    private RelativeLayout mWater2Layout;
    private RelativeLayout mWater3Layout;
    private TextView mPowerText;
    private TextView mWaterText;
    private RelativeLayout mMapLayout;
    private RelativeLayout mPlanLayout;
    private RelativeLayout mModeLayout;
    private RelativeLayout mScheduleRepeatLayout;
    private RelativeLayout mScheduleTimeLayout;
    private TextView mMapText;
    private TextView mPlanText;
    private TextView mAutoText;
    private TextView mScheduleTimeText;
    private TextView mScheduleRepeatText;
    private ImageView mModeImage;
    private Switch mTwiceSwitch;
    private Switch mCarpetsSwitch;
    /**
     * Chosen run time; savePlanTime turns it into minutes since midnight.
     */
    private int mCurrentHour;
    private int mCurrentMinute;
    private TimePickerView mScheduleAddDialog;

    private List<SelectInfo> mWaterList;
    private List<SelectInfo> mPowerList;
    private List<SelectInfo> mModeList;
    private ArrayList<MapInfo> mMapInfoList;
    private ArrayList<MapInfo.PlanInfo> mPlanInfoList;

    private String mMapName;
    private ConfigurationInfo mConfigurationInfo;
    /**
     * Plan being edited; null means a new plan. It must be set through setData before onCreateView
     * runs initData.
     */
    private PlanTimeInfo mPlanTimeInfo;
    /**
     * Maps a position in mModeList to its clean-mode code: 0 to auto, 1 to edge, 2 to scrubbing.
     */
    private HashMap<Integer, Integer> mModeHashMap;
    private Dialog mSetDialog;
    private boolean mSelectCallBack = false;
    private int[] mTextPowerId;
    private int[] mTextWaterId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initCleanMode must run before initData, because the edit branch of initData walks
        // mModeHashMap and mModeList to check the saved mode.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_schedule_add_new, container, false);
        initView(view);
        setListeners();
        initCleanMode();
        initData();
        ((ActivityMain) mActivity).setTabGone();
        return view;
    }

    /**
     * Only looks up views; setListeners runs next and needs every one of these fields non-null.
     */
    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mSaveImageView = view.findViewById(R.id.schedule_add_save_image);
        //地图-计划-模式
        mMapLayout = view.findViewById(R.id.add_new_rl_map);
        mPlanLayout = view.findViewById(R.id.add_new_rl_plan);
        mModeLayout = view.findViewById(R.id.add_new_rl_mode);
        // 开关按钮
        mTwiceSwitch = view.findViewById(R.id.add_new_twice_switch);
        mCarpetsSwitch = view.findViewById(R.id.add_new_carpets_switch);
        mMapText = view.findViewById(R.id.add_new_tv_map);
        mPlanText = view.findViewById(R.id.add_new_tv_plan);
        mAutoText = view.findViewById(R.id.add_new_tv_auto);
        mModeImage = view.findViewById(R.id.add_new_iv_auto);
        //吸力  水量 文字显示
        mPowerText = view.findViewById(R.id.add_new_tv_suction_power);
        mWaterText = view.findViewById(R.id.add_new_tv_water_level);
        //吸力
        mPowerOffLayout = view.findViewById(R.id.add_new_rl_power_off);
        mEcoLayout = view.findViewById(R.id.add_new_rl_eco);
        mNormalLayout = view.findViewById(R.id.add_new_rl_normal);
        mTurboLayout = view.findViewById(R.id.add_new_rl_turbo);
        mCycloneLayout = view.findViewById(R.id.add_new_rl_cyclone);
        //水量
        mWaterOffLayout = view.findViewById(R.id.add_new_rl_water_off);
        mWater1Layout = view.findViewById(R.id.add_new_rl_water_1);
        mWater2Layout = view.findViewById(R.id.add_new_rl_water_2);
        mWater3Layout = view.findViewById(R.id.add_new_rl_water_3);

        // 执行时间 / 重复
        mScheduleTimeLayout = view.findViewById(R.id.add_new_rl_schedule_time);
        mScheduleRepeatLayout = view.findViewById(R.id.add_new_rl_schedule_repeat);

        mScheduleTimeText = view.findViewById(R.id.add_new_schedule_time_text);
        mScheduleRepeatText = view.findViewById(R.id.add_new_rl_schedule_repeat_text);
    }

    /**
     * Every row and switch routes to this fragment's onClick. The last call registers the fragment
     * for plan and map picks from ActivityMapPlanSelect, which arrive in SendMessageValue;
     * onDestroy removes the registration.
     */
    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mSaveImageView.setOnClickListener(this);

        mMapLayout.setOnClickListener(this);
        mPlanLayout.setOnClickListener(this);
        mModeLayout.setOnClickListener(this);
        mTwiceSwitch.setOnClickListener(this);
        mCarpetsSwitch.setOnClickListener(this);

        mPowerOffLayout.setOnClickListener(this);
        mEcoLayout.setOnClickListener(this);
        mNormalLayout.setOnClickListener(this);
        mTurboLayout.setOnClickListener(this);
        mCycloneLayout.setOnClickListener(this);

        mWaterOffLayout.setOnClickListener(this);
        mWater1Layout.setOnClickListener(this);
        mWater2Layout.setOnClickListener(this);
        mWater3Layout.setOnClickListener(this);

        mScheduleTimeLayout.setOnClickListener(this);
        mScheduleRepeatLayout.setOnClickListener(this);

        ActivityMapPlanSelect.setCallBackValue(ScheduleAddNewFragment.this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the repeat, map, plan and mode rows open the selection fragment
        // with types 0, 1, 2 and 3, while the suction and water rows update the value and
        // highlight at once.
        switch (v.getId()) {
            case R.id.title_back:
                // popBackStackImmediate returns false when there is nothing to pop; only then is
                // the tab bar restored and the host activity finished.
                if (!getFragmentManager().popBackStackImmediate()) {
                    ((ActivityMain) mActivity).setTabVisible();
                    getActivity().finish();
                }
                break;
            case R.id.schedule_add_save_image:
                savePlanTime();
                break;
            //地图*计划
            case R.id.add_new_rl_map: {
                startScheduleSelectFragment(1);
            }
            break;
            case R.id.add_new_rl_plan: {
                startScheduleSelectFragment(2);
            }
            break;
            //模式
            case R.id.add_new_rl_mode: {
                startScheduleSelectFragment(3);
            }
            break;
            case R.id.add_new_twice_switch: {
                clickTwiceButton();
            }
            break;
            case R.id.add_new_carpets_switch:
                setCarpetTurbo();
                break;
            // 吸力
            case R.id.add_new_rl_power_off: {
                setPowerLevel(POWER_MODE_OFF);
            }
            break;
            case R.id.add_new_rl_eco: {
                setPowerLevel(POWER_MODE_ECO);
            }
            break;
            case R.id.add_new_rl_normal: {
                setPowerLevel(POWER_MODE_NORMAL);
            }
            break;
            case R.id.add_new_rl_turbo: {
                setPowerLevel(POWER_MODE_TURBO);
            }
            break;
            case R.id.add_new_rl_cyclone: {
                // The cyclone row selects the turbo level, the same folding initData applies to a
                // stored cyclone value.
                setPowerLevel(POWER_MODE_TURBO);
            }
            break;
            //水量Level
            case R.id.add_new_rl_water_off: {
                // Water values carry the padding of 10, so off is 10 and the three levels are 11
                // to 13; refreshWaterBackground strips the padding again for display.
                setWaterLevel(WATER_MODE_PADDING);
            }
            break;
            case R.id.add_new_rl_water_1: {
                setWaterLevel(WATER_MODE_PADDING + WATER_MODE_ONE);
            }
            break;
            case R.id.add_new_rl_water_2: {
                setWaterLevel(WATER_MODE_PADDING + WATER_MODE_TWO);
            }
            break;
            case R.id.add_new_rl_water_3: {
                setWaterLevel(WATER_MODE_PADDING + WATER_MODE_THREE);
            }
            break;
            //时间
            case R.id.add_new_rl_schedule_time:
                showScheduleAddDialog();
                break;
            // 重复
            case R.id.add_new_rl_schedule_repeat:
                startScheduleSelectFragment(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(int type, int mid, String body, byte[] body1, int bodyLength) {
        super.NetMessage(type, mid, body, body1, bodyLength);

        // Nothing is handled until a response object exists. The 3512 branch reads its result
        // before posting to the UI thread.
        if (mResponse == null){
            return;
        }
        // Message 3500 refreshes the area flag and the box and mop types; 3512 is the reply to the
        // record sent by savePlanTime.
        switch (type) {
            case 3500:
                syncDeviceStatus();
                break;
            case 3512:
                dismissLoadingDialog();
                // Reading the result before posting fixes the value the runnable sees. A result of
                // 0 pops back to the previous screen; any other value keeps this screen open and
                // shows a network hint. Both are done on the UI thread through runOnUiThread.
                final int addResult = mResponse.getResult();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (addResult == 0) {
                            getFragmentManager().popBackStack();
                        } else {
                            RobotToast.getInstance().show(mContext.getString(R.string.please_check_net));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Each MSG_TIME copies the clock into mCurrentHour and mCurrentMinute, redraws the label and
     * posts itself again one second later; removing pending copies first keeps only one tick
     * queued. initData starts the loop for a new plan, and it stops when the time picker opens or
     * the fragment is destroyed, so a picked time is not overwritten.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_TIME) {
                Calendar ca = Calendar.getInstance();
                //获取系统当前时间-小时
                mCurrentHour = ca.get(Calendar.HOUR_OF_DAY);
                //获取系统当前时间-分钟
                mCurrentMinute = ca.get(Calendar.MINUTE);
                mScheduleTimeText.setText(String.format("%02d", mCurrentHour) + ":" + String.format("%02d", mCurrentMinute));
                mHandler.removeMessages(MSG_TIME);
                mHandler.sendEmptyMessageDelayed(MSG_TIME, 1000);
            }
        }
    };


    /**
     * A new picker is built on every open, seeded with the current time. Removing MSG_TIME stops
     * the clock loop, so from then on only the picker writes the time fields.
     */
    private void showScheduleAddDialog() {
        initCustomTimePicker();
        mScheduleAddDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(Object o) {
                // returnData hands the wheels' current hour and minute to onTimeSelect, so closing
                // the picker also keeps the time shown on the wheels.
                mScheduleAddDialog.returnData();
            }
        });
        // Showing is skipped when the activity is finishing or the picker is already up.
        if (!mActivity.isFinishing() && !mScheduleAddDialog.isShowing()) {
            mScheduleAddDialog.show();
        }
        mHandler.removeMessages(MSG_TIME);
    }

    /**
     * 时间选择器
     */
    private void initCustomTimePicker() {
        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        //时间选择器
        mScheduleAddDialog = new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                Log.e(TAG, "onDismiss: onOptionsSelect " + date.getHours());
                Log.e(TAG, "onDismiss: onOptionsSelect " + date.getMinutes());
                mCurrentHour = date.getHours();
                mCurrentMinute = date.getMinutes();
                mScheduleTimeText.setText(String.format("%02d", mCurrentHour) + ":" + String.format("%02d", mCurrentMinute));
            }
        })
                .setDate(selectedDate)// 如果不设置的话，默认是系统时间
                .setContentTextSize(20)
                .setTitleSize(0)
                .isCyclic(true)
                .setType(new boolean[]{false, false, false, true, true, false})// 只显示时、分
                .setLabel(" ", " ", " ", " ", " ", " ") //设置空字符串以隐藏单位提示   hide label
                .setLineSpacingMultiplier(1.8f)
                .setTextXOffset(0, 0, 0, 0, 0, 0)
                .setTextColorCenter(mContext.getResources().getColor(R.color.theme_blue))//设置选中项文字颜色
                .setBgColor(mContext.getResources().getColor(R.color.color_item))
                .setDividerColor(mContext.getResources().getColor(R.color.color_item_line))//设置分割线的颜色
                .isCenterLabel(true)
                .build();
    }

    /**
     * Same hour-and-minute picker as initCustomTimePicker, but with dark title and background
     * colors, a different divider color and labels on every item; it assigns the same
     * mScheduleAddDialog field.
     */
    private void initCustomTimePicker1() {
        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        //时间选择器
        mScheduleAddDialog = new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                Log.e(TAG, "onDismiss: onOptionsSelect " + date.getHours());
                Log.e(TAG, "onDismiss: onOptionsSelect " + date.getMinutes());
                mCurrentHour = date.getHours();
                mCurrentMinute = date.getMinutes();
                mScheduleTimeText.setText(String.format("%02d", mCurrentHour) + ":" + String.format("%02d", mCurrentMinute));
            }
        })
                .setDate(selectedDate)// 如果不设置的话，默认是系统时间
                .setContentTextSize(20)
                .setTitleSize(0)
                .isCyclic(true)
                .setTitleBgColor(mContext.getResources().getColor(R.color.text_black))
                .setType(new boolean[]{false, false, false, true, true, false})// 只显示时、分
                .setLabel(" ", " ", " ", " ", " ", " ") //设置空字符串以隐藏单位提示   hide label
                .setLineSpacingMultiplier(1.8f)
                .setTextXOffset(0, 0, 0, 0, 0, 0)
                .setTextColorCenter(mContext.getResources().getColor(R.color.theme_blue))//设置选中项文字颜色
                .setBgColor(mContext.getResources().getColor(R.color.text_black))
                .setDividerColor(mContext.getResources().getColor(R.color.divider_color_pick_time))//设置分割线的颜色
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .build();

    }

    /**
     * 设置计划和地图数据
     *
     * @param planTimeInfo
     * @param mapInfoList
     */
    public void setData(PlanTimeInfo planTimeInfo, ArrayList<MapInfo> mapInfoList) {
        mPlanTimeInfo = planTimeInfo;
        mMapInfoList = mapInfoList;
    }

    /**
     * Takes one of two paths. With no mPlanTimeInfo the form starts from today, the clock and the
     * saved configuration; otherwise every control is set from the plan. Both paths end by
     * resolving map and plan names from mMapInfoList and by taking the box and mop types from
     * ActivityMain.
     */
    private void initData() {
        mTextPowerId = new int[]{R.string.home_mode_off, R.string.home_mode_eco, R.string.home_mode_normal, R.string.home_mode_turbo, R.string.home_mode_cyclone};
        mTextWaterId = new int[]{R.string.home_mode_off, R.string.home_mode_water_low, R.string.home_mode_water_medium, R.string.home_mode_water_high};

        if (mPlanTimeInfo == null) {
            Calendar ca = Calendar.getInstance();
            //获取系统当前时间-小时
            mCurrentHour = ca.get(Calendar.HOUR_OF_DAY);
            //获取系统当前时间-分钟
            mCurrentMinute = ca.get(Calendar.MINUTE);

            String temp = getWeek();
            mScheduleRepeatText.setText(getWeek());
            String[] weeks = mContext.getResources().getStringArray(R.array.weeks);
            for (int i = 0; i < weeks.length; i++) {
                String week = weeks[i];
                if (TextUtils.equals(temp, week)) {
                    // Shift binds looser than %, so this is 1 << ((i + 1) % 7): today at weeks[2]
                    // gives bit 3, value 8, and weeks[6] gives bit 0. A new plan therefore starts
                    // out repeating on today.
                    mWeeks = 1 << (i + 1) % 7;
                    break;
                }
            }
            mRepeat = 1;
            // Reads the serialized configuration stored under configueFile; when it is null the
            // field defaults stay in place.
            mConfigurationInfo = (ConfigurationInfo) SerializUtil.derializObject(mContext, "configueFile");
            mHandler.sendEmptyMessageDelayed(MSG_TIME, 0);

            if (mConfigurationInfo != null) {
                mMapId = mConfigurationInfo.getMapId();
                mPlanId = mConfigurationInfo.getPlanId();
                mPowerValue = mConfigurationInfo.getPower();
                // A stored cyclone level is folded into turbo before it selects a row.
                if (mPowerValue == POWER_MODE_CYCLONE)
                    mPowerValue = POWER_MODE_TURBO;
                mWaterLevel = mConfigurationInfo.getWater();
                mAreaCleanFlag = mConfigurationInfo.getAreaCleanFlag();
                mDustBoxType = mConfigurationInfo.getDustBoxType();
                mMopType = mConfigurationInfo.getMopType();
                mCurrentMode = mConfigurationInfo.getWorkMode();
                mCurrentMode = 1;
                Log.e(TAG, "initData: --->>>mCurrentMode " + mCurrentMode + " , " + mConfigurationInfo.toString());
                mRepeatClean = mConfigurationInfo.getTwice();

                if (!TextUtils.isEmpty(mConfigurationInfo.getMapName())) {
                    mMapText.setText(mConfigurationInfo.getMapName());
                }
                if (!TextUtils.isEmpty(mConfigurationInfo.getPlanName())) {
                    mPlanText.setText(mConfigurationInfo.getPlanName());
                }
            }

            // The carpet switch state comes from the shared-preference cache and defaults to 0,
            // off.
            int enable = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "carpetTurboEnable", 0);
            mTwiceSwitch.setChecked(mRepeatClean == 1);
            mCarpetsSwitch.setChecked(enable == 1);
            resetPowerBackground();
            resetWaterBackground();
            refreshPowerBackground(mPowerValue);
            // With no configuration mWaterLevel keeps its default of 10, which displays as off.
            mWaterValue = mWaterLevel;
            refreshWaterBackground(mWaterValue);
            // The map's first plan is used when it has any plans; otherwise mPlanId stays 0, and
            // savePlanTime later sends it as 1.
            if (mMapId == 0) { //首次使用 有地图数据 但存储的地图配置信息为空 则添加第一个地图
                if (mMapInfoList != null && mMapInfoList.size() > 0) {
                    MapInfo map = mMapInfoList.get(0);
                    mMapId = map.getMapId();
                    ArrayList<MapInfo.PlanInfo> planInfoList = map.getPlanInfoList();
                    if (planInfoList != null && planInfoList.size() > 0) {
                        mPlanId = planInfoList.get(0).getPlanId();
                    }
                }
            }
        } else {
            // The stored time is minutes since midnight, so 450 splits into 7 and 30 and shows as
            // 07:30.
            int cleanTime = mPlanTimeInfo.getDayTime();
            mWeeks = mPlanTimeInfo.getWeekday();
            mRepeat = mPlanTimeInfo.getRepeat();
            mMapId = mPlanTimeInfo.getMapId();
            mPlanId = mPlanTimeInfo.getPlanId();
            mCleanMode = mPlanTimeInfo.getCleanMode();
            mTwiceClean = mPlanTimeInfo.getTwiceClean();
            int currentHour = cleanTime / 60;
            int currentMinute = cleanTime % 60;
            mCurrentHour = currentHour;
            mCurrentMinute = currentMinute;
            mScheduleTimeText.setText(String.format("%02d", mCurrentHour) + ":" +
                    String.format("%02d", mCurrentMinute));
            // Any positive twice value turns the switch on.
            mTwiceSwitch.setChecked(mTwiceClean > 0);
            mPowerValue = mPlanTimeInfo.getWindPower();
            if (mPowerValue == POWER_MODE_CYCLONE)
                mPowerValue = POWER_MODE_TURBO;
            resetPowerBackground();
            resetWaterBackground();
            refreshPowerBackground(mPowerValue);
            mIsWaterChange = true;

            mWaterValue = mPlanTimeInfo.getWaterLevel();
            Log.i(TAG, "initData: ------>>>mPlanTimeInfo " + mPlanTimeInfo.toString());
            refreshWaterBackground(mWaterValue);
            // Repeat 0 shows none even when a weekday mask is stored; otherwise getWeekString
            // spells out the mask.
            if (mPlanTimeInfo.getRepeat() == 0) {
                mScheduleRepeatText.setText(mContext.getString(R.string.none));
            } else {
                mScheduleRepeatText.setText(getWeekString(mWeeks));
            }
            // Checks the mode entry whose code matches the plan's clean mode and shows its name
            // and icon. A code not in the map leaves every entry unchecked and the labels as laid
            // out.
            for (Map.Entry<Integer, Integer> entry : mModeHashMap.entrySet()) {
                if (mCleanMode == entry.getValue()) {
                    SelectInfo mode = mModeList.get(entry.getKey());
                    mode.setChecked(true);
                    mAutoText.setText(mode.getName());
                    mModeImage.setImageResource(mode.getId());
                } else {
                    mModeList.get(entry.getKey()).setChecked(false);
                }
            }
        }
        LogUtils.i(TAG, "mMapInfoList : " + mMapInfoList);
        // doMapInfo also fills mPlanInfoList, which the plan picker needs; without maps the map
        // and plan rows open nothing.
        if (mMapInfoList != null) {
            doMapInfo();
        }

        // The box and mop types from the activity replace any values read from the configuration
        // above.
        mDustBoxType = ((ActivityMain) mActivity).getDustBoxType();
        mMopType = ((ActivityMain) mActivity).getMopType();
    }

    /**
     * Only logs; the switch's checked state is read when the plan is saved.
     */
    private void clickTwiceButton() {
        Log.i(TAG, "clickTwiceButton: ---------->>>>mCleanMode " + mCleanMode + " , " + mPowerValue);
        Log.i(TAG, "clickTwiceButton: ---------->>>>enable " + mTwiceSwitch.isChecked());
    }

    /**
     * Asks for confirmation before switching twice-cleaning on in the device; cancel sends
     * nothing.
     */
    private void showTwiceTipDialog() {
        new RobotDialog(getActivity())
                .builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_dialog_clean_twice))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setTwiceEnable(true);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    /**
     * Sends the switch's new state to the device at once; the carpet setting is not part of the
     * saved plan record.
     */
    private void setCarpetTurbo() {
        if (mCarpetsSwitch.isChecked()) {
            setCarpetTurboEnable(true);
        } else {
            setCarpetTurboEnable(false);
        }
    }

    /**
     * The params are the selector "2" followed by "1" or "0", sent with native code 3044, the same
     * code setCleanPreference uses with selector "1".
     */
    private void setTwiceEnable(boolean enable) {
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("2");
        if (enable) {
            params.add("1");
        } else {
            params.add("0");
        }

        NativeCallerImpl.getInstance().invokeNative(getActivity(), 3044, params);
    }

    /**
     * Selector "6" followed by the on or off flag, sent with native code 3027.
     */
    private void setCarpetTurboEnable(boolean enable) {
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("6");
        if (enable) {
            params.add("1");
        } else {
            params.add("0");
        }

        NativeCallerImpl.getInstance().invokeNative(getActivity(), 3027, params);
    }

    /**
     * Sends selector "1" and the given type with code 3044; the log line shows mCleanPreference,
     * which this method does not change.
     */
    private void setCleanPreference(int type) {
        LogUtils.i("Robot", "setCleanPreference -> type : " + type
                + ", mPowerPreference : " + mCleanPreference
                + ", mWaterPreference : "
        );

        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("1");
        params.add("" + type);
        NativeCallerImpl.getInstance().invokeNative(getActivity(),
                3044, params);
    }

    /**
     * Clears all five highlights, stores the level and highlights it; position must be 0 to 4,
     * because refreshPowerBackground indexes mTextPowerId with it.
     */
    private void setPowerLevel(int position) {
        Log.i(TAG, "setPowerLevel: mCleanMode " + mCleanMode + " , position: " + position);
        resetPowerBackground();
        mPowerValue = position;
        refreshPowerBackground(mPowerValue);
    }

    private void setWaterLevel(int position) {
        resetWaterBackground();
        mWaterValue = position;
        refreshWaterBackground(mWaterValue);
    }

    /**
     * Clearing every row first leaves only the row refreshed afterwards highlighted.
     */
    private void resetPowerBackground() {
        mPowerOffLayout.setBackgroundResource(0);
        mEcoLayout.setBackgroundResource(0);
        mNormalLayout.setBackgroundResource(0);
        mTurboLayout.setBackgroundResource(0);
        mCycloneLayout.setBackgroundResource(0);
    }

    private void resetWaterBackground() {
        mWaterOffLayout.setBackgroundResource(0);
        mWater1Layout.setBackgroundResource(0);
        mWater2Layout.setBackgroundResource(0);
        mWater3Layout.setBackgroundResource(0);
    }

    /**
     * Sets the label from mTextPowerId and highlights one row: the end rows use corner shapes, the
     * middle rows a flat color. Cyclone lights the turbo row.
     */
    private void refreshPowerBackground(int position) {
        mPowerText.setText(mTextPowerId[position]);
        switch (position) {
            case POWER_MODE_OFF:
                mPowerOffLayout.setBackgroundResource(R.drawable.shape_background_dialog_left_corner);
                break;
            case POWER_MODE_ECO:
                mEcoLayout.setBackgroundResource(R.color.theme_blue);
                break;
            case POWER_MODE_NORMAL:
                mNormalLayout.setBackgroundResource(R.color.theme_blue);
                break;
            case POWER_MODE_TURBO:
                mTurboLayout.setBackgroundResource(R.drawable.shape_background_dialog_right_corner);
                break;
            case POWER_MODE_CYCLONE:
                mTurboLayout.setBackgroundResource(R.drawable.shape_background_dialog_right_corner);
                break;
        }
    }

    private void refreshWaterBackground(int position) {
        // Strips the padding of 10, so 10 to 13 become 0 to 3, and values below 10 count as off.
        // For example, 12 becomes 2, the medium text and the second water row. The result must
        // stay within 0 to 3, the size of mTextWaterId.
        if (position >= WATER_MODE_PADDING)
            position = position - WATER_MODE_PADDING;
        else
            position = 0;
        mWaterText.setText(mTextWaterId[position]);

        switch (position) {
            case WATER_MODE_OFF:
                mWaterOffLayout.setBackgroundResource(R.drawable.shape_background_dialog_left_corner);
                break;
            case WATER_MODE_ONE:
                mWater1Layout.setBackgroundResource(R.color.theme_blue);
                break;
            case WATER_MODE_TWO:
                mWater2Layout.setBackgroundResource(R.color.theme_blue);
                break;
            case WATER_MODE_THREE:
                mWater3Layout.setBackgroundResource(R.drawable.shape_background_dialog_right_corner);
                break;
        }
    }

    /**
     * Ignores non-zero results. All twelve fields are read before any is stored, so one missing
     * key throws, is logged and leaves the stored values unchanged. Only the area flag, box type
     * and mop type are kept.
     */
    private void syncDeviceStatus() {
        if (mResponse.getResult() != 0) {
            return;
        }

        try {
            int areaCleanFlag = mResponse.getInfo().get("areaCleanFlag").getAsInt();
            int battery = mResponse.getInfo().get("battary").getAsInt();
            int chargeStatus = mResponse.getInfo().get("chargeStatus").getAsInt();
            int workMode = mResponse.getInfo().get("workMode").getAsInt();
            int cleanPreference = mResponse.getInfo().get("cleanPerference").getAsInt();
            int repeatClean = mResponse.getInfo().get("repeatClean").getAsInt();
            int mapId = mResponse.getInfo().get("map_head_id").getAsInt();
            int warnType = mResponse.getInfo().get("type").getAsInt();
            int faultCode = mResponse.getInfo().get("faultCode").getAsInt();
            int waterLevel = mResponse.getInfo().get("waterlevel").getAsInt();
            int dustBoxType = mResponse.getInfo().get("dustBox_type").getAsInt();
            int mopType = mResponse.getInfo().get("mop_type").getAsInt();
            mAreaCleanFlag = areaCleanFlag;
            mDustBoxType = dustBoxType;
            mMopType = mopType;
        } catch (Exception e) {
            LogUtils.e("Robot", "syncDeviceStatus", e);
        }
    }

    /**
     * Inverse of getWeeks, with each name preceded by a space. Mask 10 has bits 1 and 3 and yields
     * " " + weeks[0] + " " + weeks[2]; mask 0 yields the none string.
     */
    private String getWeekString(int week) {
        if (week == 0) {
            return mContext.getString(R.string.none);
        }

        String[] weeks = mContext.getResources().getStringArray(R.array.weeks);
        String result = "";
        // weeks[i] 对应 bit (i+1)%7，bit0 为星期日
        for (int i = 0; i < 7; i++) {
            if (1 == (week >> ((i + 1) % 7) & 1)) {
                result += " " + weeks[i];
            }
        }
        return result;
    }

    /**
     * Looks up mMapId to set the map label, using a default name when the stored one is empty, and
     * mPlanInfoList. Plan names are searched in every map's plan list, so when several maps hold
     * mPlanId the last one sets the label. Plan 1 always shows the whole-cleaning text. An empty
     * list changes nothing.
     */
    private void doMapInfo() {
        if (mMapInfoList.size() == 0) {
            return;
        }

        for (MapInfo info : mMapInfoList) {
            if (info.getMapId() == mMapId) {
                if(TextUtils.isEmpty(info.getMapName())) {
                    mMapName = mContext.getString(R.string.home_map_name);
                    mMapText.setText(mContext.getString(R.string.home_map_name));
                } else {
                    mMapName = info.getMapName();
                    mMapText.setText(info.getMapName());
                }

                mPlanInfoList = info.getPlanInfoList();
            }
            for (MapInfo.PlanInfo planInfo : info.getPlanInfoList()) {
                if (planInfo.getPlanId() == mPlanId) {
                    String name = planInfo.getPlanName();
                    if (mPlanId == 1) {
                        name = mContext.getString(R.string.home_whole_cleaning);
                    }
                    mPlanText.setText(name);
                    break;
                }
            }
        }
    }

    /**
     * Builds the three mode entries with name, tip and icon, and checks the entry at index
     * mCurrentMode. On first creation that index is still 0, so auto is checked, because this runs
     * before initData assigns mCurrentMode.
     */
    private void initCleanMode() {
        String[] serials = new String[3];
        serials[0] = mContext.getString(R.string.home_mode_auto);
        serials[1] = mContext.getString(R.string.home_mode_edge);
        serials[2] = mContext.getString(R.string.home_mode_scrubbing);
        String[] tips = new String[3];
        tips[0] = mContext.getString(R.string.configuration_auto_tip);
        tips[1] = mContext.getString(R.string.configuration_edge_tip);
        tips[2] = mContext.getString(R.string.configuration_scrubbing_tip);
        int[] res = new int[3];
        res[0] = R.drawable.ic_auto_white;
        res[1] = R.drawable.ic_edge_white;
        res[2] = R.drawable.ic_scrubbing_white;
        mModeList = new ArrayList<>();
        for (int i = 0; i < serials.length; i++) {
            SelectInfo info = new SelectInfo();
            if (i == mCurrentMode && i != 7) {
                info.setChecked(true);
            } else {
                info.setChecked(false);
            }

            info.setName(serials[i]);
            info.setTip(tips[i]);
            info.setId(res[i]);
            mModeList.add(info);
        }

        mModeHashMap = new HashMap<>();
        mModeHashMap.put(0, CLEAN_MODE_AUTO);
        mModeHashMap.put(1, CLEAN_MODE_EDGE);
        mModeHashMap.put(2, CLEAN_MODE_SCRUBBING);
    }

    /**
     * The type picks the list: 0 weekdays, 1 maps, 2 plans, 3 modes, 4 power, 5 water. The map and
     * plan pickers do not open when their list is null or empty. The choice comes back through
     * doCallBack with the same type, and the tab bar is shown only for the weekday picker.
     */
    private void startScheduleSelectFragment(int type) {
        ScheduleSelectFragment fragment = new ScheduleSelectFragment();
        fragment.setSelectType(type);
        switch (type) {
            case 0: {
                // A non-repeating plan opens the weekday picker with nothing selected, whatever
                // mWeeks holds.
                if (mRepeat == 0) {
                    fragment.setWeek(0);
                } else {
                    fragment.setWeek(mWeeks);
                }
            }
            break;
            case 1: {
                if (mMapInfoList == null || mMapInfoList.isEmpty()) {
                    return;
                }
                //地图
                fragment.setMapInfo(mMapId, mMapInfoList);
            }
            break;
            case 2: {
                if (mPlanInfoList == null || mPlanInfoList.isEmpty()) {
                    return;
                }
                //计划
                fragment.setPlanInfo(mPlanId, mPlanInfoList);
            }
            break;
            case 3: {
                //模式
                fragment.setModeInfo(mModeList, mAutoText.getText().toString());
            }
            break;
            case 4: {
                fragment.setSelectInfo(mPowerList);
                fragment.setTwiceEnable(mTwiceSwitch.isChecked());
            }
            break;
            case 5: {
                fragment.setSelectInfo(mWaterList);
            }
            break;
            default:
                break;
        }
        fragment.setOnCallBackListener(new ScheduleSelectFragment.OnCallBackListener() {
            @Override
            public void onCallBack(int type, List<SelectInfo> list) {
                doCallBack(type, list);
            }
        });
        mActivity.startFragment(this, fragment);
        if (type == 0) {
            ((ActivityMain) mActivity).setTabVisible();
        } else {
            ((ActivityMain) mActivity).setTabGone();
        }
    }

    /**
     * Routes picker results by type to the matching reader; types 0 to 4 have handlers and any
     * other type is ignored.
     */
    private void doCallBack(int type, List<SelectInfo> list) {
        LogUtils.i(TAG, "doCallBack -> selectType : " + type);
        switch (type) {
            case 0: {
                mWeeks = getWeeks(list);
            }
            break;
            case 1: {
                getMapInfo(list);
            }
            break;
            case 2: {
                getPlanInfo(list);
            }
            break;
            case 3: {
                getModeInfo(list);
            }
            break;
            case 4: {
                getPowerInfo(list);
            }
            break;
        }
    }

    /**
     * Maps Calendar's Sunday-first DAY_OF_WEEK onto the Monday-first weeks array, so Monday is
     * weeks[0] and Sunday weeks[6]. The empty string is returned only for a value outside
     * Calendar's seven days.
     */
    private String getWeek() {
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String[] weeks = mContext.getResources().getStringArray(R.array.weeks);
        switch (currentDay) {
            case Calendar.SUNDAY:
                return weeks[6];
            case Calendar.MONDAY:
                return weeks[0];
            case Calendar.TUESDAY:
                return weeks[1];
            case Calendar.WEDNESDAY:
                return weeks[2];
            case Calendar.THURSDAY:
                return weeks[3];
            case Calendar.FRIDAY:
                return weeks[4];
            case Calendar.SATURDAY:
                return weeks[5];
        }
        return "";
    }

    /**
     * Position i in the list is weekday weeks[i] and sets bit (i + 1) % 7, so Monday and Wednesday
     * at 0 and 2 give bits 1 and 3, mask 10. One or more checked days set mRepeat to 1. With none
     * checked the label shows none, 0 is returned and mRepeat is left as it was, so savePlanTime
     * then schedules a single run.
     */
    private int getWeeks(List<SelectInfo> list) {
        StringBuilder weekName = new StringBuilder();
        String[] weeks = mContext.getResources().getStringArray(R.array.weeks);
        int repeat = 0;
        for (int i = 0; i < list.size(); i++) {
            SelectInfo info = list.get(i);
            if (info.isChecked()) {
                weekName.append(" " + weeks[i]);
                repeat |= (1 << ((i + 1) % 7));
            }
        }
        if (TextUtils.isEmpty(weekName)) {
            mScheduleRepeatText.setText(mContext.getString(R.string.none));
        } else {
            mScheduleRepeatText.setText(weekName.toString());
            mRepeat = 1;
        }

        LogUtils.i(TAG, "weekDays : " + repeat);
        return repeat;
    }

    /**
     * The first checked entry's id becomes the map; with none checked mMapId stays. Choosing a map
     * resets the plan to 1 with the whole-cleaning label and swaps in that map's plan list, so the
     * plan picker then offers only that map's plans.
     */
    private void getMapInfo(List<SelectInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            SelectInfo info = list.get(i);
            if (info.isChecked()) {
                mMapId = info.getId();
                break;
            }
        }
        for (MapInfo info : mMapInfoList) {
            if (mMapId == info.getMapId()) {
                mPlanId = 1;
                mPlanInfoList = info.getPlanInfoList();
                mMapName = info.getMapName();
                mMapText.setText(info.getMapName());
                mPlanText.setText(mContext.getString(R.string.home_whole_cleaning));
                break;
            }
        }
    }

    /**
     * The first checked entry becomes the plan; its name is looked up in mPlanInfoList, and plan 1
     * is labelled as whole cleaning.
     */
    private void getPlanInfo(List<SelectInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            SelectInfo info = list.get(i);
            if (info.isChecked()) {
                mPlanId = info.getId();
                break;
            }
        }
        for (MapInfo.PlanInfo info : mPlanInfoList) {
            if (mPlanId == info.getPlanId()) {
                String name = info.getPlanName();
                if (mPlanId == 1) {
                    name = mContext.getString(R.string.home_whole_cleaning);
                }
                mPlanText.setText(name);
                break;
            }
        }
    }

    /**
     * The checked position maps through mModeHashMap to a clean-mode code; picking auto, code 1,
     * turns the twice switch off.
     */
    private void getModeInfo(List<SelectInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            SelectInfo info = list.get(i);
            if (info.isChecked()) {
                mModeImage.setImageResource(info.getId());
                mAutoText.setText(info.getName());
                mCleanMode = mModeHashMap.get(i);
                if (mCleanMode == 1) {
                    mTwiceSwitch.setChecked(false);
                }
                break;
            }
        }
    }

    /**
     * Index plus POWER_VALUE_PADDING becomes the power level, so the picker's order must match the
     * level codes.
     */
    private void getPowerInfo(List<SelectInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            SelectInfo info = list.get(i);
            if (info.isChecked()) {
                mPowerText.setText(info.getName());
                mPowerValue = i + POWER_VALUE_PADDING;
                break;
            }
        }
    }

    /**
     * Information-only dialog whose single OK button just closes it.
     */
    private void showInstallWaterTankMopDialog() {
        new RobotDialog(mActivity)
                .builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_install_water_tank_mop))
                .setPositiveButton(mContext.getString(R.string.ok), null)
                .show();
    }

    /**
     * Information-only dialog whose single OK button just closes it.
     */
    private void showNotCompatibleDialog() {
        new RobotDialog(mActivity)
                .builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_mode_not_compatible))
                .setPositiveButton(mContext.getString(R.string.ok), null)
                .show();
    }

    /**
     * Fills a fixed 26-byte record and sends it; the reply arrives as message 3512 in NetMessage.
     */
    private void savePlanTime() {
        LogUtils.e(TAG, "savePlanTime");
        int orderId;
        if (mPlanTimeInfo == null) {
            // A new plan gets the current epoch second as its order id; an edited plan keeps its
            // own id.
            orderId = (int) (System.currentTimeMillis() / 1000);
        } else {
            orderId = mPlanTimeInfo.getOrderId();
        }
        // Minutes since midnight, so 07:30 is 450.
        int dayTime = mCurrentHour * 60 + mCurrentMinute;
        int twiceClean = 0;
        if (mTwiceSwitch.isChecked()) {
            twiceClean = 1;
        }
        int weeks = mWeeks;
        // With no weekdays the plan runs once. DAY_OF_WEEK minus 1 gives the bit (Sunday 0 to
        // Saturday 6), moved to the next day when the chosen time has passed or is now. For
        // Saturday 20:00 with 07:30 chosen, select is 6 and 1200 >= 450, so select becomes 0 and
        // weeks is 1, Sunday.
        if (weeks == 0) {
            Calendar calendar = Calendar.getInstance();
            int select = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            int today =  calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            int clean = mCurrentHour * 60 + mCurrentMinute;
            // 今天的时间已过则顺延到下一天
            if (today >= clean) {
                select ++;
                select %= 7;
            }

            weeks = 1 << select;
        }

        // Plan 0 means none was chosen and is sent as 1.
        if (mPlanId == 0) {
            mPlanId = 1;
        }

        // enable and repeat are always sent as 1.
        int enable = 1;
        int repeat = 1;

        //map_id 4 type 4 order_id 4 exc_time 4 cycle 4 cleanmode 1 suction 1 waterlevel 1 isrepeatclean 1 isenable 1 isrepeat 1
        byte[] data = new byte[4 * 5 + 6];
        // Five 4-byte fields at offsets 0, 4, 8, 12 and 16, laid out by ByteUtils.getByteArray,
        // then six single bytes at 20 to 25; each byte cast keeps only the low 8 bits.
        System.arraycopy(ByteUtils.getByteArray(mMapId), 0, data, 0, 4);
        System.arraycopy(ByteUtils.getByteArray(mPlanId), 0, data, 4, 4);
        System.arraycopy(ByteUtils.getByteArray(orderId), 0, data, 4 * 2, 4);
        System.arraycopy(ByteUtils.getByteArray(dayTime), 0, data, 4 * 3, 4);
        System.arraycopy(ByteUtils.getByteArray(weeks), 0, data, 4 * 4, 4);
        data[data.length - 6] = (byte)mCleanMode;
        data[data.length - 5] = (byte)mPowerValue;
        data[data.length - 4] = (byte)mWaterValue;
        data[data.length - 3] = (byte)twiceClean;
        data[data.length - 2] = (byte)enable;
        data[data.length - 1] = (byte)repeat;
        LogUtils.i(TAG, "savePlanTime -> mMapId : " + mMapId
                + ", mPlanId : " + mPlanId
                + ", orderId : " + orderId
                + ", time : " + dayTime
                + ", weeks : " + weeks
                + ", mCleanMode : " + mCleanMode
                + ", mPowerValue : " + mPowerValue
                + ", mWaterValue : " + mWaterValue
                + ", twice : " + twiceClean
                + ", enable : " + enable
                + ", repeat : " + repeat
        );
        // The loading dialog is dismissed when the 3512 reply arrives in NetMessage.
        showTimeOutLoadingDialog();
        NativeCaller.DeviceMapIDAddOrderCleanTask(data);
    }

    @Override
    public void onDestroy() {
        // Stops the clock loop so no tick reaches the handler after the fragment is gone, and
        // clears the static select callback set in setListeners.
        mHandler.removeMessages(MSG_TIME);
        ActivityMapPlanSelect.setCallBackValue(null);
        super.onDestroy();
    }

    /**
     * A first argument of 12 sets the plan from the chosen entry; any other value sets the map. A
     * map chosen here, unlike in getMapInfo, leaves mPlanId and mPlanInfoList as they were.
     */
    @Override
    public void SendMessageValue(int strValue, SelectInfo strInfo) {
        //plan select call  back
        Log.i(TAG, "SendMessageValue: song--->>> " + strValue + " , " + strInfo);
        if (strValue == 12) {
            mPlanId = strInfo.getId();
            mPlanText.setText(strInfo.getName());
        } else {
            mMapId = strInfo.getId();
            mMapText.setText(strInfo.getName());
        }
    }
}
