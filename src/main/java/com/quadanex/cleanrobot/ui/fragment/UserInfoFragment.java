/*
 * Shows the signed-in user's account screen, with the account text read from the "appConfigue"
 * cache, rows that open the email and password fragments through mActivity.startFragment, and a
 * row that asks before deleting the account. Confirming the dialog shows a loading dialog and
 * calls NativeCaller.UserDeleteAccount. The reply comes back later through NetMessage as command
 * 2040. A zero result clears the native and cached user data and moves to ActivityLogin, while a
 * nonzero result shows a network toast. Back pops this fragment's back stack, or finishes the
 * activity when there is nothing to pop.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

public class UserInfoFragment extends BaseFragment {
    private static final String TAG = "UserInfoFragment";

    private ImageView mBackImage;
    private TextView mTitleText, mAccountText;
    private RelativeLayout mChangePassword, mDeleteAccountLayout, mChangeEmail;
    private FragmentManager mFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getChildFragmentManager();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);
        initView(view);
        // Must run after initView, because it uses the view fields that initView fills.
        setListeners();
        return view;
    }


    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mAccountText = (TextView) view.findViewById(R.id.user_info_account_text);
        mChangePassword = (RelativeLayout) view.findViewById(R.id.user_info_rl_change_password);
        mDeleteAccountLayout = (RelativeLayout) view.findViewById(R.id.user_info_delete_account_layout);
        mChangeEmail = (RelativeLayout) view.findViewById(R.id.user_info_rl_change_email);
        mTitleText.setText(mContext.getString(R.string.profile_user_information));
        mAccountText.setText(SharedPreferenceUtil.getFromCache(mContext, "appConfigue", UrlInfo.user_account));
    }


    private void setListeners() {
        // All four views send their clicks to onClick below, which picks the action by view id.
        mBackImage.setOnClickListener(this);
        mChangePassword.setOnClickListener(this);
        mDeleteAccountLayout.setOnClickListener(this);
        mChangeEmail.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // popBackStackImmediate returns false when the back stack is empty, so the hosting
                // activity is finished instead.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.user_info_delete_account_layout:
                showDeleteAccountDialog();
                break;
            case R.id.user_info_rl_change_email:
                ModifyEmailFragment modifyEmail = new ModifyEmailFragment();
                mActivity.startFragment(this,modifyEmail);
                break;
            case R.id.user_info_rl_change_password:
                ModifyPasswordFragment modifyPassword = new ModifyPasswordFragment();
                mActivity.startFragment(this, modifyPassword);
                break;
            default:
                break;
        }
    }


    @Override
    public void NetMessage(int cmd, int requestId, String status, byte[] buffer, int length) {
        super.NetMessage(cmd, requestId, status, buffer, length);
        // Returns early when mResponse is null, so the cmd branches below can read its result.
        if (mResponse == null) {
            return;
        }
        switch (cmd) {
            case 2040:  //用户删除账号
                // Dismissed on both outcomes, so the spinner shown before the delete request never
                // stays up.
                dismissLoadingDialog();
                if (mResponse.getResult() == 0) {
                    startLoginActivity();
                } else {
                    // The toast is posted to the UI thread, because it touches views and this
                    // callback is not assumed to run on the main thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RobotToast.getInstance().show(mContext.getString(R.string.please_check_net));
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除账号提示弹框
     */
    private void showDeleteAccountDialog() {
        new RobotDialog(mActivity)
                .builder()
                .setTitle(mContext.getString(R.string.login_delete_account_title_new))
                .setMessage(mContext.getString(R.string.login_delete_account_tip))
                .setPositiveButton(mContext.getString(R.string.login_delete_account_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimeOutLoadingDialog();
                        // Nothing is returned here; the outcome arrives as command 2040 in
                        // NetMessage.
                        NativeCaller.UserDeleteAccount("");
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();

    }

    private void startLoginActivity() {
        // Resets the native device list and user info and clears the "user_info" preferences, so
        // the login screen does not start with the deleted account's data.
        NativeCaller.ClearupDeviceInfo();
        NativeCaller.SetUserInfo(0, "");
        SharedPreferenceUtil.clearShareCache(mContext, "user_info");
        Intent intent = new Intent(mContext, ActivityLogin.class);
        intent.putExtra("UserDeleteAccount", 0x0001);
        // If ActivityLogin is already at the top of the task, that instance receives the intent
        // instead of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mActivity.startActivity(intent);
        // Finishing the current activity stops Back from returning to screens of the deleted
        // account.
        mActivity.finish();
    }

}
