/*
 * Shows and edits a robot cleaner's cleaning settings: map, plan, cleaning mode, suction level,
 * water level, repeat cleaning and carpet boost. Starting values come from a ConfigurationInfo
 * extra in initData. Each onResume asks the device for its work status, and the reply, message
 * type 3500, reaches syncDeviceStatus, which copies the reported values into fields and redraws
 * through workStatusToWorkMode and refreshWorkMode. Taps on level rows and switches send commands
 * through NativeCallerImpl (3044 for clean preferences and repeat cleaning, 3027 for carpet boost)
 * and update the highlights locally. Map, plan and mode choices happen on other screens and come
 * back through onActivityResult, and leaving returns the current mode and work status to the
 * caller.
 */
package com.quadanex.cleanrobot.ui.configuration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.ConfigurationInfo;
import com.quadanex.cleanrobot.bean.SelectInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Device state lives in plain int fields shared by the click, message and result handlers;
 * refreshWorkMode is the main redraw routine and expects mWaterLevel to hold the padded value (10
 * plus the level) when it starts.
 */
public class ActivityConfiguration extends BaseActivity {

    public static final String TAG = "Robot/ActConfiguration";
    public static final int REQUEST_CODE_MAP_PLAN_SELECT = 1;
    public static final int REQUEST_CODE_MODE_SELECT = 2;
    /**
     * Used as the result code in onBackPressed, not as a request code.
     */
    public static final int REQUEST_CODE_CONFIGURATION = 22;
    // 清理偏好
    private static final int CLEAN_PREFERENCE_POWER = 1;
    private static final int CLEAN_PREFERENCE_TWICE = 2;
    private static final int POWER_MODE_OFF = 0;
    private static final int POWER_MODE_ECO = 1;
    private static final int POWER_MODE_NORMAL = 2;
    public static final int POWER_MODE_TURBO = 3;
    public static final int POWER_MODE_CYCLONE = 4;
    // 水量
    private static final int WATER_MODE_OFF = 0;
    private static final int WATER_MODE_ONE = 1;
    private static final int WATER_MODE_TWO = 2;
    private static final int WATER_MODE_THREE = 3;
    /**
     * Offset added to water levels before they are sent. setCleanPreference treats any value below
     * it as a suction level, so water level 2 travels as 12 in the same slot as suction levels 0
     * to 4.
     */
    private static final int WATER_MODE_PADDING = 10;
    /**
     * 抹布 1:有 0:无
     */
    public static final int TYPE_HAS_MOP = 1;
    public static final int TYPE_NONE_MOP = 0;
    /**
     * 尘盒
     */
    public static final int TYPE_DUST_BOX = 1;
    /**
     * 水箱
     */
    public static final int TYPE_WATER_BOX = 2;
    /**
     * 两个都有
     */
    public static final int TYPE_BOTH_BOX = 3;
    /**
     * 都没有
     */
    public static final int TYPE_NONE_BOX = 0;
    private ConfigurationInfo configurationInfo;
    private ImageView mBackImageView;
    private RelativeLayout mMapLayout;
    private RelativeLayout mPlanLayout;
    private RelativeLayout mModeLayout;
    private TextView mAutoText;
    private TextView mMapText;
    private TextView mPlanText;
    private TextView mPowerText;
    private TextView mWaterText;
    private ImageView mModeImage;
    private RelativeLayout mEcoLayout;
    private RelativeLayout mNormalLayout;
    private RelativeLayout mTurboLayout;
    private RelativeLayout mCycloneLayout;
    private RelativeLayout mWater1Layout;
    private RelativeLayout mWater2Layout;
    private RelativeLayout mWater3Layout;
    private RelativeLayout mWaterOffLayout;
    private RelativeLayout mPowerOffLayout;
    /**
     * Label string ids indexed by suction level 0 to 4; refreshWorkMode checks the range before
     * indexing.
     */
    private int[] mTextPowerId;
    /**
     * Label string ids indexed by unpadded water level 0 to 3.
     */
    private int[] mTextWaterId;
    /**
     * 当前模式
     */
    private int mCurrentMode;
    /**
     * 当前的工作状态
     */
    private int mCurrentWorkMode;
    private int mCurrentPlanId = 0;
    private int mCurrentMapId = 0;
    /**
     * Suction level 0 to 4 as shown; a reported 4 is stored as 3 in both initData and
     * syncDeviceStatus.
     */
    private int mCleanPreference;
    private int mAreaCleanFlag;
    private int mPowerPreference = 2; // 默认常规
    /**
     * 水量 waterlevel
     */
    private int mWaterLevel = WATER_MODE_PADDING; // 默认关闭
    /**
     * 尘盒类型 0:无 1:尘盒 2:水箱 3:两个都有
     */
    private int mDustBoxType;
    /**
     * 抹布类型
     */
    private int mMopType;
    /**
     * 是否需要重复清扫标志位 1 需要重复清扫，0，不需要
     */
    private int mRepeatClean;
    private Switch mTwiceSwitch;
    private Switch mCarpetsSwitch;
    // 判断是否由选择页面进行回调，为了区分通讯页面进行的回调
    private boolean mSelectCallBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData writes to text views and switches, so the view fields must already be bound
        // when super.onCreate returns. It runs once per creation and is not repeated in onResume.
        initData();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_configuration);

        setTitleName(getResources().getString(R.string.configuration_title));

        // The back icon is swapped for a close icon; it still leads to onBackPressed through
        // onClick.
        mBackImageView = (ImageView) findView(R.id.title_back);
        mBackImageView.setImageResource(R.drawable.ic_close_blue);
        mMapLayout = (RelativeLayout) findViewById(R.id.configuration_rl_map);
        mPlanLayout = (RelativeLayout) findViewById(R.id.configuration_rl_plan);
        mModeLayout = (RelativeLayout) findViewById(R.id.configuration_rl_mode);
        mTwiceSwitch = (Switch) findViewById(R.id.configuration_twice_switch);
        mCarpetsSwitch = (Switch) findViewById(R.id.configuration_carpets_switch);
        mMapText = (TextView) findViewById(R.id.configuration_tv_map);
        mPlanText = (TextView) findViewById(R.id.configuration_tv_plan);
        mAutoText = (TextView) findViewById(R.id.configuration_tv_auto);
        mModeImage = (ImageView) findViewById(R.id.configuration_iv_auto);
        mPowerText = (TextView) findViewById(R.id.configuration_tv_suction_power);
        mWaterText = (TextView) findViewById(R.id.configuration_tv_water_level);
        mPowerOffLayout = (RelativeLayout) findViewById(R.id.configuration_rl_power_off);
        mEcoLayout = (RelativeLayout) findViewById(R.id.configuration_rl_eco);
        mNormalLayout = (RelativeLayout) findViewById(R.id.configuration_rl_normal);
        mTurboLayout = (RelativeLayout) findViewById(R.id.configuration_rl_turbo);
        mCycloneLayout = (RelativeLayout) findViewById(R.id.configuration_rl_cyclone);
        mWaterOffLayout = (RelativeLayout) findViewById(R.id.configuration_rl_water_off);
        mWater1Layout = (RelativeLayout) findViewById(R.id.configuration_rl_water_1);
        mWater2Layout = (RelativeLayout) findViewById(R.id.configuration_rl_water_2);
        mWater3Layout = (RelativeLayout) findViewById(R.id.configuration_rl_water_3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only sends the request; the reply arrives later as NetMessage type 3500, so fields and
        // views update asynchronously after the screen is shown.
        NativeCaller.GetDeviceWorkStatus();
    }

    @Override
    protected void setListeners() {
        // Every row and switch routes to onClick in this activity, which dispatches on the view
        // id.
        mBackImageView.setOnClickListener(this);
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
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_back:
                onBackPressed();
                break;
            case R.id.configuration_rl_map:
                // The map screen receives both current ids and comes back with result code 1,
                // handled in onActivityResult.
                Intent mapIntent = new Intent(this, ActivityMapPlanSelect.class);
                mapIntent.putExtra("SelectType", ActivityMapPlanSelect.TYPE_MAP);
                mapIntent.putExtra("isSchedule", false);
                mapIntent.putExtra("CurrentMapId", mCurrentMapId);
                mapIntent.putExtra("CurrentPlanId", mCurrentPlanId);
                startActivityForResult(mapIntent, REQUEST_CODE_MAP_PLAN_SELECT);
                break;
            case R.id.configuration_rl_plan:
                Intent planIntent = new Intent(this, ActivityMapPlanSelect.class);
                planIntent.putExtra("SelectType", ActivityMapPlanSelect.TYPE_PLAN);
                planIntent.putExtra("isSchedule", false);
                planIntent.putExtra("CurrentMapId", mCurrentMapId);
                // The plan screen gets the map name from configurationInfo, which onActivityResult
                // updates after a map choice; no plan id is passed here.
                planIntent.putExtra("CurrentMapName", configurationInfo.getMapName());

                startActivityForResult(planIntent, REQUEST_CODE_MAP_PLAN_SELECT);
                break;
            case R.id.configuration_rl_mode:
                Intent modeIntent = new Intent(this, ActivityModeSelect.class);
                // Hands the mode screen the full current state; its reply with result code 2
                // replaces mCurrentMode and mCurrentWorkMode.
                modeIntent.putExtra("CurrentMode", mCurrentMode);
                modeIntent.putExtra("CurrentWorkMode", mCurrentWorkMode);
                modeIntent.putExtra("AreaCleanFlag", mAreaCleanFlag);
                modeIntent.putExtra("CleanPreference", mCleanPreference);
                modeIntent.putExtra("RepeatClean", mRepeatClean);
                startActivityForResult(modeIntent, REQUEST_CODE_MODE_SELECT);
                break;
            case R.id.configuration_twice_switch:
                clickTwiceButton();
                break;
            case R.id.configuration_carpets_switch:
                setCarpetTurbo();
                break;
            case R.id.configuration_rl_power_off:
                setPowerLevel(POWER_MODE_OFF);
                break;
            case R.id.configuration_rl_eco:
                setPowerLevel(POWER_MODE_ECO);
                break;
            case R.id.configuration_rl_normal:
                setPowerLevel(POWER_MODE_NORMAL);
                break;
            case R.id.configuration_rl_turbo:
                setPowerLevel(POWER_MODE_TURBO);
                break;
            case R.id.configuration_rl_cyclone:
                setPowerLevel(POWER_MODE_CYCLONE);
                break;
            case R.id.configuration_rl_water_off:
                // Water rows send the level plus WATER_MODE_PADDING. For example the second row
                // becomes 12, which setCleanPreference sends as is and refreshWaterBackground
                // receives as 2.
                setWaterLevel(WATER_MODE_PADDING);
                break;
            case R.id.configuration_rl_water_1:
                setWaterLevel(WATER_MODE_ONE + WATER_MODE_PADDING);
                break;
            case R.id.configuration_rl_water_2:
                setWaterLevel(WATER_MODE_TWO + WATER_MODE_PADDING);
                break;
            case R.id.configuration_rl_water_3:
                setWaterLevel(WATER_MODE_THREE + WATER_MODE_PADDING);
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(int msgType, int lParam, String strData, byte[] buffer, int wParam) {
        // The base handler runs first, and mResponse is tested for null before any message type is
        // handled.
        super.NetMessage(msgType, lParam, strData, buffer, wParam);
        if (mResponse == null) {
            return;
        }
        // Only type 3500, the work status reply, is acted on; other types fall through.
        switch (msgType) {
            // 设备工作状态
            case 3500:
                syncDeviceStatus();
                break;
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // The intent must carry a ConfigurationInfo extra; its map and plan ids are kept for the
        // select screens.
        configurationInfo = (ConfigurationInfo) intent.getSerializableExtra("ConfigurationInfo");
        Log.i("Robot", "initData: mConfigurationInfo : " + configurationInfo);
        mCurrentMapId = configurationInfo.getMapId();
        mCurrentPlanId = configurationInfo.getPlanId();
        mMapText.setText(configurationInfo.getMapName());
        // An empty plan name leaves the plan text as the layout set it.
        if (!TextUtils.isEmpty(configurationInfo.getPlanName())) {
            mPlanText.setText(configurationInfo.getPlanName());
        }

        mCleanPreference = configurationInfo.getPower();
        // A stored level of 4 is shown as 3, so the label at index 3 and the turbo row are used
        // for it.
        if (mCleanPreference == 4) {
            mCleanPreference = 3;
        }
        mAreaCleanFlag = configurationInfo.getAreaCleanFlag();

        mTextPowerId = new int[]{
                R.string.home_mode_off,
                R.string.home_mode_eco,
                R.string.home_mode_normal,
                R.string.home_mode_turbo,
                R.string.home_mode_cyclone
        };
        mTextWaterId = new int[]{
                R.string.home_mode_off,
                R.string.home_mode_water_low,
                R.string.home_mode_water_medium,
                R.string.home_mode_water_high
        };
        // Kept padded here; refreshWorkMode strips the offset.
        mWaterLevel = configurationInfo.getWater();
        mDustBoxType = configurationInfo.getDustBoxType();
        mMopType = configurationInfo.getMopType();
        mCurrentWorkMode = configurationInfo.getWorkMode();
        mRepeatClean = configurationInfo.getTwice();

        // 将工作状态转换为工作模式
        workStatusToWorkMode();
        //刷新工作模式
        refreshWorkMode();

        //地毯增压状态
        int carpetTurboEnable = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "carpetTurboEnable", 0);
        // Value 1 in the cleanRobot cache checks the switch; a missing entry defaults to 0,
        // unchecked.
        mCarpetsSwitch.setChecked(carpetTurboEnable == 1);

    }

    /**
     * 工作状态转工作模式
     */
    private void workStatusToWorkMode() {
        // Groups raw status codes into mode indices; for example status 21 gives 2 (spiral) and 36
        // gives 3 (scrubbing). Status 2 opens the manual control screen without changing
        // mCurrentMode, and unlisted codes also leave it as it was.
        switch (mCurrentWorkMode) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 10:
            case 11:
                mCurrentMode = 0;
                break;
            case 2:
                startManualControl();
                break;
            case 7:
            case 9:
            case 12:
            case 13:
            case 14:
                mCurrentMode = 6;
                break;
            case 20:
            case 21:
            case 23:
                mCurrentMode = 2;
                break;
            case 25:
            case 26:
            case 27:
            case 29:
                mCurrentMode = 1;
                break;
            case 30:
            case 31:
            case 32:
            case 35:
                mCurrentMode = 4;
                break;
            case 36:
            case 37:
            case 38:
            case 40:
                mCurrentMode = 3;
                break;
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                // 88 has no case in refreshWorkMode, so the previous label and icon stay.
                mCurrentMode = 88;
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the mode label, the power and water rows and the repeat switch from the fields. It
     * touches views, so callers outside the UI thread post it, as syncDeviceStatus does.
     */
    private void refreshWorkMode() {
        // 刷新图标与文字
        switch (mCurrentMode) {
            case 0:
                mAutoText.setText(getString(R.string.home_mode_auto));
                mModeImage.setImageResource(R.drawable.ic_auto_white);
                break;
            case 1:
                mAutoText.setText(getString(R.string.home_mode_edge));
                mModeImage.setImageResource(R.drawable.ic_edge_white);
                break;
            case 2:
                mAutoText.setText(getString(R.string.home_mode_spiral));
                mModeImage.setImageResource(R.drawable.ic_spiral_white);
                break;
            case 3:
                mAutoText.setText(getString(R.string.home_mode_scrubbing));
                mModeImage.setImageResource(R.drawable.ic_scrubbing_white);
                break;
            case 4:
                mAutoText.setText(getString(R.string.home_mode_area));
                mModeImage.setImageResource(R.drawable.ic_area_white);
                break;
            case 5:
                mAutoText.setText(getString(R.string.home_mode_virtual_wall));
                mModeImage.setImageResource(R.drawable.ic_wall_white);
                break;
            case 6:
                mAutoText.setText(getString(R.string.home_mode_spot));
                mModeImage.setImageResource(R.drawable.ic_spot_white);
                break;
            case 7:
                mAutoText.setText(getString(R.string.home_mode_manual));
                mModeImage.setImageResource(R.drawable.ic_manual_white);
                break;
            default:
                break;
        }
        // Backgrounds are cleared first because each refresh below lights only a single row.
        resetPowerBackground();
        resetWaterBackground();
        // Guards the array index; a level outside 0 to 4 keeps the old text.
        if (mCleanPreference >= 0 && mCleanPreference <= 4) {
            mPowerText.setText(mTextPowerId[mCleanPreference]);
        }
        // The repeat switch is set only from mRepeatClean here, never from the dialog in
        // clickTwiceButton.
        mTwiceSwitch.setChecked(mRepeatClean == 1);

        // 刷新吸力
        Log.i(TAG, "refreshWorkMode: mDustBoxType " + mDustBoxType + " ,mWaterLevel " + mWaterLevel + " , mCurrentMode : " + mCurrentMode);
        refreshPowerBackground(mCleanPreference);

        // Strips the padding in place: 12 becomes 2 and anything below 10 becomes 0. Running this
        // method twice without re-padding would turn level 2 into 0, which is why onActivityResult
        // adds the offset back first.
        mWaterLevel = mWaterLevel < 10 ? 0 : (mWaterLevel - 10);
        // 刷新水量
        if (mDustBoxType == TYPE_NONE_BOX || mDustBoxType == TYPE_DUST_BOX || mMopType == TYPE_NONE_MOP) {
            mWaterLevel = 0;
        }
        if (mWaterLevel >= 0 && mWaterLevel <= 3) {
            mWaterText.setText(mTextWaterId[mWaterLevel]);
            refreshWaterBackground(mWaterLevel);
        }
    }

    private void clickTwiceButton() {
        // Android toggles the switch before the click listener runs, so isChecked is already the
        // new state. Turning off sends the command at once; turning on puts the switch back to off
        // and waits for the dialog's OK.
        boolean clickState = mTwiceSwitch.isChecked();
        Log.e("Robot", "clickTwiceButton: " + clickState);
        if (!clickState) {
            setTwiceEnable(false);
        } else {
            // 先恢复开关状态，确认后再启用
            mTwiceSwitch.setChecked(!clickState);
            showTwiceTipDialog();
        }
    }

    private void showNotCompatibleDialog() {
        new RobotDialog(this).builder()
                .setTitle(mContext.getString(R.string.note))
                .setCanceledOnTouchOutside(false)
                .setMessage(mContext.getString(R.string.home_mode_not_compatible))
                .setPositiveButton(mContext.getString(R.string.ok), null)
                .show();
    }

    private void showTwiceTipDialog() {
        new RobotDialog(this).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_dialog_clean_twice))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK only sends the enable command; the switch itself is not checked here.
                        setTwiceEnable(true);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    /**
     * 是否启用地毯增压
     */
    private void setCarpetTurbo() {
        // Sends the switch's new state; the cached carpetTurboEnable value read in initData is not
        // written by this screen.
        if (mCarpetsSwitch.isChecked()) {
            setCarpetTurboEnable(true);
        } else {
            setCarpetTurboEnable(false);
        }
    }

    /**
     * 设置重复清扫
     *
     * @param enable true启用 false禁用
     */
    private void setTwiceEnable(boolean enable) {
        // Sends slot 2 with 1 or 0 using command 3044, the same command setCleanPreference uses
        // with slot 1.
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("2"); // 清理偏好
        if (enable) {
            params.add("1");
        } else {
            params.add("0");
        }
        NativeCallerImpl.getInstance().invokeNative(ActivityConfiguration.this, 3044, params);
    }

    /**
     * 设置地毯增压
     */
    private void setCarpetTurboEnable(boolean enable) {
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        // Sends slot 6 with 1 or 0 using command 3027.
        params.add("6");
        if (enable) {
            params.add("1");
        } else {
            params.add("0");
        }
        NativeCallerImpl.getInstance().invokeNative(ActivityConfiguration.this, 3027, params);
    }

    private void setCleanPreference(int type) {
        // Sends one suction value, or one padded water value, in slot 1 with command 3044. Only
        // values below WATER_MODE_PADDING update mCleanPreference; a water value such as 11 is
        // sent but changes no field.
        LogUtils.i("Robot",
                "setCleanPreference -> type : " + type + ", mPowerPreference : "
                        + mCleanPreference + ", mWaterPreference : ");
        if (type < WATER_MODE_PADDING) {
            mCleanPreference = type;
        }

        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add(CLEAN_PREFERENCE_POWER + "");
        params.add(type + "");

        NativeCallerImpl.getInstance().invokeNative(ActivityConfiguration.this, 3044, params);
    }

    private void setPowerLevel(int level) {
        // The level is sent even when the warning toast shows; the order is clear the rows, send,
        // then highlight.
        if (level == POWER_MODE_TURBO || level == POWER_MODE_CYCLONE) {
            Log.i(TAG, "setPowerLevel: -----  " + mTwiceSwitch.isChecked());
        }

        // 拖地模式下有水箱和抹布时提示
        if ((mDustBoxType == TYPE_WATER_BOX || mDustBoxType == TYPE_BOTH_BOX)) {
            // The toast appears only with a water tank (alone or with the dust box), a mop, and
            // mode 3, scrubbing.
            if (mMopType == TYPE_HAS_MOP && mCurrentMode == 3) {
                RobotToast.getInstance().show((getString(R.string.warning_not_use_water_logged_environment)));
            }
        }
        resetPowerBackground();
        setCleanPreference(level);
        refreshPowerBackground(level);
    }

    private void setWaterLevel(int level) {
        // Refused with a dialog, and nothing sent, when there is no water tank or no mop; this is
        // the same test refreshWorkMode uses to force level 0.
        if (mDustBoxType == TYPE_NONE_BOX || mDustBoxType == TYPE_DUST_BOX || mMopType == TYPE_NONE_MOP) {
            showInstallWaterTankMopDialog();
            return;
        }
        resetWaterBackground();
        setCleanPreference(level);
        // level arrives padded, so 13 lights row 3.
        refreshWaterBackground(level - 10);
    }

    private void resetPowerBackground() {
        // Resource id 0 removes the background.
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

    private void refreshPowerBackground(int powerLevel) {
        switch (powerLevel) {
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
                // Level 4 lights mTurboLayout, the same row as level 3.
                mTurboLayout.setBackgroundResource(R.drawable.shape_background_dialog_right_corner);
                break;
            default:
                break;
        }
    }

    private void refreshWaterBackground(int waterLevel) {
        // Without a tank or mop only the off row is lit, whatever level is passed.
        if (mDustBoxType == TYPE_NONE_BOX || mDustBoxType == TYPE_DUST_BOX || mMopType == TYPE_NONE_MOP) {
            // 未安装水箱或抹布
            mWaterOffLayout.setBackgroundResource(R.drawable.shape_background_dialog_left_corner);
            return;
        }
        switch (waterLevel) {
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
            default:
                break;
        }
    }

    private void syncDeviceStatus() {
        // A non-zero result leaves every field and view as it was.
        if (mResponse.getResult() != 0) {
            return;
        }

        // Every key is read before any field is written, so if a lookup fails the catch logs it
        // and the state stays unchanged. Keys whose values are not kept must still be present and
        // numeric.
        try {
            final int areaCleanFlag = mResponse.getInfo().get("areaCleanFlag").getAsInt();
            mResponse.getInfo().get("battary").getAsInt();
            mResponse.getInfo().get("chargeStatus").getAsInt();
            final int workMode = mResponse.getInfo().get("workMode").getAsInt();
            final int cleanPreference = mResponse.getInfo().get("cleanPerference").getAsInt();
            final int repeatClean = mResponse.getInfo().get("repeatClean").getAsInt();
            mResponse.getInfo().get("map_head_id").getAsInt();
            mResponse.getInfo().get("type").getAsInt();
            mResponse.getInfo().get("faultCode").getAsInt();
            final int waterLevel = mResponse.getInfo().get("waterlevel").getAsInt();
            final int dustBoxType = mResponse.getInfo().get("dustBox_type").getAsInt();
            final int mopType = mResponse.getInfo().get("mop_type").getAsInt();

            // Fields are written on the thread that delivered the message, while the redraw is
            // posted to the UI thread.
            mAreaCleanFlag = areaCleanFlag;
            mCleanPreference = cleanPreference;
            mWaterLevel = waterLevel;
            mDustBoxType = dustBoxType;
            mMopType = mopType;
            mRepeatClean = repeatClean;
            mCurrentWorkMode = workMode;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Same 4-to-3 mapping as initData; configurationInfo below still receives the
                    // raw reported value.
                    if (mCleanPreference == 4) {
                        mCleanPreference = 3;
                    }

                    configurationInfo.setPower(cleanPreference);
                    configurationInfo.setTwice(repeatClean);
                    configurationInfo.setWater(waterLevel);

                    Log.i(TAG, "run: --->> workMode: " + workMode + " , mSelectCallBack: " + mSelectCallBack);
                    configurationInfo.setWorkMode(workMode);
                    // mWaterLevel holds the padded device value here, which is what
                    // refreshWorkMode expects.
                    workStatusToWorkMode();
                    Log.i(TAG, "refreshWorkMode workMode: " + workMode + " , mCurrentMode: " + mCurrentMode);
                    refreshWorkMode();
                }
            });
        } catch (Exception e) {
            LogUtils.e("Robot", "syncDeviceStatus", e);
        }
    }

    private void showInstallWaterTankMopDialog() {
        new RobotDialog(this).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_install_water_tank_mop))
                .setPositiveButton(mContext.getString(R.string.ok), null)
                .show();
    }

    /**
     * 跳转到遥控模式
     */
    private void startManualControl() {
        // Reached from workStatusToWorkMode each time status 2 is seen, including after every
        // status reply.
        startActivity(new Intent(this, ActivityManualControl.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i(TAG, "onActivityResult: " + requestCode + " ,, " + resultCode);
        // Map and plan choices only update the shown and stored names; mCurrentMapId and
        // mCurrentPlanId keep their values.
        if (requestCode == REQUEST_CODE_MAP_PLAN_SELECT && resultCode == 1) {
            SelectInfo selectInfo = (SelectInfo) data.getSerializableExtra("SelectInfo");
            // Any type other than TYPE_MAP is treated as a plan choice.
            int selectType = data.getExtras().getInt("SelectType");
            if (selectInfo == null) {
                return;
            }
            if (selectType == ActivityMapPlanSelect.TYPE_MAP) {

                mMapText.setText(selectInfo.getName());
                configurationInfo.setMapName(selectInfo.getName());

            }else {

                mPlanText.setText(selectInfo.getName());
                configurationInfo.setPlanName(selectInfo.getName());
            }
            Log.e("Robot", "onActivityResult: " + selectInfo);
        } else if (requestCode == REQUEST_CODE_MODE_SELECT && resultCode == 2) {

            //从工作模式选择页面返回数据
            mCurrentMode = data.getExtras().getInt("CleanMode");
            // The mode screen returns both the mode index and the raw status, so
            // workStatusToWorkMode is not needed here.
            mCurrentWorkMode = data.getExtras().getInt("CurrentWorkMode");

            Log.e("Robot", "onActivityResult: REQUEST_CODE_MODE_SELECT  " + mCurrentMode+" , "+mCurrentWorkMode);
            // The flag is only logged in syncDeviceStatus; no branch reads it.
            mSelectCallBack = true;
            // refreshWorkMode left mWaterLevel unpadded, so the offset is added back before it
            // strips it again: level 2 becomes 12 and then 2.
            mWaterLevel += WATER_MODE_PADDING;
            refreshWorkMode();

        }
    }

    @Override
    public void onBackPressed() {
        // The close icon also leads here, so every exit returns the mode and work status with
        // result code 22.
        Intent intent = new Intent();
        intent.putExtra("CurrentMode", mCurrentMode);
        intent.putExtra("CurrentWorkMode", mCurrentWorkMode);
        // setResult has to come before super.onBackPressed, which finishes the activity.
        setResult(REQUEST_CODE_CONFIGURATION, intent);
        super.onBackPressed();

    }
}
