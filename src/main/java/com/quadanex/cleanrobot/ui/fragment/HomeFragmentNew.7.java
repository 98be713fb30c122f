package com.quadanex.cleanrobot.ui.fragment;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.CleanPlanListAdapter;
import com.quadanex.cleanrobot.adapter.MapListAdapter;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.configuration.ActivityManualControl;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import java.util.List;

public class HomeFragmentNew extends BaseFragment implements NetChangeBroadcast.NetEvent, RobotMapApi.StatusListener, RobotMapApi.MapListener {

    private TextView mMapText;
    private TextView mPlanText;
    private TextView mCleanText;
    private MapListAdapter mMapListAdapter;
    private CleanPlanListAdapter mCleanPlanListAdapter;

    private RobotMapApi mRobotMapApi;

    private List<ModeInfo> mCleanModeList;
    private List<ModeInfo> mPowerModeList;

    private Handler mHandler;
    private Dialog mNewMapDialog;
    private Dialog mMoreMapDialog;
    private RelativeLayout mFirstCleanLayout;
    private int mPreFaultCode;

    private boolean mGoMapEdit;
    private String mGoMapName;
    private String mMapName;
    private int mCurrentWorkStatus;
    private int mCurrentMode;
    private int mCleanPreference;
    private RelativeLayout mChargeLayout;
    private RelativeLayout mConfigurationLayout;


    /**
     * Sizes the map list to its rows, capped at five. measure(0, 0) passes UNSPECIFIED specs, and
     * every row is assumed to be as tall as row 0. Example: 48 px rows with 3 maps give 144 px,
     * and 9 maps give 240 px. Any exception is only logged, and the list keeps its previous layout
     * params.
     */
    private void setMapListViewHeight(ListView listView) {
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


    /**
     * Same five-row cap as setMapListViewHeight, applied to the clean plan list and its adapter.
     */
    private void setCleanPlanListViewHeight(ListView listView) {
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


    /**
     * These status values are the same set clickCleanButton pauses on. Keep both lists equal when
     * a working status is added.
     */
    private boolean isChangeMapAndStopRobot() {
        return mCurrentWorkStatus == 1
                || mCurrentWorkStatus == 25
                || mCurrentWorkStatus == 36
                || mCurrentWorkStatus == 30
                || mCurrentWorkStatus == 7;
    }

    /**
     * Hands over the adapter's current list, so mMapListAdapter must be set before this runs.
     */
    private void startHistoryMapFragment(){
        HistoryMapFragment fragment = new HistoryMapFragment();
        fragment.setMapList(mMapListAdapter.getList());
        mActivity.startFragment(HomeFragmentNew.this, fragment);
    }

    /**
     * The log line reads the adapter's list, so mMapListAdapter must be non-null. The fragment
     * gets select type 11 plus the current work status.
     */
    private void showMoreMapDialog() {
        LogUtils.i("Robot/HomeFragmentNew","showMoreMapDialog -> list : "+mMapListAdapter.getList());

        MapPlanSelectFragment fragment = new MapPlanSelectFragment();
        fragment.setSelectType(11,mCurrentWorkStatus);

        mActivity.startFragment(HomeFragmentNew.this, fragment);
    }

    /**
     * Posted to the UI thread so it can be called from listener callbacks. Each dialog is
     * dismissed only if it exists and is showing.
     */
    private void dismissMapDialog() {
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
                        // The loading dialog and the 10 s delayed message 0 are set up before the
                        // request is sent. The third argument 2 differs from the 1 used when
                        // selecting a map or plan.
                        showLoadingDialog();
                        mHandler.sendEmptyMessageDelayed(0, 10000L);
                        NativeCaller.UserSelectMapPlan(mapId, 0, 2);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }


    /**
     * On confirm, cleaning is stopped first, then the tapped plan is handled as a normal click.
     */
    private void showChangePlanDialog(final int position, final TextView cleanPlan, final TextView completePlan, final TextView deletePlan) {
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

    /**
     * In edit mode this leaves edit mode and opens the plan editor with argument 2. Plan id 1 only
     * shows a toast and returns early, which also skips resetChainMap. Outside edit mode it
     * selects the tapped plan on the current map.
     */
    private void clickPlanItem(int i, TextView cleanPlan, TextView completePlan, TextView deletePlan) {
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
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(0, 10000L);
            // Sends the current map head id with the tapped plan's id and 1 as the third argument.
            NativeCaller.UserSelectMapPlan(mRobotMapApi.getMapHeadId(), mCleanPlanListAdapter.getList().get(i).getRoomCleanPlanId(), 1);
        }
        if (mRobotMapApi != null) {
            mRobotMapApi.resetChainMap();
        }
    }

    /**
     * On confirm, cleaning is stopped first, then the tapped map is handled as a normal click.
     */
    private void showChangeMapDialog(final int i, final TextView cleanPlan, final TextView completePlan, final TextView deletePlan) {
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

    /**
     * This overload stops cleaning, then opens the history map list instead of selecting one map.
     */
    private void showChangeMapDialog() {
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

    /**
     * A null list or a position past the end is logged and returns before any view or adapter
     * state changes.
     */
    private void clickMapItem(int position, TextView cleanPlan, TextView completePlan, TextView deletePlan) {
        List<CleanPlanInfo.MapInfo> list = mMapListAdapter.getList();
        if (list == null || position >= list.size()) {
            LogUtils.e("Robot/HomeFragmentNew", "onItemClick SelectMap Error ! position : " + position);
            return;
        }
        CleanPlanInfo.MapInfo mapInfo = list.get(position);
        int mapId = mapInfo.getMapHeadId();
        String mapName = mapInfo.getMapName();
        if (mMapListAdapter.getIsEdit()) {
            mMapName = mapName;
            cleanPlan.setVisibility(View.VISIBLE);
            completePlan.setVisibility(View.VISIBLE);
            deletePlan.setVisibility(View.GONE);
            mMapListAdapter.setEdit(false);
            mMapListAdapter.notifyDataSetChanged();
            // Tapping the map already in use opens its editor straight away with the current plan.
            // Any other map is selected first, and mGoMapEdit/mGoMapName are kept for when the
            // selection result is handled.
            if (mapId == mMapListAdapter.getCurrentMapId()) {
                int plan = mCleanPlanListAdapter.getCurrentCleanPlanId();
                // The plan name stays empty when the plan label has no text.
                String planName = "";
                if (!TextUtils.isEmpty(mPlanText.getText())) {
                    planName = mPlanText.getText().toString();
                }
                LogUtils.i("Robot/HomeFragmentNew","startCleanPlanActivity -> planId : "+plan + ", "+planName);
                startCleanPlanActivity(mapName, new CleanPlanInfo.RoomCleanPlan(plan,planName),
                        1);
            } else {
                mGoMapEdit = true;
                mGoMapName = mapName;
                showTimeOutLoadingDialog();
                NativeCaller.UserSelectMapPlan(mapId, 0, 1);
            }
        } else {
            showTimeOutLoadingDialog();
            NativeCaller.UserSelectMapPlan(mapId, 0, 1);
        }
        if (mRobotMapApi != null) {
            mRobotMapApi.resetChainMap();
        }
    }

    /**
     * Every clean-mode flag is cleared except the home_mode_twice entry, so the user's check-mode
     * choice survives.
     */
    private void clearCleanModeFlag() {
        for (ModeInfo info : mCleanModeList) {
            if (info.getTextResId() == R.string.home_mode_twice) {
                // 保存用户设置的核对模式
                continue;
            }
            info.setEnable(false);
        }
    }

    private void showClearHistoryMap() {
        // Only status 0 gets the plain message. Every other status warns that the running task
        // will stop too.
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
     * 点击清扫方式
     */
    private void clickCleanMode(int i) {
        // Without a connection the dialog closes and nothing is sent, whatever mode was tapped.
        if (!NativeCaller.NetConnctStatus()) {
            dismissCleanModeDialog();
            RobotToast.getInstance().show(mContext.getString(R.string.fault_check_net_available));
            return;
        }
        // The dialog stays open here; clickTwiceButton decides whether to close it.
        if (i == 8) {
            // 核对清扫
            clickTwiceButton();
        } else {
            dismissCleanModeDialog();
            // Manual control skips the same-mode check. It always stops cleaning, resets the mode
            // to 0 and requests manual control.
            if (i == 7) {
                // 手动控制
                stopClean(mContext);
                resetCleanMode();
                setCleanModeFlag(0);
                showLoadingDialog();
                mHandler.sendEmptyMessageDelayed(0, 10000L);
                NativeCaller.DeviceManualCtrl(AppCache.did, 10);
            } else {
                // Tapping the current mode again does nothing beyond closing the dialog.
                if (mCurrentMode == i) {
                    return;
                }
                // Leaving mode 5 saves the area map with false before the new mode is applied.
                if (mCurrentMode == 5) {
                    saveAreaMap(false);
                }
                switch (i) {
                    // Mode 0 is applied locally. Status -1 matches none of the status values this
                    // class checks.
                    case 0:
                        mCurrentMode = 0;
                        mCurrentWorkStatus = -1;
                        stopClean(mActivity);
                        break;
                    case 1:
                        // Cases 1 to 3 and 88 leave mCurrentMode unchanged. They only request idle
                        // mode, with an argument (5, 4, 7, 8) that differs from the case number.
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
                    // Area and wall modes hide the add-new-map button before entering their flow.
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


    private void startManualControl() {
        dismissLoadingDialog();
        Intent intent = new Intent(mActivity, ActivityManualControl.class);
        startActivity(intent);
    }

    /**
     * 回充弹框
     */
    private void showBackChargeDialog() {
        // No charge dialog is shown while the last fault code is 2101, 2103, 2105 or 2106.
        if (mPreFaultCode == 2103
                || mPreFaultCode == 2105
                || mPreFaultCode == 2101
                || mPreFaultCode == 2106) {
            return;
        }
        String message;
        boolean chargeType;
        // For these statuses confirming sends false; for any other status it sends true.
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

    private void clickBackCharge(boolean isCharge) {
        // Parameter order is the device id, then "true" or "false", as strings.
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add(isCharge + "");
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3008, list);
    }

    private void resetCleanMode() {
        LogUtils.i("Robot/HomeFragmentNew", "resetCleanMode");
        mCurrentMode = 0;
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
        clearAreaAndSpot();
    }

    private void clearAreaAndSpot() {
        mRobotMapApi.clearAreaMap();
        mRobotMapApi.clearNavigationPose();
    }


    /**
     * 点击核对清扫按钮
     */
    private void clickTwiceButton() {
        // Reads index 8 of mCleanModeList and index 3 of mPowerModeList directly, so the lists
        // need at least 9 and 4 entries. If the mode is already on, it is switched off without a
        // prompt.
        if (mCleanModeList.get(8).isEnable()) {
            dismissCleanModeDialog();
            setTwiceEnable(false);
        } else {
            // It cannot be enabled while power entry 3 is on or the mode is 0. Otherwise the user
            // confirms first.
            if (mPowerModeList.get(3).isEnable() || mCurrentMode == 0) {
                dismissCleanModeDialog();
                showNotCompatibleDialog();
            } else {
                showTwiceTipDialog();
            }
        }
    }

    private void setTwiceEnable(boolean enable) {
        // The preference is set to 2 before sending. The parameters are "2", then "1" or "0".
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


    private void showTwiceTipDialog() {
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

    /**
     * 清扫/暂停/继续按钮点击
     */
    private void clickCleanButton() {
        Log.i("Robot/HomeFragmentNew", "clickCleanButton: " + mCurrentMode + " ,mCurrentWorkStatus " + mCurrentWorkStatus);
        // For modes 0, 1, 3, 4, 5 and 6 the action depends on the work status. For any other mode,
        // status 23 starts and everything else stops.
        if (mCurrentMode == 0 || mCurrentMode == 5 || mCurrentMode == 6
                || mCurrentMode == 3 || mCurrentMode == 1
                || mCurrentMode == 4) {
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

        // Runs after the chosen action on every tap. Only the first tap ever (firstClean 0) stores
        // 1, clears the background, relocates, and swaps the first-clean layout for the charge and
        // configuration layouts.
        int recordModel = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "firstClean", 0);
        if (recordModel == 0) {
            SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "firstClean", 1);
            mRobotMapApi.setBackground(null);
            mRobotMapApi.reLocation();
            mChargeLayout.setVisibility(View.VISIBLE);
            mConfigurationLayout.setVisibility(View.VISIBLE);
            mFirstCleanLayout.setVisibility(View.GONE);
        }
    }

}
