/*
 * Lets the user replace the account email. The screen shows the stored current address, asks the
 * server for a verification code, then sends the current address, the new address and the code in
 * one request. onClick routes clicks to getCode or SaveModifyEmail, and both hand parameters to
 * NativeCallerImpl under service 2041. The reply comes back through NetMessage, where mIsGetCode,
 * set just before each request, decides how it is handled. Text and focus listeners check each
 * field and drive the red, blue or grey styling through four status helpers and one shared tip
 * line.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.utils.CheckUtil;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.TimeCountUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.ArrayList;

public class ModifyEmailFragment extends BaseFragment {
    private ImageView mBackImage;
    private TextView mTitleText;
    private TextView mSaveText;

    private EditText mCurrentEditText;
    private EditText mCodeEditText;
    private TextView mGetCodeText;
    private EditText mNewEmailEditText;
    private EditText mNewConfirmEmailEditText;
    private TextView mErrorTipText;

    private ImageView mCurrentImage;
    private ImageView mCodeImage;
    private ImageView mEmailNewImage;
    private ImageView mEmailNewConfirmImage;

    private RelativeLayout mEmailCurrentLayout;
    private RelativeLayout mEmailCodeLayout;
    private RelativeLayout mEmailNewLayout;
    private RelativeLayout mEmailNewConfLayout;

    /**
     * Countdown bound to the get-code button. It is created in onCreateView, started only after a
     * code request is sent, and cancelled and cleared in onDestroy.
     */
    private TimeCountUtil mTimeCount;
    /**
     * Starts true, so any 2041 reply before the first save attempt is read as a code reply; getCode sets it
     * true and SaveModifyEmail sets it false just before each request.
     */
    private boolean mIsGetCode = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before setListeners, because the listeners are attached to the fields
        // that initView looks up.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_modify_email, container, false);
        initView(v);
        setListeners();
        if (mTimeCount != null) {
            mTimeCount.cancel();
        }
        // 60 * 5 * 1000 = 300000 ms, which is 5 minutes, ticking every 1000 ms. A recreated view
        // gets a new timer bound to its own button, and any earlier timer is cancelled.
        mTimeCount = new TimeCountUtil(mGetCodeText, 60 * 5 * 1000, 1000);
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                // popBackStackImmediate returns false when the back stack has nothing to pop, so a
                // fragment shown on its own closes its whole activity instead.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.modify_email_save_text:
                SaveModifyEmail();
                break;
            case R.id.modify_email_get_code:
                getCode();
                break;
        }
    }

    @Override
    public void NetMessage(int nServiceId, int nRet, String msgInfo, byte[] msgData, int nLen) {
        // mResponse is not declared here, so it is inherited; a null value means there is no
        // parsed reply to act on, and the method returns.
        super.NetMessage(nServiceId, nRet, msgInfo, msgData, nLen);
        if (mResponse == null) {
            return;
        }
        switch (nServiceId) {
            case 2041:
                // The result is copied into a final local so the Runnable can read it once it runs
                // on the UI thread.
                final int modifyResult = mResponse.getResult();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Requests for a code and saves both use service 2041, so this flag tells
                        // which one this reply answers; a successful save leads to the login screen,
                        // and a reply to a code request only shows its error, if any.
                        if (!mIsGetCode) {
                            if (modifyResult != 0) {
                                showErrorMessage(modifyResult);
                            } else {
                                RobotToast.getInstance().show(mContext.getString(R.string.set_success));
                                // The cached "user_info" entries are cleared before the login
                                // screen opens. FLAG_ACTIVITY_CLEAR_TOP makes Android finish any
                                // activities above an existing login instance in the task.
                                SharedPreferenceUtil.clearShareCache(getActivity(), "user_info");
                                Intent intent = new Intent(getActivity(), ActivityLogin.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        } else if (modifyResult != 0) {
                            showErrorMessage(modifyResult);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }


    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mSaveText = view.findViewById(R.id.modify_email_save_text);

        mCurrentEditText = view.findViewById(R.id.modify_email_current_edit);
        mCodeEditText = view.findViewById(R.id.modify_email_current_code_edit);
        mGetCodeText = view.findViewById(R.id.modify_email_get_code);
        mNewEmailEditText = view.findViewById(R.id.modify_email_edit_new);
        mNewConfirmEmailEditText = view.findViewById(R.id.modify_email_edit_new_confirm);
        mErrorTipText = view.findViewById(R.id.modify_email_error_tip);
        mCurrentImage = view.findViewById(R.id.modify_email_current_image);
        mCodeImage = view.findViewById(R.id.modify_email_code_image);
        mEmailNewImage = view.findViewById(R.id.modify_email_image_new);
        mEmailNewConfirmImage = view.findViewById(R.id.modify_email_image_new_confirm);
        mEmailCurrentLayout = view.findViewById(R.id.modify_email_current_layout);
        mEmailCodeLayout = view.findViewById(R.id.modify_email_get_code_layout);
        mEmailNewLayout=view.findViewById(R.id.modify_email_new_layout);
        mEmailNewConfLayout=view.findViewById(R.id.modify_email_new_conf_layout);
        // The title is set here rather than in the layout, so this screen reuses the shared title
        // bar views.
        mTitleText.setText(mContext.getString(R.string.setting_sail_mail));

        // The current address is prefilled from the "appConfigue" cache under the account key. An
        // empty or missing value leaves the field blank for the user to type.
        String currentEmail = SharedPreferenceUtil.getFromCache(mActivity, "appConfigue", UrlInfo.user_account);
        if (!TextUtils.isEmpty(currentEmail)) {
            mCurrentEditText.setText(currentEmail);
            if (currentEmail.length() <= 10) {
                mCurrentEditText.setSelection(currentEmail.length());
            }
        }
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mSaveText.setOnClickListener(this);
        mGetCodeText.setOnClickListener(this);

        mCurrentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the current address resets all four fields to non-error styling.
                // This clears red marks left by a failed save as well as by this field.
                updateErrorTipView("");
                setEmailEditStatus(false);
                setCodeEditStatus(false);
                setEmailNewEditStatus(false);
                setEmailNewConformEditStatus(false);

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
                // Editing the code resets only the code field, because no check involving the code
                // marks other fields red.
                updateErrorTipView("");
                setCodeEditStatus(false);

            }
        });
        mCurrentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus repaints every field without error. The status helpers read
                // hasFocus, so this field turns blue and the others turn grey.
                if (hasFocus) {
                    setEmailEditStatus(false);
                    setCodeEditStatus(false);
                    setEmailNewEditStatus(false);
                    setEmailNewConformEditStatus(false);
                } else {
                    String userName = mCurrentEditText.getText().toString().trim();
                    // The variable is true when the address passes both CheckUtil checks. The
                    // field is marked red, and the tip shown, only when either check fails.
                    boolean invalidUserName = CheckUtil.isEmail(userName) && CheckUtil.isCorrectEmail(userName);
                    setEmailEditStatus(!invalidUserName);
                    if (!invalidUserName) {
                        updateErrorTipView(getString(R.string.login_invalid_email));
                    }
                }
            }
        });
        mCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setCodeEditStatus(false);
                } else {
                    String code = mCodeEditText.getText().toString().trim();
                    // The code is rejected when it is empty or shorter than 6 characters, for
                    // example "12345" (length 5), which shows the length tip. "123456" passes, and
                    // no upper length is checked.
                    boolean invalidCode = TextUtils.isEmpty(code) || code.length() < 6;
                    setCodeEditStatus(invalidCode);
                    if (invalidCode) {
                        updateErrorTipView(getString(R.string.login_code_length));
                    }
                }
            }
        });

        mNewEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The new and confirm fields reset each other, because a mismatch on save marks
                // both red and either edit may resolve it.
                updateErrorTipView("");
                setEmailNewEditStatus(false);
                setEmailNewConformEditStatus(false);
            }
        });
        mNewConfirmEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateErrorTipView("");
                setEmailNewEditStatus(false);
                setEmailNewConformEditStatus(false);

            }
        });

        // Same rule as the current-address focus check, applied to the new address alone.
        mNewEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    setEmailNewEditStatus(false);

                }else {
                    String userName = mNewEmailEditText.getText().toString().trim();
                    boolean invalidUserName = CheckUtil.isEmail(userName) && CheckUtil.isCorrectEmail(userName);
                    setEmailNewEditStatus(!invalidUserName);
                    if (!invalidUserName) {
                        updateErrorTipView(getString(R.string.login_invalid_email));
                    }
                }
            }
        });
        // Each confirm field is checked for format only when it loses focus. Whether the two new
        // addresses match is checked only in SaveModifyEmail.
        mNewConfirmEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    setEmailNewConformEditStatus(false);

                }else{
                    String userName = mNewConfirmEmailEditText.getText().toString().trim();
                    boolean invalidUserName = CheckUtil.isEmail(userName) && CheckUtil.isCorrectEmail(userName);
                    setEmailNewConformEditStatus(!invalidUserName);
                    if (!invalidUserName) {
                        updateErrorTipView(getString(R.string.login_invalid_email));
                    }
                }
            }
        });


    }

    /**
     * Three styles are possible: red icon and error border when error is true, blue and focused
     * border when the field has focus, and grey with the plain border otherwise. The three helpers
     * below follow the same rule for their own field.
     */
    private void setEmailEditStatus(boolean error) {
        if (error) {
            mCurrentImage.setImageResource(R.drawable.ic_mail_red);
            mEmailCurrentLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mCurrentEditText.hasFocus()) {
                mCurrentImage.setImageResource(R.drawable.ic_mail_blue);
                mEmailCurrentLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_focused));
            } else {
                mCurrentImage.setImageResource(R.drawable.ic_mail_grey);
                mEmailCurrentLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner));
            }
        }
    }

    private void setCodeEditStatus(boolean error) {
        if (error) {
            mCodeImage.setImageResource(R.drawable.ic_sec_red);
            mEmailCodeLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mCodeEditText.hasFocus()) {
                mCodeImage.setImageResource(R.drawable.ic_sec_blue);
                mEmailCodeLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_focused));

            } else {
                mCodeImage.setImageResource(R.drawable.ic_sec_grey);
                mEmailCodeLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner));
            }
        }
    }
    private void setEmailNewEditStatus(boolean error){
        if (error){
            mEmailNewImage.setImageResource(R.drawable.ic_mail_red);
            mEmailNewLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        }else {
            if (mNewEmailEditText.hasFocus()) {
                mEmailNewImage.setImageResource(R.drawable.ic_mail_blue);
                mEmailNewLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_focused));

            } else {
                mEmailNewImage.setImageResource(R.drawable.ic_mail_grey);
                mEmailNewLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner));

            }
        }

    }
    private void setEmailNewConformEditStatus(boolean error){
        if (error){
            mEmailNewConfirmImage.setImageResource(R.drawable.ic_mail_red);
            mEmailNewConfLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        }else {
            if (mNewConfirmEmailEditText.hasFocus()) {
                mEmailNewConfirmImage.setImageResource(R.drawable.ic_mail_blue);
                mEmailNewConfLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_focused));

            } else {
                mEmailNewConfirmImage.setImageResource(R.drawable.ic_mail_grey);
                mEmailNewConfLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner));

            }
        }

    }


    /**
     * A null or empty tip hides the line, and any other text shows it. The text is set in both
     * cases, so a hidden tip holds the empty string.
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
     * The switch is posted to the UI thread, so the method can be called from any thread. Result
     * codes not listed fall to the default branch, which hides the tip, so those failures show no
     * message.
     */
    private void showErrorMessage(final int result) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (result) {
                    case 10008:  // 用户邮箱未注册
                        updateErrorTipView(getResources().getString(R.string.login_user_not_exists));
                        break;
                    case 10017:  // 1分钟内已经发送过验证码(防止重复获取)
                        // Only this case also marks the code field red, as the tip refers to the
                        // code request itself.
                        setCodeEditStatus(true);
                        updateErrorTipView(getString(R.string.login_send_code_one_minute));
                        break;
                    case 10011:  // 验证码错误
                        updateErrorTipView(getResources().getString(R.string.login_error_code_input_again));
                        break;
                    case 10012:  // 验证码不存在
                        updateErrorTipView(getResources().getString(R.string.login_error_code_not_exist));
                        break;
                    case 10010:  // 验证码错误超过最大限制
                        updateErrorTipView(getResources().getString(R.string.login_error_too_many_times));
                        break;
                    case 10004:  // 用户已经存在
                        updateErrorTipView(getString(R.string.login_user_already_exists));
                        break;
                    default:
                        updateErrorTipView("");
                        break;
                }
            }
        });
    }

    /**
     * The flag is set before validation, so even a rejected attempt leaves later 2041 replies
     * treated as code replies until the next save.
     */
    private void getCode() {
        mIsGetCode = true;
        String userName = mCurrentEditText.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            setEmailEditStatus(true);
            updateErrorTipView(getString(R.string.login_account_not_null));
        } else {
            boolean isEmail = true;
            // Only isCorrectEmail is used here, while the save path and focus checks also require
            // isEmail. An address accepted here can therefore still be rejected on save.
            if (CheckUtil.isCorrectEmail(userName)) {
                getAuthCode(isEmail, userName);
            } else {
                setEmailEditStatus(true);
                updateErrorTipView(getString(R.string.login_input_correct_email));
            }
        }
    }

    private void SaveModifyEmail(){
        // The flag is cleared before any check, so a save that stops on a validation error still
        // makes the next 2041 reply count as a save reply.
        mIsGetCode=false;
        boolean isCurrentEmail=false;
        String currentEmail=mCurrentEditText.getText().toString().trim();
        // The checks run in order: current address, new address, confirmation, then equality. The
        // first failure marks its field, shows one tip and returns, so only one problem is
        // reported per click.
        isCurrentEmail=CheckUtil.isEmail(currentEmail)&&CheckUtil.isCorrectEmail(currentEmail);
        if (!isCurrentEmail){
            setEmailEditStatus(true);
            updateErrorTipView(getString(R.string.login_invalid_email));
            return;
        }

        boolean isNewEmail=false;
        String newEmail=mNewEmailEditText.getText().toString().trim();
        isNewEmail=CheckUtil.isEmail(newEmail)&&CheckUtil.isCorrectEmail(newEmail);
        if (!isNewEmail){
            setEmailNewEditStatus(true);
            updateErrorTipView(getString(R.string.login_invalid_email));
            return;
        }

        boolean isNewConfirmEmail=false;
        String newConfirmEmail=mNewConfirmEmailEditText.getText().toString().trim();
        isNewConfirmEmail=CheckUtil.isEmail(newConfirmEmail)&&CheckUtil.isCorrectEmail(newConfirmEmail);
        if (!isNewConfirmEmail){
            setEmailNewConformEditStatus(true);
            updateErrorTipView(getString(R.string.login_invalid_email));
            return;
        }
        if (! TextUtils.equals(mNewEmailEditText.getText().toString().trim(),
                mNewConfirmEmailEditText.getText().toString().trim())) {
            setEmailNewEditStatus(true);
            setEmailNewConformEditStatus(true);
            updateErrorTipView(mContext.getString(R.string.setting_sail_mail_new_repeat_inconsistent));
            return;
        }

        modifyEmailOrPhone();

    }

    /**
     * Four strings are appended in a fixed order: "true", the current address, the new address and
     * the code, all trimmed. The confirm field is read for the new address, which the equality
     * check has just made equal to the new field.
     */
    private void modifyEmailOrPhone() {
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        // Written as a literal, this first slot matches the text that getAuthCode builds from its
        // isEmail argument.
        params.add("true");
        params.add(mCurrentEditText.getText().toString().trim());
        params.add(mNewConfirmEmailEditText.getText().toString().trim());
        params.add(mCodeEditText.getText().toString().trim());
        NativeCallerImpl.getInstance().invokeNative(getActivity(), 2041, params);
    }

    private void getAuthCode(boolean isEmail, String account) {
        Log.i("ModifyEmail", "getAuthCode: ---->>>isEmail: " + isEmail + " ,userName: " + account);
        // Same service id and slot layout as a save. The slots that a save fills with the new
        // address and the code are sent as empty strings.
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + isEmail);
        params.add(account);
        params.add("");
        params.add("");
        NativeCallerImpl.getInstance().invokeNative(getActivity(), 2041, params);
        // The countdown starts as soon as the request is sent, before any reply, and the tip is
        // cleared whether or not the server later reports an error.
        mTimeCount.start();
        updateErrorTipView("");
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled and cleared before super.onDestroy, so it does not keep ticking
        // against the button of a destroyed view.
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
        super.onDestroy();
    }
}
