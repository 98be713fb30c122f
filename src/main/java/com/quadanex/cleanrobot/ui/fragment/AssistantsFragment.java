/*
 * Opens the voice-assistant section with two rows, Google Home and Alexa. A tap builds an
 * AssistantsControlFragment set to the matching selection and to this screen's mType, then hands
 * it to the host activity. When hosted by ActivityMain, it hides the main tab bar as its view is
 * created. The back button pops the back stack, or finishes the activity when nothing is left to
 * pop.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

public class AssistantsFragment extends BaseFragment {

    private static final String TAG = "AssistantsFragment";

    private FragmentManager mFragmentManager;

    private ImageView mBackImage;

    private TextView mTitleText;

    private RelativeLayout mGoogleHome;

    private RelativeLayout mAlexa;

    private int mType;

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
     */
    public AssistantsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_assistants, container, false);
        initView(view);
        setListeners();
        // Only ActivityMain has setTabGone; any other host skips hiding the tab bar.
        if (mActivity instanceof ActivityMain) {
            ActivityMain activity = (ActivityMain) mActivity;
            activity.setTabGone();
        }
        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mGoogleHome = (RelativeLayout) view.findViewById(R.id.assistants_rl_google_home);
        mAlexa = (RelativeLayout) view.findViewById(R.id.assistants_rl_alexa);
        mTitleText.setText(mContext.getString(R.string.profile_assistants));
    }


    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mGoogleHome.setOnClickListener(this);
        mAlexa.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // With nothing to pop, this screen is the activity's root, so the activity is
                // closed.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.assistants_rl_google_home:
                // The selection and type are set before startFragment, because the control
                // fragment reads them when it builds its view.
                AssistantsControlFragment googleHome = new AssistantsControlFragment();
                googleHome.setSelectType(AssistantsControlFragment.TYPE_GOOGLE_HOME);
                googleHome.setType(mType);
                startFragment(googleHome);
                break;

            case R.id.assistants_rl_alexa:
                AssistantsControlFragment alexa = new AssistantsControlFragment();
                alexa.setSelectType(AssistantsControlFragment.TYPE_ALEXA);
                alexa.setType(mType);
                startFragment(alexa);
                break;
        }
    }

    /**
     * Stored only to be forwarded to the control fragments this screen opens.
     */
    public void setType(int type) {
        this.mType = type;
    }

    @Override
    public void NetMessage(int type, int cmd, String uid, byte[] data, int result) {
        super.NetMessage(type, cmd, uid, data, result);
        if (mResponse == null) {
            return;
        }
    }


    /**
     * Delegates to the host activity with this fragment as the origin; every mType value leads to
     * the same call.
     */
    public void startFragment(BaseFragment fragment) {
        if (mType == 3) {
            mActivity.startFragment(this, fragment);
        } else {
            mActivity.startFragment(this, fragment);
        }
    }

}
