/*
 * Shows the installed app version, checks a server for a newer package in the background, and
 * offers links to the protocol screen, the website and an update page. The view starts with an "up
 * to date" label; queryAppUpgradeInfo then posts a JSON request on a worker thread and switches
 * back to the UI thread to show the newest version name with a download icon, the up-to-date text,
 * or an empty label on failure. Tapping the download icon opens a dialog whose OK builds a view
 * intent from the update URL and this package's name.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.UpgradeInfoReq;
import com.quadanex.cleanrobot.bean.UpgradeInfoRsp;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.ui.login.ActivityProtocol;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SoftwareFragment extends BaseFragment {
    private static final String TAG = "SoftwareFragment";

    private FragmentManager mFragmentManager;

    private TextView mTitleText;

    private ImageView mBackImage;
    private RelativeLayout mProtocolLayout;
    private RelativeLayout mWebstiteLayout;
    private TextView mCurrentVersion;
    private TextView mVersion;

    private ImageView mAppDownImage;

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
        View view = inflater.inflate(R.layout.fragment_software, container, false);
        initView(view);
        setListeners();
        // The query starts only after initView, because its callbacks write to mVersion and
        // mAppDownImage.
        queryAppUpgradeInfo();
        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mAppDownImage = (ImageView) view.findViewById(R.id.app_download_image);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mProtocolLayout = (RelativeLayout) view.findViewById(R.id.software_rl_protocol);
        mWebstiteLayout = (RelativeLayout) view.findViewById(R.id.software_rl_webstite);
        mCurrentVersion = (TextView) view.findViewById(R.id.setting_version_text);
        mVersion = (TextView) view.findViewById(R.id.support_version);
        // Default text shown until the query answers; it stays if the server returns a non-zero
        // code.
        mVersion.setText(mContext.getString(R.string.setting_version_updated));
        mTitleText.setText(mContext.getString(R.string.profile_manage_app_setting));
        // The label, a space, then the installed versionName, or the label and space alone if the
        // lookup fails.
        mCurrentVersion.setText(mContext.getString(R.string.setting_version) + " " + getVersionName(mContext));
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mAppDownImage.setOnClickListener(this);
        mProtocolLayout.setOnClickListener(this);
        mWebstiteLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // When nothing is left to pop, the screen's activity is closed.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.app_download_image:
                // false keeps a Cancel button, so the update is optional from this entry point.
                showUpdateAppDialog(false);
                break;
            case R.id.software_rl_protocol:
                startActivity(new Intent(mActivity, ActivityProtocol.class));
                break;
            case R.id.software_rl_webstite:
                loginWebstite();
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


    private void loginWebstite() {
        try {
            // The site address comes from a string resource; startActivity throws when no app
            // handles the view intent, and that is caught and logged here.
            Uri uri = Uri.parse(mContext.getString(R.string.setting_website));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "loginWebstite: Exception---->>>>. " + e);
        }
    }

    // 获取当前版本名称
    public String getVersionName(Context context) {
        // Starts as "" and is returned unchanged if the package lookup throws.
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    /**
     * isNeesUpdate true omits the Cancel button; the dialog is never cancelable, so in that case
     * OK is the only button left.
     */
    protected void showUpdateAppDialog(boolean isNeesUpdate) {
        RobotDialog robotDialog = new RobotDialog(mActivity).builder();
        if (!isNeesUpdate)
            robotDialog.setNegativeButton(getString(R.string.cancel), null);

        robotDialog.setCancelable(false);
        robotDialog.setTitle(getString(R.string.profile_help_update_for_app)).setMessage(getString(R.string.profile_help_update_for_app_tip)).setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startUpdateAppActivity();
                    }
                }, false)
                .show();
    }

    protected void startUpdateAppActivity() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // The update page address is the configured base URL with this package's name appended.
        Uri content_url = Uri.parse(UrlInfo.HTTP_URL_APP_UPDATE + getActivity().getPackageName());
        intent.setData(content_url);
        startActivity(intent);
    }

    // query the app upgrade info
    private void queryAppUpgradeInfo() {
        // OkHttp's execute() blocks and Android forbids network calls on the main thread, so the
        // request runs on a new plain thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient();
                String traceId = System.currentTimeMillis() + "";//以当前时间戳作为traceId
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                // The request carries the installed version code, a project type of PackageType, a
                // dash and the package name, and the cached account name.
                int curVer = VersionUtil.getVersionCode(getActivity());
                UpgradeInfoReq upgradeinfoReq = new UpgradeInfoReq();
                upgradeinfoReq.setProjectType(UrlInfo.PackageType+"-" + getActivity().getPackageName());
                upgradeinfoReq.setRobotType("sweeper");
                upgradeinfoReq.setPackageType(UrlInfo.PackageType);
                upgradeinfoReq.setVersion(curVer);
                upgradeinfoReq.setUsername(SharedPreferenceUtil.getFromCache(getActivity(), "appConfigue", UrlInfo.user_account));
                String reqJson = upgradeinfoReq.toString();
                Log.i(TAG, "queryAppUpgradeInfo: reqJson  --> " + reqJson);
                // The body is whatever UpgradeInfoReq.toString() returns, sent with a JSON media
                // type.
                RequestBody requestBody = RequestBody.create(JSON, reqJson);
                Request request = new Request.Builder()
                        .url(UrlInfo.HTTP_URL_APP_UPGRADE)
                        .header("traceId", traceId)
                        .post(requestBody)
                        .build();
                try {
                    // Blocking call; an I/O failure, a null body or a Gson parse error all land in
                    // the catch below.
                    Response response = httpClient.newCall(request).execute();
                    String res = response.body().string();
                    final UpgradeInfoRsp rsp = new Gson().fromJson(res, UpgradeInfoRsp.class);
                    Log.d(TAG, "queryAppUpgradeInfo  response--->>> " + res);
                    // A non-zero code changes nothing on screen, leaving the default up-to-date
                    // text.
                    if (rsp.getCode() == 0) {
                        // 有新版本时显示下载图标和新版本号，否则显示已是最新版本
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first package's version name is shown, so the server's
                                // list order decides which version appears.
                                ArrayList<UpgradeInfoRsp.PackageInfo> packageList = rsp.getResult().getPackageList();
                                if (packageList != null && packageList.size() > 0) {
                                    mAppDownImage.setVisibility(View.VISIBLE);
                                    mVersion.setText(mContext.getString(R.string.setting_version_new_available) + " " + packageList.get(0).getVersionName());
                                } else {
                                    mVersion.setText(mContext.getString(R.string.setting_version_updated));
                                    mAppDownImage.setVisibility(View.GONE);
                                }
                            }
                        });

                    }
                } catch (Exception e){
                    // Network, parse and null errors are logged, and the initial "up to date"
                    // text is cleared.
                    Log.e(TAG, "queryAppUpgradeInfo: Exception-->>> " + e);
                    e.printStackTrace();
                    // The label is cleared only while the fragment still holds its activity.
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mVersion.setText("");
                            }
                        });
                    }
                }
            }
        }).start();
    }


}
