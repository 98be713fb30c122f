/*
 * Lists the robots held in BridgeService.sDevices, lets the user make one the current and default
 * device, and polls their online status while the screen is shown. Creating the view fills
 * robotsList from sDevices and requests the list. The list reply rebuilds sDevices, refreshes
 * robotsList on the UI thread and starts the MSG_UPDATE_STATUS loop, which asks native code for
 * the status of every device id every 10 seconds. Status replies are parsed on an io thread and
 * merged into sDevices on the main thread. In TYPE_FOR_DEVICES_AI mode, only devices with status 1
 * become rows.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.DevicesListAdapter;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceAddGuide;
import com.quadanex.cleanrobot.utils.AppCache;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class DevicesFragment extends BaseFragment implements DevicesListAdapter.OnItemActionListener {
    private static final String TAG = DevicesFragment.class.getSimpleName();

    public static final String EXTRA_TITLE_RESOURCE = "titleResource";
    public static final String EXTRA_TYPE = "Type";
    public static final int TYPE_FOR_DEVICES_AI = 0;
    public static final int TYPE_FOR_DEVICES = 1;

    /**
     * The value differs from MSG_TIME_OUT (0), so both messages can share this class's handler.
     */
    private static final int MSG_UPDATE_STATUS = 101;

    private ImageView mBackImage;
    private TextView mTitleText;

    private TextView mainSelectText;
    private RelativeLayout mDevicesTitleLayout;
    private ImageView mAddImage;
    private ListView mListView;
    private View mMainDeviceNoneLayout;

    private int mType;

    private DevicesListAdapter mListAdapter;
    private static final int WORK_MODE_MANUAL = 2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments, mType stays 0, which equals TYPE_FOR_DEVICES_AI, the same
        // mode the getInt default gives.
        if (getArguments() != null) {
            mType = getArguments().getInt(EXTRA_TYPE, TYPE_FOR_DEVICES_AI);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The super call only logs. The view returned is the inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be found before the listeners and adapter use them. The list request comes
        // last, so its reply always finds mListAdapter already set.
        initView(view);
        setListeners();
        initListAdapter();
        requestDeviceList();
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);

        mainSelectText = (TextView) view.findViewById(R.id.main_select_text);
        mDevicesTitleLayout = (RelativeLayout) view.findViewById(R.id.devices_title_layout);
        mAddImage = (ImageView) view.findViewById(R.id.devices_add_image);
        mListView = (ListView) view.findViewById(R.id.devices_list_view);
        mMainDeviceNoneLayout = view.findViewById(R.id.main_device_none_layout);
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mAddImage.setOnClickListener(this);
        mMainDeviceNoneLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // Pops this fragment's back stack entry. When nothing can be popped, it finishes
                // the host activity instead.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.devices_add_image:
            // Both the add icon and the empty-state layout open the add-device guide.
            case R.id.main_device_none_layout:
                Intent addGuideIntent = new Intent(mContext, ActivityDeviceAddGuide.class);
                startActivity(addGuideIntent);
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again, the rows are rebuilt from the cached sDevices, and the
        // list is then requested again, so the list reply restarts polling. Hiding removes every
        // pending message on this class's handler, which stops the status poll.
        if (!hidden) {
            robotsList.clear();
            if (mType == TYPE_FOR_DEVICES_AI) {
                for (Device device : BridgeService.sDevices) {
                    if (device.getStatus() == 1) {
                        robotsList.add(device);
                    }
                }
            } else {
                robotsList.addAll(BridgeService.sDevices);
            }
            if (robotsList.size() > 0) {
                mAddImage.setVisibility(View.VISIBLE);
            } else {
                mAddImage.setVisibility(View.GONE);
            }
            mListAdapter.notifyDataSetChanged();
            updateSelectText();
            requestDeviceList();
        } else {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onItemClick(int pos) {
        Log.i(TAG, "onItemClick: ---->>>..");
        // pos is an index into robotsList, the rows the adapter shows, and get throws if pos is
        // out of range. The null check covers only a null element.
        Device device = robotsList.get(pos);
        if (device == null) {
            return;
        }
        // The order is: set the current device on the activity, send the default-device request,
        // pass AppCache.did to the native selection, then open SettingsFragment. The
        // default-device reply later triggers a fresh list request.
        setCurrentDevice(device);
        setDefaultDevice(device.getDevid());
        NativeCaller.SelectedDeviceId(AppCache.did);
        mActivity.resetForceCheck();
        mActivity.startFragment(this, new SettingsFragment());
    }

    @Override
    public void onItemSelect(int pos) {
        Device device = robotsList.get(pos);
        // Tapping the row already flagged as default sends nothing. This path never navigates
        // away.
        if (device != null && device.getDefaultID() != 1) {
            setCurrentDevice(device);
            setDefaultDevice(device.getDevid());
            NativeCaller.SelectedDeviceId(AppCache.did);
            mActivity.resetForceCheck();
        }
    }

    @Override
    public void onAddRobotClick() {

    }

    @Override
    public void NetMessage(int type, int reslut, String cmd, byte[] data, int len) {
        // super dispatches the reply and refreshes mResponse. It also handles the logout reply
        // before this switch runs.
        super.NetMessage(type, reslut, cmd, data, len);
        if (mResponse == null) return;
        switch (type) {
            // device list
            case 2012:
                // syncDeviceList runs on the delivering thread, while the rows and adapter are
                // touched only inside runOnUiThread.
                syncDeviceList();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        robotsList.clear();
                        if (mType == TYPE_FOR_DEVICES_AI) {
                            for (Device device : BridgeService.sDevices) {
                                if (device.getStatus() == 1) {
                                    robotsList.add(device);
                                }
                            }
                        } else {
                            robotsList.addAll(BridgeService.sDevices);
                        }
                        showListOrEmptyState();
                        mListAdapter.notifyDataSetChanged();

                        updateSelectText();
                        if (mHandler != null) {
                            // Removing before sending keeps a single poll chain. Each list reply
                            // restarts the poll at once instead of adding a second 10 second loop.
                            mHandler.removeMessages(MSG_UPDATE_STATUS);
                            mHandler.sendEmptyMessage(MSG_UPDATE_STATUS);
                        }
                    }
                });
                break;
            // device online status
            case 3045:
                if (mResponse.getResult() == 0) {
                    syncDeviceStatus();
                }
                break;
            // default device set
            case 2024:
                if (mResponse.getResult() == 0) {
                    // A successful default change ends in a new list reply, and that reply
                    // re-reads the defaultID flags.
                    requestDeviceList();
                }
                break;
            case 1001:
                LogUtils.i(TAG, "user onLine !");
                break;
        }
    }

    private void initListAdapter() {
        robotsList.clear();
        if (mType == TYPE_FOR_DEVICES_AI) {
            for (Device device : BridgeService.sDevices) {
                if (device.getStatus() == 1) {
                    robotsList.add(device);
                }
            }
        } else {
            robotsList.addAll(BridgeService.sDevices);
        }
        showListOrEmptyState();

        mListAdapter = new DevicesListAdapter(mContext, robotsList);
        mListAdapter.setOnItemActionListener(this);
        mListView.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();
        updateSelectText();
    }

    private void showListOrEmptyState() {
        // An empty row list shows the empty-state layout and hides the list and add icon.
        // Otherwise the reverse.
        if (robotsList.size() == 0) {
            mMainDeviceNoneLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mAddImage.setVisibility(View.GONE);
        } else {
            mMainDeviceNoneLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAddImage.setVisibility(View.VISIBLE);
        }
    }

    private void updateSelectText() {
    }

    private void setDefaultDevice(int did) {
        // The device id is appended as a string and sent with code 2024, using the activity as
        // context.
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add(did + "");
        NativeCallerImpl.getInstance().invokeNative(mActivity, 2024, params);
    }

    private void requestDeviceStatus() {
        // Ids are collected in sDevices order. With no devices, an empty array and a count of 0
        // are sent.
        int count = BridgeService.sDevices.size();
        LogUtils.i(TAG, "requestDeviceStatus -> count: " + count);
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = BridgeService.sDevices.get(i).getDevid();
        }
        NativeCaller.DeviceListOnlineStatus(ids, count);
    }

    private void syncDeviceStatus() {
        // The status array is taken from this reply before a later message replaces mResponse.
        JsonArray statusArray = null;
        try {
            statusArray = mResponse.getInfo().getAsJsonArray("devStatus");
        } catch (Exception e) {
            LogUtils.i(TAG, "syncDeviceStatus Exception : " + e);
        }
        // The array is copied into a final local so that the anonymous subscriber can capture it.
        final JsonArray devArray = statusArray;
        // Parsing runs on the io scheduler and emits exactly one list, without onComplete. A parse
        // failure is logged, and the entries parsed before it are still emitted.
        Disposable disposable = Observable.create(new ObservableOnSubscribe<ArrayList<Device>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Device>> emitter) throws Exception {
                LogUtils.i(TAG, "syncDeviceStatus");
                ArrayList<Device> devices = new ArrayList<>();
                try {
                    if (devArray != null) {
                        for (JsonElement item : devArray) {
                            JsonObject robot = item.getAsJsonObject();
                            Device device = new Gson().fromJson(robot, Device.class);
                            devices.add(device);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.i(TAG, "syncDeviceStatus Exception : " + e);
                }
                emitter.onNext(devices);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ArrayList<Device>>() {
            @Override
            public void accept(ArrayList<Device> devices) {
                // An empty result leaves the rows unchanged.
                if (devices == null || devices.size() == 0) return;
                robotsList.clear();
                for (Device device : BridgeService.sDevices) {
                    // contains and indexOf match entries through Device.equals. Example: sDevices
                    // holds A and B, and the reply holds only B with status 1. B takes the new
                    // status and power, A keeps its old status, and in AI mode only entries with
                    // status 1 become rows.
                    if (devices.contains(device)) {
                        int status = devices.get(devices.indexOf(device)).getStatus();
                        int powerValue = devices.get(devices.indexOf(device)).getPowerValue();
                        device.setStatus(status);
                        device.setPowerValue(powerValue);
                        LogUtils.i(TAG, "device : " + device);
                    }
                    if (mType == TYPE_FOR_DEVICES_AI) {
                        if (device.getStatus() == 1) {
                            robotsList.add(device);
                        }
                    } else {
                        robotsList.add(device);
                    }
                }
                showListOrEmptyState();
                mListAdapter.notifyDataSetChanged();
                updateSelectText();
            }
        });
        // The subscription is kept so that onDestroy can dispose it before the main-thread
        // consumer touches views.
        disposableList.add(disposable);
    }

    /**
     * This field hides the base mHandler inside this class. Each MSG_UPDATE_STATUS sends one
     * status request and reposts itself after 10 seconds, until onHiddenChanged(true) or onDestroy
     * removes it.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_OUT:
                    LogUtils.i(TAG, "handleMessage : MSG_TIME_OUT");
                    mHandler.removeMessages(MSG_TIME_OUT);
                    dismissLoadingDialog();
                    break;
                case MSG_UPDATE_STATUS: {
                    // poll the online status every 10 seconds
                    LogUtils.i(TAG, "handleMessage MSG_UPDATE_STATUS");
                    requestDeviceStatus();
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, 10 * 1000);
                    break;
                }
            }
            return false;
        }
    });

    /**
     * This is the same list object handed to the adapter. It is cleared and refilled in place,
     * because assigning a new list would detach it from the adapter.
     */
    private ArrayList<Device> robotsList = new ArrayList<>();

    private List<Disposable> disposableList = new ArrayList<>();

    @Override
    public void onDestroy() {
        // Disposing the subscriptions first stops pending status merges from updating rows after
        // destruction.
        for (Disposable disposable : disposableList) {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
