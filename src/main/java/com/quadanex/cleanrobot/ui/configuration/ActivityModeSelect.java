/*
 * Shows the eight cleaning modes as a single-choice list and decides which commands to send to the
 * robot as the user moves between them. onCreate reads the current selection and device state from
 * intent extras, and initData builds the list. A tap on a row moves the check mark, hands off to
 * ActivityCleanAreaEdit or ActivityManualControl, or does both, sending a pause or stop command
 * first where the robot's work mode calls for it. Status replies arriving through NetMessage
 * refresh the cached device fields. Leaving the screen may send a command and keep the activity
 * open until a successful reply or an 8-second timeout finishes it.
 */
package com.quadanex.cleanrobot.ui.configuration;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.SelectListAdapter;
import com.quadanex.cleanrobot.bean.SelectInfo;
import com.quadanex.cleanrobot.dialog.CleanTipRobotDialog;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 模式选择
 */
public class ActivityModeSelect extends BaseActivity {

    private ListView mListView;
    /**
     * One SelectInfo per mode row, built by initData in display order. The row position is used
     * directly as the mode number, so this order must match the position checks in onItemClick and
     * the mode switches below.
     */
    private List<SelectInfo> mModeList;
    /**
     * Index of the selected row (0 to 7), or the CleanMode returned by the area or spot editor.
     * pauseFakeClean, stopClean and onBackPressed all dispatch on it.
     */
    private int mCurrentMode;
    /**
     * Set only when the virtual wall editor is opened, so the editor learns which mode was
     * selected before.
     */
    private int mPreviousMode;
    /**
     * Device work-mode code from the intent or the latest status reply. Its value decides whether
     * a tap or a back press must pause or stop the robot first.
     */
    private int mCurrentWorkMode;
    private ImageView mBackImage;
    /**
     * Must equal 1 before the area or spot editor opens; any other value shows the save-map dialog
     * instead.
     */
    private int mAreaCleanFlag;
    private int mCleanPreference;
    /**
     * Filled only by syncDeviceStatus. Together with mMopType and mCleanPreference it decides
     * whether onBackPressed shows the water warning.
     */
    private int mDustBoxType;
    private int mMopType;
    private int mRepeatClean;
    private SelectListAdapter mSelectListAdapter;
    /**
     * These request codes also serve as result codes. onActivityResult accepts a result only when
     * its code equals its request code, and this activity reports back with
     * REQUEST_CODE_WALL_ACTIVITY.
     */
    public static final int REQUEST_CODE_SPOT_ACTIVITY = 1;
    public static final int REQUEST_CODE_WALL_ACTIVITY = 2;
    public static final int REQUEST_CODE_AREA_ACTIVITY = 3;

    private final String TAG = "Robot/ActModeSelect";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent the method returns before initData, so the list is never filled.
        if (intent == null) {
            return;
        }
        // Missing extras leave every field at 0, which preselects the first row (automatic
        // cleaning).
        if (intent.getExtras() != null) {
            mCurrentMode = intent.getExtras().getInt("CurrentMode"); // 当前选择的模式
            mCurrentWorkMode = intent.getExtras().getInt("CurrentWorkMode"); // 当前状态
            mAreaCleanFlag = intent.getExtras().getInt("AreaCleanFlag");
            mCleanPreference = intent.getExtras().getInt("CleanPreference");
            mRepeatClean = intent.getExtras().getInt("RepeatClean");
        }
        Log.i(TAG, "onCreate: --->>CurrentMode: " + mCurrentMode + " ,mCurrentWorkMode: " + mCurrentWorkMode + " ,mAreaCleanFlag: " + mAreaCleanFlag);
        // initData sets the adapter on mListView, which initViews assigns, so initViews must have
        // run by this point.
        initData();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_mode_select);
        setTitleName(getString(R.string.home_mode_cleaning_mode));
        mBackImage = (ImageView) findViewById(R.id.title_back);
        mListView = (ListView) findViewById(R.id.configuration_select_list_view);
    }

    @Override
    protected void setListeners() {
        mBackImage.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Ignores taps that arrive before initData has built the list or that fall beyond
                // its eight rows.
                if (mModeList == null || position >= mModeList.size()) return;
                // Rows 4 and 6 move the check mark before handing off. Every row is cleared first,
                // so the toggle always ends checked: tapping row 4 while row 0 is checked leaves
                // only row 4 checked. mCurrentMode is set before clickAreaCleanButton runs, so its
                // stop or pause command targets the area mode.
                if (position == 4) {//区域清扫
                    mCurrentMode = position;
                    for (SelectInfo info : mModeList) {
                        info.setChecked(false);
                    }
                    SelectInfo cleanAreaInfo = mModeList.get(position);
                    cleanAreaInfo.setChecked(!cleanAreaInfo.isChecked());
                    mSelectListAdapter.notifyDataSetChanged();
                    clickAreaCleanButton();
                } else if (position == 5) { // 虚拟墙清扫
                    clickWallCleanButton();
                } else if (position == 6) { // 定点清扫
                    mCurrentMode = position;
                    for (SelectInfo info : mModeList) {
                        info.setChecked(false);
                    }
                    SelectInfo cleanAreaInfo = mModeList.get(position);
                    cleanAreaInfo.setChecked(!cleanAreaInfo.isChecked());
                    mSelectListAdapter.notifyDataSetChanged();
                    clickSpotCleanButton();
                } else if (position == 7) {//手动控制
                    Intent intent = new Intent(ActivityModeSelect.this, ActivityManualControl.class);
                    startActivity(intent);
                } else { // 其它模式
                    Log.i(TAG, "onItemClick: --->>" + position + " , " + mRepeatClean + " , " + mCleanPreference);
                    mCurrentMode = position;
                    for (SelectInfo info : mModeList) {
                        info.setChecked(false);
                    }
                    SelectInfo info = mModeList.get(position);
                    info.setChecked(!info.isChecked());
                    mSelectListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_back) {
            onBackPressed();
        }
    }

    @Override
    public void NetMessage(int msgId, int xmQAError, String s, byte[] bytes, int dataLength) {
        super.NetMessage(msgId, xmQAError, s, bytes, dataLength);
        // mResponse is the parsed reply held by the base class; nothing below runs without it.
        if (mResponse == null) {
            return;
        }
        switch (msgId) {
            // A status reply refreshes the cached device fields.
            case 3500:
                syncDeviceStatus();
                break;
            // On a successful reply under 3010 or 3521, the result carries the current selection.
            // If onBackPressed is waiting (mIsBack), the timeout is cancelled and the activity
            // finishes. A failed result leaves the wait to the timeout.
            case 3010:
            case 3521:
                if (mResponse.getResult() != 0) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("CleanMode", mCurrentMode);
                intent.putExtra("CurrentWorkMode", mCurrentWorkMode);
                // Result code REQUEST_CODE_WALL_ACTIVITY is used for every mode, as in
                // onBackPressed.
                setResult(REQUEST_CODE_WALL_ACTIVITY, intent);
                Log.i(TAG, "onBackPressed: " + mCurrentMode);
                if (mIsBack) {
                    mHandler.removeMessages(0);
                    dismissLoadingDialog();
                    mIsBack = false;
                    finish();
                }
                break;
        }
    }

    private void syncDeviceStatus() {
        // A non-zero result leaves every cached field as it was.
        if (mResponse.getResult() != 0) {
            return;
        }
        // Keys are read in order. If one is missing or is not an integer, the exception stops the
        // reads there, so fields read earlier keep their new values and later ones keep their old
        // values.
        try {
            mAreaCleanFlag = mResponse.getInfo().get("areaCleanFlag").getAsInt();
            mCurrentWorkMode = mResponse.getInfo().get("workMode").getAsInt();
            mDustBoxType = mResponse.getInfo().get("dustBox_type").getAsInt();
            mMopType = mResponse.getInfo().get("mop_type").getAsInt();
            mMopType = mResponse.getInfo().get("mop_type").getAsInt();
            mCleanPreference = mResponse.getInfo().get("cleanPerference").getAsInt();
            mCleanPreference = mResponse.getInfo().get("cleanPerference").getAsInt();
            mRepeatClean = mResponse.getInfo().get("repeatClean").getAsInt();
        } catch (Exception e) {
            LogUtils.e("Robot", "syncDeviceStatus", e);
        }
    }

    private void initData() {
        // The three arrays are parallel and indexed by row position, so each must keep eight
        // entries in the same order. The four map-based and manual rows have an empty tip.
        String[] list = new String[]{mContext.getString(R.string.home_mode_auto), mContext.getString(R.string.home_mode_edge), mContext.getString(R.string.home_mode_spiral), mContext.getString(R.string.home_mode_scrubbing)
                , mContext.getString(R.string.home_mode_area), mContext.getString(R.string.home_mode_virtual_wall), mContext.getString(R.string.home_mode_spot), mContext.getString(R.string.home_mode_manual)};

        String[] tips = new String[]{mContext.getString(R.string.configuration_auto_tip), mContext.getString(R.string.configuration_edge_tip), mContext.getString(R.string.configuration_spiral_tip), mContext.getString(R.string.configuration_scrubbing_tip), "", "", "", ""};

        int[] icon = new int[]{R.drawable.ic_auto_white, R.drawable.ic_edge_white, R.drawable.ic_spiral_white, R.drawable.ic_scrubbing_white, R.drawable.ic_area_white, R.drawable.ic_wall_white, R.drawable.ic_spot_white, R.drawable.ic_manual_white};

        mModeList = new ArrayList<>();
        mSelectListAdapter = new SelectListAdapter(mContext, this);
        // Only the row equal to mCurrentMode starts checked, and row 7 never does; with
        // mCurrentMode 7, no row starts checked.
        for (int i = 0; i < list.length; i++) {
            SelectInfo selectInfo = new SelectInfo();
            // 手动控制不保持选中
            if (i == mCurrentMode && i != 7) {
                selectInfo.setChecked(true);
            } else {
                selectInfo.setChecked(false);
            }
            selectInfo.setName(list[i]);
            selectInfo.setTip(tips[i]);
            // The icon resource id is stored through setId.
            selectInfo.setId(icon[i]);
            mModeList.add(selectInfo);
        }
        mSelectListAdapter.setList(mModeList);
        mSelectListAdapter.setSelectType(SelectListAdapter.TYPE_MODE_SELECT);
        mListView.setAdapter(mSelectListAdapter);
    }

    /**
     * 点击区域清扫按钮
     */
    private void clickAreaCleanButton() {
        // historyMapEnable defaults to 1 when absent. A value of 0 is only logged and does not
        // stop the flow.
        int areaCleanEnable = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "historyMapEnable", 1);
        if (areaCleanEnable == 0) { // 记忆地图
            Log.e(TAG, "clickAreaCleanButton: --->>>>" + mContext.getString(com.quadanex.cleanrobot.R.string.home_enable_memory_map_tip));
        }
        // Without a saved map (flag not 1), no command is sent and the editor is not opened.
        if (mAreaCleanFlag != 1) { // 没有地图
            showMapSaveTipDialog();
            return;
        }
        // Work mode 30 is paused and anything else is stopped. Because onItemClick set
        // mCurrentMode to 4 first, both send command 3009, with "3" for pause or "0" for stop
        // after the device id.
        if (mCurrentWorkMode == 30) {
            pauseFakeClean(mContext);
        } else {
            stopClean(mContext);
        }
        Intent intent = new Intent(ActivityModeSelect.this, ActivityCleanAreaEdit.class);
        intent.putExtra("CleanMode", 4); // 区域清扫
        // The editor reports back through onActivityResult, which reads the returned CleanMode.
        startActivityForResult(intent, REQUEST_CODE_AREA_ACTIVITY);
    }

    /**
     * 点击虚拟墙清扫按钮
     */
    private void clickWallCleanButton() {
        Log.i(TAG, "clickWallCleanButton: mCurrentWorkMode---->>> " + mCurrentWorkMode);
        // Work modes 1, 25, 36, 30 and 7 pause the robot and then fall through to the break, so
        // they also open the editor. Modes 0, 4, 27, 37, 31 and 9 open it with no command. Any
        // other work mode shows a toast and returns without opening it.
        switch (mCurrentWorkMode) {
            case 1:
            case 25:
            case 36:
            case 30:
            case 7:
                pauseFakeClean(ActivityModeSelect.this);
            case 0:
            case 4:
            case 27:
            case 37:
            case 31:
            case 9:
                break;
            default:
                Toast.makeText(mContext, mContext.getString(R.string.home_wall_not_other_mode), Toast.LENGTH_LONG).show();
                return;
        }

        mPreviousMode = mCurrentMode;
        Intent intent = new Intent(ActivityModeSelect.this, ActivityCleanAreaEdit.class);
        intent.putExtra("CleanMode", 5); // 虚拟墙模式
        intent.putExtra("PreviousMode", mPreviousMode);
        // The wall editor's result is only logged in onActivityResult, so mCurrentMode stays as it
        // was.
        startActivityForResult(intent, REQUEST_CODE_WALL_ACTIVITY);

    }

    /**
     * 点击定点清扫按钮
     */
    private void clickSpotCleanButton() {
        int areaCleanEnable = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "historyMapEnable", 1);
        if (areaCleanEnable == 0) { // 记忆地图
            Log.e(TAG, "clickSpotCleanButton: --->>>>" + mContext.getString(com.quadanex.cleanrobot.R.string.home_enable_memory_map_tip));
        }
        // Same map check as the area button.
        if (mAreaCleanFlag != 1) { // 没有地图
            showMapSaveTipDialog();
            return;
        }
        // Work modes 0 and 14 need no command. Any other calls stopClean, which, with mCurrentMode
        // already 6, sends 3503 with the map head id, "0" and fixed coordinates.
        switch (mCurrentWorkMode) {
            case 0:
                break;
            case 14:
                break;
            default:
                stopClean(mContext);
                break;
        }
        Intent intent = new Intent(ActivityModeSelect.this, ActivityCleanAreaEdit.class);
        intent.putExtra("CleanMode", 6); // 定点清扫模式
        startActivityForResult(intent, REQUEST_CODE_SPOT_ACTIVITY);

    }

    /**
     * Sends the pause variant ("3" after the device id) of the command that matches the selected
     * mode. Modes 2, 5 and 7, and any unlisted value, fall to the default 3010, the same command
     * as mode 0.
     */
    private void pauseFakeClean(Context context) {
        LogUtils.i("Robot", "pauseFakeClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkMode : " + mCurrentWorkMode);
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add(AppCache.did + "");
        params.add("3");
        switch (mCurrentMode) {
            case 0: // 自动清扫
                NativeCallerImpl.getInstance().invokeNative(context, 3010, params);
                break;
            case 1: // 沿边清扫
                NativeCallerImpl.getInstance().invokeNative(context, 3041, params);
                break;
            case 3: //拖地
                NativeCallerImpl.getInstance().invokeNative(context, 3042, params);
                break;
            case 4: //区域清扫
                NativeCallerImpl.getInstance().invokeNative(context, 3009, params);
                break;
            case 6: // 定点清扫
                // Spot mode builds its own parameter list: the map head id, "3", the x and y of
                // the navigation pose set on the map, and "0". When no pose is set (null), nothing
                // is sent.
                RobotMapApi robotMapApi = new RobotMapApi();
                float[] navPoint = robotMapApi.userGetSettingNavigationPose(this);
                if (navPoint == null) {
                    return;
                }
                List<String> spotParams = NativeCallerImpl.getInstance().getListParams();
                spotParams.add(robotMapApi.getMapHeadId() + "");
                spotParams.add("3");
                spotParams.add(navPoint[0] + "");
                spotParams.add(navPoint[1] + "");
                spotParams.add("0");
                NativeCallerImpl.getInstance().invokeNative(context, 3503, spotParams);
                break;
            case 88:
                NativeCallerImpl.getInstance().invokeNative(context, 3046, params);
                break;
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, params);
                break;
        }
    }

    /**
     * Same dispatch as pauseFakeClean, but with "0" after the device id and with mode 2 mapped to
     * 3043. The button handlers call it after setting mCurrentMode to the target mode.
     */
    public void stopClean(Context context) {
        LogUtils.i("Robot", "stopClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkMode : " + mCurrentWorkMode);
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add(AppCache.did + "");
        params.add("0");
        switch (mCurrentMode) {
            case 0://自动
                NativeCallerImpl.getInstance().invokeNative(context, 3010, params);
                break;
            case 1://沿边
                NativeCallerImpl.getInstance().invokeNative(context, 3041, params);
                break;
            case 2: //螺旋清扫
                NativeCallerImpl.getInstance().invokeNative(context, 3043, params);
                break;
            case 3://拖地
                NativeCallerImpl.getInstance().invokeNative(context, 3042, params);
                break;
            case 4://区域清扫
                NativeCallerImpl.getInstance().invokeNative(context, 3009, params);
                break;
            case 6://定点清扫
                // Stopping spot mode does not read the navigation pose; it sends 1100.0 for both
                // coordinates.
                List<String> spotParams = NativeCallerImpl.getInstance().getListParams();
                spotParams.add(new RobotMapApi().getMapHeadId() + "");
                spotParams.add("0");
                spotParams.add("1100.0");
                spotParams.add("1100.0");
                spotParams.add("0");
                NativeCallerImpl.getInstance().invokeNative(context, 3503, spotParams);
                break;
            case 88:
                NativeCallerImpl.getInstance().invokeNative(context, 3046, params);
                break;
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, params);
                break;
        }
    }

    /**
     * 请保存地图Dialog
     */
    private void showMapSaveTipDialog() {
        CleanTipRobotDialog oilDialog = new CleanTipRobotDialog(ActivityModeSelect.this);
        // The message embeds two icons through getSpannableString; the OK button is given no
        // listener.
        oilDialog.builder().setTitle(mContext.getString(R.string.home_clean_map_saving))
                .setMessage(getSpannableString(R.drawable.ic_auto_black, R.drawable.ic_eco_black))
                .setPositiveButton(mContext.getString(R.string.ok), null).show();
    }

    /**
     * 获取请保存地图提示语分级显示
     */
    private SpannableString getSpannableString(int left, int right) {
        // Builds tip1, a gap, tip2, a gap, then tip3. Each single-character gap becomes an icon:
        // left in the first gap and right in the second.
        String tip1 = mContext.getString(R.string.home_clean_tip1) + " ";
        String tip2 = " " + mContext.getString(R.string.home_clean_tip2) + " ";
        String tip3 = mContext.getString(R.string.home_clean_tip3);
        // The spaces between tip1, tip2 and tip3 are the slots the two ImageSpans replace. For
        // example, with home_clean_tip1 "Tap" and home_clean_tip2 "or", tip1 is "Tap " (4 chars)
        // and tip2 is " or " (4 chars). span1 then covers index 4 and span2 covers index
        // 4 + 4 + 1 = 9, which are both the single spaces added here.
        String allTip = tip1 + " " + tip2 + " " + tip3;
        SpannableString spannableString = new SpannableString(allTip);
        Drawable drawable1 = mContext.getResources().getDrawable(left);
        Drawable drawable2 = mContext.getResources().getDrawable(right);
        // Both icons share the size from home_clean_tip_image_size.
        int drawableSize = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        // The bounds are centred on the baseline. With drawableSize = 40 the icon spans -20 to 20
        // vertically and 0 to 40 horizontally.
        drawable1.setBounds(0, -drawableSize / 2, drawableSize, drawableSize / 2);
        drawable2.setBounds(0, -drawableSize / 2, drawableSize, drawableSize / 2);
        ImageSpan span1 = new ImageSpan(drawable1);
        ImageSpan span2 = new ImageSpan(drawable2);
        spannableString.setSpan(span1, tip1.length(), tip1.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(span2, tip1.length() + tip2.length() + 1, tip1.length() + tip2.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Shows a notice with home_mode_not_compatible that cannot be dismissed by touching outside
     * it.
     */
    private void showNotCompatibleDialog() {
        RobotDialog robotDialog = new RobotDialog(this);
        robotDialog.builder().setTitle(mContext.getString(R.string.note)).setCanceledOnTouchOutside(false).setMessage(mContext.getString(R.string.home_mode_not_compatible))
                .setPositiveButton(mContext.getString(R.string.ok), null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The area and spot editors may change mCurrentMode through the returned CleanMode, while
        // the wall editor's result is only logged.
        if (requestCode == REQUEST_CODE_AREA_ACTIVITY && resultCode == REQUEST_CODE_AREA_ACTIVITY) { // 区域清扫
            mCurrentMode = data.getExtras().getInt("CleanMode");
            Log.e("Robot", "onActivityResult: REQUEST_CODE_AREA_ACTIVITY  " + mCurrentMode);
        } else if (requestCode == REQUEST_CODE_WALL_ACTIVITY && resultCode == REQUEST_CODE_WALL_ACTIVITY) {//虚拟墙
            Log.e("Robot", "onActivityResult: REQUEST_CODE_WALL_ACTIVITY  " + mCurrentMode);
        } else if (requestCode == REQUEST_CODE_SPOT_ACTIVITY && resultCode == REQUEST_CODE_SPOT_ACTIVITY) { // 定点清扫
            mCurrentMode = data.getExtras().getInt("CleanMode");
            Log.e("Robot", "onActivityResult: REQUEST_CODE_SPOT_ACTIVITY  " + mCurrentMode);
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed: --->>mCurrentMode " + mCurrentMode + " ,mCurrentWorkMode: " + mCurrentWorkMode);
        // For modes 0 to 3, a work mode outside that mode's listed codes triggers a wait. The
        // method shows the loading dialog, sets mIsBack, schedules the 8-second timeout, sends the
        // mode's command and returns before super.onBackPressed. The screen stays open until
        // NetMessage or mHandler finishes it. For example, mode 2 with work mode 0 sends
        // DeviceGetIntoModeIdle(4) and waits.
        switch (mCurrentMode) {
            case 0: // 自动清扫
                switch (mCurrentWorkMode) {
                    case 4:
                    case 1:
                        break;
                    case 0:
                    case 10:
                    case 11:
                        break;
                    default:
                        showLoadingDialog();
                        mIsBack = true;
                        mHandler.sendEmptyMessageDelayed(0, 8000);
                        // Automatic mode uses DeviceAutoClean with the device id; the other three
                        // modes pass a mode value to DeviceGetIntoModeIdle.
                        NativeCaller.DeviceAutoClean(AppCache.did, 0);
                        return;
                }
                break;
            case 1: // 沿边清扫
                switch (mCurrentWorkMode) {
                    case 27:
                    case 28:
                    case 29:
                    case 26:
                    case 25:
                        break;
                    default:
                        showLoadingDialog();
                        mIsBack = true;
                        mHandler.sendEmptyMessageDelayed(0, 8000);
                        NativeCaller.DeviceGetIntoModeIdle(5);
                        return;
                }
                break;
            case 2: //螺旋清扫
                switch (mCurrentWorkMode) {
                    case 20:
                    case 23:
                    case 21:
                        break;
                    default:
                        showLoadingDialog();
                        mIsBack = true;
                        mHandler.sendEmptyMessageDelayed(0, 8000);
                        NativeCaller.DeviceGetIntoModeIdle(4);
                        // The spiral warning needs dust box type 2 or 3 with mop type 1; the
                        // mopping warning also needs clean preference 3.
                        if ((mDustBoxType == 2 || mDustBoxType == 3) && mMopType == 1) {
                            RobotToast.getInstance().show(getString(R.string.warning_not_use_water_logged_environment));
                        }
                        return;
                }
                break;
            case 3://拖地
                if (mCurrentWorkMode == 36 ||
                        mCurrentWorkMode == 40 ||
                        mCurrentWorkMode == 37 ||
                        mCurrentWorkMode == 39 ||
                        mCurrentWorkMode == 38) {
                    break;
                } else {
                    showLoadingDialog();
                    mIsBack = true;
                    mHandler.sendEmptyMessageDelayed(0, 8000);
                    NativeCaller.DeviceGetIntoModeIdle(7);
                    if ((mDustBoxType == 2 || mDustBoxType == 3) && mMopType == 1 &&
                            mCleanPreference == 3) {
                        RobotToast.getInstance().show(getString(R.string.warning_not_use_water_logged_environment));
                    }
                    return;
                }
            // Area and spot modes send nothing. Outside their listed work modes they only set a
            // result carrying the selection, then reach the normal back handling. Spot mode's
            // warning toast shows only on that path, because its listed work modes break out
            // first.
            case 4: // 区域清扫
                if (mCurrentWorkMode == 30 || mCurrentWorkMode == 31 || mCurrentWorkMode == 33 || mCurrentWorkMode == 32) {
                    break;
                }
                Intent intent = new Intent();
                intent.putExtra("CleanMode", mCurrentMode);
                ActivityModeSelect.this.setResult(REQUEST_CODE_WALL_ACTIVITY, intent);
                break;
            case 6:// 定点清扫
                if (mCurrentWorkMode == 7 ||
                        mCurrentWorkMode == 9 ||
                        mCurrentWorkMode == 12) {
                    break;
                } else {
                    intent = new Intent();
                    intent.putExtra("CleanMode", mCurrentMode);
                    ActivityModeSelect.this.setResult(REQUEST_CODE_WALL_ACTIVITY, intent);
                }
                if ((mDustBoxType == 2 || mDustBoxType == 3) && mMopType == 1) {
                    RobotToast.getInstance().show(getString(R.string.warning_not_use_water_logged_environment));
                }
                break;
            // Modes 5 and 7, and any other value, go straight to the normal back handling with no
            // result set here.
            default:
                break;
        }
        super.onBackPressed();
    }

    /**
     * True only while onBackPressed waits for a device reply. NetMessage and the timeout each
     * clear it before finishing, so only the first of the two finishes the activity.
     */
    private boolean mIsBack = false;
    // 等待设备响应超时
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the 8-second timeout posted by onBackPressed. The loading dialog is
            // always dismissed, but the network toast and finish happen only if the wait is still
            // pending.
            if (msg.what == 0) {
                Log.e(TAG, "handleMessage: -----------------");
                dismissLoadingDialog();
                if (mIsBack) {
                    RobotToast.getInstance().show(getString(R.string.please_check_net));
                    mIsBack = false;
                    finish();
                }
            }
        }
    };
}
