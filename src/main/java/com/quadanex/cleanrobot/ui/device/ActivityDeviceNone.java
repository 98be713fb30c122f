/*
 * Shows the home screen used when the account has no devices: a profile fragment of the no-device
 * type, a button to start device setup and a logout link. Each resume asks the base class to sync
 * the device list, and the results come back through NetMessage by command id. A failed list query
 * is retried once. Logout sends command 2004, and its answer also arrives in NetMessage, where it
 * either clears the cached user and opens login or shows a failure toast.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.fragment.BaseFragment;
import com.quadanex.cleanrobot.ui.fragment.ProfileFragment;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;

import java.util.ArrayList;

/**
 * 目前所属设备列表为空的页面
 */
public class ActivityDeviceNone extends BaseActivity {

    private static final String TAG = "ActivityDeviceNone";

    private Button mButton;

    private TextView mLogoutText;

    private ProfileFragment mProfileFragment;

    private boolean mDeviceListRetried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The profile fragment is made anew below, so none is restored from a saved state.
        super.onCreate(null);
        // Asks the native layer for the newest app version, given the factory ID and the installed
        // version; factoryID must parse as an int, or parseInt throws.
        NativeCaller.QueryAppNewestVersion(Integer.parseInt(UrlInfo.factoryID), VersionUtil.getVersion(mContext));
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        mProfileFragment = new ProfileFragment();
        mProfileFragment.setType(ProfileFragment.TYPE_NONE_DEVICE);

        // If the commit throws, the activity is recreated, so onCreate runs again and adds a new
        // fragment.
        transaction.add(R.id.id_content, mProfileFragment);
        try {
            transaction.commit();
        } catch (Exception e) {
            LogUtils.e(TAG,"commit Fragment Exception",e);
            recreate();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_device_none);
        mButton = (Button) findViewById(R.id.device_none_button);
        mLogoutText = (TextView) findViewById(R.id.device_none_logout_text);
    }

    @Override
    protected void setListeners() {
        mButton.setOnClickListener(this);
        mLogoutText.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 目前没有设备, 同步设备列表
        mDeviceListRetried = false;
        syncDeviceList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_none_button:
                // 去添加设备引导页面
                Intent intent = new Intent(mContext, ActivityDeviceAddGuide.class);
                startActivity(intent);
                break;
            case R.id.device_none_logout_text:
                showLogoutDialog();
                break;
        }
    }

    @Override
    public void NetMessage(int commandId, int code, String cmd, byte[] data, int dataLen) {
        super.NetMessage(commandId, code, cmd, data, dataLen);
        // mResponse is read after the base handler has run; when it is null, the message is
        // ignored.
        if (mResponse == null) {
            return;
        }
        switch (commandId) {
            case 1001: // 用户上线
                LogUtils.i(TAG,"user onLine !");
                break;
            case 2012: // 查询设备列表
                // A result of 0 is success: the retry allowance is restored and getDeviceList from
                // the base class loads the list.
                if (mResponse.getResult() == 0) {
                    mDeviceListRetried = false;
                    getDeviceList();
                } else if (!mDeviceListRetried) {
                    // 获取设备列表失败, 重新调用一次
                    mDeviceListRetried = true;
                    // The flag allows one retry, so a second failure is not retried until a
                    // success or onResume clears the flag.
                    NativeCaller.UserGetDeviceLists(UrlInfo.deviceType);
                }
                break;
            case 2004: // 退出登录
                // This is the answer to the request that logout sends.
                updateLogoutView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showLogoutDialog() {
        new RobotDialog(this).builder().setTitle(getString(R.string.note))
                .setMessage(getString(R.string.login_sure_login_quit))
                .setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    private void logout() {
        ArrayList listParams = NativeCallerImpl.getInstance().getListParams();
        // The uid and sessionId go as strings, in this order.
        listParams.add("" + AppCache.uid);
        listParams.add("" + AppCache.sessionId);
        // The answer arrives in NetMessage under command 2004, which calls updateLogoutView.
        NativeCallerImpl.getInstance().invokeNative(this, 2004, listParams);
    }

    private void updateLogoutView(){
        if (mResponse.getResult() == 0){
            LogUtils.i(TAG, "updateLogoutView");
            // On success, the cached user entry is blanked and the SDK user is reset before login
            // opens; CLEAR_TOP together with finish() drops this screen, so Back does not return
            // to it.
            SharedPreferenceUtil.saveToCache(mContext, "user_info", "user", "");
            // sdk 设置用户信息 退出登录
            NativeCaller.SetUserInfo(0, "");
            Intent intent = new Intent(mContext, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }else {
            // runOnUiThread runs the toast on the main thread, whichever thread delivered the
            // message.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RobotToast.getInstance().show(getResources().getString(R.string.login_user_logout_failed));
                }
            });
        }
    }

    @Override
    public void startFragment(BaseFragment fragmentA, BaseFragment fragmentB) {
        LogUtils.i(TAG, "fragmentA : " + fragmentA + ", fragmentB : " + fragmentB);
        // The call does nothing unless both fragments are given.
        if (fragmentA == null || fragmentB == null) {
            return;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Fragment A is hidden, not removed, and the step goes on the back stack, so Back pops
        // fragment B and shows A again.
        transaction.hide(fragmentA);
        transaction.add(R.id.id_content, fragmentB);
        transaction.addToBackStack(null);
        try {
            transaction.commit();
        } catch (Exception e) {
            LogUtils.e(TAG,"startFragment Exception",e);
            // As in onCreate, a failed commit recreates the activity.
            recreate();
        }
    }
}
