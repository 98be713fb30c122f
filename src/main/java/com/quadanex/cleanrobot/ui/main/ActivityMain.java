/*
 * Runs the main screen of the cleaning robot app: a bottom bar of four tabs (control, schedule,
 * activity, profile), each backed by a fragment in the R.id.id_content container. setTabSelection
 * drives tab changes. It clears the back stack, hides every tab fragment held in mFragmentList,
 * then adds the chosen fragment the first time or shows the kept one, and recolors the tab icons.
 * startFragment and startFragmentAnim push sub-pages over the current fragment onto the back
 * stack, which onBackPressed unwinds. onCreate also starts a background upgrade query whose first
 * package is handed to mHandler, and the getters expose home-fragment data with fixed fallbacks.
 */
package com.quadanex.cleanrobot.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.UpgradeInfoReq;
import com.quadanex.cleanrobot.bean.UpgradeInfoRsp;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.configuration.ActivityConfiguration;
import com.quadanex.cleanrobot.ui.fragment.BaseFragment;
import com.quadanex.cleanrobot.ui.fragment.HomeFragmentNew;
import com.quadanex.cleanrobot.ui.fragment.ManualControlFragment;
import com.quadanex.cleanrobot.ui.fragment.MapManageFragment;
import com.quadanex.cleanrobot.ui.fragment.ProfileFragment;
import com.quadanex.cleanrobot.ui.fragment.RecordFragment;
import com.quadanex.cleanrobot.ui.fragment.ScheduleFragment;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ActivityMain extends BaseActivity {

    private static final String TAG = "ActivityMain";

    private LinearLayout mBottomBarLayout;
    private LinearLayout mControlLayout;
    private LinearLayout mScheduleLayout;
    private LinearLayout mActivityLayout;
    private LinearLayout mProfileLayout;

    private ImageView mControlImage;
    private ImageView mScheduleImage;
    private ImageView mActivityImage;
    private ImageView mProfileImage;

    private TextView mControlText;
    private TextView mScheduleText;
    private TextView mActivityText;
    private TextView mProfileText;

    /**
     * Tab indexes used by setTabSelection; they also arrive as result codes in onActivityResult.
     * DEFAULT_ID means no tab is selected, so the next setTabSelection call is never skipped by
     * its equality check.
     */
    public static final int DEFAULT_ID = -1;
    public static final int CONTROL_ID = 0;
    public static final int SCHEDULE_ID = 1;
    public static final int ACTIVITY_ID = 2;
    public static final int PROFILE_ID = 3;

    /**
     * Starts at DEFAULT_ID so the first setTabSelection(CONTROL_ID) from initViews gets past the
     * same-index early return.
     */
    private int mTabIndex = DEFAULT_ID;
    /**
     * Fragment管理器
     */
    private FragmentManager mFragmentManager;
    /**
     * 主界面Home
     */
    private HomeFragmentNew mHomeFragmentNew;
    private RecordFragment mRecordFragment;
    private ScheduleFragment mScheduleFragment;
    private ProfileFragment mProfileFragment;
    private MapManageFragment mMapManageFragment;

    /**
     * Last fragment made visible, either a tab root or a page pushed by startFragment.
     * onBackPressed uses it to decide whether to stop manual cleaning instead of popping.
     */
    private BaseFragment mCurrentFragment;

    /**
     * Compared against the low 8 bits of the request code; the matching result code is then used
     * directly as the tab index to select.
     */
    public static final int CLEAN_PLAN_REQUEST_CODE = 1;

    /**
     * Holds only tab root fragments added in setTabSelection and startHomeFragmentNew, not pages
     * pushed by startFragment. hideFragments therefore hides just these roots.
     */
    private List<Fragment> mFragmentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tab fragments are made anew by setTabSelection, so none is restored from a saved state.
        super.onCreate(null);
        //版本升级提示窗
        queryAppUpgradeInfo();
        syncDeviceList();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_main);
        // 底部tab
        mBottomBarLayout = (LinearLayout) findViewById(R.id.main_bottom_bar);
        mControlLayout = (LinearLayout) findViewById(R.id.main_control_layout);
        mScheduleLayout = (LinearLayout) findViewById(R.id.main_schedule_layout);
        mActivityLayout = (LinearLayout) findViewById(R.id.main_activity_layout);
        mProfileLayout = (LinearLayout) findViewById(R.id.main_profile_layout);

        mControlImage = (ImageView) findViewById(R.id.main_control_image);
        mScheduleImage = (ImageView) findViewById(R.id.main_schedule_image);
        mActivityImage = (ImageView) findViewById(R.id.main_activity_image);
        mProfileImage = (ImageView) findViewById(R.id.main_profile_image);

        mControlText = (TextView) findViewById(R.id.main_control_text);
        mScheduleText = (TextView) findViewById(R.id.main_schedule_text);
        mActivityText = (TextView) findViewById(R.id.main_activity_text);
        mProfileText = (TextView) findViewById(R.id.main_profile_text);

        // The manager and list must exist before setTabSelection runs, since it begins a
        // transaction and iterates mFragmentList.
        mFragmentManager = getSupportFragmentManager();
        mFragmentList = new ArrayList<Fragment>();
        // 第一次启动时选中第0个tab
        setTabSelection(CONTROL_ID);
    }

    private void queryAppUpgradeInfo(){
        // OkHttp's execute() blocks, so the request runs on a new thread. The result reaches the
        // UI only through mHandler with MSG_APP_UPGRADE.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // The current epoch milliseconds as text, sent as the traceId header.
                String reqtag = "" + System.currentTimeMillis() ;
                MediaType media= MediaType.parse("application/json; charset=utf-8");
                int versionCode = VersionUtil.getVersionCode(ActivityMain.this);
                String packageName = getPackageName();
                UpgradeInfoReq upgradeInfoReq = new UpgradeInfoReq();
                // Project type is the package type and the app package name joined with "-".
                upgradeInfoReq.setProjectType(UrlInfo.PackageType + "-"+packageName);
                upgradeInfoReq.setRobotType("sweeper");
                upgradeInfoReq.setPackageType(UrlInfo.PackageType);
                upgradeInfoReq.setVersion(versionCode);
                upgradeInfoReq.setUsername(SharedPreferenceUtil.getFromCache(ActivityMain.this,"appConfigue",UrlInfo.user_account));

                // The body is exactly what UpgradeInfoReq.toString returns, sent with the JSON
                // media type above.
                String reqJson = upgradeInfoReq.toString();
                Log.i(TAG, "queryAppUpgradeInfo: reqJson  --> " + reqJson);
                RequestBody requestBody= RequestBody.create(media,reqJson);
                Request request = new Request.Builder().url(UrlInfo.HTTP_URL_APP_UPGRADE)
                        .header("traceId",reqtag).post(requestBody).build();
                try {
                    //发送post请求
                    Response response = client.newCall(request).execute();
                    // Any failure here, such as a network error, a null body, unparsable JSON or a
                    // null result object, lands in the catch below and is only logged, so no
                    // upgrade message is posted.
                    String repJson = response.body().string();
                    UpgradeInfoRsp upgradeInfoRsp = new Gson().fromJson(repJson, UpgradeInfoRsp.class);
                    Log.d(TAG, "queryAppUpgradeInfo  response--->>> " + repJson);
                    // A message is posted only when the code is 0 and the package list is
                    // non-empty, and only its first entry is passed on.
                    if (upgradeInfoRsp.getCode() == 0){
                        ArrayList<UpgradeInfoRsp.PackageInfo> packageList = upgradeInfoRsp.getResult().getPackageList();
                        if (packageList != null && packageList.size() > 0 ){
                            Message msg = mHandler.obtainMessage(MSG_APP_UPGRADE, packageList.get(0));
                            mHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "queryAppUpgradeInfo: Exception-->>> " + e );
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * The activity itself is the click listener; onClick maps each layout id to its tab index.
     */
    @Override
    protected void setListeners() {
        // 为4个布局分别设置点击事件
        mControlLayout.setOnClickListener(this);
        mScheduleLayout.setOnClickListener(this);
        mActivityLayout.setOnClickListener(this);
        mProfileLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_control_layout:
                setTabSelection(CONTROL_ID);
                break;
            case R.id.main_schedule_layout:
                setTabSelection(SCHEDULE_ID);
                break;
            case R.id.main_activity_layout:
                setTabSelection(ACTIVITY_ID);
                break;
            case R.id.main_profile_layout:
                setTabSelection(PROFILE_ID);
                break;
            default:
                break;
        }
    }

    public int getTabIndex() {
        return mTabIndex;
    }

    /**
     * Lets a later setTabSelection with the current index run in full instead of returning early.
     */
    public void resetTabIndex() {
        mTabIndex = DEFAULT_ID;
    }

    /**
     * Hides the whole bottom bar, not a single tab.
     */
    public void setTabGone(){
        mBottomBarLayout.setVisibility(View.GONE);
    }

    public void setTabVisible(){
        mBottomBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 根据传入的index参数来设置选中的tab页
     *
     * @param index 每个tab页对应的下标。0表示主页，1表示预约，2表示记录，3表示我的。
     */
    public void setTabSelection(int index) {
        LogUtils.i(TAG, "setTabSelection : " + index);

        // Reselecting the current tab does nothing: no recoloring, no back-stack clearing and no
        // transaction.
        if (mTabIndex == index) {
            return;
        }
        // 每次选中之前先清除掉上次的选中状态
        resetButton();
        // 开启一个Fragment事务
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // 切换 Tab 时把之前的 Fragment 栈清除。
        popFragmentBackStack(index);
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);
        // After resetButton greys all tabs, only the selected tab's icon and text are set to blue
        // below.
        int color = getResources().getColor(R.color.text_blue);
        switch (index) {
            case CONTROL_ID:
                mControlImage.setImageResource(R.drawable.ic_control_blue);
                mControlText.setTextColor(color);

                // The update dialog is shown every time the control tab is selected while
                // VersionUtil.compare of the cached controller version against SUPPORT_VERSION is
                // positive.
                String ctrlVersion = AppCache.ctrlVersion;
                int compare = VersionUtil.compare(ctrlVersion, UrlInfo.SUPPORT_VERSION);
                LogUtils.i(TAG,"ctrlVersion : "+ctrlVersion+"  , compare  :"+compare);
                if (compare > 0){
                    showUpdateAppDialog(true);
                }
                startHomeFragmentNew(transaction);
                break;
            case SCHEDULE_ID:
                mScheduleImage.setImageResource(R.drawable.ic_schedule_blue);
                mScheduleText.setTextColor(color);
                // First selection creates the fragment, adds it and registers it in mFragmentList.
                // Later selections show the same instance, so its state survives tab switches.
                if (mScheduleFragment == null) {
                    mScheduleFragment = new ScheduleFragment();
                    transaction.add(R.id.id_content, mScheduleFragment);
                    mFragmentList.add(mScheduleFragment);
                } else {
                    transaction.show(mScheduleFragment);
                }
                mCurrentFragment = mScheduleFragment;
                break;
            case ACTIVITY_ID:
                mActivityImage.setImageResource(R.drawable.ic_activity_blue);
                mActivityText.setTextColor(color);
                if (mRecordFragment == null) {
                    mRecordFragment = new RecordFragment();
                    transaction.add(R.id.id_content, mRecordFragment);
                    mFragmentList.add(mRecordFragment);
                } else {
                    transaction.show(mRecordFragment);
                }
                mCurrentFragment = mRecordFragment;
                break;
            case PROFILE_ID:
                mProfileImage.setImageResource(R.drawable.ic_profile_blue);
                mProfileText.setTextColor(color);
                if (mProfileFragment == null) {
                    mProfileFragment = new ProfileFragment();
                    transaction.add(R.id.id_content, mProfileFragment);
                    mFragmentList.add(mProfileFragment);
                } else {
                    transaction.show(mProfileFragment);
                }
                mCurrentFragment = mProfileFragment;
                break;
            default:
                break;
        }

        // commit throws if the activity state is already saved; the activity is then recreated
        // rather than left half-switched.
        try {
            transaction.commit();

        } catch (Exception e) {
            // 提交失败时重新加载Activity
            LogUtils.e(TAG, "commit Fragment Exception", e);
            recreate();
        }
        // Updated even when commit threw, so the index reflects the requested tab.
        mTabIndex = index;
    }

    /**
     * Same lazy create-or-show pattern as the other tabs, kept separate for the home fragment.
     */
    private void startHomeFragmentNew(FragmentTransaction transaction){
        if (mHomeFragmentNew == null) {
            mHomeFragmentNew = new HomeFragmentNew();
            transaction.add(R.id.id_content, mHomeFragmentNew);
            mFragmentList.add(mHomeFragmentNew);
        } else {
            transaction.show(mHomeFragmentNew);
        }
        mCurrentFragment = mHomeFragmentNew;
    }

    @Override
    public void startFragment(BaseFragment fragmentA, BaseFragment fragmentB) {
        LogUtils.i(TAG, "fragmentA : " + fragmentA + ", fragmentB : " + fragmentB);

        if (fragmentA == null || fragmentB == null) {
            return;
        }

        // Set before the commit, so it already points to fragmentB even if commit fails and the
        // activity is recreated.
        mCurrentFragment = fragmentB;

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.hide(fragmentA);
        transaction.add(R.id.id_content, fragmentB);
        transaction.addToBackStack(null);

        try {
            transaction.commit();

        } catch (Exception e) {
            // 提交失败时重新加载Activity
            LogUtils.e(TAG, "startFragment Exception", e);
            recreate();
        }
    }

    public void startFragmentAnim(BaseFragment fragmentA, BaseFragment fragmentB) {
        LogUtils.i(TAG, "fragmentA : " + fragmentA + ", fragmentB : " + fragmentB);

        if (fragmentA == null || fragmentB == null) {
            return;
        }

        mCurrentFragment = fragmentB;

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.hide(fragmentA);
        // Fade in and out for entering and exiting, with the same pair used when the entry is
        // popped.
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.add(R.id.id_content, fragmentB);
        transaction.addToBackStack(null);

        try {
            // Unlike startFragment, this commit does not throw when the activity state has already
            // been saved.
            transaction.commitAllowingStateLoss();

        } catch (Exception e) {
            // 提交失败时重新加载Activity
            LogUtils.e(TAG, "startFragment Exception", e);
            recreate();
        }
    }

    /**
     * 清除掉所有的选中状态。
     */
    private void resetButton() {
        // Greys all four icons and texts so that only the tab chosen afterwards ends up
        // highlighted.
        mControlImage.setImageResource(R.drawable.ic_control_grey);
        mScheduleImage.setImageResource(R.drawable.ic_schedule_grey);
        mActivityImage.setImageResource(R.drawable.ic_activity_grey);
        mProfileImage.setImageResource(R.drawable.ic_profile_grey);

        int color = getResources().getColor(R.color.text_gray);

        mControlText.setTextColor(color);
        mScheduleText.setTextColor(color);
        mActivityText.setTextColor(color);
        mProfileText.setTextColor(color);
    }

    /**
     * 将所有的Fragment都置为隐藏状态。
     */
    private void hideFragments(FragmentTransaction transaction) {

        // Hides only the tab roots; pushed pages are removed by popFragmentBackStack in the same
        // tab switch.
        for (Fragment fragment : mFragmentList) {
            transaction.hide(fragment);
        }
    }

    /**
     * The entry count is read once and one pop is requested per entry, so all pushed pages from
     * the previous tab are removed.
     */
    private void popFragmentBackStack(int index) {
        // Tab 切换时把上一个 Tab 的 Fragment 栈清空
        if (mTabIndex == index) return;
        int count = mFragmentManager.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            mFragmentManager.popBackStack();
        }
    }

    /**
     * These getters forward to the home fragment, or return fixed fallbacks when the home tab has
     * never been created. The fallbacks are null here and for the map list, 0 for map id, dust box
     * and mop type, and 1 for plan id.
     */
    public byte[] getCacheGlobal() {
        if (mHomeFragmentNew == null) {
            return null;
        }

        return mHomeFragmentNew.getCacheGlobal();
    }

    public int getCurrentMapId() {
        if (mHomeFragmentNew == null) {
            return 0;
        }

        return mHomeFragmentNew.getCurrentMapId();
    }

    public int getCurrentPlanId() {
        if (mHomeFragmentNew == null) {
            return 1;
        }

        return mHomeFragmentNew.getCurrentPlanId();
    }

    public int getDustBoxType() {
        if (mHomeFragmentNew == null) {
            return 0;
        }

        return mHomeFragmentNew.getDustBoxType();
    }

    public int getMopType() {
        if (mHomeFragmentNew == null) {
            return 0;
        }

        return mHomeFragmentNew.getMopType();
    }

    public List<CleanPlanInfo.MapInfo> getMapList() {
        if (mHomeFragmentNew == null) {
            return null;
        }

        return mHomeFragmentNew.getMapList();
    }

    /**
     * With back-stack entries present, one entry is popped, unless the current fragment is a
     * ManualControlFragment, in which case stopManualClean is called and nothing is popped here.
     * With an empty stack, the home screen is started so this activity moves to the background
     * instead of finishing.
     */
    @Override
    public void onBackPressed() {
        // 如果Fragment回退栈不为空，则出栈一个。
        boolean onBackHandled = false;
        int count = mFragmentManager.getBackStackEntryCount();
        if (count > 0) {
            onBackHandled = true;

            if (mCurrentFragment != null && mCurrentFragment instanceof ManualControlFragment) {
                ((ManualControlFragment) mCurrentFragment).stopManualClean();

            } else {
                mFragmentManager.popBackStack();
            }
        }

        if (onBackHandled) {
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        } catch (Exception e) {
            LogUtils.e(TAG, "onBackPressed Exception", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i(TAG, "onActivityResult -> requestCode : " + requestCode + ", resultCode : " + resultCode);

        // Only the low 8 bits are compared, so a request code of 65537 (0x10001) masks to 1 and
        // matches CLEAN_PLAN_REQUEST_CODE.
        int lowRequestCode = requestCode & 0xff;
        if (lowRequestCode == CLEAN_PLAN_REQUEST_CODE) {
            // The result code is taken as a tab index. 0, which is also RESULT_CANCELED, selects
            // the control tab. A value outside 0–3 hits the default branch, leaving all tabs grey
            // and all tab fragments hidden.
            setTabSelection(resultCode);

        } else if (lowRequestCode == ActivityConfiguration.REQUEST_CODE_CONFIGURATION){
            Log.i(TAG, "onActivityResult: mHomeFragmentNew.onActivityResult    "+lowRequestCode);
            if (mHomeFragmentNew != null) {
                // Forwards the masked request code, not the original one.
                mHomeFragmentNew.onActivityResult(lowRequestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The list is cleared and dropped only when it has entries; an empty list is left as is.
        if (mFragmentList != null && mFragmentList.size() > 0) {
            mFragmentList.clear();
            mFragmentList = null;
        }
        super.onDestroy();
    }

    /**
     * When true, the activity and schedule tabs are removed from the bar, leaving control and
     * profile. requestLayout makes the bar re-measure with the changed tab count.
     */
    public void setFistClean(boolean isFistClean) {

        if (isFistClean) {
            mActivityLayout.setVisibility(View.GONE);
            mScheduleLayout.setVisibility(View.GONE);
        } else {
            mActivityLayout.setVisibility(View.VISIBLE);
            mScheduleLayout.setVisibility(View.VISIBLE);
        }

        mBottomBarLayout.requestLayout();
    }
}
