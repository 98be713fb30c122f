/*
 * Collects the Wi-Fi network name and password a robot should join, then hands them to
 * ActivityDeviceConnect. One layout serves two steps: displayWifiView shows the current network
 * and displayPasswordView shows the password fields. The text in mTipText records which step is
 * active, so onClick, updateWifiInfo and onBackPressed compare it against formatted string
 * resources to decide what to do. Network state comes from updateWifiInfo on each resume and from
 * NetChangeBroadcast callbacks to onNetChange, registered in setListeners and released in
 * onDestroy. Location permission and the GPS provider are checked at creation, with dialogs that
 * lead to system settings or finish the activity when cancelled.
 */
package com.quadanex.cleanrobot.ui.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.login.ActivityHelp;
import com.quadanex.cleanrobot.utils.CheckUtil;
import com.quadanex.cleanrobot.utils.NetworkUtil;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.Arrays;

/**
 * Implements NetChangeBroadcast.NetEvent so the receiver registered in registerNetworkReceiver can
 * call onNetChange on this activity.
 */
public class ActivityDeviceWifiConfig extends BaseActivity implements NetChangeBroadcast.NetEvent{
    private static final String TAG = "Robot/ActDevWifiConfig";
    /**
     * Both permissions are requested together, but only the first entry, fine location, is checked
     * in requestLocationPermission and onRequestPermissionsResult.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Shared by the runtime permission request and the app-details settings screen, so when
     * onActivityResult sees this code the permission check runs again after the user returns.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Request code for the location source settings screen opened by showEnableLocationDialog.
     */
    private static final int REQUEST_CODE_LOCATION = 2;

    private ImageView mBackImage;
    private ImageView mHelpImage;
    private RelativeLayout mDisconnectLayout;
    private RelativeLayout mInputLayout;
    private Button mNextButton;
    private TextView mWifiSsidText;
    private ImageView mWifiSSidImage;
    private View mWifiSsidLineView;
    private EditText mWifiPasswordEdit;
    private ImageView mPasswordEyeImage;
    private RelativeLayout mWatchLayout;
    private TextView mTipText;
    private TextView mWifiTipText;
    private RelativeLayout mSuportWifiLayout;
    private TextView mChooseWifText;
    private RelativeLayout mWifiLayout;
    private RelativeLayout mPasswordLayout;
    private RelativeLayout mNoPasswordLayout;
    private CheckBox mPasswordCheckBox;

    private NetChangeBroadcast mNetChangeBroadcast;
    /**
     * Tracks whether mNetChangeBroadcast is currently registered, so registration and
     * unregistration each happen at most once per pairing.
     */
    private boolean mReceiverTag = false;
    /**
     * IP address of the phone on Wi-Fi, held both as the raw int from WifiInfo and as the string
     * made by NetworkUtil.intToIp; only the string is passed to ActivityDeviceConnect.
     */
    private String sLocalIp;
    private int mLocalIp;
    /**
     * SSID of the connected network. The password-step tip text is formatted with it, so the step
     * checks match only while it holds the value used when that text was set.
     */
    private String mCurrentSsid;
    /**
     * Read from the connect_mode extra in initViews and passed through unchanged to
     * ActivityDeviceConnect.
     */
    private int mConnectMode = 0;
    /**
     * True while the password is masked, in step with the PasswordTransformationMethod set in
     * initViews.
     */
    private boolean mIsHidden = true;
    private String mRobotName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the permission and location check before the screen is usable; choosing Cancel in
        // either dialog finishes the activity.
        requestLocationPermission();

        if (getIntent() != null)
            mRobotName = getIntent().getExtras().getString("RobotName");
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_device_wifi_config);
        mBackImage = findViewById(R.id.title_back);
        mHelpImage = findViewById(R.id.device_add_help_image);
        mDisconnectLayout = findViewById(R.id.device_wifi_disconnect_layout);
        mInputLayout = findViewById(R.id.input_layout);
        mNextButton = findViewById(R.id.device_add_next_step);
        mWifiSsidText = findViewById(R.id.device_wifi_ssid);
        mWifiSSidImage = findViewById(R.id.device_add_wifi_image);
        mWifiSsidLineView = findViewById(R.id.device_wifi_ssid_line);
        mWifiPasswordEdit = findViewById(R.id.device_add_wifi_psw);
        mPasswordEyeImage = findViewById(R.id.device_add_password_image_eye);
        mWifiTipText = findViewById(R.id.device_wifi_tip_text);
        mWatchLayout = findViewById(R.id.device_wifi_watch_tutorial_layout);
        mTipText = findViewById(R.id.device_enter_wifi_tip);
        mWifiLayout = findViewById(R.id.device_add_wifi_layout);
        mPasswordLayout = findViewById(R.id.device_add_wifi_password_layout);
        mNoPasswordLayout = findViewById(R.id.device_add_wifi_no_password_layout);
        mSuportWifiLayout = findViewById(R.id.device_wifi_rl_support);
        mChooseWifText = findViewById(R.id.device_wifi_choose);
        mPasswordCheckBox = findViewById(R.id.device_add_wifi_check_box);

        // Starts masked, matching the initial mIsHidden = true.
        mWifiPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Starts on the network step; the tip text this sets is what onClick recognises as that
        // step.
        displayWifiView();

        Intent intent = getIntent();
        if (intent != null) {
            mConnectMode = intent.getIntExtra("connect_mode", 0);
        }
        // Ticking "no password" empties the field; unticking changes nothing.
        mPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mWifiPasswordEdit.setText("");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return to the screen, for example after the user picks another
        // network in Wi-Fi settings.
        updateWifiInfo();
    }

    private void requestLocationPermission() {
        // Below Android 6.0 permissions are granted at install, and this early return also skips
        // the location services check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // When fine location is already granted, the flow goes straight to the location services
        // check; otherwise it continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE);
        } else {
            if (!isLocationEnable()) {
                showEnableLocationDialog();
            }
        }
    }

    @Override
    protected void setListeners() {
        mBackImage.setOnClickListener(this);
        mHelpImage.setOnClickListener(this);
        mWifiSsidText.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mPasswordEyeImage.setOnClickListener(this);
        mWatchLayout.setOnClickListener(this);
        mChooseWifText.setOnClickListener(this);
        // Registered here and released in onDestroy.
        registerNetworkReceiver();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                onBackPressed();
                break;
            case R.id.device_add_help_image:
                startActivity(new Intent(this, ActivityHelp.class));
                break;
            case R.id.device_add_next_step:
                // The branches are tested in this order. With no Wi-Fi, or on a robot's hotspot
                // ("choose a different Wi-Fi", set by updateWifiInfo), the button opens Wi-Fi
                // settings. On the network step it moves to the password step. On the password
                // step it connects, using the checkbox as "no password". Any other state opens
                // Wi-Fi settings.
                if (TextUtils.equals(getString(R.string.device_connect_wifi_settings), mNextButton.getText().toString())
                        || TextUtils.equals(getString(R.string.device_choose_different_wifi), mNextButton.getText().toString())) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } else if (TextUtils.equals(getString(R.string.device_connect_wifi_tip), mTipText.getText().toString())) {
                    displayPasswordView();
                }else if (TextUtils.equals(getString(R.string.device_connect_wifi_password_tip,mCurrentSsid), mTipText.getText().toString())) {
                    displayPasswordView();
                    connectDevice(mPasswordCheckBox.isChecked());
                } else {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;
            case R.id.device_add_password_image_eye:
                updatePasswordView();
                break;
            case R.id.device_wifi_watch_tutorial_layout:
                startTutorialActivity("Mw7SLBlxBIc");
                break;
            case R.id.device_wifi_choose:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
        }
    }

    @Override
    public void onNetChange(int netMobile) {
        LogUtils.i(TAG, "onNetChange netType : " + netMobile);
        // 2: connected over Wi-Fi
        if (netMobile == 2) {
            // Restores the input area; updateWifiInfo then replaces this button text when it finds
            // a connected network.
            mInputLayout.setVisibility(View.VISIBLE);
            mDisconnectLayout.setVisibility(View.GONE);
            mNextButton.setText(getString(R.string.next));
            updateWifiInfo();
        } else {
            // INVISIBLE rather than GONE keeps the input area's space in the layout.
            mInputLayout.setVisibility(View.INVISIBLE);
            mDisconnectLayout.setVisibility(View.VISIBLE);
            mWifiTipText.setVisibility(View.GONE);
            // onClick matches this text to send the user to Wi-Fi settings.
            mNextButton.setText(getString(R.string.device_connect_wifi_settings));
        }
    }

    /**
     * Reads the connected Wi-Fi network and refreshes the SSID row, the button text and the saved
     * password. It returns without changes when Wi-Fi is not connected, and any exception is
     * logged and swallowed, leaving the view as it was.
     */
    private void updateWifiInfo() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (!networkInfo.isConnected()) {
                return;
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return;
            }
            NetworkUtil networkUtil = new NetworkUtil(mContext);
            mLocalIp = wifiInfo.getIpAddress();
            sLocalIp = NetworkUtil.intToIp(mLocalIp);
            // The step is tested before mCurrentSsid changes, because the tip text was formatted
            // with the old SSID. If the network changed, the tip is rebuilt with the new SSID so
            // later comparisons still match. For example, with the tip built for "HomeNet" and the
            // phone now on "Office", the check uses "HomeNet" and matches, then the tip becomes
            // the Office version.
            boolean onPasswordStep = TextUtils.equals(getString(R.string.device_connect_wifi_password_tip, mCurrentSsid), mTipText.getText().toString());
            mCurrentSsid = networkUtil.getSSID();
            if (onPasswordStep) {
                mTipText.setText(getString(R.string.device_connect_wifi_password_tip, mCurrentSsid));
            }
            networkUtil.is5GHz();
            LogUtils.i(TAG, "config ssid = " + mCurrentSsid + " sLocalIp = " + sLocalIp);
            mWifiSsidText.setText(mCurrentSsid);
            // SSIDs that begin with UrlInfo.WIFI_SSID_SUFFIX are shown in the error colour with a
            // warning, and the button gets the text that onClick maps to Wi-Fi settings.
            if (!TextUtils.isEmpty(mCurrentSsid) && mCurrentSsid.startsWith(UrlInfo.WIFI_SSID_SUFFIX)) {
                mWifiSsidText.setTextColor(getResources().getColor(R.color.theme_error));
                mWifiSSidImage.setImageResource(R.drawable.ic_wifi_red);
                mWifiSsidLineView.setBackgroundColor(getResources().getColor(R.color.theme_error));
                mWifiTipText.setVisibility(View.VISIBLE);
                mWifiTipText.setText(getString(R.string.device_wifi_error));
                mNextButton.setText(getString(R.string.device_choose_different_wifi));
            } else {
                    mWifiSsidText.setTextColor(getResources().getColor(R.color.white));
                    mWifiSSidImage.setImageResource(R.drawable.ic_wifi_blue);
                    mWifiSsidLineView.setBackgroundColor(getResources().getColor(R.color.theme_gray));
                    // This comparison uses the new SSID and matches only because the tip was
                    // rebuilt above. On the password step the button reads continue-to-connect;
                    // otherwise it shows the network-step text.
                    if (TextUtils.equals(getString(R.string.device_connect_wifi_password_tip,mCurrentSsid), mTipText.getText().toString())){
                        mNextButton.setText(getString(R.string.device_connect_button_continue));
                    }else {
                        mNextButton.setText(getString(R.string.device_connect_wifi_continue));
                    }
            }
            // These values are written by connectDevice. The password is restored only when the
            // stored SSID equals the current one; otherwise the field is cleared so a password for
            // a different network is not offered.
            String saveSsid = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "ssid");
            String savePsw = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "wifi_password");
            if (saveSsid != null && saveSsid.equals(mCurrentSsid)) {
                mWifiPasswordEdit.setText(savePsw);
                // Puts the cursor after the restored text.
                mWifiPasswordEdit.setSelection(savePsw.length());
            } else {
                mWifiPasswordEdit.setText("");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "updateWifiInfo : ", e);
        }
    }

    /**
     * Validates the SSID and, unless hide (the no-password box) is true, the password, then saves
     * both and starts ActivityDeviceConnect. Both must be 1 to 32 characters by
     * CheckUtil.lengthIn; a 33-character SSID, for example, shows the length toast and stops. With
     * hide true the password is not checked at all, and whatever the field holds, trimmed, is
     * sent. A string failing CheckUtil.isValidString produces a toast that appends
     * CheckUtil.isContainSpicalChar's result for that string.
     */
    private void connectDevice(boolean hide) {
        // The SSID is taken from the displayed text that updateWifiInfo set.
        String ssid = mWifiSsidText.getText().toString();
        // Trimming runs before the length check, so a password made only of spaces becomes empty.
        String password = mWifiPasswordEdit.getText().toString().trim();
        if (!CheckUtil.lengthIn(1, 32, ssid)) {
            RobotToast.getInstance().show(getString(R.string.device_not_support_wifi_length));
            return;
        }
        if (!hide && !CheckUtil.lengthIn(1, 32, password)) {
            RobotToast.getInstance().show(getString(R.string.device_not_support_wifi_length));
            return;
        }
        if (CheckUtil.isValidString(ssid)) {
            Log.e(TAG, "connectDevice: ssid   :" + ssid);
            if (hide || (!hide && CheckUtil.isValidString(password))) {
                // Saved before navigating so updateWifiInfo can refill the password on later
                // visits while on the same network.
                SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "ssid", ssid);
                SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "wifi_password", password);
                // Passes the network, the phone's IP string, the connect mode and the robot name
                // on to ActivityDeviceConnect under these keys.
                Intent intent = new Intent(this, ActivityDeviceConnect.class);
                intent.putExtra("ssid", ssid);
                intent.putExtra("wifi_password", password);
                intent.putExtra("sLocalIp", sLocalIp);
                intent.putExtra("connect_mode", mConnectMode);
                intent.putExtra("RobotName",mRobotName);
                startActivity(intent);
            } else {
                RobotToast.getInstance().show(getString(R.string.device_not_support_wifi_name) + CheckUtil.isContainSpicalChar(password));
            }
        } else {
            Log.e(TAG, "connectDevice: ssid  device_not_support_wifi_name    :" + ssid);
            RobotToast.getInstance().show(getString(R.string.device_not_support_wifi_name) + CheckUtil.isContainSpicalChar(ssid));
        }
    }

    /**
     * Switches to the password step. The tip text is set last and formatted with the current
     * mCurrentSsid; it is the marker that onClick, updateWifiInfo and onBackPressed compare
     * against.
     */
    private void displayPasswordView() {
        mNextButton.setText(getString(R.string.device_connect_button_continue));
        mSuportWifiLayout.setVisibility(View.GONE);
        mChooseWifText.setVisibility(View.GONE);
        mWifiLayout.setVisibility(View.GONE);
        mPasswordLayout.setVisibility(View.VISIBLE);
        mNoPasswordLayout.setVisibility(View.VISIBLE);
        mTipText.setText(getString(R.string.device_connect_wifi_password_tip,mCurrentSsid));
    }

    /**
     * Switches back to the network step and sets the tip text that onClick treats as that step.
     */
    private void displayWifiView() {
        mNextButton.setText(getString(R.string.device_connect_wifi_continue));
        mSuportWifiLayout.setVisibility(View.GONE);
        mChooseWifText.setVisibility(View.VISIBLE);
        mWifiLayout.setVisibility(View.VISIBLE);
        mPasswordLayout.setVisibility(View.GONE);
        mNoPasswordLayout.setVisibility(View.GONE);
        mTipText.setText(getString(R.string.device_connect_wifi_tip));
    }

    /**
     * Toggles between masked and plain password text and swaps the eye icon. Changing the
     * transformation method moves the cursor, so it is put back at the end of the text.
     */
    private void updatePasswordView() {
        if (mIsHidden) {
            mPasswordEyeImage.setImageResource(R.drawable.ic_eyeno_grey);
            mWifiPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mPasswordEyeImage.setImageResource(R.drawable.ic_eye_grey);
            mWifiPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        mWifiPasswordEdit.setSelection(mWifiPasswordEdit.getText().toString().length());
        mIsHidden = !mIsHidden;
    }

    /**
     * Listens for CONNECTIVITY_ACTION broadcasts and routes them to onNetChange; mReceiverTag
     * prevents the same receiver from being registered twice.
     */
    private void registerNetworkReceiver() {
        if (!mReceiverTag) {
            mReceiverTag = true;
            if (mNetChangeBroadcast == null) {
                mNetChangeBroadcast = new NetChangeBroadcast();
            }
            mNetChangeBroadcast.setNetEventListener(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetChangeBroadcast, intentFilter);
        }
    }

    /**
     * Detaches the listener first, and tolerates the IllegalArgumentException that
     * unregisterReceiver throws when the receiver is not registered.
     */
    private void unregisterNetworkReceiver() {
        if (mReceiverTag) {
            mReceiverTag = false;
            if (mNetChangeBroadcast != null) {
                mNetChangeBroadcast.setNetEventListener(null);
                try {
                    unregisterReceiver(mNetChangeBroadcast);
                } catch (IllegalArgumentException e) {
                    LogUtils.e(TAG, "unregisterReceiver Exception", e);
                }
            }
        }
    }

    /**
     * Opens this app's details page in system settings so the user can grant location there; on
     * return, onActivityResult runs requestLocationPermission again.
     */
    private void startPermissionsActivity() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            LogUtils.e(TAG, "startPermissionsActivity Exception : " + e);
        }
    }

    /**
     * Only the GPS provider is checked, so network-based location on its own counts as off.
     */
    private boolean isLocationEnable() {
        LocationManager locationManager =
                (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The dialog cannot be dismissed without a choice: OK opens location settings and Cancel
     * closes this screen.
     */
    private void showEnableLocationDialog() {
        RobotDialog robotDialog = new RobotDialog(this);
        robotDialog.builder().setTitle(getString(R.string.note))
                .setMessage(getString(R.string.device_enabled_location))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, REQUEST_CODE_LOCATION);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }).show();
    }

    /**
     * Shown after fine location is denied; OK leads to app settings and Cancel closes this screen.
     */
    private void showPermissionDialog() {
        RobotDialog robotDialog = new RobotDialog(this);
        robotDialog.builder().setTitle(getString(R.string.note))
                .setMessage(getString(R.string.device_location_permission))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startPermissionsActivity();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtils.i(TAG, "onRequest -> requestCode : " + requestCode + ", permissions : " + Arrays.toString(permissions) + ", grantResults : " + Arrays.toString(grantResults));
        // Only a denial of fine location triggers the explanation dialog; a grant goes on to the
        // location services check.
        if (requestCode == REQUEST_CODE) {
            // the arrays are empty when the permission request was interrupted
            if (permissions.length > 0 && grantResults.length > 0
                    && TextUtils.equals(permissions[0], PERMISSIONS[0])) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showPermissionDialog();
                } else if (!isLocationEnable()) {
                    showEnableLocationDialog();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult -> requestCode : " + requestCode);
        // Only the return from app settings triggers a new check; the return from location
        // settings, REQUEST_CODE_LOCATION, is not handled here.
        if (requestCode == REQUEST_CODE) {
            requestLocationPermission();
        }
    }

    @Override
    public void onBackPressed() {
        // On the password step, Back returns to the network step instead of leaving the activity.
        if (TextUtils.equals(getString(R.string.device_connect_wifi_password_tip, mCurrentSsid), mTipText.getText().toString())) {
            displayWifiView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver registered in setListeners before the base class tears down.
        unregisterNetworkReceiver();
        super.onDestroy();
    }
}
