/*
 * Shows a robot's firmware upgrade in two phases, a download with a percentage and an install. The
 * first state comes from the launching intent's percent, processType and otaPackageVersion extras.
 * Later states come from NetMessage responses, which updateView parses into the same two paths.
 * updateProgress and updateInstallView post their changes through runOnUiThread, and Back sends
 * the user to the home screen instead of closing this screen.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.AppCache;

public class ActivityUpgrade extends BaseActivity {
    private static final String TAG = ActivityUpgrade.class.getSimpleName();
    /**
     * Values of processType and process_type: 1 means download and 2 means install; any other
     * value changes nothing on screen.
     */
    private static final int TYPE_DOWNLOAD = 1;
    private static final int TYPE_INSTALL = 2;

    private TextView mTitleText;
    private TextView mStatusText;
    private TextView mVersionText;
    private ProgressBar mDownloadingProgressBar;

    /**
     * Set once the install view has been shown, so repeated install messages do not call
     * showUpgradeLoading again.
     */
    private boolean mIsInstall = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_upgrade);
        mTitleText = findViewById(R.id.title_name);
        mStatusText = findViewById(R.id.device_status_text);
        mVersionText = findViewById(R.id.device_version_text);
        mDownloadingProgressBar = findViewById(R.id.device_downloading_progress_bar);

        mTitleText.setText(getString(R.string.setting_firmware_upgrade));
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        try {
            int percent = intent.getIntExtra("percent", 0);
            // Missing extras default to a download at 0 percent.
            int processType = intent.getIntExtra("processType", TYPE_DOWNLOAD);
            String version = intent.getStringExtra("otaPackageVersion");
            if (processType == TYPE_DOWNLOAD) {
                // Clamped to 0–100 before reaching the progress bar; for example, 120 shows as 100
                // and -5 as 0.
                if (percent < 0) {
                    percent = 0;
                }
                if (percent > 100) {
                    percent = 100;
                }
                updateProgress(percent,version);
            } else if (processType == TYPE_INSTALL) {
                updateInstallView();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getIntent Exception", e);
        }
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    @Override
    public void NetMessage(int protocol, int id, String deviceId, byte[] jsonData, int type) {
        super.NetMessage(protocol, id, deviceId, jsonData, type);
        if (mResponse == null) {
            return;
        }
        switch (protocol) {
            case 3015:
                // A non-zero result on protocol 3015 waits 2 seconds on the calling thread, then
                // selects AppCache.did again through NativeCaller.
                if (mResponse.getResult() != 0) {
                    LogUtils.i(TAG, "SelectedDeviceId AppCache.did : " + AppCache.did);
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "sleep Exception", e);
                    }
                    NativeCaller.SelectedDeviceId(AppCache.did);
                }
                break;
            case 3994:
                updateView();
                break;
            default:
                break;
        }
    }

    /**
     * Reads percent, process_type and otaPackageVersion from the response info. A non-zero result
     * is ignored, and a missing or mistyped field throws inside the try, where it is only logged
     * and the view stays unchanged.
     */
    private void updateView() {
        if (mResponse.getResult() != 0) {
            return;
        }
        try {
            int percent = mResponse.getInfo().get("percent").getAsInt();
            int processType = mResponse.getInfo().get("process_type").getAsInt();
            String otaPackageVersion = mResponse.getInfo().get("otaPackageVersion").getAsString();
            LogUtils.i(TAG, "updateView -> percent : " + percent + ", processType : " + processType);
            if (processType == TYPE_DOWNLOAD) {
                if (percent < 0) {
                    percent = 0;
                }
                if (percent > 100) {
                    percent = 100;
                }
                updateProgress(percent,otaPackageVersion);
            } else if (processType == TYPE_INSTALL) {
                updateInstallView();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "DeviceSyncInfo Exception", e);
        }

    }

    /**
     * The parameters are final so the Runnable can capture them; runOnUiThread lets NetMessage
     * call this method from any thread.
     */
    private void updateProgress(final int percent,final String otaPackageVersion) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusText.setText(getText(R.string.device_downloading));
                mDownloadingProgressBar.setProgress(percent);
                mVersionText.setText(otaPackageVersion);
            }
        });
    }

    private void updateInstallView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsInstall) {
                    return;
                }
                mIsInstall = true;
                mStatusText.setText(getText(R.string.device_installing));
                mDownloadingProgressBar.setProgress(100);
                showUpgradeLoading();
            }
        });
    }

    /**
     * Does not call super, so Back leaves this activity in place and opens the home screen; an
     * exception from startActivity is only logged.
     */
    @Override
    public void onBackPressed() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        } catch (Exception e) {
            LogUtils.e(TAG, "onBackPressed Exception", e);
        }

    }
}
