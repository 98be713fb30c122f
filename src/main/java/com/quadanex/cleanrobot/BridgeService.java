/*
 * Keeps one shared bridge to the native networking layer. The first getInstance call builds it,
 * takes a partial wake lock, and starts native network setup on an RxJava IO thread. Incoming
 * native messages and AP-configuration replies reach the app through the static MessageJniCallback
 * and ApModeCallback methods, which forward to whichever listener was last registered. onDestroy
 * releases the wake lock, clears the message listener and shuts the native network down.
 */
package com.quadanex.cleanrobot;

import android.content.Context;
import android.os.PowerManager;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.NetworkUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class BridgeService {
    private static final String TAG = BridgeService.class.getSimpleName();
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile BridgeService INSTANCE = null;
    private static Object INSTANCE_LOCK = new Object();
    private Context mContext;
    private PowerManager.WakeLock mWakeLock = null;
    public static ArrayList<Device> sDevices = new ArrayList<Device>();
    private static MessageCallback sMessagePtr;
    private static ApConfigCallback sApConfigPtr;
    private NetworkUtil mNetworkUtil;

    /**
     * The wake lock keeps the CPU running from construction until onDestroy releases it.
     */
    public BridgeService(Context context) {
        LogUtils.i(TAG,"init structure");
        mContext = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BridgeService.class.getName());
            mWakeLock.acquire();
        }
        // The Observable never emits; subscribing on Schedulers.io() only moves the blocking
        // initNetWork off the calling thread.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                initNetWork();
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static BridgeService getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (INSTANCE_LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new BridgeService(context);
                }
            }
        }
        return INSTANCE;
    }

    private void initNetWork() {
        String serverUrl = UrlInfo.HOSTS[0];
        LogUtils.i(TAG, "serverUrl : " + serverUrl);
        mNetworkUtil = new NetworkUtil(mContext);
        NativeCaller.SetCallbackContext(mContext);
        NativeCaller.NetworkInit(serverUrl, UrlInfo.CMD_PORT, serverUrl, UrlInfo.MAP_PORT,
                false, "app_cert.pem", "app_key.pem", "ca_cert.pem");
        NativeCaller.SetNetStatus(mNetworkUtil.getNetworkType(), mNetworkUtil.getSSID(),
                NetworkUtil.intToIp(mNetworkUtil.getIPAddress()));

        // factoryID must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        NativeCaller.SetClientInfo(Integer.valueOf(UrlInfo.factoryID), VersionUtil.getVersion(mContext));

        boolean status = NativeCaller.NetConnctStatus();
        int count = 0;
        // Polls every 500 ms. count passes 10 after the eleventh sleep, about 5.5 s; the network
        // status is then pushed again and the method returns although no connection was reported.
        // An interrupt during sleep is only printed, and polling continues.
        while (!status) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            count++;

            if (count > 10) {
                NativeCaller.SetNetStatus(mNetworkUtil.getNetworkType(), mNetworkUtil.getSSID(),
                        NetworkUtil.intToIp(mNetworkUtil.getIPAddress()));

                LogUtils.i(TAG, "initNetWork success");
                return;
            }
            status = NativeCaller.NetConnctStatus();
        }
        LogUtils.i(TAG, "NetConnctStatus is " + status);
    }

    public void onDestroy() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        // Only the message listener is cleared; the AP-config listener stays registered.
        setMessageCallbackInterface(null);
        NativeCaller.NetworkUnInit();
        LogUtils.i(TAG, "onDestroy");
    }

    public static void setMessageCallbackInterface(MessageCallback callback) {
        sMessagePtr = callback;
    }

    public static void MessageJniCallback(int session, int error, String replyJson, byte[] bin, int size) {
        // Copied to a local so that a concurrent set to null between the check and the call cannot
        // cause a NullPointerException.
        MessageCallback callback = sMessagePtr;
        if (callback != null) {
            callback.NetMessage(session, error, replyJson, bin, size);
        }
    }

    public static void setApConfigCallbackInterface(ApConfigCallback callback) {
        sApConfigPtr = callback;
    }

    public static void ApModeCallback(int error, String replyJson) {
        ApConfigCallback callback = sApConfigPtr;
        if (callback != null) {
            callback.ApConfigMessage(error, replyJson);
        }
    }

    public interface MessageCallback {
        void NetMessage(int session, int error, String replyJson, byte[] bin, int size);
    }

    public interface ApConfigCallback {
        void ApConfigMessage(int error, String replyJson);
    }
}
