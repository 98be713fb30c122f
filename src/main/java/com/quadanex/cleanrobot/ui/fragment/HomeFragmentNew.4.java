package com.quadanex.cleanrobot.ui.fragment;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.Utils;

import java.text.DecimalFormat;
import java.util.List;

public class HomeFragmentNew extends BaseFragment implements NetChangeBroadcast.NetEvent, RobotMapApi.StatusListener, RobotMapApi.MapListener {
    private RobotMapApi mRobotMapApi;

    private int mCurrentWorkStatus;

    private TextView mCleanTimeText;
    private TextView mCleanAreaText;
    private ImageView mBatteryImage;
    private RelativeLayout mBatteryLayout;
    private RelativeLayout mHomeWarnLayout;
    private TextView mHomeWarnText;
    private RelativeLayout mAddAreaLayout;

    private ValueAnimator mBatteryAnimator;

    private int mBatteryPower;
    private int mBatteryLevel;

    private int mStatusValue;

    private Handler mHandler;

    private long mRecTime;
    private int mChargeStatus;

    private int mPowerPreference;
    private int mWaterPreference;
    private int mDustBoxType;
    private int mMopType;

    private int mCurrentMode;

    private List<ModeInfo> mPowerModeList;
    private List<ModeInfo> mWaterModeList;
    private List<ModeInfo> mCleanModeList;

    /**
     * Applies one status report to the screen. All work is posted to the UI thread, so this can be
     * called from any thread.
     */
    private void refreshStatus(final int cleanTime, final int batteryPower, final double cleanArea, final int chargeStatus, final int workMode, final int cleanPreference, final int repeatClean, final int waterLevel, final int dustBoxType, final int mopType) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored before refreshWorkMode and the battery code below because both read
                // mChargeStatus. In refreshWorkMode it picks status view 3 over 1 while charging.
                mChargeStatus = chargeStatus;
                mBatteryPower = batteryPower;
                LogUtils.i("Robot/HomeFragmentNew", "mCurrentWorkStatus: " + mCurrentWorkStatus
                        + ", workMode : " + workMode + ", mCurrentMode : " + mCurrentMode);
                refreshPowerMode(cleanPreference, waterLevel, dustBoxType, mopType);
                setButtonEnable();
                dismissLoadingDialog();
                refreshWorkMode(workMode);
                // Assigned only after refreshWorkMode, so the log line above still shows the
                // previous status next to the new workMode.
                mCurrentWorkStatus = workMode;
                mRobotMapApi.setRoomEnableEdit(isRoomEnableMode());
                // Global map fetches are throttled. The first report only stamps mRecTime. Later
                // reports fetch when isNeedGetGlobalMapData() holds and more than 5000 ms have
                // passed. For example, reports at 0 s, 3 s and 6 s fetch once, at 6 s, which then
                // restamps.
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

                setChargeButton(mChargeStatus == 1);
                // Needs at least nine entries in mCleanModeList. Index 8 is enabled only for a
                // positive repeatClean.
                mCleanModeList.get(8).setEnable(repeatClean > 0);

                mBatteryLevel = Utils.getBatteryLevel(batteryPower);
                LogUtils.i("Robot/HomeFragmentNew", "mBatteryLevel : " + mBatteryLevel);
                mBatteryLayout.setVisibility(View.VISIBLE);

                if (mChargeStatus == 1) {
                    startBatteryAnimation();
                } else {
                    // Stops a running charging animation when charging ends, so the static level
                    // image is not replaced by it afterwards.
                    if (mBatteryAnimator != null) {
                        mBatteryAnimator.cancel();
                    }
                    setBatteryImage(mBatteryLevel);
                }
                mCleanTimeText.setText(String.format("%d", cleanTime));
                // cleanArea is scaled by 0.01, so 250 becomes "2.5". Below 95 the scaled value
                // rounds to under 1.0, for example 50 gives ".5" and the text becomes "0.5". From
                // 95 up it rounds to "1.0" or more and already has a leading digit.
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
     * Levels 0 and 1 share the lowest image. Any other value, including negatives and anything
     * above 3, shows the level-4 image.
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
     * Schedules message 1 after 6000 ms unless the status is one of the listed values. Each call
     * queues another message, because Handler does not merge repeated delayed messages.
     */
    private void getMapDelay(int i) {
        if (!(i == 0 || i == 2 || i == 4 || i == 9 || i == 31 || i == 37)) {
            mHandler.sendEmptyMessageDelayed(1, 6000);
        }
    }

    /**
     * Stores the four preferences and marks the selected power and water entries. Requires at
     * least four entries in mPowerModeList.
     */
    private void refreshPowerMode(int cleanPreference, int waterLevel, int dustBoxType, int mopType) {
        LogUtils.i("Robot/HomeFragmentNew", "refreshPowerMode -> cleanPreference : " + cleanPreference
                + ", waterLevel : " + waterLevel);
        mPowerPreference = cleanPreference;
        mWaterPreference = waterLevel;
        mDustBoxType = dustBoxType;
        mMopType = mopType;
        // A cleanPreference outside 0..3 leaves the previous power selection as it was, since the
        // list is cleared only inside this branch.
        if (cleanPreference >= 0 && cleanPreference <= 3){
            for ( ModeInfo mode : mPowerModeList){
                mode.setEnable(false);
            }
            mPowerModeList.get(cleanPreference).setEnable(true);
        }

        // The water list is always cleared first. An out-of-range level, or an unlisted dust box
        // type with a mop fitted, therefore leaves no water entry selected.
        for (ModeInfo mode : mWaterModeList){
            mode.setEnable(false);
        }
        // Dust box types 0 and 1, or no mop, always select the first water entry, whatever
        // waterLevel says.
        if ((dustBoxType == 0 || dustBoxType == 1) || mopType == 0){
            mWaterModeList.get(0).setEnable(true);
        } else if (dustBoxType == 2 || dustBoxType == 3){
            // Water levels start at 10, so 12 selects index 2. Only 10..13 select anything.
            int select = waterLevel - 10;
            if (select >= 0 && select <= 3){
                mWaterModeList.get(select).setEnable(true);
            }
        }

        // Reapplies the stored mStatusValue instead of choosing a new status.
        setStatusView(mStatusValue);
    }

    /**
     * Maps a robot work status to the title, mode flag, buttons and edit views. The titles show
     * which mode each value sets: 0 auto, 1 edge, 2 spiral, 3 scrubbing, 4 area, 5 virtual wall, 6
     * spot, 88 explore. Mode 5 is kept by most idle and paused statuses, so an open virtual-wall
     * edit survives status reports.
     */
    private void refreshWorkMode(int workMode) {
        // Hidden up front so that only the cases calling setAddNewMapButtonVisibile show it. An
        // unlisted status therefore changes nothing else but still hides the button.
        setAddNewMapButtonGone();
        switch (workMode) {
            case 0:
                setPlayButton(false);
                if (mCurrentMode == 5) {
                    setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    // Only reached when not in virtual-wall mode, so an ongoing wall edit is not
                    // reset.
                    resetCleanMode();
                    setAddNewMapButtonVisibile();
                    setCleanModeFlag(0);
                }
                if (mChargeStatus == 1) {
                    setStatusView(3);
                } else {
                    setStatusView(1);
                }
                break;
            case 1:
                // Keeps mode 5 while the flag is still set to 0.
                if (mCurrentMode != 5) {
                    mCurrentMode = 0;
                }
                setCleanModeFlag(0);
                setTitleText(mContext.getString(R.string.home_mode_auto));
                setStatusView(2);
                setPlayButton(true);
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case 2:
                startManualControl();
                break;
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
                // Status view 1 is used here even while charging, unlike statuses 0, 14, 22, 23,
                // 29, 35, 40 and 49.
                setStatusView(1);
                clearAreaAndSpot();
                break;
            case 5:
            case 10:
                mCurrentMode = 0;
                setCleanModeFlag(0);
                setTitleText(mContext.getString(R.string.home_mode_auto));
                setButtonDisable();
                setStatusView(5);
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                exitAreaEditView();
                break;
            case 6:
            case 7:
                if (mCurrentMode != 5) {
                    mCurrentMode = 6;
                }
                setCleanModeFlag(6);
                setPlayButton(true);
                setStatusView(2);
                setTitleText(mContext.getString(R.string.home_mode_spot));
                exitAreaEditView();
                break;
            case 9:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 6;
                    setCleanModeFlag(6);
                    setPlayButton(false);
                    setStatusView(1);
                    setTitleText(mContext.getString(R.string.home_mode_spot));
                    intoSpotEditView();
                }
                break;
            case 11:
                mCurrentMode = 0;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(2);
                setTitleText(mContext.getString(R.string.home_mode_auto));
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                break;
            // mCurrentMode is left unchanged and passed to the map as it was.
            case 12:
            case 13:
                setButtonDisable();
                setStatusView(5);
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                break;
            case 14:
                if (mCurrentMode == 5) {
                    setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 6;
                    setCleanModeFlag(6);
                    setPlayButton(false);
                    setStatusView(1);
                    setTitleText(mContext.getString(R.string.home_mode_spot));
                    intoSpotEditView();
                }
                // Replaces the setStatusView(1) of the branch above when charging.
                if (mChargeStatus == 1) {
                    setStatusView(3);
                } else {
                    setStatusView(1);
                }
                break;
            case 20:
                mCurrentMode = 2;
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(2);
                setTitleText(mContext.getString(R.string.home_mode_spiral));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case 21:
                mCurrentMode = 2;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(5);
                setTitleText(mContext.getString(R.string.home_mode_spiral));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case 22:
                mCurrentMode = 6;
                setCleanModeFlag(6);
                setPlayButton(false);
                setTitleText(mContext.getString(R.string.home_mode_spot));
                if (mChargeStatus == 1) {
                    setStatusView(3);
                } else {
                    setStatusView(1);
                }
                break;
            case 23:
                mCurrentMode = 2;
                setCleanModeFlag(2);
                setPlayButton(false);
                setTitleText(mContext.getString(R.string.home_mode_spiral));
                exitAreaEditView();
                clearAreaAndSpot();
                if (mChargeStatus == 1) {
                    setStatusView(3);
                } else {
                    setStatusView(1);
                }
                break;
            case 25:
                if (mCurrentMode != 5) {
                    mCurrentMode = 1;
                }
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(2);
                setTitleText(mContext.getString(R.string.home_mode_edge));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case 26:
                mCurrentMode = 1;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(5);
                setTitleText(mContext.getString(R.string.home_mode_edge));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case 27:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 1;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(1);
                    setTitleText(mContext.getString(R.string.home_mode_edge));
                    exitAreaEditView();
                    setAddNewMapButtonVisibile();
                }
                clearAreaAndSpot();
                break;
            case 29:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 1;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(1);
                    setTitleText(mContext.getString(R.string.home_mode_edge));
                    exitAreaEditView();
                    setAddNewMapButtonVisibile();
                }
                clearAreaAndSpot();
                if (mChargeStatus == 1) {
                    setStatusView(3);
                } else {
                    setStatusView(1);
                }
                break;
            case 30:
                if (mCurrentMode != 5) {
                    mCurrentMode = 4;
                }
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(2);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                // The plan switch is turned off while area cleaning runs or is paused (30, 31) and
                // turned on only at status 35 outside virtual-wall mode.
                setPlanSwitch(false);
                mRobotMapApi.clearNavigationPose();
                break;
            case 31:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 4;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(1);
                    setTitleText(mContext.getString(R.string.home_mode_area));
                    intoAreaEditView();
                }
                setPlanSwitch(false);
                mRobotMapApi.clearNavigationPose();
                break;
            case 32:
                mCurrentMode = 4;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(5);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                mRobotMapApi.clearNavigationPose();
                break;
            case 33:
                mCurrentMode = 4;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(2);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                mRobotMapApi.clearNavigationPose();
                break;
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
                    // The branches of status 35 set no status view. The charge check below
                    // supplies it in both cases.
                    setPlanSwitch(true);
                    mRobotMapApi.clearNavigationPose();
                }
                if (mChargeStatus == 1) {
                    setStatusView(3);
                } else {
                    setStatusView(1);
                }
                break;
            case 36:
                if (mCurrentMode != 5) {
                    mCurrentMode = 3;
                }
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(2);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case 37:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 3;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(1);
                    setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                    exitAreaEditView();
                    setAddNewMapButtonVisibile();
                }
                clearAreaAndSpot();
                break;
            case 38:
                mCurrentMode = 3;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(5);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case 39:
                mCurrentMode = 3;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(2);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case 40:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 3;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(1);
                    setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                    exitAreaEditView();
                    setAddNewMapButtonVisibile();
                }
                clearAreaAndSpot();
                if (mChargeStatus == 1) {
                    setStatusView(3);
                } else {
                    setStatusView(1);
                }
                break;
            case 45:
                if (mCurrentMode != 5) {
                    mCurrentMode = 88;
                }
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(2);
                setTitleText(mContext.getString(R.string.home_mode_explore));
                exitAreaEditView();
                clearAreaAndSpot();
                setAddNewMapButtonGone();
                break;
            case 46:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 88;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(1);
                    setTitleText(mContext.getString(R.string.home_mode_explore));
                    exitAreaEditView();
                    setAddNewMapButtonGone();
                }
                clearAreaAndSpot();
                break;
            case 47:
                mCurrentMode = 88;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(5);
                setTitleText(mContext.getString(R.string.home_mode_explore));
                exitAreaEditView();
                clearAreaAndSpot();
                setAddNewMapButtonGone();
                break;
            case 48:
                mCurrentMode = 88;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(2);
                setTitleText(mContext.getString(R.string.home_mode_explore));
                exitAreaEditView();
                clearAreaAndSpot();
                setAddNewMapButtonGone();
                break;
            case 49:
                if (mCurrentMode == 5) {
                    setCleanModeFlag(5);
                    intoAreaEditView();
                } else {
                    mCurrentMode = 88;
                    setCleanModeFlag(mCurrentMode);
                    setPlayButton(false);
                    setStatusView(1);
                    setTitleText(mContext.getString(R.string.home_mode_explore));
                    exitAreaEditView();
                    setAddNewMapButtonGone();
                }
                clearAreaAndSpot();
                if (mChargeStatus == 1) {
                    setStatusView(3);
                } else {
                    setStatusView(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows or clears the warning bar on the UI thread.
     */
    private void handleWarn(final int type, final int faultCode) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.i("Robot/HomeFragmentNew", "handleWarn -> type : " + type + ", faultCode : " + faultCode);
                // While the add-area layout is visible only type 9 messages get through, so other
                // warnings do not cover the area editor.
                if (mAddAreaLayout.getVisibility() == View.VISIBLE && type != 9) {
                    return;
                }

                // A cleared type-9 tip hides the bar only if it still shows one of the two edit
                // tips, so a pending fault message is not wiped.
                if (type == 9 && faultCode == 0) {
                    if (TextUtils.equals(mHomeWarnText.getText(), mContext.getString(R.string.home_area_edit_tip))
                            || TextUtils.equals(mHomeWarnText.getText(), mContext.getString(R.string.home_wall_edit_tip))) {
                        mHomeWarnText.setText("");
                        mHomeWarnLayout.setVisibility(View.GONE);
                    }
                    return;
                }

                // For any other type, code 0 clears the bar whatever it shows.
                if (faultCode == 0) {
                    mHomeWarnText.setText("");
                    mHomeWarnLayout.setVisibility(View.GONE);
                    return;
                }

                // Made visible before the type check. An unknown type, or a code a show method
                // ignores, leaves the bar visible with its previous text.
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

    private void showErrorTip(int faultCode) {
        // Only codes 100..200 inclusive change the bar. Other codes keep the previous color and
        // text.
        if (faultCode >= 100 && faultCode <= 200) {
            mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_error));
            mHomeWarnText.setText(mContext.getString(R.string.fault_give_back));
        }
    }
}
