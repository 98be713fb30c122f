/*
 * Shows step-by-step setup instructions for one voice assistant, Alexa or Google Home.
 * setSelectType must be called before the view is created, because initView reads mSelectType only
 * once. initView fills the title, images and step texts from string resources for the chosen
 * assistant and shows or hides the rows that only one of them uses. For Alexa, steps 2 and 3 get
 * an inline icon through getSpanString. The back button pops the back stack, or finishes the
 * activity when nothing is left to pop.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quadanex.cleanrobot.R;

public class AssistantsConfigureFragment extends BaseFragment {

    private static final String TAG = "AssistantsConfigureFragment";

    private FragmentManager mFragmentManager;

    private ImageView mBackImage;

    private TextView mTitleText;

    private ImageView mConfigureImage;

    /**
     * Defaults to 0, which is TYPE_ALEXA, when setSelectType is never called.
     */
    private int mSelectType;

    public static final int TYPE_ALEXA = 0x00;

    public static final int TYPE_GOOGLE_HOME = 0x01;

    private LinearLayout configureTextLayout6;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_assistants_configure, container, false);
        initView(view);
        setListeners();
        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mConfigureImage = (ImageView) view.findViewById(R.id.assistants_configure_image);
        ImageView ic1 = (ImageView) view.findViewById(R.id.assistants_configure_iv_1);
        ImageView ic2 = (ImageView) view.findViewById(R.id.assistants_configure_iv_2);
        LinearLayout rl4 = (LinearLayout) view.findViewById(R.id.assistants_configure_rl_4);
        TextView text1 = (TextView) view.findViewById(R.id.assistants_configure_tv_1);
        TextView text2 = (TextView) view.findViewById(R.id.assistants_configure_tv_2);
        TextView text3 = (TextView) view.findViewById(R.id.assistants_configure_tv_3);
        TextView text4 = (TextView) view.findViewById(R.id.assistants_configure_tv_4);
        TextView text5 = (TextView) view.findViewById(R.id.assistants_configure_tv_5);
        TextView text6 = (TextView) view.findViewById(R.id.assistants_configure_tv_6);
        TextView textUpdate = (TextView) view.findViewById(R.id.assistants_configure_tv_update);
        configureTextLayout6 = (LinearLayout) view.findViewById(R.id.assistants_configure_rl_6);
        ImageView ic3 = (ImageView) view.findViewById(R.id.assistants_configure_iv_3);
        // Any value other than the two types leaves every view as the layout defines it.
        if (mSelectType == TYPE_ALEXA) {
            mTitleText.setText(mContext.getString(R.string.setting_va_configuration_alexa));
            ic1.setImageResource(R.drawable.ic_app_alexa);
            mConfigureImage.setImageResource(R.drawable.ic_va_alexa);
            text1.setText(R.string.setting_va_configuration_alexa_1);
            text2.setText(getSpanString(getString(R.string.setting_va_configuration_alexa_2), R.drawable.ic_alexa_menu));
            text3.setText(getSpanString(getString(R.string.setting_va_configuration_alexa_3), R.drawable.ic_va_alexa_search));
            text4.setText(R.string.setting_va_configuration_alexa_4);
            text5.setText(R.string.setting_va_configuration_alexa_5);
            text6.setText(R.string.setting_va_configuration_google_home_5);
            textUpdate.setText(R.string.setting_va_configuration_alexa_update_tip);
            // Alexa hides ic2 and shows row 6 and ic3; the Google Home branch does the reverse.
            ic2.setVisibility(View.GONE);
            configureTextLayout6.setVisibility(View.VISIBLE);
            ic3.setVisibility(View.VISIBLE);
        } else if (mSelectType == TYPE_GOOGLE_HOME) {
            mTitleText.setText(mContext.getString(R.string.setting_va_configuration_google_home));
            ic1.setImageResource(R.drawable.ic_app_google);
            mConfigureImage.setImageResource(R.drawable.ic_va_google_home);
            text1.setText(R.string.setting_va_configuration_google_home_1);
            text2.setText(R.string.setting_va_configuration_google_home_2);
            text3.setText(R.string.setting_va_configuration_google_home_3);
            text4.setText(R.string.setting_va_configuration_google_home_4);
            text5.setText(R.string.setting_va_configuration_google_home_5);
            textUpdate.setText(R.string.setting_va_configuration_google_home_update_tip);
            ic2.setVisibility(View.VISIBLE);
            configureTextLayout6.setVisibility(View.GONE);
            ic3.setVisibility(View.GONE);
        }
    }


    private void setListeners() {
        // The fragment itself is the click listener, so taps arrive in onClick.
        mBackImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // popBackStackImmediate returns false when there is nothing to pop; this screen is
                // then the activity's root, so the whole activity is closed.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void NetMessage(int type, int cmd, String uid, byte[] data, int result) {
        // Lets BaseFragment handle the message first; this class adds no handling of its own after
        // the mResponse check.
        super.NetMessage(type, cmd, uid, data, result);
        if (mResponse == null) {
            return;
        }

    }

    /**
     * Must be called before the fragment is added; a later change is not applied to views that are
     * already built.
     */
    public void setSelectType(int type) {
        this.mSelectType = type;
    }


    /**
     * 用图片替换文字中的 % 字符
     */
    private SpannableString getSpanString(String value, int resourcesRightId) {
        // value must contain '%'. With none, indexOf returns -1 and setSpan rejects the range.
        SpannableString ss = new SpannableString(value);
        Drawable d = mContext.getResources().getDrawable(resourcesRightId);
        int scaleSize = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        // The bounds run from -scaleSize/2 to +scaleSize/2 vertically. For example, scaleSize 40
        // gives top -20 and bottom 20, a 40x40 square.
        d.setBounds(0, -scaleSize / 2, scaleSize, scaleSize / 2);
        ImageSpan span = new ImageSpan(d);
        // Only the first '%' is covered. For "Tap % next", '%' is at index 4, so the span covers
        // [4, 5) and the icon is drawn in place of that one character.
        ss.setSpan(span, value.indexOf("%"), value.indexOf("%") + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return ss;
    }

}
