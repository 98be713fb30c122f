/*
 * Shows the screen for a failed device network setup and sends the user back into setup. initViews
 * reads the incoming connect_mode and labels the retry button and the switch text for that mode.
 * onClick later works out the mode again from those same labels, not from a stored field, and
 * relaunches ActivityDeviceAddGuide with the chosen mode. A third view sends a log-capture
 * broadcast.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.broadcast.LogCatchBroadcast;
import com.quadanex.cleanrobot.ui.BaseActivity;

/**
 * 设备联网失败展示页面
 */
public class ActivityConnectError extends BaseActivity {

    private static final String TAG = "ActivityConnectError";

    private TextView mCatchLogText;

    private TextView mTextView;

    private Button mButton;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_connect_error);
        setTitleName(getResources().getString(R.string.device_connect_error));
        mCatchLogText = (TextView) findViewById(R.id.device_catch_log);
        mButton = (Button) findViewById(R.id.device_config_wifi_try_button);
        mTextView = (TextView) findViewById(R.id.device_connect_manually_text);

        // With no intent, the button and text keep whatever labels the layout gives them, and
        // onClick compares against those labels.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // 默认配置网络为一键联网 tv显示手动联网
        int mode = intent.getIntExtra("connect_mode", 0);
        // Mode 0 is one-tap setup, so the button retries it and the text offers manual setup; any
        // other value swaps both labels.
        if (mode == 0) {
            // 一键联网
            mButton.setText(getString(R.string.device_config_wifi_try));
            mTextView.setText(getString(R.string.device_connect_manually));
        } else {
            // 手动联网
            mButton.setText(getString(R.string.device_connect_manually_again));
            mTextView.setText(getString(R.string.device_connect_automatically));
        }
    }

    @Override
    protected void setListeners() {
        mButton.setOnClickListener(this);
        mTextView.setOnClickListener(this);
        mCatchLogText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_config_wifi_try_button:
                // The button keeps the current mode: with its mode-0 label it restarts mode 0, and
                // with the manual-again label it restarts mode 1.
                if (!TextUtils.equals(mButton.getText(), getString(R.string.device_connect_manually_again))) {
                    startConnectModeActivity(0);
                    return;
                }
                startConnectModeActivity(1);
                return;
            case R.id.device_connect_manually_text:
                // The text switches modes: while it shows the manual label (a mode-0 screen) it
                // starts mode 1, and otherwise it starts mode 0.
                if (!TextUtils.equals(mTextView.getText(), getString(R.string.device_connect_manually))) {
                    startConnectModeActivity(0);
                    return;
                }
                startConnectModeActivity(1);
                return;
            case R.id.device_catch_log:
                catchConnectErrorLog();
                return;
            default:
                return;
        }
    }

    private void startConnectModeActivity(int connectMode) {
        // 去添加设备引导页面
        Intent intent = new Intent(mContext, ActivityDeviceAddGuide.class);
        // With CLEAR_TOP, an existing guide in the task has the activities above it finished, so
        // the user returns to the setup flow with the new connect_mode instead of stacking another
        // copy on this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("connect_mode", connectMode);
        startActivity(intent);
    }

    private void catchConnectErrorLog() {
        LogUtils.i(TAG,"catchConnectErrorLog");
        // The intent names the receiver class directly, so the broadcast goes to LogCatchBroadcast
        // in this app; the action is set as well.
        Intent intent = new Intent();
        intent.setClass(mContext, LogCatchBroadcast.class);
        intent.setAction("com.quadanex.cleanrobot.broadcast.LogCatchBroadcast");
        sendBroadcast(intent);
    }
}
