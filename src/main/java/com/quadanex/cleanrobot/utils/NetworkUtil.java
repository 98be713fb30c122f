/*
 * Wraps the system Wi-Fi and connectivity services to read the current Wi-Fi name, band and IP
 * address, to classify the active network as none, mobile or Wi-Fi, to scan, and to add or enable
 * saved Wi-Fi configurations. getSSID, is5GHz and getNetWorkId each refresh the cached mWifiInfo,
 * while getIPAddress only reads that cache. On Android Q and later, connectDeviceApAboveQ requests
 * one access point by SSID and BSSID through a NetworkRequest. Once that network appears, it binds
 * the process to it and reports the result through RConnectCallBack. unregisterNetworkCallback
 * releases the binding and the request, and both methods share the callback, manager and counter
 * fields across calls.
 */
package com.quadanex.cleanrobot.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.callback.RConnectCallBack;

import java.util.List;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    /**
     * Result codes of getNetworkType; getDeviceNetType folds ethernet and unlisted types into
     * NETWORK_TYPE_MOBILE.
     */
    public static final int NETWORK_TYPE_NONE = 0;
    public static final int NETWORK_TYPE_MOBILE = 1;
    public static final int NETWORK_TYPE_WIFI = 2;
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;
    /**
     * Last connection info read by getSSID, is5GHz or getNetWorkId; getIPAddress reads it without
     * refreshing, so it returns 0 until one of those has run.
     */
    private WifiInfo mWifiInfo;

    public NetworkUtil(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isEnable() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * Returns the connected network name, or an empty string when Wi-Fi is not in the enabled
     * state, no info is available, or the system reports the placeholder name.
     */
    public String getSSID() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        int state = mWifiManager.getWifiState();
        String ssid = "";
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            ssid = mWifiInfo == null ? "" : mWifiInfo.getSSID();
            // Any quote makes it drop the first and last characters and trim, so a reported
            // "\"Home\"" becomes "Home".
            if (ssid.contains("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1).trim();
            }
            if (TextUtils.equals(ssid, "<unknown ssid>")) {
                ssid = "";
            }
        }
        return ssid;
    }

    public boolean is5GHz() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        // From Lollipop on, only the connected frequency decides: 5180 MHz lies in the 4900–5900
        // range and gives true, while 2437 gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return is5GHz(mWifiInfo.getFrequency());
        }
        // Before Lollipop it checks scan results: false if any result with the current name is 2.4
        // GHz, otherwise true, which includes the case where no result matches.
        List<ScanResult> scanResultList = mWifiManager.getScanResults();
        for (ScanResult scanResult : scanResultList) {
            if (TextUtils.equals(scanResult.SSID, getSSID()) && is24GHz(scanResult.frequency)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the IPv4 address of the cached mWifiInfo as an int, or 0 when nothing is cached;
     * intToIp turns it into dotted form.
     */
    public int getIPAddress() {
        return mWifiInfo == null ? 0 : mWifiInfo.getIpAddress();
    }

    public static String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    public int getNetworkType() {
        NetworkInfo networkInfo;
        // On M and later it uses the info of getActiveNetwork, and falls back to
        // getActiveNetworkInfo when there is no active Network or on older versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = mConnectivityManager.getActiveNetwork();
            if (network != null) {
                LogUtils.i(TAG, "network : " + network.toString());
                networkInfo = mConnectivityManager.getNetworkInfo(network);
            } else {
                LogUtils.i(TAG, "network is null ! getActiveNetworkInfo");
                networkInfo = mConnectivityManager.getActiveNetworkInfo();
            }
        } else {
            networkInfo = mConnectivityManager.getActiveNetworkInfo();
        }
        if (networkInfo == null) {
            LogUtils.i(TAG, "networkInfo is null !");
            return NETWORK_TYPE_NONE;
        } else {
            LogUtils.i(TAG, "networkInfo : " + networkInfo.toString());
        }
        NetworkInfo.State networkState = networkInfo.getState();
        // A network that exists but is not connected still counts as NETWORK_TYPE_NONE.
        if (!networkInfo.isConnected()) {
            LogUtils.i(TAG, "Network state = " + networkState);
            return NETWORK_TYPE_NONE;
        } else {
            LogUtils.i(TAG, "networkInfo.getType() : " + networkInfo.getType());
            return getDeviceNetType(networkInfo.getType());
        }
    }

    /**
     * Maps a legacy ConnectivityManager type: Wi-Fi to WIFI; mobile, ethernet and any unlisted
     * type to MOBILE; -1 to NONE.
     */
    private int getDeviceNetType(int type) {
        int netType = NETWORK_TYPE_NONE;
        switch (type) {
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_MOBILE:
                netType = NETWORK_TYPE_MOBILE;
                break;
            case ConnectivityManager.TYPE_WIFI:
                netType = NETWORK_TYPE_WIFI;
                break;
            case ConnectivityManager.TYPE_VPN:
                // A VPN counts as Wi-Fi when getSSID finds a Wi-Fi name, otherwise as mobile.
                netType = getSSID().isEmpty() ? NETWORK_TYPE_MOBILE : NETWORK_TYPE_WIFI;
                break;
            case -1:
                netType = NETWORK_TYPE_NONE;
                break;
            default:
                netType = NETWORK_TYPE_MOBILE;
                break;
        }
        return netType;
    }

    public void startScan() {
        LogUtils.i(TAG, "startScan");
        mWifiManager.startScan();
    }

    /**
     * Returns whatever results the system currently holds; startScan only requests a scan, so
     * fresh entries appear only after that scan completes.
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> result = mWifiManager.getScanResults();
        LogUtils.i(TAG, "getScanResult : " + result);
        return result;
    }

    public int getNetWorkId() {
        // Refreshes mWifiInfo and returns the current network id, or -1 when no connection info is
        // available.
        mWifiInfo = mWifiManager.getConnectionInfo();
        return mWifiInfo == null ? -1 : mWifiInfo.getNetworkId();
    }

    /**
     * Adds the configuration, saves it, then enables it with disableOthers true so the device
     * switches to it; returns the enableNetwork result, and false on any exception.
     */
    public boolean addNetwork(WifiConfiguration wifiConfig) {
        boolean isConnected = false;
        int networkId = -1;
        try {
            networkId = mWifiManager.addNetwork(wifiConfig);
            LogUtils.i(TAG, "addNetwork Id : " + networkId);
            // When addNetwork gives -1, it falls back to a saved configuration whose SSID equals
            // wifiConfig.SSID exactly, quotes included; that lookup may also give -1.
            if (networkId == -1) {
                networkId = getAddedNetWorkId(wifiConfig.SSID);
                LogUtils.i(TAG, "getAddedNetWorkId Id : " + networkId);
            }
            boolean save = mWifiManager.saveConfiguration();
            LogUtils.i(TAG, "saveConfiguration save : " + save);
            isConnected = mWifiManager.enableNetwork(networkId, true);
            LogUtils.i(TAG, "enableNetwork enable : " + isConnected);
        } catch (Exception e) {
            LogUtils.e(TAG, "addNetwork Exception : ", e);
        }
        return isConnected;
    }

    /**
     * Linear search of the saved configurations by exact string match; returns the first match's
     * id, or -1 when nothing matches or the list is null or empty.
     */
    private int getAddedNetWorkId(String ssid) {
        List<WifiConfiguration> wifiConfigList = mWifiManager.getConfiguredNetworks();
        if (wifiConfigList != null && !wifiConfigList.isEmpty()) {
            for (WifiConfiguration config : wifiConfigList) {
                if (TextUtils.equals(config.SSID, ssid)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    public void enableNetworkId(int networkId) {
        try {
            // Enables the id and disables other networks; failures are only logged.
            boolean enable = mWifiManager.enableNetwork(networkId, true);
            LogUtils.i(TAG, "enableNetwork enable : " + enable);
        } catch (Exception e) {
            LogUtils.e(TAG, "enableNetworkId Exception:", e);
        }
    }

    /**
     * <p>创建无密码（开放）网络的配置
     */
    public WifiConfiguration createWifiConfiguration(String ssid) {
        // Every allowed-bit set is cleared, so KeyMgmt.NONE is the only bit left set, and the SSID
        // is wrapped in double quotes as WifiConfiguration expects for a plain name.
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            config.wepKeys[0] = "\"\"";
            config.wepTxKeyIndex = 0;
        }
        return config;
    }

    /**
     * These fields are shared by every connectDeviceApAboveQ call. A new call replaces
     * networkCallback, so unregisterNetworkCallback removes only the latest one. availableCount is
     * never reset.
     */
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Counts onAvailable calls across every request made on this instance; once it passes 2, the
     * callback unregisters itself and reports failure.
     */
    private int availableCount=0;
    /**
     * Assigned on each connect request; until connectDeviceApAboveQ runs it stays null, so
     * unregisterNetworkCallback does nothing.
     */
    ConnectivityManager connectivityManager;
    private boolean isGoToConnect=true;// 解决连接上wifi后方法重复回调

    /**
     * Turns Wi-Fi on, or opens the internet-connectivity panel if it is still off. It then
     * requests a Wi-Fi network matching the scan result's SSID and BSSID. The request drops the
     * internet capability and several NOT_* capabilities, so a network lacking them can still
     * match. startActivity does not wait for the user, so the request is made even while Wi-Fi is
     * still off.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void connectDeviceApAboveQ(final Context context, ScanResult deviceScanResult, final RConnectCallBack callBack) {
        //1.是否打开Wifi
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        //2.打开wifi，Android Q以上因为禁止直接打开，所以跳到Wifi设置页面
        if (!mWifiManager.isWifiEnabled()) {
            Log.i(TAG, "用户需要打开wifi开关");
            Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
            context.startActivity(panelIntent);
        }
        // MacAddress.fromString throws on a BSSID that is not a valid MAC string, so the request
        // is never made.
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(deviceScanResult.SSID)
                .setWpa2Passphrase("")//连接wifi的密码
                .setBssid(MacAddress.fromString(deviceScanResult.BSSID))
                .build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                .setNetworkSpecifier(specifier)
                .build();
         connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reset here so the first onAvailable of this request binds the process and reports
        // success.
        isGoToConnect=true;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.e(TAG, "onAvailable success");
                // Only the first onAvailable after a request binds all process traffic to that
                // network and reports success; later calls only count.
                if(isGoToConnect) {
                    Log.e(TAG, "network : " + network.toString());
                    connectivityManager.bindProcessToNetwork(network);
                    callBack.doConnect(true);//连接成功
                    isGoToConnect=false;
                }
                    // The count is shared and never reset: on the third onAvailable, 3 > 2, so the
                    // latest callback is unregistered and false is reported, even after an earlier
                    // success.
                    availableCount++;
                    if(availableCount>2){
                        connectivityManager.unregisterNetworkCallback(networkCallback);
                        callBack.doConnect(false);
                    }
            }

            @Override
            public void onUnavailable() {
                Log.e(TAG, "onUnavailable fail");
                callBack.doConnect(false);//连接失败
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                Log.d(TAG, "onLinkPropertiesChanged");
            }

            @Override
            public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
                Log.d(TAG, "onBlockedStatusChanged  "+blocked);
            }

            @Override
            public void onLost(Network network) {
                Log.d(TAG, "onLost");
            }
        };
        if (connectivityManager != null) {
            // The request stays active, and may call back again, until unregisterNetworkCallback
            // releases it.
            connectivityManager.requestNetwork(request, networkCallback);
        }
    }

    /**
     * Clears the process binding first so traffic returns to the default network, then releases
     * the latest callback's request.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void unregisterNetworkCallback() {
        if (connectivityManager != null) {
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Calls setWifiEnabled only when the current state differs from the requested one.
     */
    public void setWifiEnabled(boolean enable) {
        if (enable && !mWifiManager.isWifiEnabled()) {
            LogUtils.i(TAG, "setWifiEnabled true");
            mWifiManager.setWifiEnabled(true);
        } else if (!enable && mWifiManager.isWifiEnabled()) {
            LogUtils.i(TAG, "setWifiEnabled false");
            mWifiManager.setWifiEnabled(false);
        }
    }

    private boolean is24GHz(int freq) {
        // Band checks use open ranges in MHz: 2412 counts as 2.4 GHz, but 2400 and 2500 do not.
        return freq > 2400 && freq < 2500;
    }

    private boolean is5GHz(int freq) {
        return freq > 4900 && freq < 5900;
    }
}
