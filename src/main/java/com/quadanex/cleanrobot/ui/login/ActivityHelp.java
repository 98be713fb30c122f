/*
 * Hosts one HelpNewFragment of type TYPE_HELP in id_content and lets fragments push further
 * fragments over it. initViews reuses the fragment the FragmentManager restored under
 * TAG_HELP_FRAGMENT, so a recreated activity does not stack a second copy, and otherwise adds a
 * new one. Both initViews and startFragment log a failed commit and call recreate() to rebuild the
 * activity.
 */
package com.quadanex.cleanrobot.ui.login;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.fragment.BaseFragment;
import com.quadanex.cleanrobot.ui.fragment.HelpNewFragment;

public class ActivityHelp extends BaseActivity {
    private static final String TAG = "ActivityHelp";
    private static final String TAG_HELP_FRAGMENT = "ActivityHelp.help";
    private FragmentManager mFragmentManager;
    private HelpNewFragment mHelpFragment;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_help);

        mFragmentManager = getSupportFragmentManager();
        // After a configuration change or a restore, the manager may already hold the tagged
        // fragment, and returning early keeps it from being added twice.
        Fragment restored = mFragmentManager.findFragmentByTag(TAG_HELP_FRAGMENT);
        if (restored instanceof HelpNewFragment) {
            mHelpFragment = (HelpNewFragment) restored;
            return;
        }
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        mHelpFragment = new HelpNewFragment();
        mHelpFragment.setType(HelpNewFragment.TYPE_HELP);
        fragmentTransaction.add(R.id.id_content, mHelpFragment, TAG_HELP_FRAGMENT);
        try {
            fragmentTransaction.commit();
        } catch (Exception ex) {
            LogUtils.e(TAG, "commit Fragment Exception", ex);
            recreate();
        }
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void startFragment(BaseFragment fragmentA, BaseFragment fragmentB) {
        LogUtils.i(TAG, "fragmentA : " + fragmentA + ", fragmentB : " + fragmentB);
        // A null for either fragment makes this a no-op.
        if (fragmentA == null || fragmentB == null) return;

        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        // Hiding A instead of replacing it keeps its state, and addToBackStack(null) lets Back pop
        // B and show A again.
        fragmentTransaction.hide(fragmentA);
        fragmentTransaction.add(R.id.id_content, fragmentB);
        fragmentTransaction.addToBackStack(null);
        try {
            fragmentTransaction.commit();
        } catch (Exception ex) {
            LogUtils.e(TAG, "startFragment Exception", ex);
            recreate();
        }
    }

    @Override
    public void onClick(View view) {

    }
}
