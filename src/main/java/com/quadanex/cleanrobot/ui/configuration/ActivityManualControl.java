/*
 * Remote-control screen that drives the robot by hand and leaves when the robot is no longer in
 * manual mode. Each ControlView key press is mapped to a move code and sent with DeviceManualCtrl
 * for the current device id. The back arrow sends stop-clean command 3010 with mode 0, and the
 * find icon sends command 3040. Status replies 3002 and 3500 with result 0 update mWorkMode, and
 * any value other than 2 finishes the screen. A back press detaches the key listener before
 * sending the stop.
 */
package com.quadanex.cleanrobot.ui.configuration;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.view.ControlView;

import java.util.ArrayList;
import java.util.List;

public class ActivityManualControl extends BaseActivity {

    private static final String TAG = "ActivityManualControl";
    /**
     * The workMode the device reports while under manual control; syncDeviceStatus finishes the
     * screen on any other value.
     */
    private static final int DEVICE_WORKMODE_MANUAL = 2;
    private static final int MODE_CLEAN_STOP = 0;
    /**
     * Move codes passed to DeviceManualCtrl; MANUAL_EXIT is never sent and only marks that the
     * screen is closing.
     */
    private static final int MANUAL_BACK = 4;
    private static final int MANUAL_STOP = 5;
    private static final int MANUAL_EXIT = 10;
    private static final int MANUAL_LEFT = 2;
    private static final int MANUAL_RIGHT = 3;
    private static final int MANUAL_FORWARD = 1;

    private ImageView mBackImage;
    private TextView mTitleText;
    private int mWorkMode;
    private int mManualCurrent;

    private ControlView mRemoteView;

    private ImageView mFindImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts as 5, the MANUAL_STOP code.
        mManualCurrent = 5;
        mRemoteView = (ControlView) findViewById(R.id.control_view);
        // Key codes map to move codes, for example key 1 gives MANUAL_RIGHT (3) and key 2 gives
        // MANUAL_BACK (4); any key outside 0 to 3 sends MANUAL_STOP (5).
        mRemoteView.setRemoteViewClickListener(new ControlView.RemoteViewClickListener() {
            @Override
            public void OnClickListener(int statKey) {
                LogUtils.i(TAG, "OnClickListener : " + statKey);
                // 0 上  1 右  2 下  3 左  4 其他
                if (0 == statKey) {
                    mManualCurrent = MANUAL_FORWARD;
                } else if (1 == statKey) {
                    mManualCurrent = MANUAL_RIGHT;
                } else if (2 == statKey) {
                    mManualCurrent = MANUAL_BACK;
                } else if (3 == statKey) {
                    mManualCurrent = MANUAL_LEFT;
                } else {
                    mManualCurrent = MANUAL_STOP;
                }

                // 关闭退出
                if (mManualCurrent != MANUAL_EXIT) {
                    NativeCaller.DeviceManualCtrl(AppCache.did, mManualCurrent);
                }
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_manual_control);

        setTitleName(mContext.getString(R.string.home_mode_manual));
        mBackImage = (ImageView) findViewById(R.id.title_back);
        mFindImage = (ImageView) findViewById(R.id.control_find_image);
    }

    @Override
    protected void setListeners() {
        mBackImage.setOnClickListener(this);
        mFindImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // Only sends the stop command; the screen closes later, when a status report shows
                // a work mode other than manual.
                stopManualClean();
                break;
            case R.id.control_find_image:
                seekLocation();
                break;
        }
    }

    @Override
    public void NetMessage(final int cmd, int did, String topic, byte[] payload, int size) {
        super.NetMessage(cmd, did, topic, payload, size);
        if(mResponse == null){
            return;
        }
        switch (cmd) {
            // Falls through so that both the cancel reply and the status report run the same
            // check.
            case 3002:  //设备取消遥控指令回复
            case 3500:  // 设备工作状态上报
                syncDeviceStatus();
        }
    }

    /**
     * Replies with a nonzero result are ignored; a missing workMode throws, is logged and leaves
     * mWorkMode unchanged.
     */
    private void syncDeviceStatus(){
        //接受组合设备状态上报指令
        if (mResponse.getResult() != 0) {
            return;
        }

        try {
            mWorkMode = mResponse.getInfo().get("workMode").getAsInt();
            LogUtils.i(TAG, "syncDeviceStatus -> workMode : " + mWorkMode);
            if (mWorkMode != DEVICE_WORKMODE_MANUAL) {
                finish();
            }
        }catch (Exception e){
            LogUtils.e(TAG,"syncDeviceStatus",e);
        }
    }

    private void seekLocation() {
        // The only parameter is the device id as a string.
        ArrayList<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        NativeCallerImpl.getInstance().invokeNative(this, 3040, list);
    }

    public void stopManualClean() {
        //停止清扫
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add(MODE_CLEAN_STOP + "");
        NativeCallerImpl.getInstance().invokeNative(ActivityManualControl.this, 3010, list);
    }

    @Override
    public void onStop() {
        super.onStop();
        // mWorkMode starts at 0, so ControlView.onStop is skipped until a status report has shown
        // manual mode.
        if (mRemoteView != null && mWorkMode == DEVICE_WORKMODE_MANUAL) {
            mRemoteView.onStop();
        }
    }

    @Override
    public void onBackPressed() {
        mManualCurrent = MANUAL_EXIT;
        Log.i(TAG, "onBackPressed: 退出退出---------------------");
        //清扫模式改成待机
        mRemoteView.setRemoteViewClickListener(null);
        stopManualClean();
        super.onBackPressed();
    }
}
