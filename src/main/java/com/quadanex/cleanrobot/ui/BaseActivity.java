/*
 * Base screen for the robot app. It turns native bridge callbacks into session handling,
 * device-list loading and a multi-step firmware upgrade flow. NetMessage sends JSON replies to
 * NetJsonMessage, which parses them into the shared mResponse and then switches on the command
 * code. The firmware steps are: a device-info reply feeds getGlobalInfo; either an upgrade dialog
 * shows or the OTA server is queried over HTTP; confirming starts OTA; the OTA reply schedules a
 * reconnect; the control reply asks for the version; and the version reply ends the update. The
 * flags mIsUpdating, mForceCheckFlag and the static sCancelUpgrade, plus delayed messages on
 * mHandler, tie these steps together.
 */
package com.quadanex.cleanrobot.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.application.RobotApplication;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.bean.DeviceUpdateInfo;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.bean.UpgradeInfoRsp;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.dialog.UpdateLoadingDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceNone;
import com.quadanex.cleanrobot.ui.device.ActivityUpgrade;
import com.quadanex.cleanrobot.ui.device.ActivityYouTobe;
import com.quadanex.cleanrobot.ui.fragment.BaseFragment;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.ui.splash.ActivitySplash;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;
import com.quadanex.cleanrobot.view.CenterAlignImageSpan;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Abstract because it implements View.OnClickListener without defining onClick, so each subclass
 * supplies it. Subclasses hook into onCreate through initViews and setListeners, and into
 * connection handling through warnGone.
 */
public abstract class BaseActivity extends AppCompatActivity implements BridgeService.MessageCallback, View.OnClickListener {

    /**
     * Holds the most recent JSON reply parsed by NetJsonMessage, and each new JSON message
     * overwrites it. appUpdateInfo and startActivityUpgrade read it straight after dispatch. Code
     * that runs later copies the value it needs first, as getDeviceList and the 0xBCF branch do.
     */
    public Response mResponse;
    protected final String TAG = "Robot/BaseActivity";
    protected Context mContext;
    protected Context mActivity;

    protected FragmentManager mFragmentManager;
    /**
     * Milliseconds before the no-argument showTimeOutLoadingDialog closes the loading dialog
     * through MSG_TIME_OUT.
     */
    protected static final int TIME_OUT = 10000;
    protected static final int MSG_TIME_OUT = 0;
    /**
     * Posted UPGRADE_TIME_OUT after an upgrade starts, unless the current version is a problem
     * version. It is removed when the version reply succeeds or OTA start fails; if it fires, the
     * upgrade is reported as failed.
     */
    private static final int MSG_UPDATE_TIME_OUT = 1;
    /**
     * Public so other code can post a message whose obj is an UpgradeInfoRsp.PackageInfo and so
     * trigger the app-update dialog.
     */
    public static final int MSG_APP_UPGRADE = 3;
    /**
     * Message code sent as an empty message to the NativeCallerImpl handler after most replies.
     * Both the JSON and binary paths send it.
     */
    public static final int CMD_NOT_TIMEOUT = 0x000D;
    /**
     * 120 s failure window for an upgrade; 300 s until the check that may prompt a manual robot
     * restart.
     */
    private static final int UPGRADE_TIME_OUT = 120 * 1000;
    private static final int UPGRADE_TIME_OUT_RESTART = 300 * 1000;

    private RobotDialog mDeviceCtrlDialog;
    private RobotDialog mDeviceUpgradeDialog;
    private UpdateLoadingDialog mUpdateLoadingDialog;
    private Dialog mLoadingDialog;
    /**
     * Static, so a cancel pressed on any screen suppresses non-forced upgrade dialogs on every
     * BaseActivity for the rest of the process. Nothing in this class resets it to false.
     */
    public static boolean sCancelUpgrade = false;
    /**
     * Per-instance. It becomes true when the upgrade dialog is confirmed or showUpgradeLoading
     * runs, and false on success, failure or timeout. While false, the 0xBB9, 0xBCF and 0xBC7
     * replies are ignored.
     */
    private boolean mIsUpdating;
    /**
     * Ensures showReStartRobotDialog builds its dialog at most once per activity instance.
     */
    public boolean mShowRestart = false;
    /**
     * Created lazily in onCreate, so each activity has its own lock; it only serialises ctrlDevice
     * calls on the same instance.
     */
    public Lock mLockIsConnected;

    /**
     * Decides what getGlobalInfo does with a device-info reply. When false, the OTA server is
     * queried (checkOTAPackageVersion also sets the flag true). When true, the upgrade dialog is
     * considered. resetForceCheck clears it.
     */
    public boolean mForceCheckFlag;
    private Thread mThread;

    /**
     * Clearing translucent status and requesting system bar backgrounds is required for
     * Window.setStatusBarColor to take effect. Below API 23 the method does nothing.
     */
    protected void setStatusBarColor(int statusColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; the window already exists at this point because it is
        // created when the activity is attached.
        setStatusBarColor(getResources().getColor(R.color.theme_color));
        super.onCreate(savedInstanceState);
        LogUtils.i(TAG, "onCreate getTaskId : " + getTaskId());
        if (mLockIsConnected == null) mLockIsConnected = new ReentrantLock();
        mContext = this.getApplicationContext();
        mActivity = this;
        mFragmentManager = getSupportFragmentManager();
        // initBackButton runs last, so it sees any layout installed inside initViews. If
        // R.id.title_back is absent, findView returns null and no listener is attached.
        initViews();
        setListeners();
        initBackButton();
        // onCreate still finishes view setup before restartApp redirects to the splash screen and
        // finishes this screen.
        boolean flag = ((RobotApplication) this.getApplication()).getFlag();
        if (!flag) {//判断进程是否被运行，若不存在，则重启应用
            restartApp();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    protected void initBackButton() {
        ImageView imageBack = findView(R.id.title_back);
        if (imageBack == null) return;
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * 设置标题
     *
     * @param title
     */
    protected void setTitleName(String title) {
        // Screens whose layout lacks R.id.title_name ignore the call.
        TextView textTitle = findView(R.id.title_name);
        if (textTitle == null) return;
        textTitle.setText(title);
    }

    protected void initViews() {

    }

    protected void setListeners() {

    }


    /**
     * 重启应用
     */
    protected void restartApp() {
        // CLEAR_TOP removes any activities above an existing splash instance in the task, and
        // finish closes this screen even when it is not among them.
        Intent intent = new Intent(this, ActivitySplash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * fragmentA is hidden, not removed, so it keeps its views and state. The back-stack entry lets
     * a back press undo the transaction, which removes fragmentB and shows fragmentA again.
     */
    public void startFragment(BaseFragment fragmentA, BaseFragment fragmentB) {
        LogUtils.i(TAG, "fragmentA : " + fragmentA + ", fragmentB : " + fragmentB);

        if (fragmentA == null || fragmentB == null) return;
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.hide(fragmentA);
        transaction.add(R.id.id_content, fragmentB);
        transaction.addToBackStack(null);
        // commit can throw once the state has been saved; recreate rebuilds the activity instead
        // of letting the exception escape.
        try {
            transaction.commit();
        } catch (Exception e) {
            LogUtils.e(TAG, "startFragment Exception", e);
            recreate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //----------接口回调相关--------------

    @Override
    public void NetMessage(int rs_cmd, int type, String netMsg, byte[] msg, int msg_length) {
        /**
         * 根据不同的type 接受不同的返回消息 ，
         * 1. type = 0x00，表示接收到的数据是JSon串，
         * 2. type= 0x01，表示接收到的消息是二进制数据
         * 3. type = 0x02，表示接收到的消息既有JSon数据，又有二进制数据
         */
        switch (type) {
            // Only pure JSON payloads reach the full dispatcher. The binary variants just log, and
            // only NetBinaryMessage also sends CMD_NOT_TIMEOUT.
            case 0x00: {
                NetJsonMessage(rs_cmd, netMsg);
                break;
            }
            case 0x01: {
                NetBinaryMessage(rs_cmd, netMsg, msg, msg_length);
                break;
            }
            case 0x02: {
                NetJsonBinaryMessage(rs_cmd, netMsg, msg, msg_length);
                break;
            }
            // Any other type value is dropped without logging.
            default:
                break;
        }
    }

    /**
     * Steps in order: parse, session checks, the CMD_NOT_TIMEOUT signal, the account-expiry check,
     * then the per-command switch. UI work inside is wrapped in runOnUiThread or posted to a
     * handler rather than done inline.
     */
    public void NetJsonMessage(int rs_cmd, String data) {
        Gson gson = new Gson();
        try {
            // mResponse is a field. If parsing throws, it is cleared, so the null check below
            // stops the rest of this method.
            mResponse = gson.fromJson(data, Response.class);
        } catch (Exception e) {
            mResponse = null;
            LogUtils.e(TAG, "NetJsonMessage: ", e);
        }
        LogUtils.e(TAG, "NetMessage -> rs_cmd : " + rs_cmd + ", mResponse : " + mResponse);
        if (mResponse == null) return;
        // This branch does not return: the cached uid, session id and device id are pushed back to
        // the native layer, and processing continues.
        if (rs_cmd == 1 && mResponse.getResult() == 11001) {
            //重新设置uid和sessionid
            NativeCaller.SetUserInfo(AppCache.uid, AppCache.sessionId);
            NativeCaller.SelectedDeviceId(AppCache.did);
        }
        // These two early returns skip the kick-out logic, the CMD_NOT_TIMEOUT signal and the
        // whole command switch for the listed request_cmd values.
        if (rs_cmd == 1 && mResponse.getResult() == 12006 && mResponse.getInfo().get("request_cmd").getAsInt() == 0x1131) {
            return;//需要先激活
        }
        if (rs_cmd == 1 && mResponse.getResult() == 12006 && mResponse.getInfo().get("request_cmd").getAsInt() == 0x1079) {
            return;//需要先激活
        }
        // There is no return after userKickout, so the reply still runs through the later checks
        // and the switch. The login screen stops here after clearing the saved user and native
        // state.
        if (rs_cmd == 1 && mResponse.getResult() == 10015) {  //您的账号在另一个网络连接
            SharedPreferenceUtil.saveToCache(this, "user_info", "user", "");
            NativeCaller.ClearupDeviceInfo();
            NativeCaller.SetUserInfo(0, "");
            LogUtils.i(TAG, "user Kick Out");
            if (this instanceof ActivityLogin) return;
            userKickout();
        }
        // Returning here means a result of 1 never sends CMD_NOT_TIMEOUT and never reaches the
        // command switch.
        if (mResponse.getResult() == 1) {//request timeout
            LogUtils.i(TAG, "request timeout");
            return;
        }

        // Integer.MAX_VALUE marks "send nothing". For example, rs_cmd 0xBB9 is not in the list, so
        // CMD_NOT_TIMEOUT is sent, while rs_cmd 0x6 leaves the sentinel and sends nothing.
        int optcode = Integer.MAX_VALUE;
        if (rs_cmd != 0xBBA &&
                rs_cmd != 0x6 &&
                rs_cmd != 0x6D &&
                rs_cmd != 0x1 &&
                rs_cmd != 0x9F) {
            optcode = CMD_NOT_TIMEOUT;
        }

        if (optcode != Integer.MAX_VALUE) {
            NativeCallerImpl.getInstance().getHandler().sendEmptyMessage(optcode);
        }
        // accountExpired returns at once on the login screen, and the switch below runs in either
        // case.
        if (mResponse.getResult() == 10007 || mResponse.getResult() == 10019 || mResponse.getResult() == 10006) {//账号过期，跳转到登录页面
            accountExpired();
        }
        switch (rs_cmd) {
            case 0xBB9://获取当前设备版本信息
                // Version replies outside an active update are ignored. A non-zero result
                // re-requests the version, so the device is polled until it answers with 0.
                if (!mIsUpdating) return;
                if (mResponse.getResult() == 0) {
                    try {
                        final String softVersion = mResponse.getInfo().get("softversion").getAsString();
                        String ctrlVersion = mResponse.getInfo().get("ctrlversion").getAsString();
                        AppCache.version = softVersion;
                        AppCache.ctrlVersion = ctrlVersion;
                        //更新设备列表中对应设备的版本信息
                        for (Device device : BridgeService.sDevices) {
                            if (device.getDevid() == AppCache.did) {
                                device.setVersion(AppCache.version);
                                device.setCtrlVersion(AppCache.ctrlVersion);
                            }
                        }

                        SerializUtil.serializ(BridgeService.sDevices, mContext, "deviceList");
                    } catch (Exception e) {
                        LogUtils.e(TAG, "DeviceSyncInfo Exception", e);
                    }
                    //升级成功
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.removeMessages(MSG_UPDATE_TIME_OUT);
                            // For a problem version the loading dialog stays open and no success
                            // toast appears; showReStartRobotDialog later dismisses the dialog and
                            // asks for a manual restart.
                            if (!VersionUtil.isProblemVersion(AppCache.version)) {
                                dismissUpdateLoadingDialog();//问题版本耗时更久，不在此关闭
                                RobotToast.getInstance().show(getString(R.string.setting_firmware_upgrade_success));
                            }
                            mIsUpdating = false;
                            restartMainActivity();
                        }
                    });
                } else {
                    NativeCaller.DeviceCtrlVersion(AppCache.did);
                }
                break;
            case 0xBCF://开启OTA升级的回调
                // The result is copied into a final local before posting, because mResponse may be
                // replaced by another reply before the runnable runs.
                final int upgradeResult = mResponse.getResult();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsUpdating) return;
                        if (upgradeResult == 0) {
                            //延时等待设备重启后重新连接
                            NativeCallerImpl.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //发起连接
                                    NativeCaller.SelectedDeviceId(AppCache.did);
                                }
                            }, 45 * 1000);
                            //问题版本需要提示用户重启机器人
                            NativeCallerImpl.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //升级成功，检查版本
                                    Log.i(TAG, " :升级成功：isProblemVersion " + AppCache.version);
                                    if (VersionUtil.isProblemVersion(AppCache.version)) {
                                        Log.i(TAG, " :升级成功：showReStartRobotDialog " + AppCache.version);
                                        showReStartRobotDialog();
                                    }
                                }
                            }, UPGRADE_TIME_OUT_RESTART);
                            // Resets the newVersion value that getGlobalInfo stored under the
                            // "cleanRobot" cache.
                            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "newVersion", 0);
                        } else {
                            // On OTA start failure the pending 120 s timeout is removed so it
                            // cannot report the failure a second time.
                            mHandler.removeMessages(MSG_UPDATE_TIME_OUT);
                            dismissUpdateLoadingDialog();
                            mIsUpdating = false;
                            RobotToast.getInstance().show(getString(R.string.setting_firmware_upgrade_failed));
                        }
                    }
                });
                break;
            case 0xBCE://获取设备升级信息
                if (mResponse.getResult() == 0) {
                    // Only successful device-info replies are parsed; errors are dropped without
                    // logging.
                    getGlobalInfo(mResponse);
                }
                break;
            case 0xBC7://获取控制权 回调
                LogUtils.i(TAG, "DeviceCtrlLock mIsUpdating : " + mIsUpdating);
                //是否是更新状态
                if (!mIsUpdating) return;
                if (mResponse.getResult() == 0) {
                    //获取版本信息
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread. The restart prompt uses the version cached at
                            // that moment, and mShowRestart limits it to one dialog.
                            NativeCaller.DeviceCtrlVersion(AppCache.did);
                            Log.e(TAG, "升级成功后获取控制权   showReStartRobotDialog : " + AppCache.version);
                            if (VersionUtil.isProblemVersion(AppCache.version)) {
                                showReStartRobotDialog();
                            }
                        }
                    });
                } else {
                    //获取控制权失败，重新连接
                    NativeCaller.SelectedDeviceId(AppCache.did);
                }
                break;
            case 0x7E2: {
                // Kicks the user out whatever the result value, through the same path used for
                // 10015 but without clearing the saved "user_info" entry first.
                userKickout();
                break;
            }
            case 0x7EB: { //App升级提示
                // appUpdateInfo reads mResponse straight away, before another reply can replace
                // it.
                appUpdateInfo();
                break;
            }
            case 0xF9A:
                // startActivityUpgrade checks the result itself and opens the progress screen only
                // for a success reply.
                startActivityUpgrade();
                break;
            case 0xDB5://自动升级状态
                if (mResponse.getResult() != 0) return;
                try {
                    // Stores check_upgrade as "autoInstall". A missing key is logged and nothing
                    // is saved.
                    int autoOTA = mResponse.getInfo().get("check_upgrade").getAsInt();
                    SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "autoInstall", autoOTA);
                } catch (Exception e) {
                    LogUtils.e(TAG, "DeviceGetCheckStatus", e);
                }
                break;
            case 0xDB6:
                if (mResponse.getResult() == 0) {
                    // On success, asks the native side to report the auto-install parameters
                    // again.
                    NativeCaller.DeviceGetAutoInstallParams();
                }
                break;
            case 0xF96://清除设备信息后重新连接
                // Native device info is cleared on every screen, but only screens other than login
                // reconnect, and only if still not finishing when the posted runnable runs.
                NativeCaller.ClearupDeviceInfo();
                if (this instanceof ActivityLogin) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        NativeCaller.SelectedDeviceId(AppCache.did);
                    }
                });
                break;
        }
    }

    /**
     * The no-argument Handler binds to the thread that builds the activity, the main thread, so
     * these cases run on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_OUT:
                    Log.e(TAG, "handleMessage: -----------------");
                    dismissLoadingDialog();
                    break;
                // Clearing mIsUpdating here means version, OTA or control replies that arrive late
                // are ignored. On the upgrade screen the timeout also closes the screen.
                case MSG_UPDATE_TIME_OUT:
                    dismissUpdateLoadingDialog();
                    mIsUpdating = false;
                    RobotToast.getInstance().show(getString(R.string.setting_firmware_upgrade_failed));
                    if (BaseActivity.this instanceof ActivityUpgrade) {//退出升级
                        finish();
                    }
                    break;
                case MSG_APP_UPGRADE://版本升级信息
                    UpgradeInfoRsp.PackageInfo packageInfo = (UpgradeInfoRsp.PackageInfo) msg.obj;
                    // The download URL is stored in the shared UrlInfo field, and both app-store
                    // launchers append the package name to that value.
                    UrlInfo.HTTP_URL_APP_UPDATE = packageInfo.getDownloadUrl();
                    if (packageInfo != null) {
                        showUpdateAppDialog(packageInfo.isForce());
                    }
                    break;
            }
        }
    };


    //---------更新服务器相关---------
    //第一步：App 版本更新

    private void showDialogUpdateApp() {
        new RobotDialog(this).builder().setTitle(getString(R.string.profile_help_update_for_app)).
                setMessage(getString(R.string.profile_help_update_for_app_tip)).
                setCancelable(false).
                setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startUpdateAppActivity();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).
                show();
    }

    private void showDialogUpdateAppForce() {
        new RobotDialog(this).builder().setTitle(getString(R.string.profile_help_update_for_app)).
                setMessage(getString(R.string.profile_help_update_for_app_tip)).
                setCancelable(false).
                setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startUpdateAppActivity();
                    }
                }, false).show();
    }

    /**
     * 启动到应用商店app详情界面
     *
     */
    protected void startUpdateAppActivity() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // The stored URL must be a prefix that the package name can be appended to directly;
        // nothing is inserted between them.
        Uri content_url = Uri.parse(UrlInfo.HTTP_URL_APP_UPDATE + getPackageName());
        intent.setData(content_url);
        startActivity(intent);
    }

    //------公共方法----------

    protected void userKickout() {
        // Native state is cleared straight away. The dialog is posted to the NativeCallerImpl
        // handler, and the finishing check at run time stops a closed screen from showing it.
        if (this instanceof ActivityLogin) return;
        NativeCaller.ClearupDeviceInfo();
        NativeCaller.SetUserInfo(0, "");
        NativeCallerImpl.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                LogUtils.i(TAG, "you were kickout!!!");
                if (isFinishing()) {
                    return;
                }
                showUserKickoutDialog();
            }
        });
    }

    /**
     * Clears native session state, the saved "user_info" entry and AppCache, then posts a toast
     * and the switch to login. startLoginActivity repeats some of these clears, which has no
     * further effect.
     */
    public void accountExpired() {
        //账号过期
        if (this instanceof ActivityLogin) return;
        NativeCaller.ClearupDeviceInfo();
        NativeCaller.SetUserInfo(0, "");
        SharedPreferenceUtil.clearShareCache(this, "user_info");
        AppCache.init();
        NativeCallerImpl.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                RobotToast.getInstance().show(getResources().getString(R.string.login_expired_login_again));
                startLoginActivity();
            }
        });
        LogUtils.i(TAG, "accountExpired:   versionCode" + VersionUtil.getVersionCode(BaseActivity.this));
    }

    /**
     * Not cancelable, so the only way out is OK, which goes to the login screen.
     */
    private void showUserKickoutDialog() {
        new RobotDialog(BaseActivity.this).
                builder().
                setTitle(getString(R.string.note)).
                setMessage(getString(R.string.login_toast_login)).
                setCancelable(false).
                setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startLoginActivity();
                    }
                }).
                show();
    }

    /**
     * 解析设备信息并保存，然后检查固件升级
     *
     * @param response
     */
    private void getGlobalInfo(Response response) {
        //设备信息
        if (response.getInfo().get("devinfo") == null) {
            LogUtils.i(TAG, "getGlobalInfo devinfo is null!");
            return;
        }
        // An empty devinfo array returns without saving or checking anything.
        JsonArray devInfo = response.getInfo().get("devinfo").getAsJsonArray();
        if (devInfo.size() == 0) {
            return;
        }
        // Elements are handled in order, and the outer catch means one missing required key stops
        // all later elements. With several devices, the last element processed wins each cache
        // value.
        try {
            for (JsonElement dev : devInfo) {
                LogUtils.i(TAG, "element = " + dev);
                JsonObject devObject = dev.getAsJsonObject();
                // voiceMode, volume, ecoMode, repeatClean, newVersion, forceupgrade, packageSize,
                // otaPackageVersion, systemVersion and remoteUrl are required. brokenEnable,
                // CarpetTurbo and is_open default to 0 when absent.
                int voiceMode = devObject.get("voiceMode").getAsInt();
                int brokenEnable = devObject.get("brokenEnable") != null ? devObject.get("brokenEnable").getAsInt() : 0;
                int carpetTurbo = devObject.get("CarpetTurbo") != null ? devObject.get("CarpetTurbo").getAsInt() : 0;
                int is_open = devObject.get("is_open") != null ? devObject.get("is_open").getAsInt() : 0;
                int volume = devObject.get("volume").getAsInt();
                int ecoMode = devObject.get("ecoMode").getAsInt();
                int repeatClean = devObject.get("repeatClean").getAsInt();
                int newVersion = devObject.get("newVersion").getAsInt();
                int forceupgrade = devObject.get("forceupgrade").getAsInt();
                String packageSizeStr = devObject.get("packageSize").getAsString();
                String otaPackageVersion = devObject.get("otaPackageVersion").getAsString();
                String systemVersion = devObject.get("systemVersion").getAsString();
                String remoteUrl = devObject.get("remoteUrl").getAsString();
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "newVersion", newVersion);
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "voiceMode", voiceMode);
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "brokenEnable", brokenEnable);
                // Some cache keys differ from the JSON keys: CarpetTurbo is saved as
                // carpetTurboEnable and is_open as quietEnable.
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "carpetTurboEnable", carpetTurbo);
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "quietEnable", is_open);
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "volume", volume);
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "ecoMode", ecoMode);
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "repeatClean", repeatClean);
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "packageSize", packageSizeStr);
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "otaPackageVersion", otaPackageVersion);
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "systemVersion", systemVersion);
                SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "remoteUrl", remoteUrl);
                // Wrapped in its own try, so a missing historymap_enable is logged without
                // stopping the upgrade check below.
                try {
                    int enable = devObject.get("historymap_enable").getAsInt();
                    SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "historyMapEnable", enable);
                } catch (Exception e) {
                    LogUtils.e(TAG, "getGlobalInfo Exception", e);
                }
                //若为问题版本则关闭自动升级
                LogUtils.i(TAG, "getGlobalInfo -> isProblemVersion: " + VersionUtil.isProblemVersion(systemVersion));
                if (VersionUtil.isProblemVersion(systemVersion)) {
                    Log.i(TAG, "DeviceSetAutoInstallParams  关闭自动升级: " + systemVersion);
                    //关闭自动升级
                    NativeCaller.DeviceSetAutoInstallParams(0);
                }
                LogUtils.i(TAG, "getGlobalInfo -> mForceCheckFlag: " + mForceCheckFlag);
                // Example: on the first reply the flag is false, so checkOTAPackageVersion sets it
                // to true and queries the server. A later reply with a non-zero newVersion then
                // reaches checkDeviceUpgrade and may show the dialog.
                if (mForceCheckFlag) {
                    checkDeviceUpgrade(newVersion, forceupgrade, systemVersion);
                } else {
                    checkOTAPackageVersion(otaPackageVersion, systemVersion);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getGlobalInfo Exception", e);
        }
    }

    private void checkDeviceUpgrade(int highVersion, int isForce, String systemVersion) {
        // A newVersion of 0 leaves nothing to offer, which is why the log below can print a fixed
        // 1.
        if (highVersion == 0) return;
        final boolean bForce = isForce == 1;
        LogUtils.i(TAG, "highVersion : 1, isForce : " + bForce + ", sCancelUpgrade : " + sCancelUpgrade);
        //已经弹出框并且用户点击了取消就不再弹出弹窗
        if (mIsUpdating || !bForce && sCancelUpgrade) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDeviceUpgradeDialog(bForce);
            }
        });
    }

    public void resetForceCheck() {
        this.mForceCheckFlag = false;
    }

    private void checkOTAPackageVersion(final String otaPackageVersion, String systemVersion) {
        // The flag is set before the thread starts, so a device-info reply arriving while the
        // query is in flight already takes the dialog path.
        mForceCheckFlag = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkDeviceUpdate(otaPackageVersion, false);
            }
        }).start();
    }

    /**
     * 向服务器查询设备固件升级包
     *
     * @param otaPackageVersion
     * @param isLoading
     */
    public void checkDeviceUpdate(final String otaPackageVersion, final boolean isLoading) {
        // isLoading marks a user-initiated check. It shows the spinner and turns failures into a
        // "latest version" toast, while background checks stay silent.
        if (isLoading) showLoadingDialog();
        LogUtils.i(TAG, "checkDeviceUpdate -> isLoading : " + isLoading);
        OkHttpClient okHttpClient = new OkHttpClient();
        //增加超时时间
        okHttpClient = okHttpClient.newBuilder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        // The query carries a fixed product name, the simplified cached firmware version, the
        // device serial and a fixed package name.
        String url = UrlInfo.HTTP_URL_DEVICE_UPDATE + "product=CECOTECCRL30S-Release" +
                "&version=" + VersionUtil.getSimpleVersion(AppCache.version) +
                "&sn=" + AppCache.devsn + "&pkg_name=ramdisk_sys";
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Call call = okHttpClient.newCall(request);
        // Both callbacks run on OkHttp worker threads. The helpers they call either use
        // runOnUiThread or are native calls, so no view is touched directly here.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.i(TAG, "onFailure -> IOException : " + e);
                if (isLoading) {
                    showLatestVersionToast();
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                final int code = response.code();
                // string() reads the whole body into memory and closes it, so the body cannot be
                // read again.
                final String responseInfo = response.body().string();
                LogUtils.i(TAG, "onResponse -> code : " + code + ", " + responseInfo);
                // Any status other than 200, like a network failure, is shown to a user-initiated
                // check as "already latest", not as an error.
                if (code == 200) {
                    doDeviceUpdateInfo(responseInfo, otaPackageVersion, isLoading);
                    if (isLoading) dismissLoadingDialog();
                } else {
                    if (isLoading) {
                        showLatestVersionToast();
                        dismissLoadingDialog();
                    }
                }
            }
        });
    }

    private void showLatestVersionToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RobotToast.getInstance().show(getString(R.string.setting_firmware_is_latest_version, AppCache.version));
            }
        });
    }

    /**
     * Example: the server reports A2 and the cached package is A1, so UserForceCheckupgrade runs
     * with 1 for a user check or 0 for a background one. Equal versions produce no call and no
     * toast. A parse failure is only logged.
     */
    private void doDeviceUpdateInfo(String responseInfo, String otaPackageVersion, boolean isLoading) {
        try {
            Gson gson = new Gson();
            DeviceUpdateInfo deviceUpdateInfo = gson.fromJson(responseInfo, DeviceUpdateInfo.class);
            //服务器包为空或者包名为空
            if (TextUtils.isEmpty(deviceUpdateInfo.getPackageVersion())) {
                if (isLoading) showLatestVersionToast();
                return;
            }
            //服务器包和本地包不一致
            if (!TextUtils.equals(deviceUpdateInfo.getPackageVersion(), otaPackageVersion)) {
                LogUtils.i(TAG, "UserForceCheckupgrade : " + AppCache.did);
                if (isLoading) {
                    NativeCaller.UserForceCheckupgrade(AppCache.did, 1);
                } else {
                    NativeCaller.UserForceCheckupgrade(AppCache.did, 0);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "doDeviceUpdateInfo Exception", e);
        }
    }

    private void showDeviceUpgradeDialog(boolean isForce) {
        // Built once per activity and reused. isForce only takes effect on the first build, so
        // whether a cancel button exists is fixed by the first call.
        if (mDeviceUpgradeDialog == null) {
            mDeviceUpgradeDialog = new RobotDialog(BaseActivity.this).builder();
            mDeviceUpgradeDialog.
                    setTitle(getString(R.string.note)).
                    setMessage(getString(R.string.setting_firmware_upgrade_notice)).
                    setCancelable(false).
                    setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showUpdateLoadingDialog();
                            mIsUpdating = true;
                            if (!VersionUtil.isProblemVersion(AppCache.version)) {
                                // Problem versions get no 120 s timeout, because their upgrade
                                // ends through the restart prompt instead.
                                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME_OUT, UPGRADE_TIME_OUT);
                            }
                            //开启OTA升级
                            NativeCallerImpl.getInstance().invokeNative(mContext, 0x0BCF, null);
                        }
                    });
            if (!isForce) {
                mDeviceUpgradeDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only sets the static flag; the dialog closes and no native call
                        // is made.
                        sCancelUpgrade = true;
                    }
                });
            }
        }
        // The isShowing check stops repeated device-info replies from stacking copies of the
        // dialog.
        if (!mDeviceUpgradeDialog.isShowing()) {
            mDeviceUpgradeDialog.show();
        }
    }

    /**
     * Enters the upgrading state for an upgrade that was not started from this screen's dialog. It
     * schedules the same 45 s reconnect and 300 s restart check as a successful 0xBCF reply, but
     * never sends the OTA start itself.
     */
    public void showUpgradeLoading() {
        mIsUpdating = true;
        showUpdateLoadingDialog();
        if (!VersionUtil.isProblemVersion(AppCache.version)) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME_OUT, UPGRADE_TIME_OUT);
        }
        NativeCallerImpl.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //发起连接
                NativeCaller.SelectedDeviceId(AppCache.did);
                Log.i(TAG, "showUpgradeLoading: " + AppCache.version);
            }
        }, 45 * 1000);
        NativeCallerImpl.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //升级成功，检查版本
                Log.i(TAG, " :升级成功：isProblemVersion " + AppCache.version);
                if (VersionUtil.isProblemVersion(AppCache.version)) {
                    Log.i(TAG, " :升级成功：showReStartRobotDialog " + AppCache.version);
                    showReStartRobotDialog();
                }
            }
        }, UPGRADE_TIME_OUT_RESTART);
    }

    private void showUpdateLoadingDialog() {
        // Created lazily and reused, so later show and dismiss calls act on the same dialog.
        if (mUpdateLoadingDialog == null) {
            mUpdateLoadingDialog = new UpdateLoadingDialog(this).builder();
        }
        mUpdateLoadingDialog.show();
    }

    private void dismissUpdateLoadingDialog() {
        if (mUpdateLoadingDialog != null) {
            mUpdateLoadingDialog.dismiss();
        }
    }


    protected void showDeviceCtrlDialog() {
        // Reused the same way as the upgrade dialog; OK leads only to startLoginActivity.
        if (mDeviceCtrlDialog == null) {
            mDeviceCtrlDialog = new RobotDialog(BaseActivity.this).builder();
            mDeviceCtrlDialog.setCancelable(false);
            mDeviceCtrlDialog.setTitle(getString(R.string.note)).
                    setMessage(getString(R.string.setting_device_ctrl)).
                    setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //退出登录，回到登录页面
                            LogUtils.i(TAG, "showDeviceCtrlDialog");
                            startLoginActivity();
                        }
                    });
        }
        if (!mDeviceCtrlDialog.isShowing()) {
            mDeviceCtrlDialog.show();
        }
    }

    /**
     * 已连接时的处理
     */
    protected void warnGone() {
        //交给子类实现
    }

    /**
     * 未连接时重新连接机器
     */
    public void ctrlDevice() {
        // Connecting or calling warnGone is done under the per-instance lock, so two calls on one
        // screen cannot interleave the isConnected check.
        mLockIsConnected.lock();
        LogUtils.i(TAG, "ctrlDevice   " + getLocalClassName() + "  isConnected = " + AppCache.isConnected);
        if (!AppCache.isConnected) {
            // 发起连接
            LogUtils.i(TAG, "ctrlDevice AppCache.isConnected == false ");
            NativeCaller.SelectedDeviceId(AppCache.did);
        } else {
            LogUtils.i(TAG, "ctrlDevice AppCache.isConnected == true ");
            warnGone();
        }
        mLockIsConnected.unlock();
    }

    //----------工具相关-----------

    protected void syncDeviceList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.i(TAG, "syncDeviceList");
                // Appends the device type as a string to the list from getListParams, then invokes
                // native command 0x7DC with it.
                ArrayList params = NativeCallerImpl.getInstance().getListParams();
                params.add(UrlInfo.deviceType + "");
                NativeCallerImpl.getInstance().invokeNative(mContext, 0x7DC, params);
            }
        });
    }

    protected void getDeviceList() {
        // Copies mResponse now, so the io-thread parse uses the reply current at call time and not
        // one that replaces it later.
        final Response response = mResponse;
        Observable.create(new ObservableOnSubscribe<ArrayList>() {

            @Override
            public void subscribe(ObservableEmitter<ArrayList> e) throws Exception {
                LogUtils.i(TAG, "getDeviceList");
                ArrayList<Device> devices = new ArrayList<>();

                Device device;
                try {
                    // This reads the response captured when getDeviceList was called. A parse
                    // failure yields a partial or empty list, which leads to
                    // ActivityDeviceNone.
                    JsonArray jsonArray = response.getInfo().getAsJsonArray("devlist");
                    if (jsonArray != null) {
                        Iterator iterator = jsonArray.iterator();
                        JsonObject jsonObject;
                        while (iterator.hasNext()) {
                            jsonObject = ((JsonElement) iterator.next()).getAsJsonObject();
                            device = new Gson().fromJson(jsonObject, Device.class);
                            devices.add(device);
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.e(TAG, "getDeviceList Exception", ex);
                }
                e.onNext(devices);
                // Saved on the io thread after emitting, so the main-thread handling may run
                // before or after the write.
                SerializUtil.serializ(devices, mContext, "deviceList");
            }
        }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<ArrayList>() {
                    @Override
                    public void accept(ArrayList devices) throws Exception {
                        if (devices == null || devices.size() == 0) {
                            //没有绑定设备，
                            startDeviceNoneActivity();
                        } else {
                            // The shared list is replaced only for a non-empty result; an empty
                            // result leaves BridgeService.sDevices unchanged.
                            BridgeService.sDevices.clear();
                            BridgeService.sDevices.addAll(devices);
                            setDefaultDevice();
                            startMainActivity();
                            LogUtils.i(TAG, "update sDevices : " + BridgeService.sDevices.size());
                        }

                    }
                });
    }

    public void setDefaultDevice() {
        //设置默认的设备
        AppCache.did = -1;
        for (Device device : BridgeService.sDevices) {
            if (device.getDefaultID() == 1) {
                setCurrentDevice(device);
                break;
            }
        }
        // Example: [A(defaultID 0), B(1)] selects B. [A(0), B(0)] marks A as default and selects
        // it.
        if (AppCache.did == -1) { //如果没有默认的，则设置当前第一个为默认的
            Device device = BridgeService.sDevices.get(0);
            device.setDefaultID(1);
            setCurrentDevice(device);
        }
    }

    private void appUpdateInfo() {
        try {
            // A non-success reply, an empty app_version, or a compare result of zero or less
            // leaves the screen unchanged. A missing key is caught and logged.
            if (mResponse.getResult() == 0) {
                String app_version = mResponse.getInfo().get("app_version").getAsString();
                final int is_force = mResponse.getInfo().get("is_force").getAsInt(); // 0: 不强制升级, 1: 强制升级
                if (app_version.isEmpty()) return;
                String currentVersion = VersionUtil.getVersion(mContext);
                Log.e(TAG, "appUpdateInfo -> currentVersion" + currentVersion + ", app_version : " + app_version);
                if (VersionUtil.compare(app_version, currentVersion) > 0) {
                    showUpdateAppDialog(is_force == 1);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "appUpdateInfo Exception", e);
        }
    }

    /**
     * appupdate dialog
     */
    protected void showUpdateAppDialog(final boolean isForce) {
        // Unlike the upgrade and control dialogs, a new dialog is built on every call. A forced
        // update gets no cancel button and cannot be dismissed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RobotDialog builder = new RobotDialog(BaseActivity.this).builder();
                if (!isForce) {
                    builder.setNegativeButton(getString(R.string.cancel), null);
                }
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.profile_help_update_for_app)).
                        setMessage(getString(R.string.profile_help_update_for_app_tip)).
                        setPositiveButton(getString(R.string.ok), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                startAppStoreActivity();
                            }
                        }, false).show();
            }
        });
    }

    /**
     * 启动到应用商店app详情界面
     *
     */
    private void startAppStoreActivity() {
        // Catches the case where no installed app can open the store URI, so the click just logs.
        try {
            String pkName = getPackageName();
            String uri = UrlInfo.HTTP_URL_APP_UPDATE + pkName;
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(uri);
            intent.setData(content_url);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.e(TAG, "startAppStoreActivity ActivityNotFoundException" + e);
        }
    }

    protected void startTutorialActivity(String videoId) {
        // An empty or null id opens nothing; otherwise the id is passed as the "video_id" extra.
        if (TextUtils.isEmpty(videoId)) return;
        try {
            Intent intent = new Intent(mContext, ActivityYouTobe.class);
            intent.putExtra("video_id", videoId);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.e(TAG, "startAppStoreActivity ActivityNotFoundException" + e);
        }
    }

    private void startDeviceNoneActivity() {
        if (this instanceof ActivityDeviceNone) return;
        LogUtils.i(TAG, "start ActivityDeviceNone");
        startActivity(new Intent(mContext, ActivityDeviceNone.class));
        // Splash and login are closed after the jump so back does not return to them; other
        // screens stay in the stack.
        if (this instanceof ActivitySplash || this instanceof ActivityLogin) {
            finish();
        }
    }

    private void startMainActivity() {
        if (this instanceof ActivityMain) return;
        LogUtils.i(TAG, "start ActivityMain");
        Intent intent = new Intent(mContext, ActivityMain.class);
        // SINGLE_TOP reuses the main screen only when it is already at the top of the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        if (this instanceof ActivitySplash || this instanceof ActivityLogin) {
            finish();
        }
    }

    private void restartMainActivity() {
        if (this instanceof ActivityMain) {

            ActivityMain main = (ActivityMain) this;
            // The main screen resets its tab only when tab 0 is selected; other tabs keep their
            // state after an upgrade.
            if (main.getTabIndex() == 0) {
                main.resetTabIndex();
                main.setTabSelection(0);
            }
        } else {
            startMainActivity();
        }
    }

    private void startLoginActivity() {
        // Clears native and saved user state before leaving. CLEAR_TOP collapses the task down to
        // an existing login screen, and finish closes this screen.
        NativeCaller.ClearupDeviceInfo();
        NativeCaller.SetUserInfo(0, "");
        SharedPreferenceUtil.clearShareCache(this, "user_info");
        Intent intent = new Intent(this, ActivityLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * 根据升级进度打开升级界面
     */
    private void startActivityUpgrade() {
        if (mResponse.getResult() != 0) return;
        try {
            int percent = mResponse.getInfo().get("percent").getAsInt();
            int processType = mResponse.getInfo().get("process_type").getAsInt();
            String otaPackageVersion = mResponse.getInfo().get("otaPackageVersion").getAsString();
            // When process_type is 2 and the reported package equals the systemVersion that
            // getGlobalInfo saved, no screen opens.
            if (processType == 2 && TextUtils.equals(otaPackageVersion,
                    SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "systemVersion"))) {
                return;
            }
            // The upgrade screen never starts another copy of itself; other screens pass percent,
            // processType and the package version as extras.
            if (!(this instanceof ActivityUpgrade)) {
                LogUtils.i(TAG, "UpgradeDownloadInfo -> percent : " + percent + ", processType : " + processType);
                Intent intent = new Intent(mContext, ActivityUpgrade.class);
                intent.putExtra("percent", percent);
                intent.putExtra("processType", processType);
                intent.putExtra("otaPackageVersion", otaPackageVersion);
                startActivity(intent);
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "DeviceSyncInfo Exception", e);
        }
    }

    //-------------对话框相关--------------
    protected void showTimeOutLoadingDialog(int timeOut) {
        // The timeout is queued before the dialog shows; dismissLoadingDialog removes any pending
        // MSG_TIME_OUT.
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, timeOut);
        showLoadingDialog();
    }

    protected void showTimeOutLoadingDialog() {
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        showLoadingDialog();
    }

    protected void showLoadingDialog() {
        try {
            // Posting through runOnUiThread lets OkHttp and native callbacks call this. Any
            // existing dialog is replaced, so at most one loading dialog is tracked.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                        mLoadingDialog = null;
                    }
                    mLoadingDialog = new Dialog(BaseActivity.this, R.style.CustomProgressDialog);
                    LayoutInflater inflater = LayoutInflater.from(BaseActivity.this);
                    View rootView = inflater.inflate(R.layout.loading, null);
                    ImageView iv = (ImageView) rootView.findViewById(R.id.loading_image);
                    iv.startAnimation(AnimationUtils.loadAnimation(BaseActivity.this, R.anim.loading_anim));
                    mLoadingDialog.setContentView(rootView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    mLoadingDialog.setCancelable(false);
                    mLoadingDialog.show();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "showLoadingDialog: --->>> " + e);
        }
    }

    protected void dismissLoadingDialog() {
        LogUtils.i(TAG, "dismissLoadingDialog");
        // Removing MSG_TIME_OUT first stops a stale timeout from closing a loading dialog opened
        // later. It is removed even when the screen is finishing.
        mHandler.removeMessages(MSG_TIME_OUT);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            }
        });
    }

    public void setCurrentDevice(Device currentDevice) {
        LogUtils.i(TAG, "setCurrentDevice device = " + currentDevice.toString());
        // Copies the device into the AppCache fields. setDefaultDevice relies on did being set
        // here to know a default was found.
        AppCache.did = currentDevice.getDevid();
        AppCache.alia = currentDevice.getAlias();
        AppCache.version = currentDevice.getVersion();
        AppCache.devsn = currentDevice.getDevsn();
        AppCache.device_admin = currentDevice.getDevice_admin();
        AppCache.deviceType = currentDevice.getDeviceType();
        AppCache.ctrlVersion = currentDevice.getCtrlVersion();
    }

    public void showReStartRobotDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // The update spinner is closed on every call, even when the once-only check below
                // then skips the dialog.
                dismissUpdateLoadingDialog();
                //只弹窗提示一次
                if (mShowRestart) return;
                mShowRestart = true;
                //提示用户手动重启机器人
                RobotDialog updateVerDialog = new RobotDialog(BaseActivity.this).builder();
                updateVerDialog.setTitle(mContext.getString(R.string.note)).
                        setMessageGravity().
                                setCancelable(false).
                                setMessage(geSpannString()).
                setPositiveButton(mContext.getString(R.string.ok), null).
                                show();
            }
        });
    }

    private SpannableString geSpannString() {
        String msgString = mContext.getString(R.string.setting_firmware_restart_robot);
        SpannableString robot = new SpannableString(msgString);
        Drawable drawableRobot = mContext.getResources().getDrawable(R.drawable.ic_standby_on);
        int height = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        drawableRobot.setBounds(0, 0, height, height);
        // The first '*' in the message is covered by the icon. For example, '*' at index 10 gives
        // a span from 10 to 11, and the icon is a square of home_clean_tip_image_size pixels.
        robot.setSpan(new CenterAlignImageSpan(drawableRobot), msgString.indexOf("*"), msgString.indexOf("*") + 1, ImageSpan.ALIGN_BASELINE);
        return robot;
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails with ClassCastException where
     * the result is assigned. A missing id returns null.
     */
    public <E extends View> E findView(int id) {
        return findViewById(this, id);
    }

    public <E extends View> E findViewById(Activity activity, int id) {
        return (E) activity.findViewById(id);
    }

    public <E extends View> E findViewById(View view, int id) {
        return (E) view.findViewById(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.i(TAG, "onResume");
        // Runs on every resume, so a screen coming back to the front registers itself with
        // BridgeService again after another screen did.
        BridgeService.setMessageCallbackInterface(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.i(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy");
    }

    public void NetBinaryMessage(int rs_cmd, String json_str, byte[] bin_data, int bin_length) {
        LogUtils.i(this.getClass().getSimpleName(), "BinaryMessage  ParseCMDMsg rs_cmd = " + rs_cmd
                + ",data: " + json_str + " length = " + bin_length);
        // Sends CMD_NOT_TIMEOUT for every binary reply, with no exempt commands as in the JSON
        // path. Subclasses can override this to read the data.
        NativeCallerImpl.getInstance().getHandler().sendEmptyMessage(CMD_NOT_TIMEOUT);
    }

    /**
     * Only logs here; combined JSON and binary replies do nothing more unless a subclass overrides
     * this.
     */
    public void NetJsonBinaryMessage(int rs_cmd, String json_str, byte[] bin_data, int bin_length) {
        LogUtils.i(this.getClass().getSimpleName(), "JsonBinaryMessage  rs_cmd = " + rs_cmd
                + ",data: " + json_str + " length = " + bin_length);

    }
}
