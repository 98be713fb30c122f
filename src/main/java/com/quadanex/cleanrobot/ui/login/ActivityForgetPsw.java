/*
 * Drives the password-recovery screen: the user enters an email, requests a verification code, and
 * moves on to the reset verification screen. Text watchers and focus listeners keep each field's
 * icon, its border and the shared error tip in step with what was typed. updateButtonView enables
 * Next only for an address that passes both CheckUtil email checks. A code request goes through
 * getSmsCode, which validates the address, and then getAuthCode, which hands it to the native
 * layer and starts the countdown on the get-code label. Replies arrive in NetJsonMessage, and a
 * nonzero result becomes on-screen feedback posted to the UI thread.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.CheckUtil;
import com.quadanex.cleanrobot.utils.LanguageUtil;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.TimeCountUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity忘记密码
 */
public class ActivityForgetPsw extends BaseActivity {

    private static final String TAG = "ActivityForgetPsw";

    private RelativeLayout mAccountEditLayout;
    private RelativeLayout mGetCodeLayout;
    private EditText mAccountEditText;
    private EditText mCodeEditText;
    private ImageView mAccountImage;
    private ImageView mCodeImage;
    private TextView mGetCodeTextView;
    private Button mNextButton;
    private TextView mErrorTipTextView;

    /**
     * Countdown bound to the get-code label; it is created in initViews, started after each code
     * request is sent, and cancelled and dropped in onDestroy.
     */
    private TimeCountUtil mTimeCount;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_forget_psw);
        setTitleName(getString(R.string.login_recover_password));
        mAccountEditLayout = findView(R.id.forget_password_account_layout);
        mGetCodeLayout = findView(R.id.forget_password_get_code_layout);
        mAccountEditText = findView(R.id.forget_password_account_edit);
        mCodeEditText = findView(R.id.forget_password_code_edit);
        mAccountImage = findView(R.id.forget_password_account_image);
        mCodeImage = findView(R.id.forget_password_code_image);
        mGetCodeTextView = findView(R.id.forget_password_get_code);
        mNextButton = findView(R.id.forget_psw_button);
        mErrorTipTextView = findView(R.id.forget_psw_error_tip);
        // Built with 300000 (1000*60*5) and 1000; the null check keeps an existing counter rather
        // than replacing it.
        if (mTimeCount == null) {
            mTimeCount = new TimeCountUtil(mGetCodeTextView, 1000*60*5, 1000);
        }
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Prefills the account with the name the caller passed under UrlInfo.user_account and puts
        // the cursor at its end; without a name the field is emptied.
        String userName = intent.getStringExtra(UrlInfo.user_account);
        if (!TextUtils.isEmpty(userName)) {
            mAccountEditText.setText(userName);
            mAccountEditText.setSelection(userName.length());
        } else {
            mAccountEditText.setText("");
        }
        // Sets Next's enabled state for the prefilled text, so a valid passed-in address enables
        // it at once.
        updateButtonView();
    }

    @Override
    protected void setListeners() {
        mGetCodeTextView.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mAccountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Any edit clears the tip and the red styling and then rechecks Next, so an old error
            // never stays on changed text.
            @Override
            public void afterTextChanged(Editable editable) {
                updateErrorTipView("");
                setAccountEditStatus(false);
                updateButtonView();
            }
        });
        mCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Editing the code gets the same reset as the account field, but Next still depends
            // only on the account.
            @Override
            public void afterTextChanged(Editable editable) {
                updateErrorTipView("");
                setCodeEditStatus(false);
                updateButtonView();
            }
        });
        mAccountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus shows the neutral focused style. Losing focus validates the
                // trimmed address with both CheckUtil checks and, on failure, turns the field red
                // and shows the invalid-email tip.
                if (b) {
                    setAccountEditStatus(false);
                } else {
                    String emailString = mAccountEditText.getText().toString().trim();
                    boolean emailCorrect = CheckUtil.isEmail(emailString) && CheckUtil.isCorrectEmail(emailString);
                    setAccountEditStatus(!emailCorrect);
                    if (!emailCorrect) {
                        updateErrorTipView(getString(R.string.login_invalid_email));
                    }
                }
            }
        });
        mCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    setCodeEditStatus(false);
                } else {
                    String emailString = mCodeEditText.getText().toString().trim();
                    // The code only needs at least 6 characters after trimming; e.g. "12345 "
                    // trims to 5 characters and is flagged, while any 6-character string passes.
                    boolean emailCorrect = !TextUtils.isEmpty(emailString) && emailString.length() >= 6;
                    setCodeEditStatus(!emailCorrect);
                    if (!emailCorrect) {
                        updateErrorTipView(getString(R.string.login_code_length));
                    }
                }
            }
        });
    }

    /**
     * Picks one of three looks: red when isError is true, otherwise blue if the field has focus at
     * call time, else grey. Callers pass false to clear an error, so the look they get depends on
     * focus at that moment.
     */
    private void setAccountEditStatus(boolean isError) {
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
     * Same three-state styling as setAccountEditStatus, applied to the code field's icon and
     * layout.
     */
    private void setCodeEditStatus(boolean isError) {
        if (isError) {
            mCodeImage.setImageResource(R.drawable.ic_sec_red);
            mGetCodeLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mCodeEditText.hasFocus()) {
                mCodeImage.setImageResource(R.drawable.ic_sec_blue);
                mGetCodeLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_focused));
            } else {
                mCodeImage.setImageResource(R.drawable.ic_sec_grey);
                mGetCodeLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forget_password_get_code:
                getSmsCode();
                break;

            // Next opens the verification screen when the account is not empty, then requests a
            // code for the same address through the same validation as the get-code link.
            case R.id.forget_psw_button:
                goToNext();
                getSmsCode();
                break;
        }
    }

    @Override
    public void NetJsonMessage(int msgid, String jsonMessage) {
        super.NetJsonMessage(msgid, jsonMessage);
        // Runs after the base handler; a null mResponse leaves nothing to act on, and a zero
        // result needs no feedback here.
        if (mResponse == null) {
            return;
        }
        if (mResponse.getResult() != 0) {
            showErrorMessage();
        }
    }

    /**
     * 显示错误信息
     */
    private void showErrorMessage() {
        // The result is read before posting, so the Runnable uses the value current when the reply
        // arrived. Only 10017 is handled: it marks the code field red and shows the
        // login_send_code_one_minute text, while other nonzero results show nothing.
        final int result = mResponse.getResult();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == 10017) {
                    setCodeEditStatus(true);
                    updateErrorTipView(getString(R.string.login_send_code_one_minute));
                }
            }
        });
    }

    /**
     * 跳转下一步
     */
    private void goToNext() {
        String email = mAccountEditText.getText().toString().trim();
        String code = mCodeEditText.getText().toString().trim();
        // Only a non-empty trimmed address is needed to open the reset flow; its format is not
        // checked here, though Next is enabled only for valid addresses.
        if (!TextUtils.isEmpty(email)) {
            ActivityVerification.startReset(this, email);
        }
    }

    /**
     * 获取验证码
     */
    private void getSmsCode() {
        // An empty address gets the not-null tip. A non-empty address must pass
        // CheckUtil.isCorrectEmail before getAuthCode runs with type 6; otherwise the field turns
        // red with the correct-email tip.
        String email = mAccountEditText.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            setAccountEditStatus(true);
            updateErrorTipView(getString(R.string.login_account_not_null));
        } else {
            if (CheckUtil.isCorrectEmail(email)) {
                getAuthCode(6, email);
            } else {
                setAccountEditStatus(true);
                updateErrorTipView(getString(R.string.login_input_correct_email));
            }
        }
    }

    /**
     * 获取验证码
     *
     * @param type  6: 用户忘记密码
     * @param email 邮箱
     */
    private void getAuthCode(int type, String email) {
        // Offline, only a toast is shown, with no request and no countdown. Online, the arguments
        // go in the order email, type as text, UrlInfo.factoryID, language type as text, e.g.
        // [address, "6", factory id, language] for recovery, and are sent as native call 2007.
        if (NativeCaller.NetConnctStatus()) {
            List<String> list = new ArrayList<String>();
            list.add(email);
            list.add(type + "");
            list.add(UrlInfo.factoryID);
            list.add(LanguageUtil.getLanguageType() + "");
            NativeCallerImpl.getInstance().invokeNative(this, 2007, list);
            // The countdown starts and the tip clears as soon as the request is issued, before any
            // reply; a 10017 reply later shows an error again through NetJsonMessage.
            mTimeCount.start();
            updateErrorTipView("");
        } else {
            RobotToast.getInstance().show(getString(R.string.please_check_net));
        }
    }

    private void updateButtonView() {
        // Next is disabled first and re-enabled only when the trimmed account passes both isEmail
        // and isCorrectEmail, so an empty field leaves it disabled.
        mNextButton.setEnabled(false);
        String email = mAccountEditText.getText().toString().trim();
        boolean email_correct = CheckUtil.isEmail(email) && CheckUtil.isCorrectEmail(email);
        if (!email_correct) return;
        mNextButton.setEnabled(true);
    }

    /**
     * 提示信息
     *
     * @param text 要显示的错误信息
     */
    private void updateErrorTipView(String text) {
        // Every call is logged. Empty text hides the tip as GONE, so it takes no space, and the
        // text is still set, so the view never keeps an old message.
        LogUtils.e(TAG, "updateErrorTipText : " + text);
        if (TextUtils.isEmpty(text)) {
            mErrorTipTextView.setVisibility(View.GONE);
        } else {
            mErrorTipTextView.setVisibility(View.VISIBLE);
        }
        mErrorTipTextView.setText(text);
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown and drops the reference before the base teardown runs.
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
        super.onDestroy();
    }
}
