/*
 * Drives a change-password screen: three masked fields for the current, new and repeated new
 * password are checked locally, then sent as a native request with sequence 2005, and the reply
 * comes back through NetMessage. The focus listeners, text listeners, the save check and the reply
 * handler all share one error tip line and three per-field status setters, which pick a red, blue
 * or grey look. A success reply clears the cached user info and opens the login screen, while an
 * old-password error marks the first field red. Trimmed input shorter than 6 characters is
 * rejected before anything is sent.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.login.ActivityForgetPsw;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.ArrayList;

/*
 *@Description:修改密码
 */

public class ModifyPasswordFragment extends BaseFragment {

    /**
     * The icon, outer layout and edit text of each field form a group that one status setter
     * restyles together; mErrorTipText is the single message line shared by all three fields.
     */
    private ImageView mBackImage;
    private ImageView mSaveImage;
    private TextView mTitleText;
    private ImageView mPasswordImage;
    private ImageView mNewPasswordImage;
    private ImageView mNewConfirmPasswordImage;
    private EditText mPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mNewConfirmPasswordEditText;
    private TextView mErrorTipText;
    private TextView mForgetPasswordText;
    private RelativeLayout mCurrentLayout;
    private RelativeLayout mNewLayout;
    private RelativeLayout mNewConfLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_modify_password, container, false);
        // initView must run before setListeners, since the listeners are attached to the widgets
        // it looks up and the status setters read those same fields.
        initView(view);
        setListeners();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                //点击返回
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.modify_password_save_image:
                //点击保存到后台
                SaveModifyPassword();
                break;
            case R.id.modify_password_forget:
                //前往忘记密码界面
                Intent intent_forget_psw = new Intent(mContext, ActivityForgetPsw.class);
                // The account cached under appConfigue is passed on only when it is non-empty, so
                // the forget-password screen gets no extra when none is stored.
                String user_account = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", UrlInfo.user_account);
                if (!TextUtils.isEmpty(user_account)) {
                    intent_forget_psw.putExtra(UrlInfo.user_account, user_account);
                }
                startActivity(intent_forget_psw);
                break;
            default:
                break;
        }
    }

    /**
     * @Description: 后台请求回调
     */
    @Override
    public void NetMessage(int seq, int result, String msg, byte[] buffer, int request) {
        super.NetMessage(seq, result, msg, buffer, request);
        // Returns early when mResponse is null after the base handling, so a reply without a
        // parsed response has no effect here.
        if (mResponse == null) return;
        switch (seq) {
            // 2005 matches the sequence passed to invokeNative in SaveModifyPassword, which ties
            // this case to the change request.
            case 2005:
                // The result is read before posting and captured as a final local so the Runnable
                // can use it.
                final int modifyResult = mResponse.getResult();
                // The toast, preference and view changes are posted to the UI thread because
                // Android widgets must only be changed there; results other than 0 and 10003 have
                // no visible effect.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        /***返回错误码
                         *  0 操作成功
                         *  10003 旧密码错误
                         */
                        if (modifyResult == 0) {
                            //后台修改密码成功,清除用户信息
                            RobotToast.getInstance().show(mContext.getString(R.string.login_update_psw_success));
                            // Clearing the user_info cache before opening login means the old
                            // session data is gone when the user signs in again with the new
                            // password.
                            SharedPreferenceUtil.clearShareCache(getActivity(), "user_info");
                            //跳转登录界面重新登录
                            Intent intent_login = new Intent(getActivity(), ActivityLogin.class);
                            // FLAG_ACTIVITY_CLEAR_TOP brings an existing login activity forward
                            // and closes the activities above it in the task, rather than stacking
                            // a second login screen.
                            intent_login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent_login);
                        } else if (modifyResult == 10003) {
                            //旧密码错误，提示用户
                            setPasswordEditStatus(true);
                            updateErrorTipView(mContext.getString(R.string.login_original_psw_error));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * @Description:初始化控件
     */
    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mSaveImage = view.findViewById(R.id.modify_password_save_image);
        mPasswordImage = view.findViewById(R.id.modify_password_image_current);
        mNewPasswordImage = view.findViewById(R.id.modify_password_image_new);
        mNewConfirmPasswordImage = view.findViewById(R.id.modify_password_image_new_confirm);
        mPasswordEditText = view.findViewById(R.id.modify_password_edit_current);
        mNewPasswordEditText = view.findViewById(R.id.modify_password_edit_new);
        mNewConfirmPasswordEditText = view.findViewById(R.id.modify_password_edit_new_confirm);
        mErrorTipText = view.findViewById(R.id.modify_password_error_tip);
        mForgetPasswordText = view.findViewById(R.id.modify_password_forget);
        mCurrentLayout = view.findViewById(R.id.modify_password_rl_current);
        mNewLayout = view.findViewById(R.id.modify_password_rl_new);
        mNewConfLayout = view.findViewById(R.id.modify_password_rl_new_conf);
        mTitleText.setText(mContext.getString(R.string.login_modify_psw));
        // Masking is set in code on all three fields, so the typed characters are shown as dots
        // whatever the layout declares.
        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mNewPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mNewConfirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * @Description:设置控件的点击监听以及输入监听
     */
    private void setListeners() {
        // All three clickable views route to this fragment's onClick, which dispatches on the view
        // id.
        mBackImage.setOnClickListener(this);
        mSaveImage.setOnClickListener(this);
        mForgetPasswordText.setOnClickListener(this);
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //当前密码输入状态
                updateErrorTipView("");
                // With the tip hidden just above, passing false drops any red state, and the
                // setter then picks blue because the field being typed in still has focus.
                setPasswordEditStatus(false);
            }
        });
        mNewPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //当前密码输入状态
                updateErrorTipView("");
                // Both new-password fields are reset because a mismatch flags both of them red, so
                // editing either one clears the pair; the field without focus goes back to grey.
                setNewPasswordEditStatus(false);
                setNewConfirmPasswordEditStatus(false);
            }
        });
        mNewConfirmPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //当前密码输入状态
                updateErrorTipView("");
                // This is the same reset as for the new-password field, so fixing a mismatch from
                // either side clears both red states.
                setNewPasswordEditStatus(false);
                setNewConfirmPasswordEditStatus(false);
            }
        });
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //正在输入,输入框为白色背景，关闭错误提示
                    setPasswordEditStatus(false);
                } else {
                    //非正在输入，查询输入长度，做出相应的提示
                    boolean shouldShowError = mPasswordEditText.getText().toString().trim().length() < 6;
                    setPasswordEditStatus(shouldShowError);
                    if (shouldShowError) {
                        updateErrorTipView(mContext.getString(R.string.login_psw_length));
                    }
                }
            }
        });
        mNewPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //正在输入,输入框为白色背景，关闭错误提示
                    setNewPasswordEditStatus(false);
                } else {
                    //非正在输入，查询输入长度，做出相应的提示
                    boolean shouldShowError = mNewPasswordEditText.getText().toString().trim().length() < 6;
                    setNewPasswordEditStatus(shouldShowError);
                    if (shouldShowError) {
                        updateErrorTipView(mContext.getString(R.string.login_psw_length));
                    }
                }
            }
        });
        mNewConfirmPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //正在输入,输入框为白色背景，关闭错误提示
                    setNewConfirmPasswordEditStatus(false);
                } else {
                    //非正在输入，查询输入长度，做出相应的提示
                    boolean shouldShowError = mNewConfirmPasswordEditText.getText().toString().trim().length() < 6;
                    setNewConfirmPasswordEditStatus(shouldShowError);
                    if (shouldShowError) {
                        updateErrorTipView(mContext.getString(R.string.login_psw_length));
                    }
                }
            }
        });
    }

    /**
     * @Description:设置当前密码输入框的背景和图标的显示
     */
    private void setPasswordEditStatus(boolean isError) {
        // Error wins over focus, so a red state shows even while the field is focused; without an
        // error, focus picks blue and an idle field gets grey.
        if (isError) {
            mPasswordImage.setImageResource(R.drawable.ic_pass_red);
            mCurrentLayout.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else if (mPasswordEditText.hasFocus()) {
            mPasswordImage.setImageResource(R.drawable.ic_pass_blue);
            mCurrentLayout.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner_focused));
        } else {
            mPasswordImage.setImageResource(R.drawable.ic_pass_grey);
            mCurrentLayout.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner));
        }
    }

    /**
     * @Description:设置新密码输入框的背景和图标的显示
     */
    private void setNewPasswordEditStatus(boolean isError) {
        // Same three-way choice for the new-password field: red on error, else blue when focused,
        // else grey.
        if (isError) {
            mNewPasswordImage.setImageResource(R.drawable.ic_pass_red);
            mNewLayout.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else if (mNewPasswordEditText.hasFocus()) {
            mNewPasswordImage.setImageResource(R.drawable.ic_pass_blue);
            mNewLayout.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner_focused));
        } else {
            mNewPasswordImage.setImageResource(R.drawable.ic_pass_grey);
            mNewLayout.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner));
        }
    }

    /**
     * @Description:设置新密码确认输入框的背景和图标的显示
     */
    private void setNewConfirmPasswordEditStatus(boolean isError) {
        // Same three-way choice for the confirmation field, reading its own focus state.
        if (isError) {
            mNewConfirmPasswordImage.setImageResource(R.drawable.ic_pass_red);
            mNewConfLayout.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else if (mNewConfirmPasswordEditText.hasFocus()) {
            mNewConfirmPasswordImage.setImageResource(R.drawable.ic_pass_blue);
            mNewConfLayout.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner_focused));
        } else {
            mNewConfirmPasswordImage.setImageResource(R.drawable.ic_pass_grey);
            mNewConfLayout.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner));
        }
    }

    /**
     * @Description:更新输入错误时的提示信息
     */
    private void updateErrorTipView(String message) {
        // TextUtils.isEmpty treats null and "" alike, so either one hides the tip; the text is set
        // in both cases, and the last caller's message replaces any earlier one.
        if (TextUtils.isEmpty(message)) {
            mErrorTipText.setVisibility(View.GONE);
        } else {
            mErrorTipText.setVisibility(View.VISIBLE);
        }
        mErrorTipText.setText(message);
    }

    /**
     * 点击保存到后台
     */
    private void SaveModifyPassword() {
        // The checks stop at the first failure in field order, so only one message shows: with a
        // current password of 5 characters, the new fields are not examined at all.
        if (mPasswordEditText.getText().toString().trim().length() < 6) {
            setPasswordEditStatus(true);
            updateErrorTipView(mContext.getString(R.string.login_psw_length));
        } else if (mNewPasswordEditText.getText().toString().trim().length() < 6) {
            setNewPasswordEditStatus(true);
            updateErrorTipView(mContext.getString(R.string.login_psw_length));
        } else if (mNewConfirmPasswordEditText.getText().toString().trim().length() < 6) {
            setNewConfirmPasswordEditStatus(true);
            updateErrorTipView(mContext.getString(R.string.login_psw_length));
        } else if (!TextUtils.equals(mNewPasswordEditText.getText().toString().trim(),
                mNewConfirmPasswordEditText.getText().toString().trim())) {
            // Both lengths passed, so the texts differ in content; for example abc123 against
            // abc124 marks both new fields red and shows the mismatch tip.
            setNewPasswordEditStatus(true);
            setNewConfirmPasswordEditStatus(true);
            updateErrorTipView(mContext.getString(R.string.login_new_psw_error));
        } else {
            // The parameters go in the order current password, then new password; the confirmation
            // text is sent, and it equals the new one after the equality check above.
            ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
            params.add(mPasswordEditText.getText().toString().trim());
            params.add(mNewConfirmPasswordEditText.getText().toString().trim());
            // 2005 is the sequence that NetMessage switches on when the reply arrives.
            NativeCallerImpl.getInstance().invokeNative(getActivity(), 2005, params);
        }
    }
}
