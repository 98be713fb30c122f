/*
 * Collects a new password twice for an account and verification code taken from the launching
 * intent, and sends them as native request 2006. Text watchers and focus listeners keep each
 * field's icon and border in an error, focused or idle look. They show a length tip when a field
 * loses focus holding fewer than six trimmed characters, and they enable the reset button only
 * when both fields reach that length. A click checks that the two fields match before the request
 * is built, and replies reach NetMessage once onResume has registered the activity with
 * BridgeService. Failure codes become tips, while success clears the stored user info and returns
 * to the login screen.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Context;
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
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.ArrayList;

/**
 * 描述：重置密码
 */
public class ActivityReset extends BaseActivity {


    /**
     * The wrapper layouts' backgrounds show each field's state, and the ImageViews beside them
     * carry the matching icon; the setters below always change both together.
     */
    private RelativeLayout mPasswordEditLayout;
    private RelativeLayout mPasswordConfEditLayout;
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmationEditText;
    private ImageView mPasswordImage;
    private ImageView mPasswordConfirmationImage;
    private ImageView mShowPasswordImage;
    private TextView mErrorTipTextView;
    private Button mResetButton;


    /**
     * Intent extra keys shared by start and initViews. A launch that omits them leaves mNumber and
     * mCode null, and those nulls are still appended to the request list.
     */
    private static final String ARG_ACCOUNT = "number";
    private static final String ARG_CODE = "code";
    private String mNumber, mCode;

    /**
     * True while both fields mask their text. setPasswordView flips it after swapping the
     * transformation on both fields, so the two fields always share one visibility.
     */
    private boolean mIsHidden = true;//是否隐藏密码


    /**
     * 描述：启动Reset页面
     */
    public static void start(Context context, String number ,String code) {
        Intent intent = new Intent(context, ActivityReset.class);
        intent.putExtra(ARG_ACCOUNT, number);
        intent.putExtra(ARG_CODE, code);
        context.startActivity(intent);
    }


    @Override
    protected void initViews() {
        setContentView(R.layout.activity_reset_psw);
        setTitleName(getString(R.string.login_modify_psw));
        mPasswordEditLayout = (RelativeLayout) findView(R.id.reset_password_account_layout);
        mPasswordConfEditLayout = (RelativeLayout) findView(R.id.reset_password_confirmation_layout);
        mPasswordEditText = (EditText) findView(R.id.reset_password_edit);
        mPasswordConfirmationEditText = (EditText) findView(R.id.reset_password_confirmation_edit);
        mPasswordImage = (ImageView) findView(R.id.reset_password_image);
        mPasswordConfirmationImage = (ImageView) findView(R.id.reset_password_confirmation_image);
        mShowPasswordImage = (ImageView) findView(R.id.reset_password_image_eye);
        mErrorTipTextView = (TextView) findView(R.id.reset_psw_error);
        mResetButton = (Button) findView(R.id.reset_password_completed_button);
        mNumber = getIntent().getStringExtra(ARG_ACCOUNT);
        mCode = getIntent().getStringExtra(ARG_CODE);
        // Both fields start masked to match the initial true of mIsHidden.
        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasswordConfirmationEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected void setListeners() {
        mShowPasswordImage.setOnClickListener(this);
        mResetButton.setOnClickListener(this);
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the tip and returns the field to its focused or idle look, so a
                // length or mismatch error disappears as soon as the user types. The button state
                // is then recomputed from both fields.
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
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setPasswordEditStatus(false);
                } else {
                    // Checked only on leaving the field, so a focused field is never flagged. For
                    // example, " ab123 " trims to five characters and fails, turning the field red
                    // and showing the length tip.
                    boolean isShowError = mPasswordEditText.getText().toString().trim().length() < 6;
                    setPasswordEditStatus(isShowError);
                    if (isShowError)
                        updateErrorTipView(getString(R.string.login_psw_length));
                }
            }
        });
        mPasswordConfirmationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setPasswordConfirmationEditStatus(false);
                } else {
                    // Same rule for the confirmation field. Both fields write the same tip, so the
                    // later failure replaces the earlier one.
                    boolean isShowError = mPasswordConfirmationEditText.getText().toString().trim().length() < 6;
                    setPasswordConfirmationEditStatus(isShowError);
                    if (isShowError)
                        updateErrorTipView(getString(R.string.login_psw_length));
                }
            }
        });
    }

    /**
     * 描述：设置密码输入框状态
     */
    private void setPasswordEditStatus(boolean isErrorShow) {
        // The error look wins over focus. Otherwise the look follows whether the field holds focus
        // at call time, so a call from the focus-lost branch gives the grey idle look.
        if (isErrorShow) {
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
     * 描述：设置密码确认输入框状态
     */
    private void setPasswordConfirmationEditStatus(boolean isErrorShow) {
        // Mirrors setPasswordEditStatus for the confirmation field, with its own layout and icon.
        if (isErrorShow) {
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
     * 描述：更新按钮View
     */
    private void updateButtonView() {
        // Disabled first so every early return leaves the button off; it is enabled only when both
        // trimmed values have at least six characters. Whether the two values match is checked
        // later, in resetPassword.
        mResetButton.setEnabled(false);
        String password = mPasswordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password))
            return;
        if (password.length() < 6)
            return;
        String confirmedPassword = mPasswordConfirmationEditText.getText().toString().trim();
        if (TextUtils.isEmpty(confirmedPassword))
            return;
        if (confirmedPassword.length() < 6)
            return;
        mResetButton.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the BridgeService message target, so the reply to the request
        // sent in resetPassword reaches NetMessage.
        BridgeService.setMessageCallbackInterface(this);
        // Places the cursor after any existing text each time the page comes back to the front.
        mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_password_completed_button:
                resetPassword();
                break;
            case R.id.reset_password_image_eye:
                setPasswordView();
                break;
        }
    }

    /**
     * 描述：重置密码
     */
    private void resetPassword() {
        String password = mPasswordEditText.getText().toString().trim();
        String cPassword = mPasswordConfirmationEditText.getText().toString().trim();
        // The comparison uses trimmed text, so "secret1 " and "secret1" count as equal, and the
        // trimmed value is what gets sent.
        if (!TextUtils.equals(password, cPassword)) {
            updateErrorTipView(getString(R.string.login_password_inconsistency));
            return;
        }
        // Values are appended to the list from getListParams in the order account, code, password,
        // factory id.
        ArrayList<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(mNumber);
        list.add(mCode);
        list.add(password);
        list.add(UrlInfo.factoryID);
        LogUtils.i(TAG,"resetPassword mNumber : "+mNumber);
        // The reply arrives later in NetMessage, whose success branch checks for the same id 2006.
        NativeCallerImpl.getInstance().invokeNative(this, 2006, list);
    }

    /**
     * 描述：设置密码是否显示
     */
    private void setPasswordView() {
        // 改变可见性
        if (!mIsHidden) {
            mShowPasswordImage.setImageResource(R.drawable.ic_eye_grey);
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mPasswordConfirmationEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            mShowPasswordImage.setImageResource(R.drawable.ic_eyeno_grey);
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mPasswordConfirmationEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        //光标移动到文字最后
        mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
        mPasswordConfirmationEditText.setSelection(mPasswordConfirmationEditText.getText().toString().length());
        // Flipped last so the branch above tests the state from before this click. The first click
        // therefore reveals both fields and shows the ic_eyeno_grey icon.
        mIsHidden = !mIsHidden;
    }

    @Override
    public void NetMessage(int message, final int result, String commond, byte[] response, int arg1) {
        super.NetMessage(message, result, commond, response, arg1);
        // mResponse is read after the base handler has run; a null value ends handling without any
        // tip.
        if(mResponse == null) return;
        if (mResponse.getResult() != 0) {
            LogUtils.i(TAG,"result != 0 mResponse.getErrstr() = "+mResponse.getErrstr());
            // Failure codes are mapped to tips on the handler's thread. Any unlisted code shows
            // the error text returned with the response.
            final Response reply = mResponse;
            NativeCallerImpl.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    switch (reply.getResult()){
                        case 10008:
                            updateErrorTipView(getResources().getString(R.string.login_user_not_exists));
                            break;
                        case 10010:
                            updateErrorTipView(getResources().getString(R.string.login_error_too_many_times));
                            break;
                        case 10011:
                            updateErrorTipView(getResources().getString(R.string.login_error_code_input_again));
                            break;
                        case 10012:
                            updateErrorTipView(getResources().getString(R.string.login_error_code_not_exist));
                            break;
                        default:
                            updateErrorTipView(reply.getErrstr());
                            break;
                    }

                }
            });
            return;
        }

        // Only a successful reply to the reset request goes on; success for any other message id
        // is ignored here.
        if (message == 2006) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RobotToast.getInstance().show(getString(R.string.login_reset_psw_success));
                    // Clears the cached "user_info" preferences and the native user info, then
                    // opens ActivityLogin with FLAG_ACTIVITY_CLEAR_TOP, so an existing login
                    // instance in the task is kept and the activities above it are finished.
                    SharedPreferenceUtil.clearShareCache(ActivityReset.this, "user_info");
                    NativeCaller.SetUserInfo(0, "");
                    Intent intent = new Intent(ActivityReset.this, ActivityLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * 描述：更新遇到的错误
     */
    private void updateErrorTipView(String message) {
        LogUtils.e(TAG, "updateErrorTipView : " + message);
        // An empty or null message hides the tip. The text is set either way, so hiding also
        // blanks it. Every call, including clears, is logged.
        if (TextUtils.isEmpty(message))
            mErrorTipTextView.setVisibility(View.GONE);
        else
            mErrorTipTextView.setVisibility(View.VISIBLE);
        mErrorTipTextView.setText(message);
    }
}
