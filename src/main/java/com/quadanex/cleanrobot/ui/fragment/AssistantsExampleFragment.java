/*
 * Lists example voice exchanges for Alexa or Google Home. initView picks a string array and an
 * icon by mSelectType and groups the array into ask, response and title triples. It tags each
 * triple with the icon and passes the list to VAssistansExampleAdapter. The back button shows a
 * close icon and pops the back stack, or finishes the activity when nothing is left to pop.
 * setSelectType must be called before the view is created.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.VAssistansExampleAdapter;
import com.quadanex.cleanrobot.bean.VAssistansInfo;

import java.util.ArrayList;
import java.util.List;

public class AssistantsExampleFragment extends BaseFragment {

    private static final String TAG = "AssistantsExampleFragment";

    private ImageView mBackImage;

    private TextView mTitleText;

    private int mType;

    private int mSelectType;

    private List<VAssistansInfo> mList;

    private VAssistansExampleAdapter mAdapter;

    private ListView mListView;

    public static final int TYPE_ALEXA = 0x00;

    public static final int TYPE_GOOGLE_HOME = 0x01;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_assistants_example, container, false);
        initView(view);
        setListeners();
        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mListView = (ListView) view.findViewById(R.id.assistants_listview);
        String[] strings = null;
        // Stays 0 for an unknown type, but strings is then null too, so initView returns before it
        // is used.
        int drawId = 0;
        // Replaces the back arrow with a close icon for this screen.
        mBackImage.setImageResource(R.drawable.ic_close_blue);
        mTitleText.setText(mContext.getString(R.string.va_example_title));
        if (mSelectType == TYPE_ALEXA) {
            strings = mContext.getResources().getStringArray(R.array.setting_alexa_command3);
            drawId = R.drawable.ic_va_alexa;
        } else if (mSelectType == TYPE_GOOGLE_HOME) {
            strings = mContext.getResources().getStringArray(R.array.setting_google_home_command3);
            drawId = R.drawable.ic_va_google_home;
        }

        mList = new ArrayList<VAssistansInfo>();
        if (strings == null) {
            return;
        }
        // Same triple layout as the control screen: 6 entries give 2 items from indexes 0 and 3.
        // Every item gets the same icon, drawId.
        for (int i = 0; i < strings.length; i += 3) {
            VAssistansInfo info = new VAssistansInfo();
            info.setAsk(strings[i]);
            info.setResponse(strings[i + 1]);
            info.setTitle(strings[i + 2]);
            info.setResId(drawId);
            mList.add(info);
        }
        mAdapter = new VAssistansExampleAdapter(mActivity, mList);
        mListView.setAdapter(mAdapter);
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/exo2_bold.otf");
    }


    private void setListeners() {
        mBackImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // Returns to the previous screen, or closes the activity when this screen is the
                // root of the back stack.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
        }
    }


    /**
     * Read once by initView, so it must be set before the fragment's view is created.
     */
    public void setSelectType(int type) {
        this.mSelectType = type;
    }


}
