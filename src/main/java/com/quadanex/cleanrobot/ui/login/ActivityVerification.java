/*
 * Shows the account from the launching intent and watches an edit text whose length drives six
 * TextView boxes, highlighting the box where the next character goes. When six characters are
 * entered, the page type set by startRegister or startReset decides the next step: either native
 * registration request 2011 is sent with the stored password, or ActivityReset opens with the
 * account and code. The get-code link checks that the account is an email and sends request 2007.
 * Replies reach NetJsonMessage. A non-zero result there becomes a tip, and a successful 2011 reply
 * shows a toast and closes the page.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.CheckUtil;
import com.quadanex.cleanrobot.utils.LanguageUtil;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 描述：验证码
 */
public class ActivityVerification extends BaseActivity {

    private TextView mAccountText, mErrorTipText, mGetText;
    /**
     * Six boxes, indexed 0 to 5, that display the code. setCodeEditStatus enables them and selects
     * the one whose index equals the entered length.
     */
    private TextView mCode[];
    private EditText mCodeEditText;

    /**
     * Page types carried in the ARG_TYPE extra; initViews falls back to TYPE_REGISTER when the
     * extra is absent.
     */
    public static final int TYPE_REGISTER = 0;//注册页面
    private static final int TYPE_FORGET_PSW = 1;//忘记密码页面

    private static final String ARG_TYPE = "type";
    private static final String ARG_ACCOUNT = "account";
    private static final String ARG_PSW = "psw";

    private int pageType;

    /**
     * code mirrors the edit text, and each listener refreshes it before use. psw is read only for
     * the register page and stays null otherwise.
     */
    private String account, psw, code;
    private InputMethodManager mInputMethodManager;
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Seconds left before another code may be requested. countdown sets it to 60 and lowers it
     * once per second.
     */
    private int mCount = 60;

    /**
     * 描述：启动注册验证码页面
     */
    public static void startRegister(Context context, String account, @Nullable String psw) {
        Intent intent = new Intent(context, ActivityVerification.class);
        intent.putExtra(ARG_TYPE, TYPE_REGISTER);
        intent.putExtra(ARG_ACCOUNT, account);
        // psw may be null here; register still appends it to its request list.
        intent.putExtra(ARG_PSW, psw);
        context.startActivity(intent);
    }

    /**
     * 描述：启动重置密码验证码页面
     */
    public static void startReset(Context context, String account) {
        Intent intent = new Intent(context, ActivityVerification.class);
        intent.putExtra(ARG_TYPE, TYPE_FORGET_PSW);
        intent.putExtra(ARG_ACCOUNT, account);
        context.startActivity(intent);
    }


    @Override
    protected void initViews() {
        setContentView(R.layout.activity_verification);
        Intent intent = getIntent();
        pageType = intent.getIntExtra(ARG_TYPE, TYPE_REGISTER);
        if (pageType == TYPE_REGISTER) {
            setTitleName(getString(R.string.register_verification_code));
        } else {
            setTitleName(getString(R.string.login_verification_code));
        }
        mAccountText = (TextView) findView(R.id.verification_account);
        mCodeEditText = (EditText) findView(R.id.verification_code_edit);
        code = mCodeEditText.getText().toString();
        mErrorTipText = (TextView) findView(R.id.verification_error_tip);
        mGetText = (TextView) findView(R.id.verification_get_code);
        mCode = new TextView[6];
        mCode[0] = (TextView) findView(R.id.verification_code_1);
        mCode[1] = (TextView) findView(R.id.verification_code_2);
        mCode[2] = (TextView) findView(R.id.verification_code_3);
        mCode[3] = (TextView) findView(R.id.verification_code_4);
        mCode[4] = (TextView) findView(R.id.verification_code_5);
        mCode[5] = (TextView) findView(R.id.verification_code_6);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Requests the soft keyboard at once, so code entry can start without a tap.
        mInputMethodManager.showSoftInput(mCodeEditText, InputMethodManager.SHOW_FORCED);
        account = intent.getStringExtra(ARG_ACCOUNT);
        mAccountText.setText(account);
        if (pageType == TYPE_REGISTER)
            psw = intent.getStringExtra(ARG_PSW);
    }

    @Override
    protected void setListeners() {
        mGetText.setOnClickListener(this);
        mCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                code = mCodeEditText.getText().toString();
                // When focus is lost the index is -1, so every box stays enabled but none is
                // selected. When focus is gained, the box after the last character is selected:
                // with "12" entered, box 2 (the third) is highlighted.
                setCodeEditStatus(true, hasFocus ? code.length() : -1);
                if (hasFocus)//光标移动到文字最后
                    mCodeEditText.setSelection(code.length());

            }
        });
        mCodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code = mCodeEditText.getText().toString();
                setCodeEditStatus(true, code.length());
                mCodeEditText.setSelection(code.length());
            }
        });
        mCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                code = s.toString();
                updateErrorTipView("");
                // Reaching six characters submits at once, with no button. Every change that ends
                // at length six submits again, and shorter text only moves the highlight.
                if (s.length() == 6) {
                    //进行下一步
                    if (pageType == TYPE_REGISTER) {
                        register(account, psw, code);
                    } else
                        ActivityReset.start(mActivity, account, code);
                } else setCodeEditStatus(true, code.length());
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verification_get_code:
                getSmsCode();
                break;
            default:
                break;
        }
    }

    @Override
    public void NetJsonMessage(int message, String response) {
        super.NetJsonMessage(message, response);
        if (mResponse == null) return;
        if (mResponse.getResult() != 0) {
            // showErrorMessage turns failure codes into tips; successful replies are handled per
            // request id below.
            showErrorMessage();
            return;
        }
        switch (message) {
            case 2003:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case 2011:
                // A successful registration shows a toast and closes this page.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RobotToast.getInstance().show(getString(R.string.login_register_success));
                        finish();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 描述：重发验证码倒计时
     */
    private void countdown() {
        // Resets to 60 before scheduling, so the label reads (60), then (59) after the first
        // one-second delay. After sixty ticks the count reaches 0, the task cancels itself, and
        // the link is re-enabled with its plain label.
        mCount = 60;
        mGetText.setEnabled(false);
        mGetText.setText(getString(R.string.login_get_code) + "(" + mCount + ")");
        mTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks fire on the timer's thread, so the count and label updates are posted to
                // mHandler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCount--;
                        if (mCount == 0) {
                            mTask.cancel();
                            mCount = 60;
                            mGetText.setEnabled(true);
                            mGetText.setText(R.string.login_get_code);
                        } else {
                            mGetText.setText(getString(R.string.login_get_code) + "(" + mCount + ")");
                        }
                    }
                });

            }
        };
        mTimer.scheduleAtFixedRate(mTask, 1000, 1000);
    }

    /**
     * 描述：展示错误信息
     */
    private void showErrorMessage() {
        // The result is read on the calling thread and captured, so the posted runnable uses this
        // reply's value. The boxes are disabled for every code, but codes not listed leave the tip
        // unchanged.
        final int result = mResponse.getResult();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCodeEditStatus(false, code.length());
                switch (result) {
                    case 10004:
                        updateErrorTipView(getString(R.string.login_user_already_exists));
                        break;
                    case 10017:
                        updateErrorTipView(getString(R.string.login_send_code_one_minute));
                        break;
                    case 13002:
                        updateErrorTipView(getString(R.string.login_invalid_request_parameter));
                        break;
                    case 10011:
                        updateErrorTipView(getString(R.string.login_error_code_input_again));
                        break;
                    case 10012:
                        updateErrorTipView(getString(R.string.login_error_code_not_exist));
                        break;
                }
            }
        });
    }

    /**
     * 描述：获取验证码
     */
    private void getSmsCode() {
        // Takes the account from the displayed text, which initViews filled from the intent. A
        // code is requested with type 2 only when CheckUtil accepts the account as an email.
        String account = mAccountText.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            updateErrorTipView(getString(R.string.login_account_not_null));
            return;
        }
        if (CheckUtil.isCorrectEmail(account)) {
            getAuthCode(2, account);
        } else {
            updateErrorTipView(getString(R.string.login_input_correct_email));
        }
    }

    /**
     * 描述：注册
     */
    private void register(String account, String psw, String code) {
        // Values are appended in the order account, password, code, factory id and language type
        // as text; the reply returns as message 2011.
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(account);
        list.add(psw);
        list.add(code);
        list.add(UrlInfo.factoryID);
        list.add(LanguageUtil.getLanguageType() + "");
        NativeCallerImpl.getInstance().invokeNative(this, 2011, list);
    }

    /**
     * 描述：获取验证码
     */
    private void getAuthCode(int type, String number) {
        // Without a connection only a toast is shown. Otherwise request 2007 is sent and any
        // earlier tip is cleared.
        if (NativeCaller.NetConnctStatus()) {
            List<String> list = new ArrayList<>();
            list.add(number);
            list.add(type + "");
            list.add(UrlInfo.factoryID);
            list.add(LanguageUtil.getLanguageType() + "");
            NativeCallerImpl.getInstance().invokeNative(this, 2007, list);
            updateErrorTipView("");
        } else {
            RobotToast.getInstance().show(getString(R.string.please_check_net));
        }
    }

    /**
     * 描述：设置验证码输入框状态
     */
    private void setCodeEditStatus(boolean focusEnabled, int index) {
        // All six boxes share the enabled flag. Selection changes only when enabling, so disabling
        // keeps the previous highlight.
        for (int i = 0; i < 6; i++) {
            mCode[i].setEnabled(focusEnabled);
        }
        if (focusEnabled)
            for (int i = 0; i < 6; i++) {
                mCode[i].setSelected(i == index ? true : false);
            }
    }

    /**
     * 描述：更新遇到的错误
     */
    private void updateErrorTipView(String message) {
        // An empty or null message hides the tip. The text is set either way, so hiding also
        // blanks it.
        if (TextUtils.isEmpty(message))
            mErrorTipText.setVisibility(View.GONE);
        else
            mErrorTipText.setVisibility(View.VISIBLE);
        mErrorTipText.setText(message);
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer when one exists before the base teardown, so no scheduled tick runs
        // after the activity is destroyed.
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }
}
