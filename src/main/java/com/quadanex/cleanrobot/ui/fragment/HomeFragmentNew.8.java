package com.quadanex.cleanrobot.ui.fragment;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SwitchCompat;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import java.util.List;

/**
 * Home screen controls that turn the current mode and robot work status into native clean
 * commands. Modes 0, 4, 5 and 6 are auto, area, virtual wall and spot.
 */
public class HomeFragmentNew extends BaseFragment implements NetChangeBroadcast.NetEvent, RobotMapApi.StatusListener, RobotMapApi.MapListener {

    private TextView mCleanText;
    private RelativeLayout mAddAreaLayout;
    private ImageView mAddAreaImage;
    private RelativeLayout mAddNewMapLayout;
    private SwitchCompat mPlanSwitch;

    private RobotMapApi mRobotMapApi;
    /**
     * Must be 1 before area, spot or wall editing can start. Any other value shows the map-save
     * tip instead.
     */
    private int mAreaCleanFlag = 0;
    private int mMopType;
    private int mDustBoxType;
    private int mCurrentWorkStatus;
    private int mChargeStatus;
    private boolean mPlanSwitchIsChange;
    private int mCurrentMode;
    /**
     * Set to the mode in use whenever wall mode (5) is entered.
     */
    private int mPreviousMode;

    /**
     * When 1, the plan switch is checked. It is reset to 0 on each area-clean entry.
     */
    private int mPlanId;
    /**
     * Message 0 is posted 10000 ms after each loading dialog shown for a map request.
     */
    private Handler mHandler;

    //点击启动清扫按钮的处理(实际下发指令见方法startClean())
    private void clickCleanButton2() {
        //模式0、1、3、4、5、6时按工作状态处理
        if (mCurrentMode == 0 || mCurrentMode == 5 || mCurrentMode == 6 || mCurrentMode == 3 || mCurrentMode == 1 || mCurrentMode == 4) {
            // These statuses start cleaning in the current mode.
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
                    // Every status not listed above depends on the label. Any text other than
                    // home_clean stops cleaning.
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
        // mCurrentMode is already 4 here, so pauseFakeClean() and stopClean() send the area-mode
        // command (3009) rather than the command for the mode that was running.
        if (mCurrentWorkStatus == 30) {
            pauseFakeClean(mContext);
        } else if (mCurrentWorkStatus == 31 || mCurrentWorkStatus == 35) {
            // Statuses 31 and 35 open the area editor directly, with no command, status reset or
            // map request.
            intoAreaEditView();
            return;
        } else {
            stopClean(mContext);
        }
        //重置工作状态
        mCurrentWorkStatus = -1;
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
        showLoadingDialog();
        // The delayed message is posted before the map request, so it fires after 10000 ms whether
        // or not data has arrived.
        mHandler.sendEmptyMessageDelayed(0, 10000);
        // Each entry point passes its own code to getGlobalMapData(): 31231 for area, 31999 for
        // wall, 31487 for spot.
        getGlobalMapData(31231);
    }

    private void clickWallCleanButton() {
        LogUtils.i("Robot/HomeFragmentNew", "clickWallCleanButton -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        // For idle statuses isIdleWall() returns true even when it only showed a tip, so none of
        // the checks below run for them.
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
            pauseFakeClean(mActivity);
            //进入虚拟墙模式
            mPreviousMode = mCurrentMode;
            mCurrentMode = 5;
            mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
            setDeleteVWallRectListener();
            setRobotPoseDetectListener();
            setChargeBaseDetectListener();
            setSpotDetectListener();
        } else if (mCurrentWorkStatus == 4 || mCurrentWorkStatus == 27 || mCurrentWorkStatus == 37 || mCurrentWorkStatus == 31 || mCurrentWorkStatus == 9) {
            //进入虚拟墙模式
            mPreviousMode = mCurrentMode;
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
     * Returns true for statuses 0, 14, 35, 29 and 40, whether it entered wall mode or only showed
     * a tip.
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
            // Statuses 0, 29 and 40 request fresh map data under the loading dialog. Statuses 14
            // and 35 reuse the map already shown and skip the dialog.
            if (mCurrentWorkStatus == 0) {
                showLoadingDialog();
                mHandler.sendEmptyMessageDelayed(0, 10000);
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
                // The area map is saved with false before switching to wall mode.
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
                mHandler.sendEmptyMessageDelayed(0, 10000);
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
            return true;
        }
        return false;
    }

    private void setDeleteVWallRectListener() {
        mRobotMapApi.setDeleteVWallRectListener(new GlobalView.DeleteVWallRectListener() {
            @Override
            public void deleteVWallRect(int rectId) {
                // Deleting any wall rectangle saves the area map at once.
                saveAreaMap(false);
            }
        });
    }

    private void setRobotPoseDetectListener() {
        mRobotMapApi.setRobotPoseDetectListener(new GlobalView.RobotPoseDetectListener() {
            @Override
            public void robotPoseDetect() {
                // The toast is posted through runOnUiThread so the callback thread does not
                // matter.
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
        // Status 14 goes straight to the spot editor without a stop command or a map request.
        if (mCurrentWorkStatus == 14) {
            mCurrentMode = 6;
            setCleanModeFlag(mCurrentMode);

            setPlayButton(false);
            setStatusView(1);
            setTitleText(mContext.getString(R.string.home_mode_spot));
            intoSpotEditView();
            return;
        }
        // A stop is sent for every status except 0.
        if (mCurrentWorkStatus != 0) {
            stopClean(mContext);
        }
        mCurrentMode = 6;
        showLoadingDialog();
        mHandler.sendEmptyMessageDelayed(0, 10000);
        getGlobalMapData(31487);
        //设置判断spot区域是否重合的回调
        setSpotDetectListener();
    }

    private void clickAddAreaButton() {
        LogUtils.i("Robot/HomeFragmentNew", "clickAddAreaButton mCurrentMode : " + mCurrentMode);
        // Taps are ignored while the map reports event mode 1.
        if (mRobotMapApi.getEventMode() == 1) {
            return;
        }
        // The edit flag is set to true before adding, so the new shape is editable.
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);
        if (mCurrentMode == 4) {
            int areaNumber = mRobotMapApi.addCleanArea(false);
            // The limit toast shows when the returned count is 10 or more. Nothing here prevents
            // the add.
            if (areaNumber >= 10) {
                RobotToast.getInstance().show(mContext.getString(R.string.home_area_num_limited));
            }
        } else {
            // Every mode other than 4 adds a virtual wall.
            int vwallNumber = mRobotMapApi.addWallArea(true, 1);
            if (vwallNumber >= 10) {
                RobotToast.getInstance().show(mContext.getString(R.string.home_wall_num_limited));
            }
        }
    }

    /**
     * The add-area button stays hidden. The second handleWarn argument is 2 for area mode and 3
     * for wall mode.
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

    private void setAddNewMapButtonVisibile() {
        mAddNewMapLayout.setVisibility(View.GONE);
    }

    private void intoSpotEditView() {
        mAddAreaLayout.setVisibility(View.GONE);
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);
        handleWarn(9, 0);
    }

    /**
     * Leaves edit mode by setting the edit flag to false, while the clean mode stays unchanged.
     */
    private void exitAreaEditView() {
        mAddAreaLayout.setVisibility(View.GONE);
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
        handleWarn(9, 0);
    }

    //规划清扫、拖地开关设置
    private void setPlanSwitch(boolean flag) {
        // The switch is hidden for dust box types 0 and 1 or mop type 0. The listener and checked
        // state are left unchanged in that case.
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
            // setChecked() runs after the listener is attached, so in the enabled branch a change
            // of state here also shows the mode toast and sets mPlanSwitchIsChange.
            mPlanSwitch.setChecked(true);
        } else {
            mPlanSwitch.setChecked(false);
        }
    }

    private void startClean(Context context) {
        LogUtils.i("Robot/HomeFragmentNew", "startClean -> mCurrentMode = " + mCurrentMode + ", mCurrentWorkStatus = " + mCurrentWorkStatus);
        // Parameters are the device id and "1", the same action value that startAreaClean() and
        // startAutoClean() send.
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add("1");
        switch (mCurrentMode) {
            case 4://区域模式
                // With no areas drawn, no command is sent. The UI stays in area edit mode and asks
                // for at least one area.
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
                            setStatusView(1);

                            setTitleText(mContext.getString(R.string.home_mode_spot));
                            intoSpotEditView();
                            RobotToast.getInstance().show(mContext.getString(R.string.home_toast_set_point));
                        }
                    });
                    return;
                }
                List<String> listMap = NativeCallerImpl.getInstance().getListParams();
                listMap.add(mRobotMapApi.getMapHeadId() + "");
                listMap.add("1");
                listMap.add(point[0] + "");
                listMap.add(point[1] + "");
                listMap.add("0");
                NativeCallerImpl.getInstance().invokeNative(context, 3503, list);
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
            // Auto and virtual-wall modes share the same start command.
            case 0://自动清扫模式
            case 5://虚拟墙模式
                NativeCallerImpl.getInstance().invokeNative(context, 3010, list);
                break;
            case 88:
                NativeCallerImpl.getInstance().invokeNative(context, 3046, list);
                break;
            // Unknown modes send nothing.
            default:
                break;
        }
    }

    /**
     * Sends the area start command without the area-count check that startClean() does.
     */
    private void startAreaClean() {
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add("1");
        NativeCallerImpl.getInstance().invokeNative(mContext, 3009, list);
    }

    /**
     * Sends 3010 directly, ignoring mCurrentMode.
     */
    private void startAutoClean() {
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add("1");
        NativeCallerImpl.getInstance().invokeNative(mContext, 3010, list);
    }

    //按当前模式下发参数为3的清扫指令
    private void pauseFakeClean(Context context) {
        LogUtils.i("Robot/HomeFragmentNew", "pauseFakeClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add("3");
        // Unlike startClean(), mode 2 and unknown modes fall back to 3010 here, and the list
        // carries "3" instead of "1".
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
                // Only a null point aborts here. The 1100 unset check from startClean() is not
                // repeated.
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
}
