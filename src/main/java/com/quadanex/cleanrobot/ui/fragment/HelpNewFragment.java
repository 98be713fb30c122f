/*
 * Builds the help screen: a set of rows that open FAQ pages inside the app or hand off to the
 * browser or the phone dialer. onCreateView inflates the layout, initView looks up each row, and
 * setListeners sends all their clicks to this fragment's onClick, which switches on the view id.
 * The call row goes through getCallPermission on Android 6.0 and later, and straight to takeMobile
 * before that. FAQ rows are pushed through startFragment, which passes them to the hosting
 * activity.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.RobotToast;

public class HelpNewFragment extends BaseFragment {
    public static final int TYPE_HELP = 1;
    /**
     * Request code given to requestPermissions so that the CALL_PHONE result can be told apart
     * from other permission requests.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;

    private ImageView mBackImage;
    private TextView mTitleText;

    private RelativeLayout mWebsiteLayout;
    private RelativeLayout mHelpLayout;
    private RelativeLayout mHelpLayout5490;
    private LinearLayout mSendEmailLayout;
    private LinearLayout mCallLayout;

    /**
     * Stays 0 unless setType is called; startFragment reads it, and TYPE_HELP is the named value
     * callers can pass.
     */
    private int mType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_help_new, container, false);

        // initView must run before setListeners, because setListeners calls setOnClickListener on
        // the fields that initView fills; the reverse order would throw a NullPointerException.
        initView(view);
        setListeners();

        return view;
    }

    /**
     * Init Views
     * @param rootView Fragment该布局的View
     */
    private void initView(View rootView){
        mBackImage = (ImageView) rootView.findViewById(R.id.title_back);
        mTitleText = (TextView) rootView.findViewById(R.id.title_name);

        mWebsiteLayout = (RelativeLayout) rootView.findViewById(R.id.profile_help_website_layout);
        mHelpLayout = (RelativeLayout) rootView.findViewById(R.id.profile_help_layout);
        mHelpLayout5490 = (RelativeLayout) rootView.findViewById(R.id.profile_help_layout_5490);
        mSendEmailLayout = (LinearLayout) rootView.findViewById(R.id.profile_help_send_email);
        mCallLayout = (LinearLayout) rootView.findViewById(R.id.profile_help_call);

        mTitleText.setText(mContext.getString(R.string.profile_help));

        // The back control shows a close icon on this screen instead of the layout's own drawable.
        mBackImage.setImageResource(R.drawable.ic_close_blue);
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    /**
     * Set Listener
     */
    private void setListeners(){
        mBackImage.setOnClickListener(this);

        mWebsiteLayout.setOnClickListener(this);
        mHelpLayout.setOnClickListener(this);
        mHelpLayout5490.setOnClickListener(this);
        mSendEmailLayout.setOnClickListener(this);
        mCallLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                // 返回
                if(!getFragmentManager().popBackStackImmediate()){
                    getActivity().finish();
                }
                break;
            case R.id.profile_help_layout:
                startFragment(new FAQDetailFragment());
                break;
            case R.id.profile_help_layout_5490:
                FAQDetailFragment faqDetailFragment = new FAQDetailFragment();
                // Opens the same detail fragment as the row above, differing only in that
                // setType(5490) is called before it is shown.
                faqDetailFragment.setType(5490);
                startFragment(faqDetailFragment);
                break;
            case R.id.profile_help_website_layout:
                // onlin help
                loginWebstite();
                break;
            case R.id.profile_help_send_email:
                // send email
                sendMail();
                break;
            case R.id.profile_help_call:
                // call robot
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getCallPermission();
                } else {
                    takeMobile();
                }
                break;
        }
    }

    /**
     * 官网
     */
    private void loginWebstite(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mContext.getString(R.string.setting_website)));
        startActivity(intent);
    }

    public void startFragment(BaseFragment fragment){
        // Every branch makes the same call, so mType does not change what is shown; this fragment
        // is passed as the screen being left.
        if (mType == TYPE_HELP) {
            mActivity.startFragment(this, fragment);
        } else if (mType == 3) {
            mActivity.startFragment(this, fragment);
        } else {
            mActivity.startFragment(this, fragment);
        }
    }

    /**
     * 拨打电话
     */
    private void takeMobile() {
        try {
            // The number comes from a string resource and ACTION_DIAL only opens the dialer with
            // it filled in; a failure to start the activity is caught and printed.
            String phoneNumbers = mContext.getString(R.string.setting_phone_number);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            // 设置要拨打的号码
            intent.setData(Uri.parse("tel:" + phoneNumbers));
            // 发送意图到电话拨打的界面
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 邮件
     */
    private void sendMail() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The email row opens a contact web page with ACTION_VIEW rather than a mail intent;
            // if no app can view it, the thrown exception is caught and printed.
            intent.setData(Uri.parse("https://www.vendor-store.example/p/contact/"));
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getCallPermission() {

        try {
            // When CALL_PHONE is already granted, the method goes straight to takeMobile;
            // otherwise it either sends the user to settings or asks the system.
            if (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is true after an earlier denial; a toast
                // then asks for authorization, and the app's system details page is opened so the
                // permission can be granted there.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                        Manifest.permission.CALL_PHONE)) {
                    RobotToast.getInstance().
                            show(mContext.getString(R.string.setting_please_authorize));
                    Intent permissionIntent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                    permissionIntent.setData(uri);
                    startActivity(permissionIntent);
                } else {
                    // On a first request the system dialog appears; takeMobile is not called on
                    // this path, so the number is dialed only on a later tap after the grant.
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.CALL_PHONE},
                            MY_PERMISSIONS_REQUEST_CALL_PHONE);
                }
            } else {
                takeMobile();
            }
        } catch (Exception e) {

        }


    }
}
