/*
 * Runs the sign-up screen: an email account field, a password field and a confirmation field, each
 * with state-based styling, plus one inline error line. Text watchers and focus listeners restyle
 * each field and decide whether the register button is enabled. register() checks the two
 * passwords, then sends the account with fixed parameters through the native caller under code
 * 2010. The reply arrives in NetMessage, where a non-zero result becomes an error message and a
 * successful reply of message type 2003 opens the verification screen with the saved account and
 * password, then closes this one.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.CheckUtil;
import com.quadanex.cleanrobot.utils.LanguageUtil;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 【注册页面】
 */
public class ActivityRegister extends BaseActivity {

    private static final String TAG = "ActivityRegister";

    /**
     * A single error line shared by every field and by server replies, so whichever call to
     * updateErrorTipView runs last decides what is shown.
     */
    private TextView mErrorTipTextView;
    private Button mRegisterButton;
    private TextView mLoginTextView;
    private ImageView mPswShowImageView;

    private ImageView mHelpImage;
    private RelativeLayout mAccountEditLayout;
    private RelativeLayout mPasswordEditLayout;
    private RelativeLayout mPasswordConfEditLayout;
    private EditText mAccountEditText;
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmationEditText;
    private ImageView mAccountImage;
    private ImageView mPasswordImage;
    private ImageView mPasswordConfirmationImage;

    private TextView mReadTextView;

    @Override
    protected void initViews() {
        LogUtils.i(TAG, "initViews");
        // The layout must be set before any findView call below, or the lookups have no views to
        // find.
        setContentView(R.layout.activity_register);
        setTitleName(getString(R.string.login_register));

        mHelpImage = (ImageView) findView(R.id.register_help_image);

        mAccountEditLayout = (RelativeLayout) findView(R.id.register_account_layout);
        mPasswordEditLayout = (RelativeLayout) findView(R.id.register_password_layout);
        mPasswordConfEditLayout = (RelativeLayout) findView(R.id.register_password_confirmation_layout);

        mAccountEditText = (EditText) findView(R.id.register_account_edit);
        mPasswordEditText = (EditText) findView(R.id.register_password_edit);
        mPasswordConfirmationEditText = (EditText) findView(R.id.register_password_confirmation_edit);

        mAccountImage = (ImageView) findView(R.id.register_account_image);
        mPasswordImage = (ImageView) findView(R.id.register_password_image);
        mPasswordConfirmationImage = (ImageView) findView(R.id.register_password_confirmation_image);

        mRegisterButton = (Button) findView(R.id.register_psw_btn);
        mPswShowImageView = (ImageView) findView(R.id.register_password_image_eye);
        mErrorTipTextView = (TextView) findView(R.id.register_error_tip);
        mLoginTextView = (TextView) findView(R.id.register_tv_login);
        mReadTextView = (TextView) findView(R.id.register_read_protocol);

        // Both password fields start masked, which matches mIsHidden starting as true; if one
        // changes, the other must change too or the eye toggle inverts.
        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasswordConfirmationEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves the cursor to the end of any text already in the fields, so typing on return
        // appends rather than inserting at the start.
        mAccountEditText.setSelection(mAccountEditText.getText().toString().length());
        mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
        // Gives the password field the same typeface as the account field so the two read alike.
        mPasswordEditText.setTypeface(mAccountEditText.getTypeface());
    }

    @Override
    protected void setListeners() {
        mHelpImage.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);
        mPswShowImageView.setOnClickListener(this);
        mLoginTextView.setOnClickListener(this);
        mReadTextView.setOnClickListener(this);

        mAccountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Any edit clears the error line, drops this field's red styling back to focused or
            // plain, and re-checks the button, so errors persist only until the user types again.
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

        mPasswordConfirmationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateErrorTipView("");
                setPasswordConfirmationEditStatus(false);
                updateButtonView();
            }
        });
        mAccountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus only removes error styling; validation waits until focus leaves
                // the field.
                if (hasFocus) {
                    setAccountEditStatus(false);
                } else {
                    String account = mAccountEditText.getText().toString().trim();
                    // The account must pass both email checks; failing either marks the field red
                    // and shows the invalid-email tip.
                    boolean isUsername = CheckUtil.isEmail(account) && CheckUtil.isCorrectEmail(account);
                    setAccountEditStatus(!isUsername);
                    if (!isUsername) {
                        updateErrorTipView(getString(R.string.login_invalid_email));
                    }
                }
            }
        });
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setPasswordEditStatus(false);
                } else {
                    String psw = mPasswordEditText.getText().toString().trim();
                    // Despite its name, this flag is true when the password is too short: after
                    // trimming, "abc12" (5 characters) is an error and "abc123" (6) passes.
                    boolean isPWStrength = psw.length() < 6;
                    setPasswordEditStatus(isPWStrength);
                    if (isPWStrength) {
                        updateErrorTipView(getString(R.string.login_psw_length));
                    }
                }
            }
        });
        mPasswordConfirmationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setPasswordConfirmationEditStatus(false);
                } else {
                    String psw = mPasswordConfirmationEditText.getText().toString().trim();
                    // Same six-character rule as the password field, applied on its own; whether
                    // the two fields match is only checked in register().
                    boolean isPWStrength = psw.length() < 6;
                    setPasswordConfirmationEditStatus(isPWStrength);
                    if (isPWStrength) {
                        updateErrorTipView(getString(R.string.login_psw_length));
                    }
                }
            }
        });
    }

    /**
     * 设置账号输入框状态
     *
     * @param isError true 表示输入错误，false表示正常状态
     */
    private void setAccountEditStatus(boolean isError) {
        // Three looks in order of priority: red when isError is set, blue when the field has focus
        // at the moment of the call, otherwise grey.
        if (isError) {
            mAccountImage.setImageResource(R.drawable.ic_mail_red);
            mAccountEditLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mAccountEditText.hasFocus()) {
                mAccountImage.setImageResource(R.drawable.ic_mail_blue);
                mAccountEditLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_focused));
            } else {
                mAccountImage.setImageResource(R.drawable.ic_mail_grey);
                mAccountEditLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner));
            }
        }
    }

    /**
     * Same three-state styling as the account field, using the password icons.
     */
    private void setPasswordEditStatus(boolean isError) {
        if (isError) {
            mPasswordImage.setImageResource(R.drawable.ic_pass_red);
            mPasswordEditLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mPasswordEditText.hasFocus()) {
                mPasswordImage.setImageResource(R.drawable.ic_pass_blue);
                mPasswordEditLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_focused));
            } else {
                mPasswordImage.setImageResource(R.drawable.ic_pass_grey);
                mPasswordEditLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner));
            }
        }
    }

    /**
     * Same three-state styling, applied to the confirmation field's icon and layout.
     */
    private void setPasswordConfirmationEditStatus(boolean isError) {
        if (isError) {
            mPasswordConfirmationImage.setImageResource(R.drawable.ic_pass_red);
            mPasswordConfEditLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mPasswordConfirmationEditText.hasFocus()) {
                mPasswordConfirmationImage.setImageResource(R.drawable.ic_pass_blue);
                mPasswordConfEditLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_focused));
            } else {
                mPasswordConfirmationImage.setImageResource(R.drawable.ic_pass_grey);
                mPasswordConfEditLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner));
            }
        }
    }

    /**
     * 事件监听
     *
     * @param v 点击的view
     */
    @Override
    public void onClick(View v) {
        // Dispatches clicks for the five views registered in setListeners; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.register_help_image:
                startActivity(new Intent(mContext, ActivityHelp.class));
                break;
            case R.id.register_password_image_eye:
                updatePswView();
                break;
            case R.id.register_psw_btn:
                register();
                break;
            // Going to login finishes this screen, so back does not return here; the help and
            // protocol screens keep it on the stack.
            case R.id.register_tv_login:
                startActivity(new Intent(ActivityRegister.this, ActivityLogin.class));
                finish();
                break;
            case R.id.register_read_protocol:
                startActivity(new Intent(ActivityRegister.this, ActivityProtocol.class));
                break;
            default:
                break;
        }
    }

    /**
     * Written by register() and read later by NetMessage, so a reply always uses the account and
     * password from the most recent register tap, not the current field contents.
     */
    private String account; // 临时保存
    private String psw; // 临时保存

    private void register() {
        // Values are trimmed before use, so "  abc123 " is checked and sent as "abc123".
        account = mAccountEditText.getText().toString().trim();
        psw = mPasswordEditText.getText().toString().trim();
        String confirmPsw = mPasswordConfirmationEditText.getText().toString().trim();

        // TextUtils.equals compares the trimmed strings; "secret1" against "secret2" marks both
        // password fields red and stops before any length or network check.
        if (!TextUtils.equals(psw, confirmPsw)) {
            setPasswordEditStatus(true);
            setPasswordConfirmationEditStatus(true);
            updateErrorTipView(getString(R.string.login_password_inconsistency));
            return;
        }

        // This length failure uses a toast rather than the inline error line, unlike the
        // focus-loss check.
        if (psw.length() < 6) {
            RobotToast.getInstance().show(getString(R.string.login_psw_length));
            return;
        }

        // 请求注册验证码
        if (NativeCaller.NetConnctStatus()) {
            // Parameters go in a fixed order: account, the literal "2", the factory id, then the
            // language type as a string.
            List<String> lists = new ArrayList<>();
            lists.add(account);
            lists.add("2");
            lists.add(UrlInfo.factoryID);
            lists.add("" + LanguageUtil.getLanguageType());
            NativeCallerImpl.getInstance().invokeNative(this, 2010, lists);
            // The error line is cleared once the request is sent; the outcome is reported later
            // through NetMessage.
            updateErrorTipView("");
        } else {
            RobotToast.getInstance().show(getString(R.string.please_check_net));
        }

    }

    /**
     * True while the password fields are masked; flipped at the end of every updatePswView call.
     */
    private boolean mIsHidden = true;

    /**
     * Switches both password fields together between masked and plain text, and swaps the single
     * eye icon to match.
     */
    private void updatePswView() {
        if (!mIsHidden) { // 当前明文显示，切换为隐藏
            mPswShowImageView.setImageResource(R.drawable.ic_eye_grey);
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mPasswordConfirmationEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            mPswShowImageView.setImageResource(R.drawable.ic_eyeno_grey);
            // HideReturnsTransformationMethod shows the characters as typed, so this branch
            // reveals the passwords.
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mPasswordConfirmationEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Puts each cursor back at the end of its text after the display mode changes, so typing
        // continues where it left off.
        mPasswordConfirmationEditText.setSelection(mPasswordConfirmationEditText.getText().toString().length());
        mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
        mIsHidden = !mIsHidden;
    }

    @Override
    public void NetMessage(int msgType, int A_failtype, String A_failstr, byte[] A_message, int len) {
        // The base handler runs first; mResponse is only read after it returns.
        super.NetMessage(msgType, A_failtype, A_failstr, A_message, len);

        if (mResponse == null) {
            return;
        }

        // Any non-zero result is treated as a failure whatever the message type, and handling
        // stops there.
        if (mResponse.getResult() != 0) {
            LogUtils.i(TAG, "mResponse.Result : " + mResponse.getResult() + " mResponse.getErrstr() : " + mResponse.getErrstr());
            showErrorMessage();
            return;
        }

        // Only a successful reply of this message type moves on; successful replies of other types
        // are ignored here.
        if (msgType == 2003) {
            // Starting the next screen and finishing this one are posted to the UI thread, as are
            // the error updates, whichever thread delivers the message.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityVerification.startRegister(mActivity, account, psw);
                    finish();
                }
            });
        }
    }

    /**
     * 错误提示
     *
     * @param error 错误
     */
    private void updateErrorTipView(String error) {
        // Null or empty hides the line; any other text is logged and shown.
        if (TextUtils.isEmpty(error)) {
            mErrorTipTextView.setVisibility(View.GONE);
        } else {
            LogUtils.e(TAG, "updateErrorTipView : " + error);
            mErrorTipTextView.setVisibility(View.VISIBLE);
        }
        // The text is set in both branches, so hiding also clears any old message.
        mErrorTipTextView.setText(error);
    }

    /**
     * 更新【注册】按钮状态
     */
    private void updateButtonView() {

        // Disabled first so that each early return below leaves it disabled.
        mRegisterButton.setEnabled(false);

        String account = mAccountEditText.getText().toString().trim();
        // Uses the same two email checks as the account field's focus listener.
        boolean isUsername = CheckUtil.isEmail(account) && CheckUtil.isCorrectEmail(account);
        if (!isUsername) { // 账号不可用
            return;
        }

        String psw = mPasswordEditText.getText().toString().trim();
        // Enabled only for a valid email plus a password of at least six trimmed characters; the
        // confirmation field is not consulted here, so a mismatch is caught only when register()
        // runs.
        if (!TextUtils.isEmpty(psw) && psw.length() >= 6) {
            mRegisterButton.setEnabled(true);
        }
    }

    /**
     * 失败：更新错误信息
     */
    private void showErrorMessage() {
        final Response response = mResponse;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The response is captured before posting, so a later reply replacing mResponse
                // does not change what is shown here.
                switch (response.getResult()) {
                    case 10004: // 账号名已存在
                        // Only this case also marks a field red; the other codes change the error
                        // line alone.
                        setAccountEditStatus(true);
                        updateErrorTipView(getString(R.string.login_user_already_exists));
                        break;
                    case 10017: // 验证码发送过于频繁
                        updateErrorTipView(getString(R.string.login_send_code_one_minute));
                        break;
                    case 13002: // 请求参数错误
                        updateErrorTipView(getString(R.string.login_invalid_request_parameter));
                        break;
                    // Unlisted result codes show the error text returned with the response.
                    default:
                        updateErrorTipView(response.getErrstr());
                        break;
                }
            }
        });
    }
}
