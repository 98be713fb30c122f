/*
 * Shows the list of help topics and, on a tap, opens either a HelpDetailFragment for a topic or a
 * UserManualFragment. mType, set through setType before the view is created, decides both the rows
 * built in initData and how a tapped position is read, so the two must stay in step when rows
 * change. New fragments are handed to whichever host activity, ActivityMain or ActivityHelp, this
 * fragment is in; under any other host a tap does nothing.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.HelpAdapter;
import com.quadanex.cleanrobot.ui.login.ActivityHelp;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends BaseFragment {

    private static final String TAG = "HelpFragment";

    private ImageView mBackImage;
    private TextView mTitleText;
    private ListView mListView;
    private List<String> mGroupList;
    /**
     * TYPE_HELP_PDF is compared against mType here, while TYPE_HELP_TEXT and TYPE_USER_MANUALS are
     * passed on to UserManualFragment.setType.
     */
    public static final int TYPE_HELP_TEXT = 0;
    public static final int TYPE_HELP_PDF = 1;
    public static final int TYPE_USER_MANUALS = 2;

    private int mType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_help, container, false);
        initView(view);
        setListeners();
        initData();

        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mListView = (ListView) view.findViewById(R.id.help_list_view);

        mTitleText.setText(mContext.getString(R.string.profile_help));
    }

    public void setType(int type){
        mType = type;
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With TYPE_HELP_PDF the list has two rows, so position 0 opens the help text and
                // 1 the user manuals. Otherwise there are five rows: 0 to 3 are topics passed by
                // position to HelpDetailFragment, and 4 is the user manuals.
                if (mType == TYPE_HELP_PDF){
                    if (position == 1){
                        startFragment(TYPE_USER_MANUALS);
                    } else {
                        startFragment(TYPE_HELP_TEXT);
                    }
                } else {
                    if (position == 4){
                        startFragment(TYPE_USER_MANUALS);
                    } else {
                        startHelpDetailFragment(position);
                    }
                }
            }
        });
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

    private void initData(){
        mGroupList = new ArrayList<>();

        if (mType == TYPE_HELP_PDF){
            // Only one topic row in the PDF layout; the shared last row is added below.
            mGroupList.add(mContext.getString(R.string.help_problem_title_0));
        } else {
            mGroupList.add(mContext.getString(R.string.help_problem_title_1));
            mGroupList.add(mContext.getString(R.string.help_problem_title_2));
            mGroupList.add(mContext.getString(R.string.help_problem_title_3));
            mGroupList.add(mContext.getString(R.string.help_problem_title_4));
        }

        // Added for both types, always last, which is why its position is 1 or 4.
        mGroupList.add(mContext.getString(R.string.help_problem_title_5));
        HelpAdapter adapter = new HelpAdapter(mActivity, mGroupList);
        mListView.setAdapter(adapter);
    }

    private void startHelpDetailFragment(int position){
        HelpDetailFragment fragment = new HelpDetailFragment();
        // The position is used as given, matching the order of the four topic rows added in
        // initData.
        fragment.setItemContent(position);
        if (mActivity instanceof ActivityMain){
            ((ActivityMain)mActivity).startFragment(this, fragment);
        } else if (mActivity instanceof ActivityHelp){
            ((ActivityHelp)mActivity).startFragment(this, fragment);
        }
    }

    private void startFragment(int type){
        UserManualFragment fragment = new UserManualFragment();
        // type is passed on unchanged; it is TYPE_HELP_TEXT or TYPE_USER_MANUALS from the item
        // listener.
        fragment.setType(type);
        if (mActivity instanceof ActivityMain){
            ((ActivityMain)mActivity).startFragment(this, fragment);
        } else if (mActivity instanceof ActivityHelp){
            ((ActivityHelp)mActivity).startFragment(this, fragment);
        }
    }
}
