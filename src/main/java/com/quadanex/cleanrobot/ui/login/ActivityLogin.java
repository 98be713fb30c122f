/*
 * Runs the login screen: it checks the typed email and password, stores the account and
 * remember-password choices in the "appConfigue" preferences, and sends the login through
 * NativeCaller. Results come back through NetMessage, which stores the user and syncs devices on
 * success or maps error codes to field highlights and an error tip. When remember-password is on
 * and the device passes supportFingerprint, a keystore key and cipher are prepared. A fingerprint
 * match then logs in again with the saved account and password. supportFingerprint must run before
 * initKey, initCipher and startListening because it sets mFingerprintManager, and initKey must run
 * before initCipher because it loads keyStore.
 */
package com.quadanex.cleanrobot.ui.login;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.bean.UserStore;
import com.quadanex.cleanrobot.dialog.CongasPopDialog;
import com.quadanex.cleanrobot.dialog.FingerPrintDialog;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.CheckUtil;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.TimeCountUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.view.FingerToast;

import java.security.KeyStore;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class ActivityLogin extends BaseActivity {

    private static final String TAG = ActivityLogin.class.getSimpleName();

    private EditText mAccountEditText, mPasswordEditText;
    private ImageView mPasswordEyeImage, mLogoImage, mAccountImage, mPasswordImage;
    private TextView mRegisterText, mForgetPswText, mReadProtocolText, mErrorTipText;
    private Button mLoginButton;
    private CheckBox mEnableCheckBox, mAgreeCheckBox;
    private RelativeLayout mAccountEdtLayout, mPswEdtLayout;
    private ImageView mHelpImage;
    /**
     * Last trimmed values read from the input fields by onClick, updateButtonView and
     * checkPasswordText; the fingerprint success callback logs in with mAccount, so it only works
     * once one of those has read the account field.
     */
    private String mAccount, mPassword;
    /**
     * True while the password is masked; updatePasswordView flips it after each toggle, so it
     * starts true to match the field's default masked state.
     */
    private boolean mIsHidden = true;

    private TimeCountUtil mTimeCount;
    private AlertDialog mSelectServerDialog;
    private FingerToast mFingerToast;
    private FingerPrintDialog mFingerPrintDialog;

    /**
     * Android keystore alias under which initKey creates the fingerprint-bound AES key and from
     * which initCipher reads it back.
     */
    private static final String DEFAULT_KEY_NAME = "default_key";
    private KeyStore keyStore;
    private FingerprintManager mFingerprintManager;
    private ImageButton mFingerprintBtn;
    /**
     * Cipher initialised for encryption with the keystore key and wrapped in a CryptoObject for
     * each fingerprint authentication; it stays null unless initCipher ran in onCreate.
     */
    private Cipher mCipher;
    /**
     * A fresh signal is created for each startListening call, because a cancelled signal cannot be
     * reused; stopListening cancels it and clears the reference.
     */
    private CancellationSignal mCancellationSignal;
    /**
     * Set by stopListening so that the error callback caused by our own cancellation is ignored
     * instead of being shown to the user as a failure.
     */
    private boolean mIsSelfCancelled;

    /**
     * Restores the remembered account and, when fingerprints are usable, creates the key and
     * cipher, which also opens the fingerprint prompt at once. It then handles the account-deleted
     * extra and the first-run notice. The views must already be bound when super.onCreate returns,
     * since they are used right after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = SharedPreferenceUtil.getFromCache(this, "appConfigue", UrlInfo.user_account);
        boolean remberPassword = SharedPreferenceUtil.getFromCache(this, "appConfigue", UrlInfo.user_rember_password, false);
        Log.i(TAG, "onCreate: account: " + account + " , " + remberPassword);
        // The account is only prefilled when remember-password was saved as true; otherwise the
        // fields start empty and no fingerprint key is created.
        if (remberPassword) {
            mEnableCheckBox.setChecked(true);
            if (!TextUtils.isEmpty(account)) {
                mAccountEditText.setText(account);
                mAccountEditText.setSelection(account.length());
            }
            // Keystore failures in initKey or initCipher are rethrown as RuntimeException, so they
            // end onCreate with a crash rather than just hiding the fingerprint option.
            if (supportFingerprint()){
                initKey();
                initCipher();
            }
        }
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        int deleteAccountFlag = intent.getIntExtra("UserDeleteAccount", 0);
        if (deleteAccountFlag == 1) {
            showAccountDeletedDialog();
        }
        // The notice keeps showing on each creation until its positive button saves the remind
        // checkbox as true under this key.
        boolean flag = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "congasFlagNotAsk", false);
        if (!flag) {
            showCongasPopDialog();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_login);
        mLogoImage = findView(R.id.login_iv_logo);
        mHelpImage = findView(R.id.login_help_image);
        mAccountEditText = findView(R.id.login_account_edit);
        mPasswordEditText = findView(R.id.login_password_edit);
        mAccountImage = findView(R.id.login_account_image);
        mPasswordImage = findView(R.id.login_password_image);
        mAccountEdtLayout = findView(R.id.login_account_layout);
        mPswEdtLayout = findView(R.id.login_password_layout);
        mRegisterText = findView(R.id.login_tv_register);
        mForgetPswText = findView(R.id.login_forget_psw);
        mReadProtocolText = findView(R.id.login_read_protocol);
        mErrorTipText = findView(R.id.login_error_tip);
        mPasswordEyeImage = findView(R.id.login_password_image_eye);
        mEnableCheckBox = findView(R.id.login_user_agreement_check_box);
        mLoginButton = findView(R.id.login_login_btn);
        mFingerprintBtn = findView(R.id.login_fingerprint_btn);
        mAgreeCheckBox = findView(R.id.cb_login_read_agreement);
    }

    /**
     * The same account-deleted check as in onCreate, for when this activity is brought back with a
     * new intent instead of being recreated.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.i(TAG, "onNewIntent");

        if (intent == null) {
            return;
        }
        int deleteAccountFlag = intent.getIntExtra("UserDeleteAccount", 0);
        if (deleteAccountFlag == 1) {
            showAccountDeletedDialog();
        }
    }

    /**
     * Re-evaluates the fingerprint button on every resume, so a change to the checkbox, permission
     * or enrolled fingerprints while away is reflected. The button is visible only if
     * remember-password is stored as true and supportFingerprint passes.
     */
    @Override
    protected void onResume() {
        super.onResume();
       boolean remberPassword = SharedPreferenceUtil.getFromCache(this, "appConfigue", UrlInfo.user_rember_password, false);
       if (remberPassword){
           if (supportFingerprint()){
               mFingerprintBtn.setVisibility(View.VISIBLE);
           }else {
               mFingerprintBtn.setVisibility(View.GONE);
           }
       }else {
           mFingerprintBtn.setVisibility(View.GONE);
       }

    }

    /**
     * Wires clicks to onClick and adds live validation. Typing clears the error tip, resets the
     * field's look and recomputes whether login is enabled. Losing focus validates the field and
     * highlights it in red on failure.
     */
    @Override
    protected void setListeners() {
        mHelpImage.setOnClickListener(this);
        mRegisterText.setOnClickListener(this);
        mForgetPswText.setOnClickListener(this);
        mReadProtocolText.setOnClickListener(this);
        mPasswordEyeImage.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
        mFingerprintBtn.setOnClickListener(this);

        // The remember-password choice is persisted on every toggle, not only at login, so
        // onResume sees the new value right away.
        mEnableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferenceUtil.saveToCache(ActivityLogin.this, "appConfigue", UrlInfo.user_rember_password, isChecked);
            }
        });
        mAccountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateErrorTipView("");
                setAccountEditStatus(false);
                updateButtonView();
            }
        });
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateErrorTipView("");
                setPasswordEditStatus(false);
                updateButtonView();
            }
        });
        // Gaining focus resets the field to its normal look. Losing focus marks the field red and
        // shows the invalid-email tip unless the trimmed text passes both CheckUtil.isEmail and
        // isCorrectEmail.
        mAccountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setAccountEditStatus(false);
                if (!hasFocus) {
                    String account = mAccountEditText.getText().toString().trim();
                    boolean isEmail = CheckUtil.isEmail(account);
                    boolean isCorrectEmail = isEmail && CheckUtil.isCorrectEmail(account);
                    setAccountEditStatus(!(isEmail && isCorrectEmail));
                    if (!(isEmail && isCorrectEmail)) {
                        updateErrorTipView(getString(R.string.login_invalid_email));
                    }
                }
            }
        });

        // The six-character minimum here matches checkPasswordText; for example "abc12" loses
        // focus in red with the length tip, while "abc123" does not.
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setPasswordEditStatus(false);
                } else {
                    String psw = mPasswordEditText.getText().toString().trim();
                    setPasswordEditStatus(psw.length() < 6);
                    if (psw.length() < 6) {
                        updateErrorTipView(getString(R.string.login_psw_length));
                    }
                }
            }
        });
    }

    /**
     * A red error look takes priority. Otherwise the look depends on focus: blue focused style
     * while editing, grey default style when not focused.
     */
    private void setAccountEditStatus(boolean isError) {
        if (isError) {
            mAccountImage.setImageResource(R.drawable.ic_mail_red);
            mAccountEdtLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mAccountEditText.hasFocus()) {
                mAccountImage.setImageResource(R.drawable.ic_mail_blue);
                mAccountEdtLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_focused));
            } else {
                mAccountImage.setImageResource(R.drawable.ic_mail_grey);
                mAccountEdtLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_dialog_corner));
            }
        }
    }

    /**
     * Same three-state styling as setAccountEditStatus, applied to the password icon and its
     * background layout.
     */
    private void setPasswordEditStatus(boolean isError) {
        if (isError) {
            mPasswordImage.setImageResource(R.drawable.ic_pass_red);
            mPswEdtLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mPasswordEditText.hasFocus()) {
                mPasswordImage.setImageResource(R.drawable.ic_pass_blue);
                mPswEdtLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_focused));
            } else {
                mPasswordImage.setImageResource(R.drawable.ic_pass_grey);
                mPswEdtLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_dialog_corner));
            }
        }
    }

    /**
     * Routes every click registered in setListeners. Navigation cases start other screens, while
     * the login case validates, persists credentials and calls login.
     */
    @Override
    public void onClick(View v) {
        {
            switch (v.getId()) {
                case R.id.login_help_image:
                    Intent helpIntent = new Intent(mContext, ActivityHelp.class);
                    startActivity(helpIntent);
                    break;
                case R.id.login_forget_psw:
                    mAccount = mAccountEditText.getText().toString().trim();
                    Intent intent = new Intent(this, ActivityForgetPsw.class);
                    intent.putExtra(UrlInfo.user_account, mAccount);
                    startActivity(intent);
                    break;
                case R.id.login_tv_register:
                    Intent registerIntent = new Intent(this, ActivityRegister.class);
                    startActivity(registerIntent);
                    break;
                case R.id.login_read_protocol:
                    Intent protocolIntent = new Intent(this, ActivityProtocol.class);
                    startActivity(protocolIntent);
                    break;
                case R.id.login_password_image_eye:
                    updatePasswordView();
                    break;
                case R.id.login_login_btn:
                    // An empty account shows a toast, but an empty password just returns with no
                    // message.
                    mAccount = mAccountEditText.getText().toString().trim();
                    mPassword = mPasswordEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(mAccount)) {
                        RobotToast.getInstance().show(getString(R.string.login_account_not_null));
                        return;
                    }
                    if (TextUtils.isEmpty(mPassword)){
                        return;
                    }
                    // The password is saved only when the just-saved remember flag is true.
                    // Otherwise the saved password is blanked, which makes a later fingerprint
                    // login do nothing because it needs a non-empty saved password.
                    SharedPreferenceUtil.saveToCache(this, "appConfigue", UrlInfo.user_account, mAccount);
                    SharedPreferenceUtil.saveToCache(this, "appConfigue", UrlInfo.user_rember_password, mEnableCheckBox.isChecked());
                    Log.i(TAG, "NetMessage: --- isChecked " + mEnableCheckBox.isChecked());
                    if (SharedPreferenceUtil.getFromCache(this, "appConfigue", UrlInfo.user_rember_password, false)) {
                        SharedPreferenceUtil.saveToCache(this, "appConfigue", UrlInfo.user_password, mPassword);
                    } else {
                        SharedPreferenceUtil.saveToCache(this, "appConfigue", UrlInfo.user_password, "");
                    }
                    Log.i(TAG, "NetMessage: --- isChecked " + mEnableCheckBox.isChecked());
                    login(mAccount, mPassword);
                    break;
                case R.id.login_fingerprint_btn:
                    showFingerPrintDialog();
                    break;
            }
        }
    }

    /**
     * Handles native replies after the base class has processed them and set mResponse. A result
     * of 0 means success for both handled groups; any other login result goes to showErrorMessage.
     */
    @Override
    public void NetMessage(int what, int arg1, String obj, byte[] data, int len) {
        super.NetMessage(what, arg1, obj, data, len);
        if (mResponse == null) {
            LogUtils.e(TAG, "mResponse is null!");
            return;
        }
        switch (what) {
            // user login / third-party user login
            case 2001:
            case 2002:
                if (mResponse.getResult() == 0) {
                    LogUtils.i(TAG, "NetMessage USER_LOGIN success ");
                    if (mResponse.getResult() == 0) {
                        // On success the user is stored first, then the native layer gets the uid
                        // and session from AppCache, then the device list is synced before the
                        // loading dialog closes.
                        saveUser(mResponse);
                        NativeCaller.SetUserInfo(AppCache.uid, AppCache.sessionId);
                        syncDeviceList();
                        dismissLoadingDialog();
                    }
                } else {
                    LogUtils.e(TAG, "mResponse.Result = " + mResponse.getResult() + ", mResponse.getErrstr() = " + mResponse.getErrstr());
                    showErrorMessage();
                    dismissLoadingDialog();
                }
                break;
            // device list
            case 2012:
                if (mResponse.getResult() == 0) {
                    getDeviceList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Refuses to send anything until the agreement box is ticked, showing a dialog instead; this
     * also applies to fingerprint logins. The password and "true" are only added to the parameter
     * list when the password field is visible.
     */
    private void login(String account,String psw) {
        if (!mAgreeCheckBox.isChecked()){
            showReadAgreementDialog();
            return;
        }
        showTimeOutLoadingDialog();

        ArrayList<String> listParams = NativeCallerImpl.getInstance().getListParams();
        listParams.add(account);
        if (mPswEdtLayout.getVisibility() == View.VISIBLE) {
            listParams.add(psw);
            listParams.add("true");
        }
        listParams.add(UrlInfo.factoryID);
        // Integer.parseInt throws NumberFormatException if UrlInfo.factoryID is not a plain
        // integer string.
        NativeCaller.UserLogin(account, psw, true, Integer.parseInt(UrlInfo.factoryID));
    }

    /**
     * Parses the reply's info JSON into a UserStore.User and makes it current. Any exception, such
     * as a null info object, is logged and swallowed, which leaves the stored user unchanged.
     */
    private void saveUser(Response response) {
        try {
            JsonObject jsonObject = response.getInfo();
            LogUtils.i(TAG, "saveUser JsonObject   = " + jsonObject.toString());
            Gson gson = new Gson();
            UserStore.User user = gson.fromJson(jsonObject.toString(), UserStore.User.class);
            // -1 means no uid was cached. Cached device data is dropped only when a different
            // account logs in: cached 42 with new uid 57 deletes the "deviceList" file and clears
            // BridgeService.sDevices, while -1 or 42 again keeps them.
            int uid = SharedPreferenceUtil.getFromCache(mContext, "user_info", "uid", -1);
            if (uid != -1 && uid != user.getUid()) {
                SerializUtil.deleteCacheFile(ActivityLogin.this, "deviceList");
                if (BridgeService.sDevices != null) {
                    BridgeService.sDevices.clear();
                }
            }
            UserStore.getInstance().changeUser(user);
            UserStore.getInstance().saveUser(this, user);
            // The raw JSON is also kept under "user_info"/"user", which restartApp blanks when the
            // server changes.
            SharedPreferenceUtil.saveToCache(this, "user_info", "user", jsonObject.toString());
        } catch (Exception e) {
            LogUtils.e(TAG, "saveUser Exception ", e);
        }
    }

    private void updateButtonView() {
        mAccount = mAccountEditText.getText().toString().trim();
        boolean enableChecked = mEnableCheckBox.isChecked();
        boolean isEmail = CheckUtil.isEmail(mAccount);
        boolean isValidEmail = isEmail && CheckUtil.isCorrectEmail(mAccount);
        mLoginButton.setEnabled(false);
        if (isValidEmail) {
            if (checkPasswordText()) {
                mLoginButton.setEnabled(true);
            }
        }
    }

    /**
     * Returns false while the password layout is hidden. Otherwise it needs the trimmed password
     * to be non-empty and longer than 5 characters, which means at least 6.
     */
    private boolean checkPasswordText() {
        if (mPswEdtLayout.getVisibility() != View.VISIBLE) {
            return false;
        }
        mPassword = mPasswordEditText.getText().toString().trim();
        return (!TextUtils.isEmpty(mPassword) && mPassword.length() > 5);
    }

    private void showErrorMessage() {
        // The response is copied to a final local before posting, so a later reply that replaces
        // mResponse cannot change which error the queued runnable shows.
        final Response response = mResponse;
        NativeCallerImpl.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Known codes highlight the relevant field and show a localised tip; any other
                // code shows the server's own error string as is.
                switch (response.getResult()) {
                    case 10002:
                    case 10003:
                        setPasswordEditStatus(true);
                        updateErrorTipView(getString(R.string.login_error_psw));
                        break;
                    case 10005:
                    case 10008:
                        setAccountEditStatus(true);
                        updateErrorTipView(getString(R.string.login_user_not_exists));
                        break;
                    case 10010:
                        setPasswordEditStatus(true);
                        updateErrorTipView(getString(R.string.login_error_too_many_times));
                        break;
                    case 13002:
                        updateErrorTipView(getString(R.string.login_invalid_request_parameter));
                        break;
                    default:
                        updateErrorTipView(response.getErrstr());
                        break;
                }
            }
        });
    }

    /**
     * When mIsHidden is true it switches to plain text with the crossed-eye icon; otherwise it
     * masks again. The cursor is moved back to the end so it stays after the last character once
     * the text transformation changes.
     */
    private void updatePasswordView() {
        if (!mIsHidden) {
            mPasswordEyeImage.setImageResource(R.drawable.ic_eye_grey);
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            mPasswordEyeImage.setImageResource(R.drawable.ic_eyeno_grey);
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
        mIsHidden = !mIsHidden;
    }

    /**
     * An empty tip hides the view, but the text is still set, so the view holds an empty string.
     */
    private void updateErrorTipView(String tip) {
        if (TextUtils.isEmpty(tip)) {
            mErrorTipText.setVisibility(View.GONE);
        } else {
            mErrorTipText.setVisibility(View.VISIBLE);
        }
        mErrorTipText.setText(tip);
    }

    /**
     * Builds the server picker on first use and shows it if not already showing. The preselected
     * row is the stored serverUrl's index in UrlInfo.HOSTS, or 0 when none matches.
     */
    private void showSelectServerDialog() {
        if (mSelectServerDialog == null) {
            String[] serverItem = new String[]{"EU (Europe)", "CN (China)", "US (United States)", "AU (Australia)", "Test server", "AWS"};
            String serverUrl = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "serverUrl");
            LogUtils.i(TAG, "showSelectServerDialog : " + serverUrl);
            int itemIndex = getServerIndex(serverUrl);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Please select server");
            builder.setSingleChoiceItems(serverItem, itemIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    LogUtils.i(TAG, "ServerIndex : " + which);
                    dismissSelectServerDialog();
                    // A choice restarts only if it maps into UrlInfo.HOSTS and differs from the
                    // current index. Picking the current server, or a row past the end of HOSTS,
                    // just closes the dialog.
                    if (which >= 0 && which < UrlInfo.HOSTS.length) {
                        if (which != itemIndex) {
                            String hostUrl = UrlInfo.HOSTS[which];
                            restartApp(hostUrl);
                        }
                    }
                }
            });

            builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissSelectServerDialog();
                }
            });
            mSelectServerDialog = builder.create();
        }
        if (!mSelectServerDialog.isShowing()) {
            mSelectServerDialog.show();
        }
    }

    /**
     * Clearing the reference means the next showSelectServerDialog rebuilds the dialog, so its
     * preselected row reflects the host saved by restartApp. The reference is kept if the dialog
     * was not showing or the activity is finishing.
     */
    private void dismissSelectServerDialog() {
        if (mSelectServerDialog != null && mSelectServerDialog.isShowing() && !this.isFinishing()) {
            mSelectServerDialog.dismiss();
            mSelectServerDialog = null;
        }
    }

    /**
     * The lookup compares the stored URL with each HOSTS entry. An empty URL or no match both give
     * 0, the first host.
     */
    private int getServerIndex(String serverUrl) {
        if (TextUtils.isEmpty(serverUrl)) {
            return 0;
        }
        for (int i = 0; i < UrlInfo.HOSTS.length; i++) {
            if (TextUtils.equals(serverUrl, UrlInfo.HOSTS[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Switches backend by saving the host and wiping the stored user JSON, the cached device file
     * and the in-memory device list. It also resets the native session to uid 0 with an empty
     * session id before pointing the native layer at the new host. It then relaunches this screen
     * with CLEAR_TOP and finishes the current instance.
     */
    private void restartApp(String hostUrl) {
        SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "serverUrl", hostUrl);
        SharedPreferenceUtil.saveToCache(mContext, "user_info", "user", "");
        SerializUtil.deleteCacheFile(mContext, "deviceList");
        BridgeService.sDevices.clear();
        NativeCaller.SetUserInfo(0, "");
        NativeCaller.SetServerHost(hostUrl, hostUrl);
        Intent intent = new Intent(mContext, ActivityLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ActivityLogin.this.finish();
    }

    private void showAccountDeletedDialog() {
        new RobotDialog(this).builder()
                .setTitle(getString(R.string.login_delete_account_success))
                .setMessage("")
                .setPositiveButton(getString(R.string.ok), null).show();
    }

    /**
     * Saves the dialog's remind checkbox only when the positive button is pressed; closing it any
     * other way leaves the flag unset, so the dialog returns next time.
     */
    private void showCongasPopDialog() {
        CongasPopDialog dialog = new CongasPopDialog(this).builder();
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "congasFlagNotAsk", dialog.getRemindCheckBox());
            }
        });
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    //1，判断手机是否支持指纹相关功能
    public boolean supportFingerprint() {
        // Checks run in order: API 23 or higher, USE_FINGERPRINT permission granted, manager
        // present, hardware detected, secure lock screen set, and at least one fingerprint
        // enrolled. The first failure returns false. As a side effect it assigns
        // mFingerprintManager, which startListening needs.
        if (Build.VERSION.SDK_INT < 23) {
            Log.e(TAG, "supportFingerprint: 您的系统版本过低，不支持指纹功能");
            return false;
        } else {
            KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
            mFingerprintManager = getSystemService(FingerprintManager.class);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (mFingerprintManager == null) {
                Log.e(TAG, "supportFingerprint:  mFingerprintManager == null");
                return false;
            }
            if (!mFingerprintManager.isHardwareDetected()) {
                Log.e(TAG, "supportFingerprint: 您的手机不支持指纹功能");
                return false;
            } else if (!keyguardManager.isKeyguardSecure()) {
                Log.e(TAG, "supportFingerprint:您还未设置锁屏，请先设置锁屏并添加一个指纹");
                return false;
            } else if (!mFingerprintManager.hasEnrolledFingerprints()) {
               Log.e(TAG, "supportFingerprint:您至少需要在系统设置中添加一个指纹");
                return false;
            }
        }
        return true;
    }
    /**
     * Creates an AES/CBC/PKCS7 key under DEFAULT_KEY_NAME, replacing any key that already has that
     * alias. Because user authentication is required, the key can only be used through a
     * CryptoObject that a fingerprint match unlocks.
     */
    @TargetApi(23)
    private void initKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(DEFAULT_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setUserAuthenticationRequired(true)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();
            keyGen.init(keySpec);
            keyGen.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Loads the key from the keyStore that initKey opened, so initKey must run first. It then
     * initialises the cipher for encryption, immediately opens the fingerprint prompt and reveals
     * the fingerprint button.
     */
    @TargetApi(23)
    private void initCipher() {
        try {
            SecretKey key = (SecretKey) keyStore.getKey(DEFAULT_KEY_NAME, null);
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            showFingerPrintDialog();
            mFingerprintBtn.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The dialog is built once and reused, but its cancel handler is set again on each call.
     * Cancelling stops the sensor before resetting the dialog's message and icon, so the resulting
     * cancel error is suppressed.
     */
    private void showFingerPrintDialog() {
        if (mFingerPrintDialog == null) {
            mFingerPrintDialog = new FingerPrintDialog(this).builder();
        }
        mFingerPrintDialog.setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFingerPrintDialog.dismiss();
                stopListening();
                mFingerPrintDialog.setErrorMsg("");
                mFingerPrintDialog.setErrorImage(false);
            }
        }).show();
        startListening(mCipher);
    }

    /**
     * Starts a sensor session bound to the given cipher. mIsSelfCancelled is reset first so that
     * errors from this new session are reported. If the permission check fails it returns
     * silently, leaving any open dialog waiting.
     */
    @TargetApi(23)
    private void startListening(Cipher cipher) {
        mIsSelfCancelled = false;
        mCancellationSignal = new CancellationSignal();
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher),
                mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        if (!mIsSelfCancelled) {
                            Log.i(TAG, "onAuthenticationError: errorCode:" + errorCode + ",errString: " + errString);
                            // Error code 5 only closes the dialog. Every other error shows a toast
                            // with the error text and switches the dialog to its error icon,
                            // without updating the dialog's message.
                            if (errorCode == 5){
                                if (mFingerPrintDialog != null){
                                    mFingerPrintDialog.dismiss();
                                }
                            }else {
                                showFingerError((String) errString);
                                if (mFingerPrintDialog != null){
                                    mFingerPrintDialog.setErrorImage(true);
                                }
                            }
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpStr) {
                        Log.i(TAG, "onAuthenticationHelp: helpString: " + helpStr);
                        showFingerError((String) helpStr);
                        if (mFingerPrintDialog != null){
                            mFingerPrintDialog.setErrorMsg((String) helpStr);
                            mFingerPrintDialog.setErrorImage(true);
                        }
                    }

                    // A match logs in only when both mAccount and the saved password are
                    // non-empty. The dialog is dismissed and reset only in that case, so with no
                    // saved password the dialog stays open after the success toast.
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        Toast.makeText(mActivity, getString(R.string.login_fingerprint_authentication_succeeded), Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "onAuthenticationSucceeded: account: " + mAccount);
                        String password = SharedPreferenceUtil.getFromCache(ActivityLogin.this, "appConfigue", UrlInfo.user_password);
                        if (!TextUtils.isEmpty(mAccount) && !TextUtils.isEmpty(password)){
                            login(mAccount,password);
                            if (mFingerPrintDialog != null){
                                mFingerPrintDialog.dismiss();
                                mFingerPrintDialog.setErrorMsg("");
                                mFingerPrintDialog.setErrorImage(false);
                            }
                        }
                    }

                    // A fingerprint that was read but not recognised marks the dialog and shows a
                    // toast; the session itself goes on, so the user can try again.
                    @Override
                    public void onAuthenticationFailed() {
                        mFingerPrintDialog.setErrorMsg(getString(R.string.login_fingerprint_authentication_failed));
                        mFingerPrintDialog.setErrorImage(true);
                        showFingerError(getString(R.string.login_fingerprint_authentication_failed));
                    }
                }, null);
    }

    private void showReadAgreementDialog(){
        new RobotDialog(this).builder()
                .setTitle(getString(R.string.login_you_must_read_and_accept))
                .setMessage("")
                .setPositiveButton(getString(R.string.global_understood), null).show();
    }

    /**
     * Reuses a single FingerToast, created on first use, so repeated fingerprint messages replace
     * its text instead of creating new toasts.
     */
    private void showFingerError(String errString) {
        if (mFingerToast == null) {
            mFingerToast = new FingerToast(this);
        }
        mFingerToast.setText(errString);
        mFingerToast.show();
    }

    /**
     * Only acts when a session is active. Clearing the signal makes repeated calls, such as from
     * the cancel button and then onDestroy, harmless no-ops.
     */
    @TargetApi(23)
    private void stopListening() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
            mIsSelfCancelled = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Back sends the user to the home screen instead of finishing, so this activity stays in its
     * task.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Cancels the timer, stops any fingerprint session and dismisses the dialog before calling
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
        stopListening();
        if (mFingerPrintDialog != null){
            mFingerPrintDialog.dismiss();
            mFingerPrintDialog = null;
        }
        super.onDestroy();
    }
}
