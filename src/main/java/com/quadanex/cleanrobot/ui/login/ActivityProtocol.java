/*
 * Shows the user protocol as a local HTML page from the app assets, chosen by the current
 * language, in a WebView that onDestroy tears down.
 */
package com.quadanex.cleanrobot.ui.login;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.LanguageUtil;

public class ActivityProtocol extends BaseActivity {
    private WebView mWebView;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_protocol);
        setTitleName(getString(R.string.login_protocol));
        mWebView = (WebView) findViewById(R.id.protocol_web_view);
        mWebView.loadUrl(getUrl());
    }

    private String getUrl() {
        String path = "protocol/";
        path += LanguageUtil.getLanguageString();
        path += ".html";
        return "file:///android_asset/" + path;
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent and its client, cache and child views are
        // cleared before destroy(), and the field is nulled afterward.
        if (mWebView != null) {
            if (mWebView.getParent() != null) {
                ViewGroup mGroup = (ViewGroup) mWebView.getParent();
                mGroup.removeView(mWebView);
            }
            mWebView.setWebViewClient(null);
            mWebView.clearCache(true);
            mWebView.freeMemory();
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        mWebView = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

    }
}
