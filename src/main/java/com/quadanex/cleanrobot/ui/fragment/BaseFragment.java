/*
 * Routes native network replies to the host activity, shows a blocking loading dialog with an
 * optional timeout, and rebuilds the shared device list from a reply. BridgeService delivers
 * NetMessage to whichever fragment last registered itself, and registration happens in onResume
 * and onHiddenChanged only while the fragment is not hidden. Each reply is first handed to the
 * host BaseActivity according to its payload kind, and only then is mResponse copied from the
 * activity, so subclasses must call super.NetMessage before reading mResponse. onCreate must run
 * before any method that uses mActivity or mContext.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import io.reactivex.annotations.Nullable;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment implements BridgeService.MessageCallback, View.OnClickListener {
    protected final String TAG = getClass().getSimpleName();

    protected BaseActivity mActivity;
    /**
     * Static, so one value is shared by every fragment instance. Each onCreate overwrites it with
     * the application context, and the logout-failure toast reads it through the class name.
     */
    protected static Context mContext;

    protected Dialog mLoadingDialog;
    /**
     * In milliseconds, so 10 * 1000 is a 10 second timeout for the loading dialog.
     */
    protected static final int TIME_OUT = 10 * 1000;
    protected static final int MSG_TIME_OUT = 0;

    /**
     * Null until the first reply arrives, and null again whenever the host activity holds no
     * response.
     */
    public Response mResponse = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i(TAG, "onCreate");

        // The host must be a BaseActivity, or this cast throws ClassCastException.
        mActivity = (BaseActivity) getActivity();
        mContext = getActivity().getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.i(TAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view gets this fragment as its click listener, so each subclass's onClick also
        // receives clicks that reach the root.
        view.setOnClickListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.i(TAG, "onHiddenChanged show : " + !hidden);
        if (!hidden) {
            // Hiding a fragment does not unregister it. The next fragment that is shown replaces
            // it as the receiver.
            BridgeService.setMessageCallbackInterface(this);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.i(TAG, "setUserVisibleHint : " + isVisibleToUser);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * timeout and dialog methods below always use this field, even in a subclass that declares its
     * own mHandler.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_TIME_OUT) {
                LogUtils.i(TAG, "handleMessage : MSG_TIME_OUT");
                // This removes any other queued timeouts, so two showTimeOutLoadingDialog calls
                // close the dialog only once.
                mHandler.removeMessages(MSG_TIME_OUT);
                dismissLoadingDialog();
            }
        }
    };

    /**
     * reslut selects which activity handler receives the payload. A value other than 0, 1 or 2
     * dispatches nothing, but it still refreshes mResponse and still runs the logout check.
     */
    @Override
    public void NetMessage(int type, int reslut, String cmd, byte[] data, int len) {
        // 0: json, 1: binary, 2: json with binary payload
        switch (reslut) {
            case 0:
                NetJsonMessage(type, cmd);
                break;
            case 1:
                NetBinaryMessage(type, cmd, data, len);
                break;
            case 2:
                NetJsonBinaryMessage(type, cmd, data, len);
                break;
        }

        // This must come after the dispatch above, because the activity fills its own mResponse
        // while it handles the message.
        mResponse = mActivity.mResponse;
        if (mResponse == null) return;

        // logout reply
        if (type == 2004) {
            updateLogoutView();
        }
    }

    public void NetJsonMessage(int type, String cmd) {
        mActivity.NetJsonMessage(type, cmd);
    }

    public void NetBinaryMessage(int type, String cmd, byte[] data, int len) {
        mActivity.NetBinaryMessage(type, cmd, data, len);
    }


    public void NetJsonBinaryMessage(int type, String cmd, byte[] data, int len) {
        mActivity.NetJsonBinaryMessage(type, cmd, data, len);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i(TAG, "onResume show : " + !isHidden());
        if (!isHidden()) {
            BridgeService.setMessageCallbackInterface(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.i(TAG, "onPause");
    }

    private void updateLogoutView() {
        // A result of 0 clears the cached user entry, resets the native user info, opens the login
        // screen with FLAG_ACTIVITY_CLEAR_TOP and finishes the host. Any other result only shows a
        // toast, which is posted through runOnUiThread so that it appears on the main thread
        // whatever thread delivered the reply.
        if (mResponse.getResult() == 0) {
            LogUtils.i(TAG, "updateLogoutView");
            SharedPreferenceUtil.saveToCache(mContext, "user_info", "user", "");
            NativeCaller.SetUserInfo(0, "");
            Intent loginIntent = new Intent(mContext, ActivityLogin.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
            mActivity.finish();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RobotToast.getInstance().show(BaseFragment.mContext.getString(R.string.login_user_logout_failed));
                }
            });
        }
    }

    /** --------------------------------- common -------------------------------*/

    protected void requestDeviceList() {
        LogUtils.i(TAG, "requestDeviceList");
        // The device type is appended as a string to the parameter list from NativeCallerImpl. The
        // answer comes back later through NetMessage with type 2012.
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add(UrlInfo.deviceType + "");
        NativeCallerImpl.getInstance().invokeNative(mContext, 2012, params);
    }

    protected void syncDeviceList() {
        // Callers reach this only after NetMessage has returned early on a null mResponse. A
        // non-zero result leaves sDevices untouched.
        if (mResponse.getResult() != 0) return;
        LogUtils.i(TAG, "syncDeviceList");
        ArrayList<Device> devices = new ArrayList<>();
        // If the info object is missing, the NullPointerException is logged and devices stays
        // empty. The empty list is then still saved and copied into sDevices. A missing devlist
        // member returns null, and the null check skips it.
        try {
            JsonArray devArray = mResponse.getInfo().getAsJsonArray("devlist");
            if (devArray != null) {
                for (JsonElement item : devArray) {
                    JsonObject robot = item.getAsJsonObject();
                    Device device = new Gson().fromJson(robot, Device.class);
                    devices.add(device);
                }
            }
        } catch (NullPointerException e) {
            LogUtils.i(TAG, "syncDeviceList Exception : " + e);
        }
        LogUtils.i(TAG, "list : " + devices.size());
        SerializUtil.serializ(devices, mContext, "deviceList");
        // sDevices is refilled in place, so any holder of the same list object sees the new
        // contents.
        BridgeService.sDevices.clear();
        BridgeService.sDevices.addAll(devices);
        // The current device follows the flag carried in the reply, and it is chosen before the
        // marking below. Example: if no entry has defaultID 1 and AppCache.did is -1, no current
        // device is set here, and the loop below then flags only the first entry.
        for (Device device : BridgeService.sDevices) {
            if (device.getDefaultID() == 1) {
                setCurrentDevice(device);
                break;
            }
        }
        if (BridgeService.sDevices.size() < 1) return;
        // -1 means no stored device id. Otherwise only the entry whose devid matches gets flagged,
        // and if no entry matches, nothing is flagged.
        if (AppCache.did != -1) {
            for (Device info : BridgeService.sDevices) {
                if (info.getDevid() == AppCache.did) {
                    info.setDefaultID(1);
                    break;
                }
            }
        } else {
            BridgeService.sDevices.get(0).setDefaultID(1);
        }
    }

    protected void setCurrentDevice(Device device) {
        mActivity.setCurrentDevice(device);
    }

    protected void showTimeOutLoadingDialog(int time) {
        // time is in milliseconds. When the message fires, the dialog closes, unless
        // dismissLoadingDialog removes the message first.
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, time);
        showLoadingDialog();
    }

    protected void showTimeOutLoadingDialog() {
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        showLoadingDialog();
    }

    protected void showLoadingDialog() {
        LogUtils.i(TAG, "showLoadingDialog");
        // The dialog is always built on the UI thread and is skipped if the host is finishing. Any
        // earlier dialog is dismissed and replaced. setCancelable(false) means only
        // dismissLoadingDialog or the timeout can close it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) {
                    return;
                }
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                mLoadingDialog = new Dialog(mActivity, R.style.CustomProgressDialog);
                View v = LayoutInflater.from(mActivity).inflate(R.layout.loading, null);
                ImageView loadingImage = (ImageView) v.findViewById(R.id.loading_image);
                loadingImage.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.loading_anim));
                mLoadingDialog.setContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();
            }
        });
    }

    protected void dismissLoadingDialog() {
        LogUtils.i(TAG, "dismissLoadingDialog");
        // The pending timeout is removed first, so a stale timeout cannot close a dialog shown
        // later.
        mHandler.removeMessages(MSG_TIME_OUT);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) {
                    return;
                }
                // The reference is cleared only when the dialog was showing. A dialog that is
                // already hidden stays referenced until showLoadingDialog replaces it.
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Every pending message is dropped, so no timeout fires after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
