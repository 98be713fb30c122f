/*
 * Lists the languages the user manual exists in and opens the manual PDF for the tapped row.
 * initData fills two parallel lists: display names shown through HelpAdapter, and the language
 * codes. The item click uses the row position as an index into the code list, so both lists must
 * keep the same order and length. The chosen code and HelpFragment.TYPE_USER_MANUALS are set on a
 * new UserManualFragment before it is started.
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

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 显示语言列表
 */
public class UserManualsFragment extends BaseFragment {
    private static final String TAG = "UserManualsFragment";

    private ImageView mBackImage;
    private TextView mTitleText;
    private ListView mListView;
    private List<String> mGroupList;
    private List<String> mLanguageList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        initView(view);
        setListeners();
        // The item listener reads mLanguageList only when a row is tapped, so filling it after
        // setListeners still comes before any tap.
        initData();
        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mListView = (ListView) view.findViewById(R.id.help_list_view);

        mTitleText.setText(mContext.getString(R.string.help_problem_title_5));
    }


    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the code list, not the display names. For example, the
                // third row gives "de".
                startUserManualFragment(mLanguageList.get(position));
            }
        });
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

    /**
     * The order here sets the row order on screen, and mLanguageList below must follow it.
     */
    private void initData() {
        mGroupList = new ArrayList<>();
        mGroupList.add(mContext.getString(R.string.help_user_manuals_en));
        mGroupList.add(mContext.getString(R.string.help_user_manuals_fr));
        mGroupList.add(mContext.getString(R.string.help_user_manuals_de));
        mGroupList.add(mContext.getString(R.string.help_user_manuals_it));
        mGroupList.add(mContext.getString(R.string.help_user_manuals_pt));
        mGroupList.add(mContext.getString(R.string.help_user_manuals_es));
        HelpAdapter adapter = new HelpAdapter(mActivity, mGroupList);
        mListView.setAdapter(adapter);

        // These codes go into UserManualFragment's asset name. For example, "fr" with type 2 loads
        // "user_manual_fr.pdf".
        mLanguageList = new ArrayList<>();
        mLanguageList.add("en");
        mLanguageList.add("fr");
        mLanguageList.add("de");
        mLanguageList.add("it");
        mLanguageList.add("pt");
        mLanguageList.add("es");

    }

    private void startUserManualFragment(String language) {
        UserManualFragment manualFragment = new UserManualFragment();
        // Both setters must run before startFragment, because UserManualFragment reads mType and
        // mLanguage in its initView during onCreateView.
        manualFragment.setType(HelpFragment.TYPE_USER_MANUALS);
        manualFragment.setLanguage(language);
        mActivity.startFragment(this, manualFragment);
    }

}
