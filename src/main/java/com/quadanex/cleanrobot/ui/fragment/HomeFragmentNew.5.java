package com.quadanex.cleanrobot.ui.fragment;

import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.ModeAdapter;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.AppCache;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home screen fragment. It receives network changes, robot status and map callbacks, and runs two
 * java.util.Timer polls: map fetching and repeated stopClean. The views are bound to the mode and
 * status fields below, and the methods here only update them.
 */
public class HomeFragmentNew extends BaseFragment implements NetChangeBroadcast.NetEvent, RobotMapApi.StatusListener, RobotMapApi.MapListener {

    private static final String TAG = "Robot/HomeFragmentNew";
    private Dialog mPowerModeDialog;
    private Dialog mWaterModeDialog;

    private TimerTask mTask;
    private Timer mGetMapTimer;

    private int mPowerPreference;
    private int mWaterPreference;
    private List<ModeInfo> mCleanModeList;
    private List<ModeInfo> mPowerModeList;
    private List<ModeInfo> mWaterModeList;
    private ModeAdapter mPowerModeAdapter;
    private ModeAdapter mWaterModeAdapter;
    private int mStatusValue;
    private int mCleanPreference;
    private TimerTask mStopCleanTask;
    private Timer mStopCleanTimer;
    private RelativeLayout mBatteryLayout;
    private TextView mStatusText;
    private LinearLayout mCleanInfoLayout;
    private RelativeLayout mHomeWarnLayout;
    private TextView mHomeWarnText;
    private RelativeLayout mChargeLayout;
    private RelativeLayout mConfigurationLayout;
    private RelativeLayout mStandByLayout;
    private ImageView mCleanModeImage;
    private ImageView mPowerModeImage;
    private ImageView mWaterModeImage;
    private ImageView mRechargeImage;
    private ImageView mStandByImage;

    private long mDeviceTime;
    private int mTimezone;
    private int mCurrentWorkStatus;
    private int mPreFaultCode;
    private int mDustBoxType, mMopType;

    /**
     * The error color is applied before the switch. An unlisted fault code still recolors the
     * banner but keeps the previous text. Banner visibility is not changed here.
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
            case 513:
            // Codes 513 and 514 share one message.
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
        // Only 2003 sets text. Any other value just recolors the banner.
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
        // The tip color is set first. Codes 2101, 2103, 2105 and 2106 clear and hide the banner.
        // The other listed codes set text without changing visibility, so the banner shows only if
        // it is already visible.
        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_tip));
        switch (status) {
            case 2101:
                mHomeWarnText.setText("");
                mHomeWarnLayout.setVisibility(View.GONE);
                setStatusView(3);
                // Unlike 2103 and 2106, this code also calls setPlayButton(true).
                setPlayButton(true);
                break;
            case 2103:
                mHomeWarnText.setText("");
                mHomeWarnLayout.setVisibility(View.GONE);
                setStatusView(3);
                break;
            case 2104: // 回充中
                mHomeWarnText.setText(mContext.getString(R.string.home_status_recharge));
                setStatusView(5);
                break;
            case 2106:
                mHomeWarnText.setText("");
                mHomeWarnLayout.setVisibility(View.GONE);
                setStatusView(3);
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
                setStatusView(7);
                break;
            case 2102:
                mHomeWarnText.setText(mContext.getString(R.string.home_clean_ok_go_home));
                setStatusView(5);
                break;
            case 2100:  //异常中断归巢中
                mHomeWarnText.setText(mContext.getString(R.string.fault_broken_go_home));
                setStatusView(5);
                break;
            default:
                break;
        }
    }

    /**
     * 显示额外提示
     */
    private void showExtraTip(int extra) {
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
     * 判断是否需要地图数据
     */
    private boolean isNeedGetGlobalMapData() {
        // These two codes are checked first, so they suppress map fetching whatever the work
        // status is.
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
     * 时区同步处理
     */
    private void setTimeZone() {
        // A nonzero result requests the device time again and leaves mDeviceTime and mTimezone
        // unchanged.
        if (mResponse.getResult() != 0) {
            NativeCaller.UserGetDeviceTime();
            return;
        }
        // A missing key or a non-numeric value throws and is logged. The fields are assigned in
        // order, so mDeviceTime can change while mTimezone keeps its old value, and syncTimeZone
        // is then skipped.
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
        // getOffset includes daylight saving for the current instant and is converted to seconds.
        // For example, UTC+8 gives 28800000 / 1000 = 28800, and New York in summer gives -14400.
        // mTimezone is compared in the same unit.
        int timezone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        Log.i(TAG, "syncTimeZone: --->>>> mobile timezone: " + timezone + " ,Device mTimezone: " + mTimezone);
        if (mTimezone == timezone) {
            return;
        }
        // The phone's current epoch seconds and offset are sent only when the offsets differ.
        NativeCaller.UserSetDeviceTime((int) (System.currentTimeMillis() / 1000), timezone, true);
    }

    /**
     * Any previous poll is cancelled first, so a new mapType replaces the old one.
     * cancelGetMapTimer() nulls both fields, so the null checks below always create a fresh Timer
     * and task. The first fetch runs at once, then every 5000 ms on the Timer's background thread.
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
                mGetMapTimer.schedule(mTask, 0, 5000);
            }
        } catch (IllegalStateException ie) {
            LogUtils.e(TAG, ie);
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }
    }

    /**
     * cancel() stops future runs, but a run already in progress still finishes. Both fields are
     * nulled because a cancelled Timer cannot schedule again and a TimerTask can be scheduled only
     * once.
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
     * While mCurrentWorkStatus is one of these values, stopClean is called now and then every 1000
     * ms. It continues until a later call sees another status and cancels. The null checks keep
     * repeated calls from stacking a second task.
     */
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
                        // This runs on the Timer thread, not the UI thread.
                        stopClean(mActivity);
                    }
                };
                mStopCleanTimer.schedule(mStopCleanTask, 0, 1000);
            }
        } else {
            cancelStopCleanTimer();
        }
    }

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
     * 设置所有按钮可点击
     */
    private void setButtonEnable() {
        // Passes false to setPlayButton, then makes the three layouts clickable.
        setPlayButton(false);
        mChargeLayout.setClickable(true);
        mStandByLayout.setClickable(true);
        mConfigurationLayout.setClickable(true);
    }

    /**
     * 设置所有按钮不可点击
     */
    private void setButtonDisable() {
        mChargeLayout.setClickable(false);
        mStandByLayout.setClickable(false);
        mConfigurationLayout.setClickable(false);
    }

    /**
     * 设置回充按钮可点击
     */
    private void setChargeButton(boolean isWorking) {
        // While working, the charge layout ignores clicks.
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
        // The home_mode_twice entry is skipped. Only the first other enabled entry sets the icon:
        // 1 uses the enable icon, 2 the disable icon, and any other value does nothing. If no
        // entry is enabled, the image is left as it was.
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
        // As with clean mode, the first enabled entry decides the icon, and other status values do
        // nothing.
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
        for (ModeInfo info : mWaterModeList) {
            if (info.isEnable()) {
                switch (status) {
                    case 1:
                        // The enable icon is shown only when mDustBoxType is not 0 or 1 and
                        // mMopType is not 0. showWaterDialog gates on the same condition.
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
        // 1 shows the blue home icon and 2 the grey one. Any other value leaves the icon
        // unchanged.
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
        // The value is stored before the switch, and the standby icon is reset to "on" for every
        // value. A value outside 0–7 therefore only does these two things and leaves every other
        // view as it was.
        mStatusValue = statusValue;
        mStandByImage.setImageResource(R.drawable.ic_standby_on);
        switch (statusValue) {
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
            // Unlike 0 and 6, this and the other online cases leave mBatteryLayout and
            // mHomeWarnLayout visibility untouched.
            case 1:
                mStatusText.setText(mContext.getString(R.string.home_status_online));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.white));
                setOnlineView(true);
                mCleanInfoLayout.setVisibility(View.INVISIBLE);
                setCleanModeStatus(2);
                setPowerModeStatus(2);
                setWaterModeStatus(2);
                break;
            case 2:
                String statusWorking = mContext.getString(R.string.home_status_working);
                // The text is only set when it differs, so repeated working updates don't reset
                // the TextView.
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
                // Only status view 6 sets the standby icon to off and resets mCurrentWorkStatus to
                // -1. That makes isNeedGetGlobalMapData() return false and makes the next
                // stopCleanTimer() call cancel its timer.
                mStandByImage.setImageResource(R.drawable.ic_standby_off);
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
     * 设置清扫模式
     */
    private void setCleanPreference(int type) {
        LogUtils.i(TAG, "setCleanPreference -> type : " + type + ", mPowerPreference : " + mPowerPreference + ", mWaterPreference : " + mWaterPreference);
        // Precondition: mCleanModeList holds at least 9 entries, otherwise get(8) throws. With
        // type 3 and that entry enabled, only the dialog is shown and no command is sent.
        if (type == 3 && mCleanModeList.get(8).isEnable()) {
            showNotCompatibleDialog();
            return;
        }
        // The first parameter is always "1". The second is the raw type: power grid positions are
        // sent as-is, water positions as position + 10. For example, the third water item sends
        // "12".
        mCleanPreference = 1;
        ArrayList params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + mCleanPreference);
        params.add("" + type);
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3044, params);
    }

    /**
     * 找一找我
     */
    private void seekLocation() {
        ArrayList params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + AppCache.did);
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3040, params);
    }

    /**
     * 显示吸力模式弹框
     */
    private void showPowerModeDialog() {
        // The dialog is built once and reused. The adapter is refreshed on every show so the grid
        // reflects current mode data.
        if (mPowerModeDialog == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_power_mode, null);
            GridView gridView = view.findViewById(R.id.dialog_power_mode_grid_view);
            gridView.setNumColumns(4);
            gridView.setAdapter(mPowerModeAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dismissing is skipped when the activity is finishing.
                    if (mPowerModeDialog != null && !mActivity.isFinishing()) {
                        mPowerModeDialog.dismiss();
                    }
                    setCleanPreference(position);
                }
            });

            // Any touch that reaches the dialog's own onTouchEvent, rather than the grid,
            // dismisses it. Because the window is MATCH_PARENT, this covers taps around the grid.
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
        // If either accessory type check fails, the install dialog is shown instead of the water
        // modes.
        if (mDustBoxType == 0 || mDustBoxType == 1 || mMopType == 0) {
            showInstallWaterTankMopDialog();
        } else {
            if (mWaterModeDialog == null) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_power_mode, null);
                // This reuses the power-mode layout, showing the three view and hiding the four
                // view, while the grid stays at 4 columns.
                View threeView = view.findViewById(R.id.dialog_power_mode_three_view);
                View fourView = view.findViewById(R.id.dialog_power_mode_four_view);
                GridView gridView = view.findViewById(R.id.dialog_power_mode_grid_view);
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
                        // The +10 offset keeps water choices apart from power positions 0..n,
                        // which share the same 3044 command.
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
}
