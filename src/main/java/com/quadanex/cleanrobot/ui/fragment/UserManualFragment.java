package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.LanguageUtil;

/**
 * Shows a PDF from the app assets, chosen by mType and the language set, or else the app language.
 */
public class UserManualFragment extends BaseFragment {
    private static final String TAG = "UserManualFragment";

    private ImageView mBackImage;
    private TextView mTitleText;
    private PDFView mPDFView;

    private String mLanguage;
    private int mType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_user_manual, container, false);
        initView(view);
        setListeners();
        return view;
    }

    /**
     * Call this before the view is created, because initView reads mType only once to pick the
     * title and the file.
     */
    public void setType(int type) {
        mType = type;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mPDFView = (PDFView) view.findViewById(R.id.user_manual_pdf_view);
        // type 2 shows the user manual, anything else the FAQ
        if (mType == 2) {
            mTitleText.setText(mContext.getString(R.string.help_problem_title_5));
        } else {
            mTitleText.setText(mContext.getString(R.string.help_problem_title_0));
        }
        // The file is loaded from the assets by name, so every language code in getPDFName needs a
        // matching PDF there.
        mPDFView.fromAsset(getPDFName()).load();
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    /**
     * Builds the asset name from the language set by setLanguage, or else from LanguageUtil's
     * language type, where any type not listed falls back to "en". Example: type 4 with mType 2
     * gives "user_manual_de.pdf"; with any other mType it gives "faq_de.pdf".
     */
    private String getPDFName() {
        String language = "en";
        switch (LanguageUtil.getLanguageType()) {
            case 3:
                language = "es";
                break;
            case 4:
                language = "de";
                break;
            case 5:
                language = "fr";
                break;
            case 6:
                language = "pt";
                break;
            case 7:
                language = "it";
                break;
        }
        if (!TextUtils.isEmpty(mLanguage)) {
            language = mLanguage;
        }
        if (mType == 2) {
            return "user_manual_" + language + ".pdf";
        }
        return "faq_" + language + ".pdf";
    }


    private void setListeners() {
        mBackImage.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

}
