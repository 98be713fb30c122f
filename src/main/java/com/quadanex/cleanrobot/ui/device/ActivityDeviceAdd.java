/*
 * Shows the add-device confirmation screen, where a checkbox gates the Next button. Next opens
 * ActivityDeviceWifiConfig and passes on the connect_mode this screen received. A separate layout
 * opens a tutorial through the base class. initViews finds the views that setListeners wires, so
 * it must run first.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;

/**
 * 添加设备页面 勾选确认后方可开始配网
 */
public class ActivityDeviceAdd extends BaseActivity {

    private static final String TAG = "ActivityDeviceAdd";

    private Button mNextButton;

    private CheckBox mCheckBox;

    private TextView mTipText;

    private RelativeLayout mWatchLayout;

    /**
     * Stays 0 when there is no intent or extra, and is passed unchanged to the Wi-Fi setup screen.
     */
    private int mConnectMode = 0;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_device_add);
        setTitleName(getResources().getString(R.string.device_network_config_title));
        mNextButton = (Button) findViewById(R.id.device_add_next_button);
        mCheckBox = (CheckBox) findViewById(R.id.device_add_checkbox);
        mTipText = (TextView) findViewById(R.id.device_add_text);
        mWatchLayout = (RelativeLayout) findViewById(R.id.device_add_watch_tutorial_layout);

        Intent intent = getIntent();
        if (intent != null) {
            mConnectMode = intent.getIntExtra("connect_mode", 0);
        }
    }

    @Override
    protected void setListeners() {
        mNextButton.setOnClickListener(this);
        mWatchLayout.setOnClickListener(this);
        // Only a change of the checkbox enables or disables Next; before the first toggle, its
        // state comes from the layout.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mNextButton.setEnabled(isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_add_next_button:
                // 去wifi配网页面
                Intent intent = new Intent(mContext, ActivityDeviceWifiConfig.class);
                intent.putExtra("connect_mode", mConnectMode);
                startActivity(intent);
                break;
            case R.id.device_add_watch_tutorial_layout:
                // Passes a fixed identifier to the tutorial launcher of the base class.
                startTutorialActivity("IuBMRkKltDo");
                break;
            default:
                break;
        }
    }
}
