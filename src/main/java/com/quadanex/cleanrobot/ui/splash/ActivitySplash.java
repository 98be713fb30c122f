/*
 * Launch screen that picks the first real screen. onCreate sets the application flag and closes at
 * once if this is not the root of its task. Otherwise it waits half a second on an RxJava io
 * thread and then runs startCheckLogin. That method either goes to login or restores the cached
 * user and calls startCheckDevices. startCheckDevices loads the cached device list into
 * BridgeService.sDevices and opens the main, no-device or login screen.
 */
package com.quadanex.cleanrobot.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.application.RobotApplication;
import com.quadanex.cleanrobot.bean.UserStore;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceNone;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class ActivitySplash extends BaseActivity {

    private static final String TAG = "ActivitySplash";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((RobotApplication) getApplication()).setFlag(true);
        super.onCreate(savedInstanceState);
        // A non-root instance means the task already holds activities below it, so this copy
        // closes instead of running the checks again.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        // The source never emits, so observeOn has nothing to move. The sleep, startCheckLogin and
        // the startActivity calls it reaches all run on the io thread.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    Thread.sleep(500);
                } catch (Exception e1) {
                    LogUtils.i(TAG, "sleep Exception : " + e1);
                }
                startCheckLogin();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private void startCheckLogin() {
        LogUtils.i(TAG, "startCheckLogin");
        //先进行自动登录状态检测
        String cacheUser = SharedPreferenceUtil.getFromCache(mContext, "user_info", "user");
        // An empty preference value and a serialized empty object "{}" both count as no saved
        // user.
        if (TextUtils.isEmpty(cacheUser) || cacheUser.equals("{}")) {
            startLoginActivity();
        } else {
            LogUtils.i(TAG, "auto login cacheUser");
            UserStore.User user = new Gson().fromJson(cacheUser, UserStore.User.class);
            UserStore.getInstance().changeUser(user);
            // uid and sessionId are read from AppCache after changeUser, so the native layer gets
            // whatever those fields hold at that moment.
            NativeCaller.SetUserInfo(AppCache.uid, AppCache.sessionId);
            LogUtils.i(TAG, "SetUserInfo -> uid : " + AppCache.uid);
            startCheckDevices();
        }
    }


    /**
     * A null result means nothing was read for "deviceList". A value that is not an ArrayList
     * throws in the try and also leads to login. sDevices is cleared before addAll, so only cached
     * entries remain. For example, two cached devices open the main screen and zero open the
     * no-device screen.
     */
    private void startCheckDevices() {
        Object tmpDevArr = SerializUtil.derializObject(mContext, "deviceList");
        if (tmpDevArr == null) {
            startLoginActivity();
        } else {
            try {
                ArrayList list = (ArrayList) tmpDevArr;
                BridgeService.sDevices.clear();
                BridgeService.sDevices.addAll(list);
                if (BridgeService.sDevices.size() > 0) {
                    setDefaultDevice();
                    startMainActivity();
                } else {
                    startDeviceNoneActivity();
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "checkDevices Exception", e);
                startLoginActivity();
            }
        }
    }

    /**
     * Each exit starts its target with FLAG_ACTIVITY_CLEAR_TOP and then finishes, so the splash is
     * not left in the back stack.
     */
    private void startLoginActivity(){
        Intent tmpIntent = new Intent(mContext, ActivityLogin.class);
        tmpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(tmpIntent);
        finish();
    }

    private void startMainActivity(){
        Intent tmpIntent = new Intent(mContext, ActivityMain.class);
        tmpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(tmpIntent);
        finish();
    }

    private void startDeviceNoneActivity(){
        Intent tmpIntent = new Intent(mContext, ActivityDeviceNone.class);
        tmpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(tmpIntent);
        finish();
    }

    @Override
    public void onClick(View v) {

    }
}
