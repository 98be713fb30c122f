/*
 * Drives the phone side of pairing a robot over its own Wi-Fi hotspot and then registering it with
 * the user's account. In the default mode the activity scans for hotspots whose SSID starts with
 * the robot prefix, joins one, and opens an AP-mode session that passes the Wi-Fi name and
 * password from the launching intent. In manual mode the user joins the hotspot in system
 * settings, and the same session starts on return. The robot answers through ApConfigMessage with
 * its serial; a background polling loop and NetMessage then advance the mStep state machine
 * through device-id lookup, device selection and the add request. A two-minute handler timeout and
 * the failure paths end in the error screen, which gets the connect mode after the collected stage
 * timestamps are uploaded.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.callback.RConnectCallBack;
import com.quadanex.cleanrobot.database.RobotHandler;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.dialog.WifiListDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.NetworkUtil;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ActivityDeviceConnect extends BaseActivity implements BridgeService.ApConfigCallback {
    private static final String TAG = "ActivityDeviceConnect";

    private static final int MSG_TIME_OUT = 0;
    /**
     * 120 * 1000 = 120000 ms, so an attempt gets two minutes from the moment the delayed message
     * is posted (in connectDeviceAp, or in the manual branch of connectDevice) before
     * connectTimeOut runs.
     */
    private static final int TIME_OUT = 120 * 1000;

    /**
     * Matching hotspots from the latest scan. getDeviceAp fills it on an io thread, and the main
     * thread reads it in the count switch and the list dialog, where a row position is used as an
     * index into this list.
     */
    private List<ScanResult> mSsidList = new ArrayList<>();
    private NetworkUtil mNetworkUtil;
    private WifiListDialog mWifiListDialog;
    /**
     * SSID strings for the list dialog, rebuilt from mSsidList in the same order each time the
     * dialog is shown, so row positions line up with mSsidList.
     */
    private List<String> mWifiListData = new ArrayList<>();
    /**
     * Switches the startAddDevice loop from sending the serial lookup to selecting the device; set
     * true only once a positive deviceID arrives for the lookup.
     */
    private boolean mAddDeviceStatus = false;
    /**
     * Keeps the startAddDevice polling loop running; cleared when the lock reply arrives, when no
     * user id can be found, or in onDestroy.
     */
    private boolean mTimerBool = true;
    /**
     * Set when system Wi-Fi settings are opened, so onResume knows to start the socket session
     * once the user comes back.
     */
    private boolean mIsGotoSettings = false;
    /**
     * Set only after the add reply has been fully processed; connectTimeOut checks it, so a late
     * timeout does not open the error screen.
     */
    private boolean mIsConfigSuccess;//添加成功
    /**
     * Network id captured in initViews before any hotspot switch; startAddDevice re-enables it,
     * when it is above -1, after the serial arrives and before server polling starts.
     */
    private int mOldNetWorkId = -1;//原先Wi-Fi
    /**
     * NORMAL_MODE scans and joins the hotspot from the app; MANUAL_MODE waits for the user to join
     * it in settings. Read from the intent with NORMAL_MODE as the default, and forwarded to the
     * error screen.
     */
    private int mConnectMode = NORMAL_MODE;
    /**
     * Stage timestamps in epoch milliseconds: mTime0 when the socket session starts, mTime1 when
     * the serial arrives, mTime2 when the device id is found, mTime3 when the lock reply succeeds,
     * mTime4 at timeout. Zero means the stage was not reached; they are uploaded before the error
     * screen and cleared by resetTime.
     */
    private long mTime0, mTime1, mTime2, mTime3, mTime4;//上传服务器 sn 扫码 发送 添加  注册  初始化数据 app连接

    private RelativeLayout mManuallyLayout;//手动
    private RelativeLayout mAutoLayout;//自动
    private ImageView mConnectingImage;
    private ImageView mSendingMessageImage;
    private ImageView mRobotConnectWifiImage;
    private ImageView mRobotConnectAppImage;
    private TextView mSendingMessageText;
    private TextView mRobotConnectWifiText;
    private TextView mRobotConnectAppText;
    private Button mConnectButton;
    private TextView mDeviceSsidText;
    private String mRobotName;//机器人别名
    /**
     * Each new scan or connect flow overwrites this, so onDestroy disposes the most recently
     * started flow.
     */
    private Disposable mDisposable;
    private static final int NORMAL_MODE = 0;
    private static final int MANUAL_MODE = 1;
    /**
     * Pairing state checked by NetMessage: 1 after the serial arrives (waiting for the device id),
     * 2 after the id (waiting for the lock reply), 3 after the lock (waiting for the add reply), 0
     * when idle or done. Replies that arrive in another state are ignored.
     */
    private int mStep = 0;
    /**
     * Serial reported by the robot, uploaded with the timings; the text "null" is the reset value
     * used until one arrives.
     */
    private String mSn = "null";

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_device_connect);
        mManuallyLayout = findViewById(R.id.device_connect_manually_layout);
        mAutoLayout = findViewById(R.id.device_connect_auto_layout);
        mConnectingImage = findViewById(R.id.device_connecting_image);
        mSendingMessageImage = findViewById(R.id.device_sending_message_image);
        mRobotConnectWifiImage = findViewById(R.id.device_robot_connect_wifi_image);
        mRobotConnectAppImage = findViewById(R.id.device_robot_connect_app_image);
        mSendingMessageText = findViewById(R.id.device_sending_message_text);
        mRobotConnectWifiText = findViewById(R.id.device_robot_connect_wifi_text);
        mRobotConnectAppText = findViewById(R.id.device_robot_connect_app_text);
        mConnectButton = findViewById(R.id.device_connect_button);
        mDeviceSsidText = findViewById(R.id.device_connecting_ssid);
        mNetworkUtil = new NetworkUtil(mContext);
        // Read before the activity switches Wi-Fi, so it holds the network the phone was on when
        // the screen opened.
        mOldNetWorkId = mNetworkUtil.getNetWorkId();
        //获取上一个界面传递的数据  Wi-Fi
        Intent intent = getIntent();
        if (intent != null) {
            mRobotName = intent.getStringExtra("RobotName");
            mConnectMode = intent.getIntExtra("connect_mode", NORMAL_MODE);
        }

        // Manual mode only shows the instructions and the settings button; the session starts from
        // onResume after the settings visit. The default mode shows the first progress stage and
        // scans at once.
        if(mConnectMode == MANUAL_MODE){
            setTitleName(getString(R.string.device_connect_wifi_to_the_internet));
            mManuallyLayout.setVisibility(View.VISIBLE);
            mAutoLayout.setVisibility(View.GONE);
        }else{
            setTitleName(getString(R.string.device_connect_wifi_bonding));
            mManuallyLayout.setVisibility(View.GONE);
            mAutoLayout.setVisibility(View.VISIBLE);
            startStep(1);

            scanDeviceAp();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after a settings visit started from this screen; the flag is cleared first, so
        // later resumes do not start the session again.
        if (mIsGotoSettings) {
            mIsGotoSettings = false;
            connectDevice();
        }
    }

    @Override
    protected void setListeners() {
        mConnectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.device_connect_button) {
            //跳转设置界面 Wi-Fi
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
            mIsGotoSettings = true;
        }
    }

    /**
     * Called by BridgeService when the AP-mode session gets its reply, with data taken as the
     * device serial. The progress update is posted with runOnUiThread so it happens on the main
     * thread whichever thread delivers the callback.
     */
    @Override
    public void ApConfigMessage(int rs_cmd, final String data) {
        LogUtils.i(TAG, "ApConfigMessage -> rs_cmd : "+rs_cmd+"  data : "+data);
        // On API 29 and later, NetworkUtil's network callback is unregistered as soon as the
        // serial arrives, before the server steps begin.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            mNetworkUtil.unregisterNetworkCallback();
        }
        //接口回调  通过socket接收到的QR_code 作为下一步添加设备的参数
        AppCache.devsn = data;//扫码赋值，不可删除
        mSn = data;
        // Setting mStep to 1 before startAddDevice lets NetMessage accept the first deviceID reply
        // that the polling loop triggers.
        mStep = 1;
        mTime1 = System.currentTimeMillis();
        startAddDevice(AppCache.devsn);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startStep(2);
            }
        });

    }

    /**
     * Server replies, dispatched by command code. Each pairing case acts only when mStep matches,
     * which keeps the steps in order and drops stray or repeated replies.
     */
    @Override
    public void NetMessage(int rs_cmd, int requestId, String msg, byte[] data, int result_code) {
        super.NetMessage(rs_cmd, requestId, msg, data, result_code);
        LogUtils.i(TAG, "NetMessage rs_cmd = " + rs_cmd);
        // When the base class holds no parsed response there is nothing to read, so every command
        // is ignored.
        if (mResponse == null){
            return;
        }
        switch (rs_cmd) {
            case 1001://UserOnline
                LogUtils.i(TAG, "User Online !");
                break;
            case 3007://DeviceGetIDBySn, 添加设备时候发送sn，获取设备did
                // Only a result of 0 in state 1 is used. A deviceID of 0 or below leaves the state
                // unchanged, so the polling loop keeps sending the lookup every 2 s.
                if(mStep == 1 && mResponse.getResult() == 0){
                    JsonObject info = mResponse.getInfo();
                    LogUtils.i(TAG, "DeviceGetIDBySn : "+info.toString());
                    final int deviceID = info.get("deviceID").getAsInt();
                    LogUtils.i(TAG, "config_  ... NetMessage deviceID = " + deviceID);
                    if (deviceID > 0) {
                        mStep = 2;
                        AppCache.did = deviceID;
                        // Flipping this makes the polling loop send SelectedDeviceId instead of
                        // the lookup on its next pass.
                        mAddDeviceStatus = true;
                        mTime2 = System.currentTimeMillis();
                    }
                }
                break;
            case 2013://UserAddDevice 扫码 添加成功
                //添加成功后，会发送获取列表的请求；
                if (mStep == 3) {
                    if (mResponse.getResult() == 0 ) {
                        try {
                            mStep = 0;
                            JsonObject info = mResponse.getInfo();
                            LogUtils.i(TAG, "NetMessage: ============  "+info.toString());
                            // Gson's get returns null for a missing member, so any absent field
                            // makes the chained call throw. The catch only logs it and leaves
                            // mIsConfigSuccess false, so the timeout still opens the error screen.
                            AppCache.did = info.get("deviceID").getAsInt();
                            AppCache.alia = info.get("alias").getAsString();
                            AppCache.version = info.get("version").getAsString();
                            AppCache.ctrlVersion = info.get("ctrlversion").getAsString();
                            AppCache.deviceType = info.get("deviceType").getAsInt();
                            Device deviceTmp = new Device();
                            deviceTmp.setDevid(AppCache.did);
                            deviceTmp.setAlias(AppCache.alia);
                            deviceTmp.setVersion(AppCache.version);
                            deviceTmp.setDevsn(AppCache.devsn);
                            deviceTmp.setCtrlVersion(AppCache.ctrlVersion);
                            deviceTmp.setDeviceType(AppCache.deviceType);
                            // The name chosen on the previous screen replaces the server alias;
                            // the 2023 reply below resends the rename if it fails.
                            if(!TextUtils.isEmpty(mRobotName)){
                                NativeCaller.ModifyDeviceNickname(AppCache.did,mRobotName);//添加自己修改的别名
                                AppCache.alia = mRobotName;
                            }

                            LogUtils.i(TAG, "UserAddDevice -> device : " + deviceTmp);
                            // contains uses Device.equals, so a device already in the shared list
                            // is not added twice; the whole list is then saved under the key
                            // deviceList.
                            if (!BridgeService.sDevices.contains(deviceTmp)) {
                                BridgeService.sDevices.add(deviceTmp);
                            }
                            SerializUtil.serializ(BridgeService.sDevices, mContext, "deviceList");
                            setDefaultDevice(AppCache.did);
                            setHistoryMapEnable();//设置地图开关
                            // Sends the current time in epoch seconds and the zone offset in
                            // seconds. For UTC+8, getOffset returns 28800000 ms, which is sent as
                            // 28800.
                            NativeCaller.UserSetDeviceTime((int) (System.currentTimeMillis() / 1000),//设置时区与时间
                                    TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, true);
                            resetForceCheck();
                            NativeCaller.UserGetDeviceLists(UrlInfo.deviceType);//获取设备列表
                            // Set before showSuccessView, whose runnable runs later on the main
                            // thread, checks the flag and then leaves for the main screen.
                            mIsConfigSuccess = true;
                            showSuccessView();
                        } catch (Exception e) {
                            Log.e(TAG, "NetMessage: DeviceRsp.UserAddDevice Exception-->>> " + e);
                        }

                    }else {
                        // A non-zero result resends the add request with the same serial. mStep
                        // stays 3, so this repeats on every failed reply until one succeeds or the
                        // timeout ends the screen.
                        NativeCaller.UserAddDevice(AppCache.devsn);
                    }
                }
                break;
            case 3015://DeviceCtrlLock
                // Reaching this reply means the selection loop worked. The add request is sent,
                // and clearing mTimerBool makes the loop exit after its current sleep.
                if (mStep == 2 && mResponse.getResult() == 0) {
                    mStep = 3;
                    LogUtils.i(TAG, "DeviceCtrlLock");
                    NativeCaller.UserAddDevice(AppCache.devsn);
                    AppCache.isConnected = true;
                    mTimerBool = false;
                    mTime3 = System.currentTimeMillis();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startStep(3);
                        }
                    });
                }
                break;
            case 2023://DeviceModifyName
                // Handled in any mStep, because the rename can be sent from the add reply or from
                // the retry just below.
                final int modifyResult = mResponse.getResult();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed rename is sent again for as long as the replies fail and a name
                        // is set.
                        if(modifyResult != 0){//如果修改失败 ,重新修改
                            if(!TextUtils.isEmpty(mRobotName)){
                                NativeCaller.ModifyDeviceNickname(AppCache.did,mRobotName);
                            }
                        }else {
                            AppCache.alia = mRobotName;//如果修改成功
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 扫描附近的热点
     */
    private void scanDeviceAp() {
        // Runs on an io thread because it sleeps for seconds. On API 27 and later Wi-Fi is toggled
        // first, with 5 s off and 5 s after switching on. Up to 10 scans stop at the first hit,
        // and one further scan gives the count emitted. A hit on the first try means two scans,
        // about 4 s; with no hit, 11 scans take about 22 s, plus the 10 s toggle.
        LogUtils.i(TAG, "scanDeviceAp");
        //1、手机扫描附近的热点，扫描不到那么重启wifi
        //2、连接磁卡设备的热点
        mDisposable = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                if (Build.VERSION.SDK_INT >= 27) {
                    mNetworkUtil.setWifiEnabled(false);
                    sleepCurrentThread(5 * 1000);
                    mNetworkUtil.setWifiEnabled(true);
                    sleepCurrentThread(5 * 1000);
                    mNetworkUtil.setWifiEnabled(true);
                }
                for (int i = 0; i < 10; i++) {
                    if (getDeviceAp() > 0) {
                        break;
                    }
                }
                int size = getDeviceAp();
                emitter.onNext(size);
                LogUtils.i(TAG, "getDeviceAp size : " + size);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                // The count comes from the last scan: a single match connects directly, none opens
                // the error screen, and two or more let the user pick.
                switch (integer) {
                    case 0://wifi扫描不到 磁卡设备的热点
                        startConnectErrorActivity(mConnectMode);
                        break;
                    case 1://wifi扫描到一个 磁卡设备的热点
                        // mSsidList is shared and cleared at the start of each scan, so it is
                        // checked again before its first entry is taken.
                        if (mSsidList.isEmpty()) {
                            startConnectErrorActivity(mConnectMode);
                        } else {
                            connectDeviceAp(mSsidList.get(0));
                        }
                        break;
                    default://wifi扫描到多个 磁卡设备的热点 让用户选择
                        showWifiListDialog();
                        break;
                }
            }
        });
    }

    /**
     * 获取机器人设备热点
     */
    private int getDeviceAp() {
        // Starts a scan, waits 2 s for results, then keeps only SSIDs that begin with the robot
        // prefix. The list is cleared first, so it reflects only this scan. The sleep means this
        // must not run on the main thread.
        LogUtils.i(TAG, "getDeviceAp");
        //Wi-Fi 扫描附近的热点
        mNetworkUtil.startScan();
        sleepCurrentThread(2000);//扫描 需要一定时间，所以让线程休眠 再执行;
        //得到扫描结果
        List<ScanResult> results = mNetworkUtil.getScanResults();
        mSsidList.clear();
        // 过滤wifi名称，只保留机器人热点前缀的wifi
        for (ScanResult result : results) {
            if (result.SSID.startsWith(UrlInfo.WIFI_SSID_SUFFIX)) {
                LogUtils.i(TAG, "scan SSID : " + result.SSID);
                // contains uses ScanResult.equals, so entries it judges equal are kept once.
                if (!mSsidList.contains(result)) {
                    mSsidList.add(result);
                }
            }
        }
        return (mSsidList == null) ? 0 : mSsidList.size();
    }

    /**
     * Sleeps the calling thread. An interrupt is only logged and the method returns early, so
     * callers carry on as if the wait had finished.
     */
    private void sleepCurrentThread(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            LogUtils.i(TAG, "Thread.sleep Exception : " + e);
        }
    }

    /**
     * Wi-Fi 未搜索到 连接 磁卡设备AP
     */
    private void showNoneDeviceApDialog() {
        // Not cancelable. The positive button opens Wi-Fi settings and sets mIsGotoSettings so
        // onResume continues with connectDevice; cancel closes the screen.
        new RobotDialog(this)
                .builder()
                .setTitle(getString(R.string.device_scan_wifi_fail))
                .setMessage(getString(R.string.device_scan_wifi_fail_tip, UrlInfo.WIFI_SSID_SUFFIX))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.device_config_wifi_manually), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 手动配网
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        mIsGotoSettings = true;
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();//退出
                    }
                })
                .show();
    }


    /**
     * AP列表选择，找到2个或者多个热点时 用户来确定需要连接的那个热点
     */
    private void showWifiListDialog() {
        // Built once. Its SSID rows are refreshed from mSsidList on every call, and later
        // rescans reuse the same dialog.
        mWifiListData.clear();
        if (mSsidList != null) {
            for (ScanResult result : mSsidList) {
                mWifiListData.add(result.SSID);
            }
        }
        if (mWifiListDialog == null) {
            // The listeners read mSsidList at click time, so after a rescan a tapped row maps to
            // the new list.
            mWifiListDialog = new WifiListDialog(this, mWifiListData).builder();
            mWifiListDialog
                    .setPositiveButton(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A rescan can end in a direct connect, in the error screen, or in
                            // this same dialog with refreshed rows.
                            scanDeviceAp();
                        }
                    })
                    .setNegativeButton(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //退出
                            finish();
                        }
                    })
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (mSsidList.isEmpty()) {
                                startConnectErrorActivity(mConnectMode);
                            } else {
                                connectDeviceAp(mSsidList.get(position));
                            }

                        }
                    });
        }
        mWifiListDialog.notifyDataSetChanged();
        // show() is skipped while the dialog is up, so a rescan that still finds several hotspots
        // only refreshes the rows.
        if (!mWifiListDialog.isShowing()) {
            mWifiListDialog.show();
        }
    }

    /**
     * 连接机器人wifi socket
     */
    private void connectDevice() {
        // Opens the AP-mode session once the phone is on a robot hotspot. resetTime clears the
        // timings and mStep first, and the callback is registered before the session starts so
        // ApConfigMessage can receive the serial. Only manual mode emits 1, which starts the
        // timeout and switches to the progress layout; an SSID without the robot prefix emits -1
        // for the failure dialog.
        LogUtils.i(TAG, "connectDevice");
        resetTime();
        BridgeService.setApConfigCallbackInterface(this);
        mDisposable = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {

                Intent intent = getIntent();
                if (intent == null) {
                    // Without an intent nothing is emitted, so the subscriber does nothing and
                    // only a pending timeout can end the screen.
                    return;
                }
                String ssid = intent.getStringExtra("ssid");
                String password = intent.getStringExtra("wifi_password");
                final String url = intent.getStringExtra("sLocalIp");
                String app_ssid = mNetworkUtil.getSSID();
                // Example: if the phone is still on another network after the settings visit, its
                // SSID lacks the prefix and the failure dialog is shown.
                if (!TextUtils.isEmpty(app_ssid) && app_ssid.startsWith(UrlInfo.WIFI_SSID_SUFFIX)) {
                    if(mConnectMode == MANUAL_MODE){
                        emitter.onNext(1);
                    }
                    mTime0 = System.currentTimeMillis();
                    initSocket(ssid, password, url);
                } else {
                    LogUtils.i(TAG, "qr_code is error");
                    emitter.onNext(-1);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                // Nothing is emitted after a successful start in the default mode, because
                // connectDeviceAp has already posted the timeout and the progress layout is
                // already showing.
                switch (integer){
                    case 1://手动联网方式
                        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                        mManuallyLayout.setVisibility(View.GONE);
                        mAutoLayout.setVisibility(View.VISIBLE);
                        startStep(1);
                        break;
                    case -1:
                        showConfigFailDialog();
                        break;
                }

            }
        });
    }

    /**
     * 连接磁卡设备的AP
     */
    private void connectDeviceAp(final ScanResult result) {
        final String device_ap = result.SSID;//连接wifi
        Log.i(TAG, "connectDeviceAp : " + device_ap);
        // Posted before any attempt, so the two-minute limit covers joining the hotspot as well as
        // the pairing steps.
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        mDisposable = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(final ObservableEmitter<Integer> emitter) throws Exception {
                // API 29 and later join through NetworkUtil's asynchronous call and continue in
                // its callback; older versions add a WifiConfiguration directly.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    mNetworkUtil.connectDeviceApAboveQ(ActivityDeviceConnect.this,result, new RConnectCallBack() {
                        @Override
                        public void doConnect(boolean success) {
                            if(success) {
                                boolean connect_success = false;
                                // After a reported success, the current SSID is polled once a
                                // second up to 20 times, about 20 s. On a match, mStep is reset
                                // and connectDevice starts the session from this thread.
                                for (int i = 0; i < 20; i++) {
                                    Log.i(TAG, "Try connect device Ap : " + i);
                                    if (TextUtils.equals(mNetworkUtil.getSSID(), device_ap)) {
                                        mStep = 0;
                                        connect_success = true;
                                        Log.i(TAG, "Connected device Ap : " + device_ap);
                                        connectDevice();
                                        break;
                                    } else {
                                        sleepCurrentThread(1000);
                                    }
                                }
                                // 0 sends the subscriber to the error screen; 1 has no further
                                // effect there.
                                if (!connect_success) {
                                    Log.i(TAG, "Can not connect " + device_ap);
                                    emitter.onNext(0);
                                } else {
                                    emitter.onNext(1);
                                }
                            }else {
                                Log.e(TAG, "doConnect: 热点连接失败 ， 连接失败 "+device_ap);
                                Log.e(TAG, "doConnect: 热点连接失败 ， 连接失败 "+device_ap);
                                // On failure the network callback is released and Wi-Fi is
                                // toggled. If the phone still sits on a robot hotspot, the session
                                // is started directly; otherwise the error screen opens in manual
                                // mode. This branch emits nothing.
                                mNetworkUtil.unregisterNetworkCallback();
                                refreshWifiList();
                                Log.i(TAG, "doConnect: mNetworkUtil.getSSID()："+mNetworkUtil.getSSID());
                                if (TextUtils.isEmpty(mNetworkUtil.getSSID())
                                        || !mNetworkUtil.getSSID().startsWith(UrlInfo.WIFI_SSID_SUFFIX)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startConnectErrorActivity(MANUAL_MODE);
                                        }
                                    });
                                }else{
                                    Log.i(TAG, "onResume: 手动联网");
                                    reconnectDevice();
                                }
                            }
                        }
                    });
                }else {
                    // Below API 29 a configuration for the hotspot is added. If adding fails, the
                    // SSID is not polled and 0 is emitted.
                    WifiConfiguration configuration = mNetworkUtil.createWifiConfiguration(device_ap);
                    success = mNetworkUtil.addNetwork(configuration);//连接wifi
                    Log.i(TAG, "addNetwork result : " + success);
                    boolean connect_success = false;
                    if (success) {
                        for (int i = 0; i < 20; i++) {
                            Log.i(TAG, "Try connect device Ap : " + i);
                            if (TextUtils.equals(mNetworkUtil.getSSID(), device_ap)) {
                                mStep = 0;
                                connect_success = true;
                                Log.i(TAG, "Connected device Ap : " + device_ap);
                                connectDevice();
                                break;
                            } else {
                                sleepCurrentThread(1000);
                            }
                        }
                    }
                    if (!connect_success) {
                        Log.i(TAG, "Can not connect " + device_ap);
                        emitter.onNext(0);
                    } else {
                        emitter.onNext(1);
                    }
                }

            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer == 0) {
                    startConnectErrorActivity(mConnectMode);
                }
            }
        });
    }
    /**
     * Result of addNetwork, written by the pre-API-29 branch of connectDeviceAp.
     */
    boolean success;
    /**
     * 重新初始化与机器人的socket连接
     */
    private void reconnectDevice() {
        // Restarts the session without connectDevice's SSID check or timing reset. The native
        // callback context and the AP callback are set again, then the intent's Wi-Fi name and
        // password go to initSocket on the calling thread.
        Log.i(TAG, "connectDevice");
        NativeCaller.SetCallbackContext(this);
        BridgeService.setApConfigCallbackInterface(this);
        BridgeService.setApConfigCallbackInterface(this);
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String ssid = intent.getStringExtra("ssid");
        String password = intent.getStringExtra("wifi_password");
        final String url = intent.getStringExtra("sLocalIp");
        initSocket(ssid, password, url);
    }
    /**
     * 连接磁卡设备的AP
     */
    private void connectDeviceAp2(final String device_ap) {
        // Same join-and-poll as the pre-API-29 path of connectDeviceAp, but it takes the SSID
        // string, polls 10 times a second apart, and leaves mStep as it is.
        LogUtils.i(TAG, "connectDeviceAp : " + device_ap);
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        mDisposable = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                WifiConfiguration configuration = mNetworkUtil.createWifiConfiguration(device_ap);
                boolean success = mNetworkUtil.addNetwork(configuration);
                LogUtils.i(TAG, "addNetwork result : " + success);
                boolean connect_success = false;
                for (int i = 0; i < 10; i++) {
                    LogUtils.i(TAG, "Try connect device Ap : " + i);
                    if (TextUtils.equals(mNetworkUtil.getSSID(), device_ap)) {
                        connect_success = true;
                        LogUtils.i(TAG, "Connected device Ap : " + device_ap);
                        connectDevice();
                        break;
                    } else {
                        sleepCurrentThread(1000);
                    }
                }
                if (!connect_success) {
                    LogUtils.i(TAG, "Can not connect " + device_ap);
                    emitter.onNext(0);
                } else {
                    emitter.onNext(1);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer == 0) {
                    startConnectErrorActivity(mConnectMode);
                }
            }
        });
    }


    /**
     * 初始化socket
     *
     */
    private void initSocket(String ssid, String password, String url) {
        // The password is masked in the log. The address parameter appears only in the log line;
        // the native call gets the Wi-Fi name, the password, the current user id and an empty last
        // argument.
        LogUtils.i(TAG, "initSocket  ssid ： " + ssid + "，password : ****，AppCache.uid ： " + AppCache.uid + ", address : " + url);
        NativeCaller.ApModeConnect(ssid, password, AppCache.uid, "");
    }

    private  void refreshWifiList(){
        // On API 28 and later, Wi-Fi is switched off for 2 s and then on again with a 1 s pause,
        // blocking the calling thread for about 3 s.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            mNetworkUtil.setWifiEnabled(false);
            sleepCurrentThread(2000);
            mNetworkUtil.setWifiEnabled(true);
            sleepCurrentThread(1000);
            mNetworkUtil.setWifiEnabled(true);
        }
    }


    /**
     * Polls the server every 2 s on an io thread, after a 2 s start delay. While no device id is
     * known it sends the serial lookup; once NetMessage sets mAddDeviceStatus it sends
     * SelectedDeviceId instead, until the lock reply clears mTimerBool. The subscription is not
     * stored, so only mTimerBool stops it.
     */
    private void startAddDevice(final String QR_code) {
        LogUtils.i(TAG, "startAddDevice : " + QR_code);
        // Reset so that each new serial starts with the lookup, even if an earlier attempt got as
        // far as the id.
        mAddDeviceStatus = false;
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                sleepCurrentThread(2000);
                if (mOldNetWorkId > -1) {
                    mNetworkUtil.enableNetworkId(mOldNetWorkId);
                }

                while (mTimerBool) {
                    LogUtils.i(TAG, "config -> startAddDevice while");
                    if (!mAddDeviceStatus) {
                        LogUtils.i(TAG, "config -> startAddDevice QR_code = " + QR_code + " AppCache.uid = " + AppCache.uid);
                        // A negative uid in memory falls back to the saved login, and that pass
                        // only stores it. Example: -1 in memory and 42 saved means the lookup goes
                        // out on the next pass, about 2 s later; -1 saved ends the loop and
                        // reports the expired account.
                        if (AppCache.uid < 0) {
                            int uid = SharedPreferenceUtil.getFromCache(ActivityDeviceConnect.this, "user_info", "uid", -1);
                            LogUtils.i(TAG, "config -> cache uid = " + uid);
                            if (uid <= -1) {
                                mTimerBool = false;
                                accountExpired();
                                return;
                            } else {
                                AppCache.uid = uid;
                            }
                        } else {
                            LogUtils.i(TAG, "UserGetDeviceIDBySN QR_code : " + QR_code);
                            NativeCaller.UserGetDeviceIDBySN(QR_code);
                        }
                    } else {
                        LogUtils.i(TAG, "SelectedDeviceId AppCache.did : " + AppCache.did);
                        NativeCaller.SelectedDeviceId(AppCache.did);
                    }
                    sleepCurrentThread(2000);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * 设置默认设备
     *
     * @param deviceId
     */
    private void setDefaultDevice(final int deviceId) {
        // Sends native command 2024 with the device id as its single text parameter, added to the
        // list that getListParams supplies.
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add(deviceId + "");
        NativeCallerImpl.getInstance().invokeNative(mContext, 2024, params);
    }

    /**
     * 设置地图开关
     */
    private void setHistoryMapEnable() {
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("7");//功能（fun）：7 历史地图功能
        params.add("1");//值（val）：1 开启
        NativeCallerImpl.getInstance().invokeNative(mContext, 3027, params);
    }

    private void showSuccessView() {
        // Marks the last progress stage. When mIsConfigSuccess is set, it also cancels the pending
        // timeout and returns to the main screen with CLEAR_TOP, finishing this one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RobotToast.getInstance().show(getString(R.string.device_connect_success));
                startStep(4);
                if(mIsConfigSuccess) {
                    mHandler.removeMessages(MSG_TIME_OUT);
                    Intent intent = new Intent(mContext, ActivityMain.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void showConfigFailDialog() {
        // Not cancelable, and its only button closes the screen, so a failed SSID check ends this
        // attempt.
        new RobotDialog(this)
                .builder()
                .setTitle(getString(R.string.device_config_fail))
                .setCancelable(false)
                .setMessage(getString(R.string.device_config_wifi_error, UrlInfo.WIFI_SSID_SUFFIX))
                .setPositiveButton(getString(R.string.device_config_wifi_try), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * 连接超时
     */
    private void showTimeOutDialog() {
        // Ends AP mode before the dialog is shown; the dialog's only button closes the screen.
        NativeCaller.ApModeExit();
        new RobotDialog(this)
                .builder()
                .setTitle(getString(R.string.device_config_fail))
                .setMessage(getString(R.string.device_config_wifi_time_out))
                .setCancelable(false).setPositiveButton(getString(R.string.device_config_wifi_try), new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).show();
    }

    /**
     * Shown from onBackPressed in place of the default back action. Cancel has no listener, so the
     * dialog just closes and pairing goes on.
     */
    private void showExitDialog() {
        // AP mode ends only when the user confirms the exit.
        new RobotDialog(this)
                .builder()
                .setTitle(getString(R.string.note))
                .setMessage(getString(R.string.device_config_exit_connecting))
                .setPositiveButton(getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NativeCaller.ApModeExit();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }


    /**
     * Drives the four-stage progress view. Each stage swaps the header image, stops the previous
     * spinner and shows its tick, then starts the next spinner with blue text; stage 4 ticks the
     * last item. An index outside 1 to 4 does nothing.
     */
    private void startStep(int index) {
        switch (index) {
            case 1:
                mConnectingImage.setImageResource(R.drawable.img_add_1);
                mSendingMessageImage.setImageResource(R.drawable.ic_loading);
                mSendingMessageText.setTextColor(getResources().getColor(R.color.theme_blue));
                startRotateAnimation(mSendingMessageImage);
                break;
            case 2:
                mConnectingImage.setImageResource(R.drawable.img_add_2);
                mSendingMessageImage.clearAnimation();
                mSendingMessageText.setTextColor(getResources().getColor(R.color.text_gray));
                mSendingMessageImage.setImageResource(R.drawable.ic_tick_blue);
                mRobotConnectWifiImage.setImageResource(R.drawable.ic_loading);
                mRobotConnectWifiText.setTextColor(getResources().getColor(R.color.theme_blue));
                startRotateAnimation(mRobotConnectWifiImage);
                break;
            case 3:
                mConnectingImage.setImageResource(R.drawable.img_add_3);
                mRobotConnectWifiImage.clearAnimation();
                mRobotConnectWifiText.setTextColor(getResources().getColor(R.color.text_gray));
                mRobotConnectWifiImage.setImageResource(R.drawable.ic_tick_blue);
                mRobotConnectAppImage.setImageResource(R.drawable.ic_loading);
                mRobotConnectAppText.setTextColor(getResources().getColor(R.color.theme_blue));
                startRotateAnimation(mRobotConnectAppImage);
                break;
            case 4:
                mConnectingImage.setImageResource(R.drawable.img_add_3);
                mRobotConnectAppText.setTextColor(getResources().getColor(R.color.text_black));
                mRobotConnectAppImage.setImageResource(R.drawable.ic_tick_blue);
                mRobotConnectAppImage.clearAnimation();
                break;
        }
    }

    /**
     * Spins the view about its own centre at one turn per 2000 ms at constant speed, repeating
     * until clearAnimation is called in startStep.
     */
    private void startRotateAnimation(ImageView view) {
        Animation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(rotateAnimation);
    }

    /**
     * Fired by the handler. After success it does nothing; otherwise the timeout time is recorded
     * so that it goes into the upload.
     */
    private void connectTimeOut(){
        if(!mIsConfigSuccess){
            mTime4 = System.currentTimeMillis();
            startConnectErrorActivity(mConnectMode);
        }
    }
    /**
     * Shared failure exit: ends AP mode, releases the network callback on API 29 and later,
     * uploads the serial and timings, then opens the error screen with the given mode. resetTime
     * runs last, so the upload carries the values collected in this attempt.
     */
    private void startConnectErrorActivity(int connectMode){
        NativeCaller.ApModeExit();
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            mNetworkUtil.unregisterNetworkCallback();
        }
        RobotHandler.getInstance(mContext).uploadMessage(mSn,mTime0, mTime1,  mTime2, mTime3, mTime4);
        Intent intent = new Intent(mContext, ActivityConnectError.class);
        intent.putExtra("connect_mode",connectMode);
        startActivity(intent);
        finish();
        resetTime();
    }
    /**
     * Clears the state of this attempt; with mStep back at 0, NetMessage ignores any later pairing
     * reply.
     */
    private void resetTime(){
        mSn = "null";
        mStep = 0;
        mTime0 = 0;
        mTime1 = 0;
        mTime2 = 0;
        mTime3 = 0;
        mTime4 = 0;
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onDestroy() {
        // Stops the latest flow, ends the polling loop, drops pending timeouts and unhooks the AP
        // callback, so no reply reaches a destroyed screen.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        mTimerBool = false;
        mHandler.removeCallbacksAndMessages(null);
        BridgeService.setApConfigCallbackInterface(null);
        super.onDestroy();
    }

    /**
     * Built with the no-argument constructor while the activity is created, so it uses the main
     * thread's looper and the timeout runs connectTimeOut on the main thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LogUtils.i(TAG, "handleMessage : " + msg);
            if(msg.what  == MSG_TIME_OUT){
                LogUtils.i(TAG, "handleMessage : MSG_TIME_OUT");
                connectTimeOut();
            }
        }

    };

}
