/*
 * Shows the robot's firmware version, lets the user check for or start a firmware upgrade, and
 * toggles the device's auto-install setting. Requests go out through NativeCallerImpl.invokeNative
 * with a message id, and the replies come back through NetMessage under the same id, which updates
 * the switch, the cache and the loading dialog on the UI thread. An upgrade sets mIsUpdating and
 * arms a 50-second timeout on mHandler; replies 3023 and 3015 are acted on only while that flag is
 * set, and whichever of failure, success or timeout comes first clears it and removes the dialog.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.dialog.UpdateLoadingDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import java.util.List;

public class FirmwareUpgradeFragment extends BaseFragment {

    private static final String TAG = FirmwareUpgradeFragment.class.getSimpleName();

    private ImageView mBackImage;
    private TextView mTitleText;
    private TextView mUpgradeText;
    private TextView mVersionText;
    private TextView mUpgradeTipText;

    private RelativeLayout mAutoInstallLayout;
    private Switch mAutoInstallSwitch;
    private View mAutoInstallLine;

    /**
     * 50 * 1000 = 50000 ms, so an upgrade that has not finished 50 seconds after it was started is
     * reported as failed.
     */
    private static final int TIME_OUT = 50 * 1000;
    private static final int MSG_TIME_OUT = 1;

    /**
     * True from the moment the upgrade is confirmed until failure, success or timeout; gates the
     * 3023 and 3015 replies so stray messages are ignored.
     */
    private boolean mIsUpdating;

    private UpdateLoadingDialog mLoadingDialog;

    /**
     * Only MSG_TIME_OUT is handled; it fires when neither a failed 3023 reply nor a successful
     * 3015 reply removed it first, and it ends the upgrade as failed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIME_OUT){
                dismissLoadingDialog();
                mIsUpdating = false;
                RobotToast.getInstance().show(mContext.getString(R.string.setting_firmware_upgrade_failed));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_firmware_upgrade, container, false);
        initView(view);
        setListeners();
        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);

        mUpgradeText = (TextView) view.findViewById(R.id.firmware_upgrade_tv_text);
        mVersionText = (TextView) view.findViewById(R.id.firmware_upgrade_tv_version);
        mUpgradeTipText = (TextView) view.findViewById(R.id.firmware_upgrade_tip_text);
        mAutoInstallLayout = (RelativeLayout) view.findViewById(R.id.firmware_auto_install_switch_layout);
        mAutoInstallSwitch = (Switch) view.findViewById(R.id.firmware_auto_install_switch);
        mAutoInstallLine = view.findViewById(R.id.firmware_auto_install_line);

        mTitleText.setText(mContext.getString(R.string.setting_firmware_upgrade));

        String version = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "systemVersion");
        mVersionText.setText(mContext.getString(R.string.setting_firmware_upgrade_version, version));
        // newVersion is a cached flag: 1 means an upgrade is waiting, so the button offers to
        // install and the tip is shown; any other value, including the default 0, makes the button
        // a check-for-update action.
        int newVersion = SharedPreferenceUtil.getFromCache(mActivity, "cleanRobot", "newVersion", 0);

        if (newVersion == 1){
            mUpgradeText.setText(mContext.getString(R.string.setting_firmware_upgrade_text));
            mUpgradeText.setEnabled(true);
            mUpgradeText.setTextColor(mContext.getResources().getColor(R.color.theme_blue));
            mUpgradeTipText.setVisibility(View.VISIBLE);
        } else {
            mUpgradeText.setText(mContext.getString(R.string.setting_firmware_upgrade_check));
            mUpgradeText.setEnabled(true);
            mUpgradeText.setTextColor(mContext.getResources().getColor(R.color.theme_blue));
            mUpgradeTipText.setVisibility(View.GONE);
        }

        // Defaults to 1 (on) when nothing is cached; the cached value is shown at once and
        // replaced when the 3509 reply arrives.
        int checkUpgrade = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "autoInstall", 1);
        mAutoInstallSwitch.setChecked(checkUpgrade > 0);
        mAutoInstallLayout.setVisibility(View.VISIBLE);
        mAutoInstallLine.setVisibility(View.VISIBLE);

        // Ask the device for its current auto-install setting
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3509, null);
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mUpgradeText.setOnClickListener(this);
        mAutoInstallLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.firmware_upgrade_tv_text:
                // The action is chosen by the button's current text, so the strings set in
                // initView decide it: the check text asks the activity to look for an update,
                // anything else asks to install.
                if (TextUtils.equals(mUpgradeText.getText().toString(),
                        mContext.getString(R.string.setting_firmware_upgrade_check))) {
                    mActivity.checkDeviceUpdate("", true);
                    return;
                }
                showDeviceUpgradeDialog();
                break;
            case R.id.firmware_auto_install_switch_layout:
                setAutoInstall();
                break;
        }
    }


    @Override
    public void NetMessage(int messageId, int id, String strParam, byte[] data, int dataLen) {
        super.NetMessage(messageId, id, strParam, data, dataLen);
        // Every case reads mResponse, so a message without one is dropped.
        if (mResponse == null){
            return;
        }
        switch (messageId) {
            case 3509:
                // On a non-zero result the switch keeps the cached value.
                if (mResponse.getResult() != 0){
                    return;
                }

                try {
                    // Any failure reading check_upgrade from the reply, such as a missing key, is
                    // caught and logged, leaving the switch unchanged.
                    final int checkUpgrade = mResponse.getInfo().get("check_upgrade").getAsInt();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAutoInstallSwitch.setChecked(checkUpgrade > 0);
                            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "autoInstall", checkUpgrade);
                        }
                    });
                } catch (Exception e){
                    LogUtils.e(TAG, "DeviceGetCheckStatus", e);
                }

                break;
            case 3510:
                // The switch is not moved on tap; it flips only here, after the device accepts the
                // request. Example: switch on, setAutoInstall sent "0", result 0 turns it off and
                // caches 0.
                final int autoInstallResult = mResponse.getResult();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (autoInstallResult == 0) {
                            boolean isChecked = mAutoInstallSwitch.isChecked();
                            mAutoInstallSwitch.setChecked(!isChecked);
                            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "autoInstall", isChecked ? 0 : 1);
                        } else {
                            RobotToast.getInstance().show(mContext.getString(R.string.please_check_net));
                        }
                    }
                });
                break;
            case 3023:
                if (!mIsUpdating){
                    return;
                }
                final int upgradeResult = mResponse.getResult();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-zero result ends the upgrade now: the timeout is cancelled and the
                        // screen leaves the back stack.
                        if (upgradeResult != 0) {
                            mHandler.removeMessages(MSG_TIME_OUT);
                            dismissLoadingDialog();
                            mIsUpdating = false;
                            RobotToast.getInstance().show(mContext.getString(R.string.setting_firmware_upgrade_failed));
                            getFragmentManager().popBackStack();
                        } else {
                            // A zero result only means the upgrade began: the dialog and timeout
                            // stay up, and after 30000 ms the device id is passed to
                            // SelectedDeviceId again on the native caller's handler; the final
                            // outcome is then handled under 3015.
                            NativeCallerImpl.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    NativeCaller.SelectedDeviceId(AppCache.did);
                                }
                            }, 30000);
                            // The pending-upgrade flag is cleared so this screen offers a check
                            // instead of an install next time.
                            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "newVersion", 0);
                        }
                    }
                });

                break;
            case 3015:
                if (!mIsUpdating) {
                    return;
                }
                // A non-zero result calls SelectedDeviceId again rather than failing, so only a
                // zero result or the timeout ends the wait.
                if (mResponse.getResult() != 0) {
                    NativeCaller.SelectedDeviceId(AppCache.did);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.removeMessages(MSG_TIME_OUT);
                            dismissLoadingDialog();
                            mIsUpdating = false;
                            RobotToast.getInstance().show(mContext.getString(R.string.setting_firmware_upgrade_success));
                        }
                    });
                }
                break;
        }
    }

    private void setAutoInstall(){
        // Sends the opposite of the switch's current state: "0" when on, "1" when off; the switch
        // changes only when the 3510 reply succeeds.
        boolean isChecked = mAutoInstallSwitch.isChecked();
        List listParams = NativeCallerImpl.getInstance().getListParams();
        if (isChecked){
            listParams.add("0");
        } else {
            listParams.add("1");
        }
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3510, listParams);
    }

    private void showDeviceUpgradeDialog() {
        // The upgrade starts only after the user confirms; confirming shows the dialog, sets
        // mIsUpdating and arms the timeout before the 3023 request goes out, so a quick reply
        // already finds the flag set.
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.setting_firmware_upgrade_notice))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoadingDialog();
                        mIsUpdating = true;
                        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);

                        NativeCallerImpl.getInstance().invokeNative(mActivity, 3023, null);
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    @Override
    public void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void showLoadingDialog() {
        // The dialog is built once and reused for later upgrades.
        if (mLoadingDialog == null) {
            mLoadingDialog = new UpdateLoadingDialog(mActivity).builder();
        }
        mLoadingDialog.show();
    }

    @Override
    public void onDestroy() {
        // Drops a pending timeout so it cannot dismiss the dialog or show a toast after the
        // fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
