/*
 * Shows the control screen for one voice assistant chosen with setSelectType (Alexa by default): a
 * title, instructions and a list of sample commands. The list is built from a string array read in
 * groups of three. A calls/orders tab pair switches the adapter's mode through setAlaxaType.
 * Google Home hides the calls tab and starts in orders mode. Tapping the control row or its link
 * opens AssistantsConfigureFragment, and tapping either example image opens
 * AssistantsExampleFragment; both receive the same selection and open through startFragment.
 * setSelectType and setType must be called before the view is created.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.VAssistansAdapter;
import com.quadanex.cleanrobot.bean.VAssistansInfo;
import com.quadanex.cleanrobot.view.CustomListView;

import java.util.ArrayList;
import java.util.List;

public class AssistantsControlFragment extends BaseFragment {

    private static final String TAG = AssistantsControlFragment.class.getSimpleName();

    private ImageView mBackImage;

    private TextView mTitleText;

    private TextView mActionsText;

    private RelativeLayout mControlLayout;

    private ImageView mControlImage;

    private ImageView mControlImageAlexa;

    private TextView mControlTextView;

    private TextView mControlTextView1;

    private TextView mControlTextView2;

    private ImageView mControlImage1;

    private LinearLayout mLayoutCalls, mLayoutOrders;

    private ImageView mAlexaImage, mGoogleImage;

    private RelativeLayout mGoogelLayout,mAlexaLayout;

    private ScrollView mScrollView;

    /**
     * Screen type forwarded by AssistantsFragment through setType; only startFragment reads it.
     */
    private int mType;

    /**
     * Starts as TYPE_ALEXA, so a caller that never calls setSelectType gets the Alexa screen.
     */
    private int mSelectType = 0x00;

    private List<VAssistansInfo> mList;

    VAssistansAdapter mAdapter;

    private CustomListView mListView;

    public static final int TYPE_ALEXA = 0x00;

    public static final int TYPE_GOOGLE_HOME = 0x01;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_assistants_control, container, false);
        initView(view);
        setListeners();
        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mActionsText = (TextView) view.findViewById(R.id.assistants_tv_actions);
        mControlLayout = (RelativeLayout) view.findViewById(R.id.assistants_rl_control);
        mControlImage = (ImageView) view.findViewById(R.id.assistants_configure_image);
        mControlImageAlexa = (ImageView) view.findViewById(R.id.assistants_configure_image_alexa);
        mListView = (CustomListView) view.findViewById(R.id.assistants_tv_listview);
        mControlTextView = (TextView) view.findViewById(R.id.assistants_configure_tv_1);
        mControlTextView1 = (TextView) view.findViewById(R.id.assistants_configure_tv_11);
        mControlTextView2 = (TextView) view.findViewById(R.id.assistants_configure_tv_2);
        mControlImage1 = (ImageView) view.findViewById(R.id.assistants_configure_iv_1);
        mGoogelLayout = (RelativeLayout) view.findViewById(R.id.va_layout_google);
        mAlexaLayout = (RelativeLayout) view.findViewById(R.id.va_layout_alexa);
        mLayoutCalls = (LinearLayout) view.findViewById(R.id.va_layout_calls);
        mLayoutOrders = (LinearLayout) view.findViewById(R.id.va_layout_orders);
        mAlexaImage = (ImageView) view.findViewById(R.id.image_example_alexa);
        mGoogleImage = (ImageView) view.findViewById(R.id.image_example_google);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        // Stays null when mSelectType is neither type. initView then returns with an empty list
        // and no adapter, skipping the font, tab and scroll steps.
        String[] strings = null;
        if (mSelectType == TYPE_ALEXA) {
            mTitleText.setText(mContext.getString(R.string.setting_alexa));
            mActionsText.setText(mContext.getString(R.string.setting_va_skills));
            strings = mContext.getResources().getStringArray(R.array.setting_alexa_command2);
            mControlImage.setVisibility(View.GONE);
            mControlImageAlexa.setVisibility(View.VISIBLE);
            mControlTextView.setText(mContext.getString(R.string.va_alexa_1));
            mControlTextView1.setText(mContext.getString(R.string.va_alexa_1_1));
            mControlTextView2.setText(mContext.getString(R.string.va_alexa_2));
            mControlImage1.setVisibility(View.VISIBLE);
            mGoogelLayout.setVisibility(View.GONE);
            mAlexaLayout.setVisibility(View.VISIBLE);
        } else if (mSelectType == TYPE_GOOGLE_HOME) {
            mTitleText.setText(mContext.getString(R.string.setting_google_home));
            mActionsText.setText(mContext.getString(R.string.setting_va_actions));
            strings = mContext.getResources().getStringArray(R.array.setting_google_home_command2);
            mControlImage.setVisibility(View.VISIBLE);
            mControlImageAlexa.setVisibility(View.GONE);
            mControlTextView.setText(mContext.getString(R.string.va_google_1));
            mControlTextView1.setText(mContext.getString(R.string.va_google_1_1));
            mControlTextView2.setText(mContext.getString(R.string.va_google_2));
            mControlImage1.setVisibility(View.GONE);
            mGoogelLayout.setVisibility(View.VISIBLE);
            mAlexaLayout.setVisibility(View.GONE);
            mLayoutCalls.setVisibility(View.GONE);
            mLayoutOrders.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_activity_tab_bar_item));
        }
        // Rebuilt every time the view is created, including when the screen returns from the back
        // stack.
        mList = new ArrayList<VAssistansInfo>();
        if (strings == null) {
            return;
        }
        // Entries are read as ask, response, title triples. For example, 9 entries give 3 items
        // starting at indexes 0, 3 and 6. The length must be a multiple of three, or the read of i
        // + 1 or i + 2 on the last partial group throws.
        for (int i = 0; i < strings.length; i += 3) {
            VAssistansInfo info = new VAssistansInfo();
            info.setAsk(strings[i]);
            info.setResponse(strings[i + 1]);
            info.setTitle(strings[i + 2]);
            mList.add(info);
            Log.i(TAG, "initView: info " + info);
        }
        // mAdapter exists only from here on; the calls and orders click cases call it directly.
        mAdapter = new VAssistansAdapter(mActivity, mList);
        mListView.setAdapter(mAdapter);
        // The font is loaded from assets each time the view is built and applied only to the link
        // text mControlTextView1.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/exo2_bold.otf");
        mControlTextView1.setTypeface(typeface);
        // Google Home opens with orders highlighted and the adapter in mode false. Alexa keeps the
        // layout's backgrounds and the adapter's initial mode.
        if (mSelectType == TYPE_GOOGLE_HOME) {
            mLayoutOrders.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_activity_tab_bar_item));
            mLayoutCalls.setBackground(null);

            mAdapter.setAlaxaType(false,mListView);
        }
        // Returns the scroll view to the top once the list and texts are filled.
        mScrollView.smoothScrollTo(0,0);
    }


    private void setListeners() {
        // Every listener is this fragment, so all seven views are dispatched by id in onClick.
        mBackImage.setOnClickListener(this);
        mControlLayout.setOnClickListener(this);
        mControlTextView1.setOnClickListener(this);
        mLayoutCalls.setOnClickListener(this);
        mLayoutOrders.setOnClickListener(this);
        mGoogleImage.setOnClickListener(this);
        mAlexaImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The link text and the control row both open the configure screen for the current
            // selection.
            case R.id.assistants_configure_tv_11:
            case R.id.assistants_rl_control:
                AssistantsConfigureFragment fragment = new AssistantsConfigureFragment();
                fragment.setSelectType(mSelectType);
                startFragment(fragment);
                break;
            case R.id.title_back:
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            // Highlights the calls tab, clears the orders tab and switches the adapter to mode
            // true. This case only arises for Alexa, since Google Home hides the calls tab.
            case R.id.va_layout_calls:
                mLayoutCalls.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_activity_tab_bar_item));
                mLayoutOrders.setBackground(null);
                mAdapter.setAlaxaType(true,mListView);
                break;
            case R.id.va_layout_orders:
                mLayoutOrders.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_activity_tab_bar_item));
                mLayoutCalls.setBackground(null);
                mAdapter.setAlaxaType(false,mListView);
                break;
            // Both example images open the same fragment; the passed selection decides which
            // examples it lists.
            case R.id.image_example_google:
            case R.id.image_example_alexa:
                AssistantsExampleFragment fragment1 = new AssistantsExampleFragment();
                fragment1.setSelectType(mSelectType);
                startFragment(fragment1);
                break;
        }
    }

    @Override
    public void NetMessage(int type, int cmd, String uid, byte[] data, int result) {
        super.NetMessage(type, cmd, uid, data, result);
        if (mResponse == null) {
            return;
        }
    }


    public void setType(int type) {
        this.mType = type;
    }

    /**
     * Hands navigation to the host activity's startFragment with this fragment as the origin;
     * every mType value leads to the same call.
     */
    public void startFragment(BaseFragment fragment) {
        if (mType == 3) {
            mActivity.startFragment(this, fragment);
        } else {
            mActivity.startFragment(this, fragment);
        }
    }

    public void setSelectType(int type) {
        this.mSelectType = type;
    }

}
