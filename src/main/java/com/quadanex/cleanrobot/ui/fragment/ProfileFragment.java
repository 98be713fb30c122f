/*
 * Shows the account page: the saved account name, the app version, entry rows that open other
 * pages, and the robot list with each robot's online status. Creating or re-showing the page
 * requests the device list. A 2012 reply restarts a polling loop in mHandler that sends an
 * online-status query (request 3045) for every device in BridgeService.sDevices every 10 seconds.
 * Each 3045 reply is parsed off the main thread and merged back into the shared
 * BridgeService.sDevices entries. Hiding or destroying the page stops the loop, and choosing a
 * robot as default sends request 2024, whose successful reply fetches the list again.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.DevicesListAdapter;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceAddGuide;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Also acts as the click listener for every entry row and as the item listener for the device list
 * adapter.
 */
public class ProfileFragment extends BaseFragment implements DevicesListAdapter.OnItemActionListener {

    private static final String TAG = "ProfileFragment";

    private TextView mAccountText, mVersionText; // 账号 + 版本号
    private RelativeLayout mRobotsLayout, mHelp3590Layout, mAssistantsLayout, mHistoryLayout, mSupportLayout, mAppLayout;// 机器人管理 | 遇到问题 | 机器人助手 | 清扫记录 | 技术支持 | APP设置
    private LinearLayout mUserInfoLayout;// 点击区域
    private LinearLayout mLogoutImage;// 退出登录
    /**
     * Passed on only to the help and assistants pages; TYPE_NONE_DEVICE is the other value set
     * from outside.
     */
    private int mType = 0;// 0 为常规

    private ListView mListView;
    private DevicesListAdapter mListAdapter;
    private RelativeLayout mAddLayout;

    private static final int MSG_UPDATE_STATUS = 0; // 更新设备在线状态
    public static final int TYPE_NONE_DEVICE = 3; // 无设备时进入该页面

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mView = inflater.inflate(R.layout.fragment_profile, container, false);
        initView(mView);
        setListeners();
        // Its reply (2012) is what starts the status polling loop in mHandler.
        requestDeviceList();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab call is made only when the host is ActivityMain, so other hosting activities are
        // left untouched.
        if (mActivity instanceof ActivityMain) {
            ((ActivityMain) mActivity).setTabVisible();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.i(TAG, "onStart");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the page fetches the list again, and that reply restarts polling; hiding it
        // drops every pending message, so no status queries run while the page is out of sight.
        if (!hidden) {
            requestDeviceList();
            if (mActivity instanceof ActivityMain) {
                ((ActivityMain) mActivity).setTabVisible();
            }
        } else {
            // 停止更新设备在线状态
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initView(View mView) {
        mLogoutImage = mView.findViewById(R.id.profile_ll_account_logout_layout);
        mAccountText = mView.findViewById(R.id.profile_account_text);
        mUserInfoLayout = mView.findViewById(R.id.profile_ll_account_edit_layout);
        mRobotsLayout = mView.findViewById(R.id.profile_robots_layout);
        mAssistantsLayout = mView.findViewById(R.id.profile_assistants_layout);
        mHistoryLayout = mView.findViewById(R.id.profile_history_layout);
        mSupportLayout = mView.findViewById(R.id.profile_technical_support_layout);
        mAppLayout = mView.findViewById(R.id.profile_app_setting_layout);
        mHelp3590Layout = mView.findViewById(R.id.profile_help_layout);
        mListView = mView.findViewById(R.id.profile_list_view);
        mAddLayout = mView.findViewById(R.id.profile_rl_add_robot);
        mVersionText = mView.findViewById(R.id.profile_tv_version);
        // Reads the account from the "appConfigue" cache under the UrlInfo.user_account key.
        mAccountText.setText(SharedPreferenceUtil.getFromCache(mContext, "appConfigue", UrlInfo.user_account));
        // The label reads as the version string resource, a space, then the installed version.
        mVersionText.setText(getString(R.string.setting_version) + " " + VersionUtil.getVersion(mActivity));
    }

    private void setListeners() {
        mLogoutImage.setOnClickListener(this);
        mUserInfoLayout.setOnClickListener(this);
        mRobotsLayout.setOnClickListener(this);
        mAssistantsLayout.setOnClickListener(this);
        mHistoryLayout.setOnClickListener(this);
        mSupportLayout.setOnClickListener(this);
        mAppLayout.setOnClickListener(this);
        mHelp3590Layout.setOnClickListener(this);
        mAddLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row starts a new page instance; only the add-robot row launches an activity, the
        // same guide that onAddRobotClick opens.
        switch (v.getId()) {
            case R.id.profile_ll_account_logout_layout: // 点击退出按钮进入退出界面
                showLogoutDialog();
                break;
            case R.id.profile_ll_account_edit_layout: // 进入个人信息页面
                UserInfoFragment userInfoFragment = new UserInfoFragment();
                startFragment(userInfoFragment);
                break;
            case R.id.profile_robots_layout: // 机器人管理
                DevicesFragment devicesFragment = new DevicesFragment();
                startFragment(devicesFragment);
                break;
            case R.id.profile_help_layout: // 遇到问题
                HelpNewFragment helpNewFragment = new HelpNewFragment();
                helpNewFragment.setType(mType);
                startFragment(helpNewFragment);
                break;
            case R.id.profile_technical_support_layout: // 技术支持
                SupportFragment supportFragment = new SupportFragment();
                startFragment(supportFragment);
                break;
            case R.id.profile_app_setting_layout: // APP设置
                SoftwareFragment softwareFragment = new SoftwareFragment();
                startFragment(softwareFragment);
                break;
            case R.id.profile_assistants_layout: // 机器人助手
                AssistantsFragment assistantsFragment = new AssistantsFragment();
                assistantsFragment.setType(mType);
                startFragment(assistantsFragment);
                break;
            case R.id.profile_history_layout: // 清扫记录
                RecordFragment recordFragment = new RecordFragment();
                startFragment(recordFragment);
                break;
            case R.id.profile_rl_add_robot: // 进入添加机器人引导页
                Intent intent = new Intent(mContext, ActivityDeviceAddGuide.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void NetMessage(int requestId, int sessionId, String devid, byte[] message, int len) {
        super.NetMessage(requestId, sessionId, devid, message, len);
        // With no parsed reply nothing is handled, so the checks below can read mResponse freely.
        if (mResponse == null) return;
        switch (requestId) {
            case 1001:
                LogUtils.i(TAG, "user onLine !");
                break;
            case 2012: // 获取用户设备列表
                // Runs on the calling thread; only the handler reset below is moved to the UI
                // thread.
                syncDeviceList();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mHandler != null) {
                            // 只保留一条轮询
                            mHandler.removeMessages(MSG_UPDATE_STATUS);
                            mHandler.sendEmptyMessage(MSG_UPDATE_STATUS);
                        }
                    }
                });
                break;
            case 2024: // 设置默认设备
                // Only a result of 0 counts as success; the list is fetched again so the new
                // default shows up, which in turn resets the poll.
                if (mResponse.getResult() == 0) {
                    requestDeviceList();
                }
                break;
            case 3045: // 根据设备 id 查询所对应设备的在线状态
                if (mResponse.getResult() == 0) {
                    syncDeviceStatus();
                }
                break;
        }
    }

    private void initListAdapter() {
        mListAdapter = new DevicesListAdapter(mContext, BridgeService.sDevices);
        mListAdapter.setOnItemActionListener(this);
        mListView.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();
    }

    public void setType(int type) {
        mType = type;
    }

    public void startFragment(BaseFragment fragment) {
        if (mType == TYPE_NONE_DEVICE) {
            mActivity.startFragment(this, fragment);
        } else {
            mActivity.startFragment(this, fragment);
        }
    }

    private void showLogoutDialog() {
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.login_sure_login_quit))
                .setPositiveButton(mContext.getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logout();
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    private void logout() {
        // The logout request (2004) is sent before leaving, then the login screen is opened with
        // CLEAR_TOP so the back stack above it is removed. The reply may reach the login screen
        // first, which ignores it, so the saved user is dropped here.
        NativeCallerImpl.getInstance().invokeNative(mContext, 2004, null);
        SharedPreferenceUtil.saveToCache(mContext, "user_info", "user", "");
        Intent intent = new Intent(mContext, ActivityLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        mActivity.finish();
    }

    @Override
    public void onItemClick(int position) {
        // Uses the list position directly, so the adapter and BridgeService.sDevices must stay in
        // the same order.
        setCurrentDevice(BridgeService.sDevices.get(position)); // 全局变量设置当前设备
        SettingsFragment fragment = new SettingsFragment();
        mActivity.startFragment(this, fragment);
    }

    @Override
    public void onItemSelect(int position) {
        Device mDevice = BridgeService.sDevices.get(position);
        // Nothing happens when the tapped robot already has default ID 1, so reselecting it sends
        // no 2024 request.
        if (mDevice != null && mDevice.getDefaultID() != 1) {
            setCurrentDevice(mDevice); // 全局变量设置当前设备
            setDefaultDevice(mDevice.getDevid());
            NativeCaller.SelectedDeviceId(AppCache.did); // 通知底层当前选中的设备
            // The selection, default request and native notice all go out before the 2024 reply
            // comes back.
            mActivity.resetForceCheck();
        }
    }

    @Override
    public void onAddRobotClick() {
        Intent intent = new Intent(mContext, ActivityDeviceAddGuide.class);
        startActivity(intent);
    }

    /**
     * 设置默认设备
     *
     * @param devid 设备 id
     */
    private void setDefaultDevice(int devid) {
        // The device id is added as a string, for example 42 becomes "42", and it is the only
        // argument of request 2024.
        ArrayList args = NativeCallerImpl.getInstance().getListParams();
        args.add("" + devid);
        NativeCallerImpl.getInstance().invokeNative(mActivity, 2024, args);
    }

    /**
     * 请求所有设备在线状态
     */
    private void requestDeviceStatus() {
        // Example: devices 101 and 205 give devIds [101, 205] and size 2. With an empty list an
        // empty array and a size of 0 are still sent.
        int size = BridgeService.sDevices.size();
        LogUtils.i(TAG, "requestDeviceStatus -> count: " + size);
        int[] devIds = new int[size];
        for (int i = 0; i < size; i++) {
            devIds[i] = BridgeService.sDevices.get(i).getDevid();
        }
        NativeCaller.DeviceListOnlineStatus(devIds, size);
    }

    // 解析设备在线状态并更新到设备列表
    private void syncDeviceStatus() {
        // Read once here so the background work parses this reply even if mResponse is replaced
        // before it runs.
        final JsonObject info = mResponse.getInfo();
        Observable.create(new ObservableOnSubscribe<ArrayList<Device>>() {

            @Override
            public void subscribe(ObservableEmitter<ArrayList<Device>> emitter) {
                LogUtils.i(TAG, "syncDeviceStatus");
                ArrayList<Device> status = new ArrayList<>();
                // A missing or null info object throws here and is caught. Entries parsed before a
                // failure are still emitted, so a partial reply updates only those devices.
                try {
                    JsonArray devStatus = info.getAsJsonArray("devStatus");
                    if (devStatus != null) {
                        for (JsonElement element: devStatus) {
                            JsonObject object = element.getAsJsonObject();
                            status.add(new Gson().fromJson(object, Device.class));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.i(TAG, "syncDeviceStatus Exception : " + e);
                }
                // Always emits exactly once, possibly with an empty list; onComplete is never
                // called.
                emitter.onNext(status);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ArrayList<Device>>() {
            @Override
            public void accept(ArrayList<Device> devices) {
                // An empty result leaves every device as it was.
                if (devices == null || devices.size() == 0) return;
                for (Device device: BridgeService.sDevices) {
                    // Matching relies on Device.equals. Only status and power level are copied,
                    // and each of them comes from the first matching entry.
                    if (devices.contains(device)) {
                        int status = devices.get(devices.indexOf(device)).getStatus();
                        int powerValue = devices.get(devices.indexOf(device)).getPowerValue();
                        device.setStatus(status);
                        device.setPowerValue(powerValue);
                        LogUtils.i(TAG, "device : " + device);
                    }
                }
            }
        });
    }

    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * fragment. Each status message sends one query and queues the next one 10 seconds later, so a
     * single message keeps the loop going until the queue is cleared.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_STATUS:
                    LogUtils.i(TAG, "handleMessage MSG_UPDATE_STATUS");
                    requestDeviceStatus();
                    sendEmptyMessageDelayed(MSG_UPDATE_STATUS, 10 * 1000);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        // Cleared before the base teardown so that no delayed poll fires after the fragment is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
