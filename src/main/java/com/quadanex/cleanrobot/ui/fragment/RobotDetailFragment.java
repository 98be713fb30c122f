/*
 * Settings page for the device in AppCache.did: onClick routes taps to sub-pages, a delete dialog
 * and a zero-calibration dialog. onCreate makes the device the default when its defaultID is 0
 * (request 2024, then a device-list request), then selects it behind a loading dialog with a
 * 10-second timeout. A successful select (3015) requests global info, work status and the device
 * time (3030). A failed select is retried as long as the loading dialog is still showing. The
 * device timezone from the 3030 reply is compared with the phone's and pushed to the device only
 * when they differ. All native replies come through NetMessage, and UI work is posted to the UI
 * thread.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceNone;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class RobotDetailFragment extends BaseFragment {
    private static final String TAG = "SettingsFragment";

    /**
     * Sent by getData and handled by mHandler; it closes the loading dialog, which also ends the
     * 3015 retries.
     */
    private static final int MSG_TIME_OUT = 0x01;
    /**
     * 10 * 1000 ms, so the loading dialog stays at most 10 seconds.
     */
    private static final int TIME_OUT = 10 * 1000;

    private ImageView mBackImage;
    private TextView mTitleText;
    private RelativeLayout mDeleteLayout;
    private RelativeLayout mSettinglLayout;
    private RelativeLayout mMaterialLayout;
    private RelativeLayout mActivityLayout;
    private TextView mUpgradeText;
    private RobotDialog mRobotDialog;

    private Dialog mLoadingDialog;

    private int mTimezone;

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that builds the
     * fragment.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_TIME_OUT:
                    LogUtils.i(TAG, "handleMessage : MSG_TIME_OUT");
                    dismissLoadingDialog();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finds the selected device in BridgeService.sDevices and checks only the first match. If
        // no entry matches, no default request is sent.
        for (Device device : BridgeService.sDevices) {
            if (AppCache.did == device.getDevid()) {

                if (device.getDefaultID() == 0) {
                    // setDefaultDevice receives the device id itself as its parameter.
                    setDefaultDevice(AppCache.did);
                }
                break;
            }
        }

        // Runs before any view exists; the loading dialog is built from mActivity, not from this
        // fragment's view.
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_robot_detail, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must fill the view fields before initData and setListeners use them.
        initView(view);
        initData();
        setListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.setting_delete_layout:
                showDeleteDeviceDialog();
                break;
            case R.id.setting_settings_layout:
                mActivity.startFragment(this, new SettingsFragment());
                break;
            case R.id.setting_material_layout:
                mActivity.startFragment(this, new MaterialFragment());
                break;
            case R.id.setting_activity_layout:
                mActivity.startFragment(this, new RecordFragment());
                break;
            case R.id.setting_firmware_upgrade_layout:
                mActivity.startFragment(this, new FirmwareUpgradeFragment());
                break;
            case R.id.setting_zero_calibration_layout:
                showZeroCalibrationDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(int MsgType, int precent, String Msg, byte[] Data, int ret) {
        super.NetMessage(MsgType, precent, Msg, Data, ret);
        // Only a missing response is filtered here; each case checks the result itself, because
        // 2014 must also report failure.
        if (mResponse == null) {
            return;
        }

        switch (MsgType) {
            case 2012:
                syncDeviceList();
                break;
            // delete device result
            case 2014:
                // The result is copied into a final local because the Runnable runs later. At that
                // time it could only read whatever mResponse holds then.
                final int deleteResult = mResponse.getResult();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (deleteResult == 0) {
                            deleteDevice();
                        } else {
                            RobotToast.getInstance().show(mContext.getString(R.string.setting_delete_dev_failed));
                        }
                    }
                });
                break;
            // set default device result
            case 2024:
                if (mResponse.getResult() == 0) {
                    requestDeviceList();
                }
                break;
            // select device result; retried while the loading dialog is showing
            case 3015:
                if (mResponse.getResult() == 0) {
                    // The 3030 request sent here is the one whose reply closes the loading dialog
                    // and starts the timezone check.
                    NativeCaller.GetdeviceGlobalInfo(AppCache.did);
                    NativeCaller.GetDeviceWorkStatus();
                    NativeCallerImpl.getInstance().invokeNative(mContext, 3030, null);
                } else {
                    // Retries only while the dialog is up. The timeout dismissal after TIME_OUT
                    // stops the loop even if every select fails.
                    if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                        LogUtils.i(TAG, "SelectedDeviceId AppCache.did : "+ AppCache.did);
                        NativeCaller.SelectedDeviceId(AppCache.did);
                    }
                }
                break;
            case 3022:
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
                break;
            case 3029:
                final int timeZoneResult = mResponse.getResult();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (timeZoneResult == 0) {
                            NativeCaller.UserGetDeviceTime();
                        }
                    }
                });
                break;
            // device time received
            case 3030:
                // dismissLoadingDialog also cancels the pending timeout message.
                dismissLoadingDialog();
                // Called synchronously in the 3030 branch, so mResponse read inside setTimeZone is
                // still this reply.
                setTimeZone();
                break;

            default:
                break;
        }
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mDeleteLayout = (RelativeLayout) view.findViewById(R.id.setting_delete_layout);
        mSettinglLayout = (RelativeLayout) view.findViewById(R.id.setting_settings_layout);
        mMaterialLayout = (RelativeLayout) view.findViewById(R.id.setting_material_layout);
        mActivityLayout = (RelativeLayout) view.findViewById(R.id.setting_activity_layout);
        mUpgradeText = (TextView) view.findViewById(R.id.setting_firmware_upgrade_text);
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mDeleteLayout.setOnClickListener(this);
        mSettinglLayout.setOnClickListener(this);
        mMaterialLayout.setOnClickListener(this);
        mActivityLayout.setOnClickListener(this);
    }

    /**
     * Also re-run on the UI thread when message 3022 arrives, to refresh the version text.
     */
    private void initData() {
        mUpgradeText.setText(AppCache.version);
        mTitleText.setText("Ajustes robot");
    }

    private void getData() {
        showLoadingDialog();
        // The dialog closes either on the 3030 reply or after TIME_OUT ms, whichever comes first.
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        NativeCaller.SelectedDeviceId(AppCache.did);
    }

    private void setTimeZone(){
        // Only a successful time reply is used. A missing or non-numeric "deviceTimezone" is
        // logged and no sync happens.
        if(mResponse.getResult() != 0){
            return;
        }
        try{
            mTimezone = mResponse.getInfo().get("deviceTimezone").getAsInt();
            syncTimeZone();
        }catch (Exception e){
            LogUtils.e(TAG, "setTimeZone", e);
        }
    }

    private void setDefaultDevice(int index) {
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        // The single parameter is the value written as a decimal string.
        params.add(index + "");
        NativeCallerImpl.getInstance().invokeNative(mContext,
                2024, params);
    }

    // offsets are in seconds; the device time is only set when they differ
    private void syncTimeZone() {
        // getOffset for the current instant includes daylight saving, converted from ms to
        // seconds. For example, UTC+1 during summer time gives 7200000 ms, which becomes 7200.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        Log.i(TAG, "syncTimeZone: --->>>> mobile timezone: "+offset+" ,Device mTimezone: "+mTimezone);

        if (mTimezone == offset) {
            return;
        }

        // Sends the current epoch seconds together with the phone's offset.
        NativeCaller.UserSetDeviceTime((int) (System.currentTimeMillis() / 1000), offset, true);
    }

    private void showZeroCalibrationDialog(){
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.setting_zero_calibration_notice))
                .setPositiveButton(mContext.getString(R.string.ok),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Request 3034 is sent with no parameters, and only after the user
                                // confirms.
                                NativeCallerImpl.getInstance().invokeNative(
                                        mActivity, 3034, null);
                            }
                        })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    private void showDeleteDeviceDialog(){
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.setting_delete_dev_title))
                .setMessage(mContext.getString(R.string.setting_delete_dev_msg))
                .setPositiveButton(mContext.getString(R.string.ok),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                List<String> params = NativeCallerImpl.getInstance().getListParams();
                                // Request 2014 carries the device id as a string; its reply is
                                // handled in NetMessage case 2014.
                                params.add(AppCache.did + "");
                                NativeCallerImpl.getInstance().invokeNative(mActivity,
                                        2014, params);
                            }
                        })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    @Override
    public void showLoadingDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) return;
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                mLoadingDialog = new Dialog(mActivity,
                        R.style.CustomProgressDialog);
                View view = LayoutInflater.from(mActivity).inflate(
                        R.layout.loading, null);
                ImageView load_image = (ImageView) view
                        .findViewById(R.id.loading_image);
                Animation operatingAnim = AnimationUtils.loadAnimation(
                        mActivity, R.anim.loading_anim);
                load_image.startAnimation(operatingAnim);

                mLoadingDialog.setContentView(view, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();
            }
        });
    }

    @Override
    public void dismissLoadingDialog() {
        LogUtils.i(TAG, "dismissLoadingDialog");
        // Removing the timeout before dismissing means an explicit dismissal is never followed by
        // a second, stale timeout.
        mHandler.removeMessages(MSG_TIME_OUT);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) return;
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            }
        });
    }

    // with the last device removed, go to the "no device" screen
    private void deleteDevice() {
        // A list size of 1 is taken to mean the deleted device was the only one. CLEAR_TOP opens
        // the no-device screen and this activity is finished; otherwise the page simply pops back.
        if (BridgeService.sDevices != null && BridgeService.sDevices.size() == 1) {
            Intent intent = new Intent(mContext, ActivityDeviceNone.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            mActivity.finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            // Clears the pending timeout, so the handler does not touch the dialog after the
            // fragment is destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mRobotDialog != null) {
            mRobotDialog = null;
        }
        if (mLoadingDialog != null) {
            // Dismissed here so the dialog is not left attached to the activity after the fragment
            // is gone.
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        super.onDestroy();
    }
}
