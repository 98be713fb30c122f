package com.quadanex.cleanrobot.ui.fragment;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.FirstCleanPageAdapter;
import com.quadanex.cleanrobot.bean.ConfigurationInfo;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.dialog.AlexaMonthlyPopDialog;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomeFragmentNew extends BaseFragment implements NetChangeBroadcast.NetEvent,
        RobotMapApi.StatusListener, RobotMapApi.MapListener {

    private boolean mSaveMapFlag;

    private int mCurrentMode = 0;
    // 当前机器人工作状态
    private int mCurrentWorkStatus;
    private int mBatteryLevel;
    private int mPreFaultCode;
    private int mDustBoxType;
    private int mMopType;

    // 地图列表
    private List<CleanPlanInfo.MapInfo> mMapList;

    private FrameLayout mHomeMapLayout;
    private AlertDialog mSelectDebugDialog;

    private TextView mCatchLogText;

    private boolean mReceiverTag;//标记广播是否注册
    private NetChangeBroadcast mNetChangeBroadcast;

    private RobotDialog mSaveMapDialog;

    private Handler mHandler;

    private RobotMapApi mRobotMapApi;

    private ConfigurationInfo mConfigurationInfo;

    private ValueAnimator mBatteryAnimator;

    private void showAddNewMapTipDialog() {
        RobotDialog robotDialog = new RobotDialog(mActivity);
        robotDialog.builder().setTitle(mContext.getString(R.string.note))
                .setMessage(getString(R.string.home_map_new))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The device rebuilds its map only when the user confirms. Cancel does
                        // nothing.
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
                // Page 2 is the last of the three pages, as drawn by updatePointLayout. The
                // start-clean button is only visible there.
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
        // The back key can close the tip, but touches outside it cannot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); //设置窗口大小
        dialog.show();

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mActivity.isFinishing() && dialog.isShowing()) {
                    // firstClean = 1 marks the first-clean tip as seen.
                    SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "firstClean", 1);
                    dialog.dismiss();
                }
            }
        });

        cleanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleaning starts even if the dialog was already gone. Only the dismiss and the
                // first-clean flag depend on the guard.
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
        // Old points are removed so repeated calls redraw three points instead of adding more.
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
            // The margin is applied on both sides, so adjacent points are two margins apart.
            params.leftMargin = margin;
            params.rightMargin = margin;

            pointLayout.addView(imageView, params);
        }
    }

    private void registerNetworkReceiver() {
        // The tag keeps the receiver from being registered twice, since it is set before
        // registering.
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

    private void unregisterNetworkReceiver() {
        if (mReceiverTag) {
            mReceiverTag = false;
            if (mNetChangeBroadcast != null) {
                // The listener is cleared first so a broadcast arriving during teardown does not
                // call back into this fragment.
                mNetChangeBroadcast.setNetEventListener(null);
                try {
                    // Android throws IllegalArgumentException when the receiver is not registered.
                    // It is logged rather than allowed to crash teardown.
                    mActivity.unregisterReceiver(mNetChangeBroadcast);
                } catch (IllegalArgumentException exception) {
                    LogUtils.e("Robot/HomeFragmentNew", "unregisterReceiver Exception", exception);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelGetMapTimer();

        // The configuration is persisted on every pause so it survives the process being killed.
        SerializUtil.serializ(mConfigurationInfo, mContext, "configueFile");

        Log.i("Robot/HomeFragmentNew", "onPause: --->>>mConfigurationInfo " + " " + mConfigurationInfo);

        // The map cache is written on an io thread. The observable never emits, and only the write
        // matters. Empty or null data is not written, so an earlier saved map is kept.
        Observable.create(
                new ObservableOnSubscribe<ArrayList>() {
                    @Override
                    public void subscribe(ObservableEmitter<ArrayList> emitter) {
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

    public byte[] getCacheGlobal() {
        if (mRobotMapApi == null)
            return null;
        return mRobotMapApi.getCacheGlobal();
    }

    /**
     * With no map API the map id is 0, and the plan id falls back to 1 below.
     */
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

    private void showSelectDebugDialog() {
        // The dialog is reused while it exists. Dismissing clears it, so the next call rebuilds it
        // with the saved index.
        if (mSelectDebugDialog == null) {
            int selectIndex = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "debugMode", 0);
            String[] dlgArray = {"Hide Catch Log View",
                    "Show Catch Log View"};

            LogUtils.i("Robot/HomeFragmentNew", "showSelectDebugDialog : " + selectIndex);

            // Any stored value other than 1 maps to 0, so the preselected index stays within the
            // two items.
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
                            // Index 1 is "Show Catch Log View". The choice is stored so it can be
                            // restored on the next build.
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

    //设置对对应房间的选择
    private void setRoomSelect(byte roomId, boolean select) {
        LogUtils.i("Robot/HomeFragmentNew", "setRoomSelect roomId : " + roomId + ", select : " + select);
        CleanPlanInfo eCleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (eCleanPlanInfo == null) {
            return;
        }
        List<CleanPlanInfo.CleanRoom> cleanRooms = eCleanPlanInfo.getCleanRoomList();
        if (cleanRooms == null || cleanRooms.isEmpty()) {
            return;
        }
        // The CleanRoom objects in the plan info are changed in place. Every room with this id is
        // toggled, not only the first.
        for (CleanPlanInfo.CleanRoom clean : cleanRooms) {
            if (clean.getRoomId() == roomId) {
                clean.setEnable(select);
            }
        }
    }

    private void parseRecordInfo(JsonObject jsonObject) {
        LogUtils.i("Robot/HomeFragmentNew", "parseRecordInfo : " + jsonObject);
        // Task ids are only attached to maps already in mMapList, so an empty list makes parsing
        // pointless.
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
                    // Entries with map id 0 are not tied to a map and are dropped.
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

        for (CleanPlanInfo.MapInfo mapInfo : mMapList) {
            int mapId = mapInfo.getMapHeadId();
            // The first history entry with a matching map id wins. Later entries for the same map
            // are ignored.
            for (HistoryInfo historyInfo : allHistoryList) {
                if (mapId == historyInfo.getMapId()) {
                    mapInfo.setTaskId(historyInfo.getTaskId());
                    break;
                }
            }
        }

        LogUtils.i("Robot/HomeFragmentNew", "parseRecordInfo mMapList : " + mMapList);
    }

    private void parsePushHasWaitingBeSavedInfo(String waitInfo) {
        if (waitInfo == null) {
            return;
        }

        Gson gson = new Gson();
        try {
            Response response = gson.fromJson(waitInfo, Response.class);
            // Gson yields null for empty input. That case and any parse exception fall back to the
            // generic save-map text.
            if (response == null) {
                showSaveMapDialog(mContext.getString(R.string.clean_plan_save_new_map_summery));
                return;
            }

            // A nonzero result, or a map_type other than 1, 2 or 3, shows no dialog.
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

    private void showSaveMapDialog(String save) {
        LogUtils.i("Robot/HomeFragmentNew", "showSaveMapDialog");

        // The dialog is built once and then reused. Its message is the text passed on the first
        // call, and later calls only show it again.
        if (mSaveMapDialog == null) {
            mSaveMapDialog = new RobotDialog(mActivity).builder();
            mSaveMapDialog.setTitle(mContext.getString(R.string.note)).setMessage(save)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(false)
                    .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag records whether the user chose to keep the waiting map
                            // before the device answers.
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

        if (!mSaveMapDialog.isShowing() && !mActivity.isFinishing()) {
            LogUtils.i("Robot/HomeFragmentNew", "showSaveMapDialog show");
            mSaveMapDialog.show();
        }
    }

    private void dismissSaveMapDialog() {
        // Posted to the UI thread so this can be called from non-UI callbacks.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSaveMapDialog != null && mSaveMapDialog.isShowing() && !mActivity.isFinishing()) {
                    mSaveMapDialog.dismiss();
                }
            }
        });
    }

    /**
     * 电池充电动画
     */
    private void startBatteryAnimation() {
        // While the animator runs, a new call returns here. The duration therefore keeps the value
        // computed from the level at the first start.
        if (mBatteryAnimator != null && mBatteryAnimator.isRunning()) {
            return;
        }

        if (mBatteryAnimator == null) {
            mBatteryAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            mBatteryAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float percent = valueAnimator.getAnimatedFraction();
                    // The level moves linearly from mBatteryLevel toward 4.5 and is rounded, so it
                    // ends one step above 4. For example, at level 2 the fractions 0, 0.5 and 1
                    // give round(2), round(3.25) and round(4.5), which are 2, 3 and 5.
                    // mBatteryLevel is read on every frame, so a level change shows up
                    // mid-animation.
                    int level = Math.round(mBatteryLevel + percent * (4.5f - mBatteryLevel));
                    setBatteryImage(level);
                }
            });
            mBatteryAnimator.setInterpolator(new LinearInterpolator());
            mBatteryAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }

        // The duration scales with how many steps are left to fill, at 500 ms per step. At level 2
        // that is (5 - 2) * 500 = 1500 ms per cycle.
        mBatteryAnimator.setDuration((5 - mBatteryLevel) * 500);
        mBatteryAnimator.start();

        LogUtils.i("Robot/HomeFragmentNew", "startBatteryAnimation");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must be 22. Only then is data read, and the
        // work status is queried again.
        if (requestCode == 22 && resultCode == 22) {
            mCurrentMode = data.getExtras().getInt("CurrentMode");
            mCurrentWorkStatus = data.getExtras().getInt("CurrentWorkMode");
            NativeCaller.GetDeviceWorkStatus();
            setButtonDisable();
            showTimeOutLoadingDialog();
            Log.e("Robot/HomeFragmentNew", "onActivityResult: mCurrentMode " + mCurrentMode + " , " + mCurrentWorkStatus);
        }
    }

    private void setCleanModeFlag(int cause) {

    }

    private void setOnlineView(boolean isOnline) {

    }

    /**
     * 清扫按钮
     */
    private void setPlayButton(boolean preState) {

    }

    private void checkAlexaMonthlyPopDialog() {
        // on the first day of a new month, reset the "don't ask again" flag
        Calendar calendar = Calendar.getInstance();
        int date = calendar.get(Calendar.DATE);
        // Calendar.MONTH is zero-based, so +1 gives 1 to 12.
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int month = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "alexaMonthlyFlag", currentMonth);
        boolean isAlexaNotAsk = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "alexaMonthlyFlagNotAsk", false);
        Log.i("Robot/HomeFragmentNew", "checkAlexaMonthlyPopDialog: " + date + ",flagNotAsk:  " + isAlexaNotAsk +
                " ,currentMonth: " + currentMonth + " ,month: " + month);
        // The flag is reset only on day 1 of a month different from the stored one. The stored
        // month defaults to the current month, so while it has never been saved this reset cannot
        // happen.
        if (date == 1 && currentMonth != month && isAlexaNotAsk) {
            SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "alexaMonthlyFlagNotAsk", false);
            SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "alexaMonthlyFlag", currentMonth);
            isAlexaNotAsk = false;
        }
        if (isAlexaNotAsk) {
            return;
        }
        AlexaMonthlyPopDialog dialog = new AlexaMonthlyPopDialog(getActivity()).builder();
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "don't ask again" choice is whatever the checkbox holds when the positive
                // button is pressed.
                SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "alexaMonthlyFlagNotAsk", dialog.getRemindCheckBox());
            }
        });
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onDestroy() {
        unregisterNetworkReceiver();
        cancelGetMapTimer();
        dismissLoadingDialog();
        // Pending handler messages are dropped so none run against a destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);

        if (mBatteryAnimator != null) {
            mBatteryAnimator.cancel();
        }

        // Resetting to -1 means any fault code seen later counts as new.
        mPreFaultCode = -1;

        if (mRobotMapApi != null)
            mRobotMapApi.onDestroy();

        // The map views are removed after the map API is destroyed.
        if (mHomeMapLayout != null)
            mHomeMapLayout.removeAllViews();

        super.onDestroy();
    }

    public void showOffLineNoteDialog() {
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.dialog_off_line))
                .setMessage(getString(R.string.dialog_off_line_tip))
                .setPositiveButton(mContext.getString(R.string.dialog_off_line_know), null).show();
    }

    private void setTitleText(String text) {
    }

    private void setAddNewMapButtonGone() {
    }
}
