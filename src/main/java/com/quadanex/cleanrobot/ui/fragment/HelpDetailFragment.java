/*
 * Shows one help topic as a list of question/answer entries under a header line. The topic is
 * picked by setItemContent, which stores a title string id and a string-array id; onCreateView
 * then builds the list from those ids in initData, so setItemContent must be called before the
 * view is created. The two ids are also written to and read back from the saved instance state, so
 * the topic survives the fragment being recreated.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.HelpDetailAdapter;
import com.quadanex.cleanrobot.bean.HelpInfo;

import java.util.ArrayList;
import java.util.List;

public class HelpDetailFragment extends BaseFragment {

    private static final String TAG = "HelpDetailFragment";
    private static final String KEY_RES_HEADER_ID = "res_header_id";
    private static final String KEY_RES_CONTENT_ID = "res_content_id";

    private ImageView mBackImage;
    private TextView mTitleText;
    private View mHeadView;

    private ListView mDetailListView;
    private List<HelpInfo> mHelpList;
    private int mResHeaderId;
    private int mResContentId;
    private TextView mHeaderText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            // The current field value is the fallback, so a bundle without the key leaves the id
            // as set by setItemContent.
            mResHeaderId = savedInstanceState.getInt(KEY_RES_HEADER_ID, mResHeaderId);
            mResContentId = savedInstanceState.getInt(KEY_RES_CONTENT_ID, mResContentId);
        }

        View view = inflater.inflate(R.layout.fragment_help_detail, container, false);
        initView(view);
        setListeners();
        initData();
        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mDetailListView = (ListView) view.findViewById(R.id.help_detail_list_view);

        // The header is inflated without a parent because the ListView adds it itself in initData.
        mHeadView = mActivity.getLayoutInflater().inflate(R.layout.item_help_detail_header, null);
        mHeaderText = (TextView) mHeadView.findViewById(R.id.item_help_header);

        mTitleText.setText(mContext.getString(R.string.profile_help));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_RES_HEADER_ID, mResHeaderId);
        outState.putInt(KEY_RES_CONTENT_ID, mResContentId);
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * Positions 0 to 3 map to the four help topics; any other position leaves both ids as they
     * were, 0 on a new fragment, and initData then shows no list.
     */
    public void setItemContent(int position){
        switch (position){
            case 0:
                mResHeaderId = R.string.help_problem_title_1;
                mResContentId = R.array.help_problem_content_1;
                break;

            case 1:
                mResHeaderId = R.string.help_problem_title_2;
                mResContentId = R.array.help_problem_content_2;
                break;

            case 2:
                mResHeaderId = R.string.help_problem_title_3;
                mResContentId = R.array.help_problem_content_3;
                break;

            case 3:
                mResHeaderId = R.string.help_problem_title_4;
                mResContentId = R.array.help_problem_content_4;
                break;
        }
    }

    private void initData(){
        // Zero means no topic was chosen, so the list stays empty and the header is never added.
        if (mResHeaderId == 0 || mResContentId == 0){
            return;
        }
        mHelpList = new ArrayList<>();

        Resources res = mContext.getResources();
        String[] content = res.getStringArray(mResContentId);

        // The array holds question/answer pairs one after the other
        for (int i = 0; i < content.length; i += 2){
            HelpInfo helpInfo = new HelpInfo();
            helpInfo.setQuestion(content[i]);
            helpInfo.setAnswer(content[i + 1]);
            mHelpList.add(helpInfo);
        }


        HelpDetailAdapter helpAdapter = new HelpDetailAdapter(mActivity, mHelpList);
        mDetailListView.setAdapter(helpAdapter);
        // The header text is set from the title id before the header view is added, so it appears
        // as the first row above the questions.
        mHeaderText.setText(mContext.getString(mResHeaderId));
        mDetailListView.addHeaderView(mHeadView);
    }
}
