/*
 * Handles connectivity-change broadcasts. It reads the network type, SSID and IP through
 * NetworkUtil and passes them to NativeCaller.SetNetStatus. When the type is not 0, it asks
 * RobotHandler to schedule an upload of stored logs. It then reports the type to the listener set
 * through setNetEventListener, if there is one.
 */
package com.quadanex.cleanrobot.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.database.RobotHandler;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.NetworkUtil;

/**
 * 接收网络变化
 */
public class NetChangeBroadcast extends BroadcastReceiver {
    private static final String TAG = "NetChangeBroadcast";

    // 当前网络类型，0 - 无网络
    private int mCurrentType = -1;
    private NetworkUtil mNetworkUtil;
    private NetEvent mNetEvent;

    @Override
    public void onReceive(Context con, Intent intent) {

        String action = intent.getAction();
        LogUtils.i(TAG, "onReceive -> action : " + action);
        // Other actions are only logged.
        if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
            // NetworkUtil is created on the first connectivity broadcast and reused by this
            // receiver instance afterwards.
            if (null == mNetworkUtil) {
                mNetworkUtil = new NetworkUtil(con);
            }
            mCurrentType = mNetworkUtil.getNetworkType();
            NativeCaller.SetNetStatus(mCurrentType, mNetworkUtil.getSSID(), NetworkUtil.intToIp(mNetworkUtil.getIPAddress()));
            LogUtils.i(TAG, "SetNetStatus : " + mCurrentType);
            // Type 0 means no network, so stored logs are queued only when some network is
            // present. RobotHandler delays that request 3 s and replaces any pending one.
            if (mCurrentType != 0) {
                RobotHandler.getInstance(con).sendUploadLocalLog();
            }
            // The listener is optional and is told after the native status and upload request.
            if (null != mNetEvent) {
                mNetEvent.onNetChange(mCurrentType);
            }
        }
    }

    public void setNetEventListener(NetEvent mNetEvent) {
        this.mNetEvent = mNetEvent;
    }

    public interface NetEvent {
        void onNetChange(int NetType);
    }
}
