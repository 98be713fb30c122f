/*
 * Shows the technical-support screen: tapping the phone text opens the dialer with a number from
 * resources, tapping the email text opens a contact web page, and back pops the stack or closes
 * the activity. On Android M and later the phone tap first goes through getCallPermission, which
 * dials only when CALL_PHONE is granted and otherwise sends the user to settings or asks for the
 * permission.
 */
package com.quadanex.cleanrobot.ui.fragment;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.RobotToast;

public class SupportFragment extends BaseFragment {
    private static final String TAG = "SupportFragment";

    private FragmentManager mFragmentManager;

    private TextView mTitleText;

    private ImageView mBackImage;

    private TextView mSupportPhone;
    private TextView mSupportEmail;

    /**
     * Request code passed to requestPermissions; the permission result comes back tagged with this
     * value.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getChildFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        initView(view);
        setListeners();
        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mSupportPhone = (TextView) view.findViewById(R.id.support_tv_phone);
        mSupportEmail = (TextView) view.findViewById(R.id.support_tv_email);
        mTitleText.setText(mContext.getString(R.string.profile_technical_support));
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mSupportPhone.setOnClickListener(this);
        mSupportEmail.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.support_tv_phone:
                // Below M, permissions are granted at install time, so the dialer opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getCallPermission();
                } else {
                    takeMobile();
                }
                break;
            case R.id.support_tv_email:
                sendMail();
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(int type, int result, String action, byte[] data, int size) {
        super.NetMessage(type, result, action, data, size);
        if (mResponse == null) {
            return;
        }
    }


    private void takeMobile() {
        try {
            // 拨打咨询电话
            String phoneNumber = mContext.getString(R.string.setting_phone_number);
            Intent intent = new Intent();
            // ACTION_DIAL opens the dialer with the number filled in, and the user still places
            // the call; failures such as no dialer app are printed and ignored.
            intent.setAction("android.intent.action.DIAL");
            Uri data = Uri.parse("tel:" + phoneNumber);
            intent.setData(data);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a fixed contact web page through a view intent rather than composing an email.
     */
    private void sendMail() {
        try {
            // 打开咨询页面
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse("https://www.vendor-help.example/p/contact/");
            intent.setData(content_url);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCallPermission() {
        try {
            // Three outcomes: granted dials at once; a case where the rationale should be shown
            // gives a toast and opens this app's system settings page; otherwise the system
            // permission prompt appears.
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {// 判断是否已经拥有权限
                // 判断是否需要向用户解释为什么需要申请该权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CALL_PHONE)) {
                    RobotToast.getInstance().show(mContext.getString(R.string.setting_please_authorize));
                    Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
                    startActivity(intent);
                } else {//沒有权限要求用户授权
                    // The request is made on the activity, so its result goes to the activity's
                    // onRequestPermissionsResult, not to this fragment, and no dialing happens
                    // here.
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                }
            } else {
                takeMobile();
            }
        } catch (Exception e) {
        }
    }
}
