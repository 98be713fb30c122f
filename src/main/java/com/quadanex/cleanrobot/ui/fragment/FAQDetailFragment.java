/*
 * Help screen that shows a title built from a type number and loads one fixed help address in a
 * WebView with JavaScript enabled. setType stores the number, and onCreateView builds the views,
 * wires the back button, configures the WebView and loads the address from getUrl. Back pops the
 * fragment, or finishes the activity when nothing can be popped.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.LanguageUtil;

public class FAQDetailFragment extends BaseFragment
{
    private static final String TAG = "FAQDetailFragment";

    private WebView mWebView;
    private ImageView mBackImage;
    private TextView mTitleText;

    private int mType;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_faq_detail, container, false);

        // initView reads mType for the title, so setType must be called before the view is
        // created. A positive type is shown as the model number, and any other value selects a
        // default title.
        initView(view);
        setListeners();

        // With a WebViewClient set, links the user follows load inside this WebView rather than
        // being handed to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(getUrl(mType));

        return view;
    }

    private void initView(View view)
    {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mWebView = (WebView) view.findViewById(R.id.help_web_view);

        String title = mType > 0 ? "Conga " + mType : "Conga 4090";

        mTitleText.setText(title);
    }

    public void setType(int type)
    {
        this.mType = type;
    }

    private void setListeners()
    {
        mBackImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.title_back:
                // popBackStackImmediate returns false when there is no entry to pop, and in that
                // case the host activity is finished.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
        }
    }

    // the same help page is used for every device type
    private String getUrl(int type)
    {
        LanguageUtil.getLanguageType();
        return "https://support.vendor.example/robots";
    }
}
