/*
 * Shows a help menu of three rows and, when a row is tapped, opens a FAQDetailFragment given a
 * type matching that row (3290, 3490 or 3690). The fragment itself is the click listener for the
 * back icon and the rows, so onClick dispatches on view id. Opening a detail goes through
 * startFragment, which hands the new fragment to the host activity chosen by mType, so setType
 * must be called before any row can be tapped.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.login.ActivityHelp;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

public class FAQFragment extends BaseFragment {

    private static final String TAG = "HelpFragment";

    private ImageView mBackImage;
    private TextView mTitleText;

    private RelativeLayout mLayout3290;
    private RelativeLayout mLayout3490;
    private RelativeLayout mLayout3690;

    /**
     * Values for mType; the default 0 is TYPE_PROFILE, so a fragment never given a type routes
     * through ActivityMain.
     */
    public static final int TYPE_PROFILE = 0;
    public static final int TYPE_HELP = 1;
    private int mType;
    private FAQDetailFragment mFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        initView(view);
        setListeners();
        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);

        mLayout3290 = (RelativeLayout) view.findViewById(R.id.profile_help_3290_layout);
        mLayout3490 = (RelativeLayout) view.findViewById(R.id.profile_help_3490_layout);
        mLayout3690 = (RelativeLayout) view.findViewById(R.id.profile_help_3690_layout);

        mTitleText.setText(mContext.getString(R.string.profile_help_3590));
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);

        mLayout3290.setOnClickListener(this);
        mLayout3490.setOnClickListener(this);
        mLayout3690.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                // popBackStackImmediate returns false when nothing was on the back stack, in which
                // case this is the first screen and the host activity is closed instead.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.profile_help_3290_layout:
                // Each row creates a fresh detail fragment; mFragment only holds the latest one.
                mFragment = new FAQDetailFragment();
                mFragment.setType(3290);
                startFragment(mFragment);
                break;
            case R.id.profile_help_3490_layout:
                mFragment = new FAQDetailFragment();
                mFragment.setType(3490);
                startFragment(mFragment);
                break;
            case R.id.profile_help_3690_layout:
                mFragment = new FAQDetailFragment();
                mFragment.setType(3690);
                startFragment(mFragment);
                break;
        }
    }


    public void setType(int type) {
        mType = type;
    }


    /**
     * Casts mActivity by mType alone: TYPE_HELP requires the host to be an ActivityHelp, and any
     * other value requires an ActivityMain.
     */
    public void startFragment(BaseFragment fragment) {
        if (mType == TYPE_HELP){
            ((ActivityHelp)mActivity).startFragment(this, fragment);
        } else {
            ((ActivityMain)mActivity).startFragment(this, fragment);
        }

    }


}
