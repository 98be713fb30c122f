package com.quadanex.cleanrobot.ui.fragment;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.widget.SwitchCompat;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.dialog.CleanTipRobotDialog;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Home screen fragment. It sends cleaning commands and area or virtual-wall edits through
 * NativeCaller, and shows the loading and naming dialogs. It also listens for network, status and
 * map events.
 */
public class HomeFragmentNew extends BaseFragment implements  NetChangeBroadcast.NetEvent, RobotMapApi.StatusListener, RobotMapApi.MapListener {

    private RobotDialog mFirstCleanDialog;

    //区域保存成功后是否自动继续（开始清扫/退出编辑）
    private boolean mIsAuto;

    private Dialog mLoadingDialog;

    private String mMapName;

    private SwitchCompat mPlanSwitch;

    private int mSetMapNameType;

    private int mCurrentWorkStatus;
    private int mCurrentMode;
    private int mPreviousMode;

    private RobotMapApi mRobotMapApi;

    private int mPlanId;

    private Handler mHandler;

    private void pauseClean(Context context) {
        LogUtils.i("Robot/HomeFragmentNew", "pauseClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        List<String> values = NativeCallerImpl.getInstance().getListParams();
        values.add(AppCache.did + "");
        // Pause sends "2" as the second value and stop sends "0". In both, the command id is
        // chosen only by mCurrentMode.
        values.add("2");

        // Mode 2 has no case here, so a pause in mode 2 falls to the default command, while
        // stopClean has its own case for it.
        switch (mCurrentMode) {
            case 0:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, values);
                break;
            case 1:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, values);
                break;
            case 3:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, values);
                break;
            case 4:
                NativeCallerImpl.getInstance().invokeNative(context, 3009, values);
                break;
            case 6:
                float[] coor = mRobotMapApi.userGetSettingNavigationPose();
                // Mode 6 needs a navigation point set on the map. Without one, only a toast is
                // shown and no command is sent.
                if (coor == null) {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_toast_set_point));
                    return;
                }
                List<String> values1 = NativeCallerImpl.getInstance().getListParams();
                //map
                values1.add(mRobotMapApi.getMapHeadId() + "");
                values1.add("2");
                //x
                values1.add(coor[0] + "");
                //y
                values1.add(coor[1] + "");
                values1.add(0 + "");
                NativeCallerImpl.getInstance().invokeNative(context, 3503, values);
                break;
            case 88:
                NativeCallerImpl.getInstance().invokeNative(context, 3046, values);
                break;
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, values);
                break;
        }
    }

    public void stopClean(Context context) {
        LogUtils.i("Robot/HomeFragmentNew", "stopClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus );
        List<String> values = NativeCallerImpl.getInstance().getListParams();
        values.add(AppCache.did + "");
        // Same command per mode as in pauseClean, with "0" in place of "2".
        values.add("0");

        switch (mCurrentMode) {
            case 0:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, values);
                break;
            case 1:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, values);
                break;
            case 2:
                NativeCallerImpl.getInstance().invokeNative(context, 3043, values);
                break;
            case 3:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, values);
                break;
            case 4:
                NativeCallerImpl.getInstance().invokeNative(context, 3009, values);
                break;
            case 6:
                List<String> valuesq = NativeCallerImpl.getInstance().getListParams();
                //map
                valuesq.add(mRobotMapApi.getMapHeadId() + "");
                valuesq.add("0");
                //x
                valuesq.add("1100.0");
                //y
                valuesq.add("1100.0");
                valuesq.add(0 + "");
                NativeCallerImpl.getInstance().invokeNative(context, 3503, values);
                break;
            case 88:
                NativeCallerImpl.getInstance().invokeNative(context, 3046, values);
                break;
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, values);
                break;
        }
    }

    private void setTargetModeRoomClean(Context context, int cleanType, int ctrlValue) {
        // The loading dialog is shown only when the context is an Activity.
        if (context instanceof Activity) {

            showTimeOutLoadingDialog();
        }
        CleanPlanInfo mCleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (mCleanPlanInfo == null) {
            // With no plan info, zero rooms and an empty byte array are sent.
            NativeCaller.DeviceTargetModeRoomClean(cleanType, ctrlValue, 0, new byte[]{} );
            return;
        }

        int mapCnt = 0;
        byte[] data = null;
        List<CleanPlanInfo.CleanRoom> mCleanRooms = mCleanPlanInfo.getCleanRoomList();
        List<Byte> mCleanRoomsById = new ArrayList<>();
        for (int i = 0; i < mCleanRooms.size(); i++) {
            CleanPlanInfo.CleanRoom mCleanRoom = mCleanRooms.get(i);
            // Only enabled rooms are sent. Room ids are bytes, so the list is unboxed into a
            // byte[] whose length becomes mapCnt, e.g. rooms 3 and 7 enabled give mapCnt 2 and
            // data [3, 7].
            if (mCleanRoom.getEnable()) {
                mCleanRoomsById.add(mCleanRoom.getRoomId());
            }
        }

        byte[] roomArray = new byte[mCleanRoomsById.size()];
        for (int i = 0; i < roomArray.length; i++) {
            roomArray[i] = mCleanRoomsById.get(i);
        }
        mapCnt = roomArray.length;
        data = roomArray;


        LogUtils.i("Robot/HomeFragmentNew", "setTargetModeRoomClean -> cleanType : " +  cleanType + ", ctrlValue : " + ctrlValue + ", data " + Arrays.toString(data) );
        NativeCaller.DeviceTargetModeRoomClean(cleanType, ctrlValue, mapCnt, data );
    }

    private void showEndTaskDialog() {
        new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_stop_task))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopClean(mActivity);
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }




    private void doParseAreaInfo(boolean isVirwall) {
        LogUtils.i("Robot/HomeFragmentNew", "doParseAreaInfo -> mCurrentMode : " + mCurrentMode );
        // Area and virtual-wall replies are handled only in modes 4 and 5. Other modes ignore
        // them.
        if (mCurrentMode != 4 && mCurrentMode != 5) {
            return;
        }

        if (mResponse.getResult() != 0) {
            return;
        }

        mResponse.getInfo().get("map_head_id").getAsInt();
        mPlanId = mResponse.getInfo().get("clean_plan_id").getAsInt();

        int count = 0;
        if (isVirwall) {
            count = mResponse.getInfo().get("virwallcount").getAsInt();
        } else {
            count = mResponse.getInfo().get("areacount").getAsInt();
        }

        // A count of 0 clears the data with nulls. An empty list at line 229 does the same, yet
        // still passes the count as received.
        if (count == 0) {
            mRobotMapApi.updateAreaData(isVirwall, count, null, null, null);
        } else {
            JsonArray dataArray = null;
            if (isVirwall) {
                dataArray = mResponse.getInfo().get("VirwallList").getAsJsonArray();
            } else {
                dataArray = mResponse.getInfo().get("AreaList").getAsJsonArray();
            }

            if (dataArray.size() == 0) {
                mRobotMapApi.updateAreaData(isVirwall, count, null, null, null);
            } else {
                Vector<Integer> idVector = new Vector<>();
                Vector<Integer> typeVector = new Vector<>();
                Vector<float[]> posVector = new Vector<>();

                for (JsonElement element : dataArray) {
                    JsonObject dataObj = element.getAsJsonObject();
                    int id = dataObj.get("ID").getAsInt();
                    int type = dataObj.get("Type").getAsInt();
                    int pointCount = dataObj.get("Count").getAsInt();
                    // Entries with zero points are skipped, so the vectors can be shorter than the
                    // count passed to updateAreaData.
                    if (pointCount == 0) {
                        continue;
                    }
                    JsonArray pointArray = dataObj.get("PointList").getAsJsonArray();

                    // Each entry becomes flat x,y pairs sized from "Count". PointList must not
                    // hold more points than Count or the writes run past the array. Fewer points
                    // leave zero pairs at the end.
                    float[] floatArray = new float[pointCount * 2];
                    int pointIndex = 0;
                    for (JsonElement el : pointArray) {
                        JsonObject pointObj = el.getAsJsonObject();
                        float x = pointObj.get("PointX").getAsFloat();
                        floatArray[pointIndex++] = x;
                        float y = pointObj.get("PointY").getAsFloat();
                        floatArray[pointIndex++] = y;
                    }

                    idVector.add(id);
                    typeVector.add(type);
                    posVector.add(floatArray);
                }

                mRobotMapApi.updateAreaData(isVirwall, count, idVector, typeVector, posVector);
            }
        }

        LogUtils.i("Robot/HomeFragmentNew", "doParseAreaInfo mIsAuto : " + mIsAuto);
        if (!mIsAuto) {
            return;
        }

        // An auto save made from mode 5 returns to the mode held before editing, then cleaning
        // starts.
        if (mCurrentMode == 5) {
            mCurrentMode = mPreviousMode;
        }

        startClean(mContext);
    }

    private void saveAreaMap(boolean isAuto) {
        LogUtils.i("Robot/HomeFragmentNew", "saveAreaMap isAuto : " + isAuto);
        // Stored before any early return, so the reply handlers act on this call's isAuto even
        // when nothing is sent.
        mIsAuto = isAuto;
        if (mRobotMapApi.getGlobalView() == null) {
            return;
        }

        //拖动编辑中（EVENT_DRAG）时不自动保存
        if (isAuto && mRobotMapApi.getEventMode() == 1) {
            LogUtils.i("Robot/HomeFragmentNew", "getEventMode is EVENT_DRAG");
            return;
        }

        // Area mode (4) needs at least one area before an auto save.
        if(isAuto && mCurrentMode == 4 && mRobotMapApi.getAreaNumber(false) == 0) {
            RobotToast.getInstance().show(mContext.getString(R.string.home_area_at_least));
            return;
        }

        Vector<float[]> wallArray = mRobotMapApi.getAreaData();//获取区域数据
        if (wallArray == null) {
            return;
        }

        LogUtils.w("Robot/HomeFragmentNew", "wallArray.size() : " + wallArray.size());
        if (wallArray.size() > 0) {
            int[] id = new int[wallArray.size()];
            int[] type = new int[wallArray.size()];
            int[] count = new int[wallArray.size()];
            int totalCount = 0;

            for (int i = 0; i < wallArray.size(); i++) {
                // Each area is laid out as [id, type, count, x0, y0, x1, y1, ...]. For two areas
                // with 4 and 3 points, totalCount is 7 and data holds 14 floats.
                totalCount = totalCount + (int)wallArray.get(i)[2];
            }
            float[] data = new float[totalCount * 2];
            int dataIndex = 0;
            for (int i = 0; i < wallArray.size(); i++) {
                id[i] =  (int) wallArray.get(i)[0];
                type[i] = (int)wallArray.get(i)[1];
                count[i] = (int)wallArray.get(i)[2];
                // Copies count*2 floats from index 3 on. An area with 4 points copies indices 3 to
                // 10.
                for (int k = 0; k < count[i] * 2; ++k) {
                    data[dataIndex++] = wallArray.get(i)[3 + k]; // 给data数组赋值
                }
            }
            LogUtils.i("Robot/HomeFragmentNew", "saveAreaMap -> Area type  =" + Arrays.toString(type));
            LogUtils.i("Robot/HomeFragmentNew", "saveAreaMap -> Area data  =" + Arrays.toString(data));
            showLoadingDialog();
            // Posts timeout message 0 after 10000 ms. dismissLoadingDialog removes pending message
            // 0, so a reply before then cancels it.
            mHandler.sendEmptyMessageDelayed(0, 10000L);
            if (mCurrentMode == 4) {
                int deleteMode = 0;
                // The plan switch selects deleteMode 1, otherwise 0. Virtual walls always go with
                // 0.
                if (mPlanSwitch.isChecked()) {
                    deleteMode = 1;
                } else {
                    deleteMode = 0;
                }
                NativeCaller.DeviceSetMapIDAreaCleanInfo(mRobotMapApi.getMapHeadId(),deleteMode,type, id, count, data, wallArray.size());
            } else {
                NativeCaller.DeviceSetMapIDVirwallListInfo(mRobotMapApi.getMapHeadId(),0,type, id, count, data, wallArray.size());
            }
        } else {
            //地图没有区域
            if (isAuto && mCurrentMode == 4) {
                RobotToast.getInstance().show(mContext.getString(R.string.home_area_at_least));
            } else if (mCurrentMode == 5) {
                // With no areas in mode 5, no save is sent and no reply will come. An auto save
                // therefore restores the previous mode and starts cleaning here.
                if (mRobotMapApi.getAreaNumber(false) == 0 && isAuto) {
                    mCurrentMode = mPreviousMode;
                    startClean(mActivity);
                }
            }
        }
    }

    private void setAreaInfoResult() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread. A successful save leaves the editor only when it was an
                // auto save. A failure always shows a toast.
                if (mResponse.getResult() == 0) {
                    LogUtils.i("Robot/HomeFragmentNew", "setAreaInfoResult mIsAuto : " + mIsAuto);
                    if (!mIsAuto) {
                        return;
                    }

                    exitAreaEditView();
                } else {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_area_save_failed));
                }
            }
        });
    }

    private void sleepCurrentThread(long sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns false with nothing added when there is no list, or when a map view exists but no
     * point is set. With no map view, 0 and 0 are added and true is returned.
     */
    private boolean addNavigationPose(List<String> values) {
        if (values == null) {
            return false;
        }
        if (mRobotMapApi.getGlobalView() == null) {
            values.add(0 + "");
            values.add(0 + "");
        } else {
            float[] coor = mRobotMapApi.userGetSettingNavigationPose();
            if (coor == null) {
                RobotToast.getInstance().show(mContext.getString(R.string.home_toast_set_point));
                return false;
            }
            LogUtils.i("Robot/HomeFragmentNew", "addNavigationPose -> x : " + coor[0] + ", y : " + coor[1]);
            values.add("" + coor[0]);
            values.add("" + coor[1]);
        }

        return true;
    }




    private void showRenameMapDialog(final int mapId, String defaultMapName) {
        // Records which dialog issued the name change: 1 for a rename here, 2 in
        // showFirstCleanDialog.
        mSetMapNameType = 1;
        final RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.note)).setMessage(mContext.getString(R.string.home_map_rename)).setEditText(defaultMapName).setEditMaxLength(32).setCancelable(false).setPositiveButton(mContext.getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mapName = dialog.getEditText();
                if (TextUtils.isEmpty(mapName)) {
                    return;
                }
                // The limit is in bytes of the platform charset (UTF-8 on Android), while
                // setEditMaxLength limits characters. Eleven three-byte characters make 33 bytes
                // and are rejected.
                if (mapName.getBytes().length > 32) {
                    RobotToast.getInstance().show(mContext.getString(R.string.name_length_limit));
                    return;
                }
                dialog.dismiss();
                showTimeOutLoadingDialog();
                LogUtils.i("Robot/HomeFragmentNew", "mapId : " + mapId + ", mapName : " + mapName);
                NativeCaller.UserChangeNameParams(mapId, 0, mapName );
            }
        }, false).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }





    //全局加载
    @Override
    protected void showTimeOutLoadingDialog() {
        // The timeout is posted before the dialog is queued for the UI thread, so it runs even
        // when the activity is finishing and no dialog appears.
        mHandler.sendEmptyMessageDelayed(0, 10000L);
        showLoadingDialog();
    }

    @Override
    public void showLoadingDialog() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // No dialog is created for a finishing activity.
                if (mActivity.isFinishing()) {
                    return;
                }
                // Any earlier loading dialog is dismissed first, so only one stays on screen.
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                mLoadingDialog = new Dialog(mActivity, R.style.CustomProgressDialog);
                View v = LayoutInflater.from(mActivity).inflate(R.layout.loading, null);
                ImageView loading_image = v.findViewById(R.id.loading_image);
                loading_image.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.loading_anim));
                mLoadingDialog.setContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();
            }
        });
    }

    private void showFirstCleanDialog() {
        // Built once and reused. The text is cleared each time it is shown again.
        if (mFirstCleanDialog == null) {
            mFirstCleanDialog = new RobotDialog(mActivity).builder();
            mFirstCleanDialog.setTitle(mContext.getString(R.string.notification))
                    .setMessage(mContext.getString(R.string.home_first_clean_tip))
                    .setEditTextHint(mContext.getString(R.string.input_rename))
                    .setEditMaxLength(32)
                    .setCancelable(true)
                    .setPositiveButton(mContext.getString(R.string.save), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mMapName = mFirstCleanDialog.getEditText();
                            if (TextUtils.isEmpty(mMapName)) {
                                return;
                            }
                            if (mMapName.getBytes().length > 32) {
                                RobotToast.getInstance().show(mContext.getString(R.string.name_length_limit));
                                return;
                            }

                            showLoadingDialog();
                            mHandler.sendEmptyMessageDelayed(0, 10000L);
                            int mapId = mRobotMapApi.getMapHeadId();
                            LogUtils.i("Robot/HomeFragmentNew", "mapId : " + mapId + ", mMapName : " + mMapName);
                            NativeCaller.UserChangeNameParams(mapId,0, mMapName );
                        }
                    }, false)
                    .setNegativeButton(mContext.getString(R.string.cancel), null);
        }
        // Set on every call, even when the dialog is already showing.
        mSetMapNameType = 2;
        if (!mFirstCleanDialog.isShowing()) {
            mFirstCleanDialog.setEditText("");
            mFirstCleanDialog.show();
        }
    }

    private void dismissFirstCleanDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFirstCleanDialog != null && mFirstCleanDialog.isShowing()) {
                    mFirstCleanDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void dismissLoadingDialog() {
        LogUtils.i("Robot/HomeFragmentNew", "dismissLoadingDialog" );
        // Removed at once on the calling thread, before the dismissal posted to the UI thread and
        // before the finishing check.
        mHandler.removeMessages(0);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mActivity.isFinishing()) {
                    return;
                }

                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            }
        });
    }

    private SpannableString getSpannableString(int tip1Resource, int tip2Resource) {
        String tip1 = mContext.getString(R.string.home_clean_tip1) + " ";
        String tip2 = " " + mContext.getString(R.string.home_clean_tip2) + " ";
        String tip3 = mContext.getString(R.string.home_clean_tip3);
        // Each single " " between the parts is replaced by an image. For tip1 "ab " (length 3) and
        // tip2 " cd " (length 4), span1 covers index 3 and span2 covers index 8.
        String allTip = tip1 + " " + tip2 + " " + tip3;
        SpannableString spannableString = new SpannableString(allTip);

        Drawable mDrawable1 = mContext.getResources().getDrawable(tip1Resource);
        Drawable mDrawable2 = mContext.getResources().getDrawable(tip2Resource);
        int drawableSize = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        // The bounds center the image on the baseline. With a size of 40 they run from -20 to 20.
        mDrawable1.setBounds(0, -drawableSize / 2, drawableSize, drawableSize / 2);
        mDrawable2.setBounds(0, -drawableSize / 2, drawableSize, drawableSize / 2);

        ImageSpan span1 = new ImageSpan(mDrawable1);
        ImageSpan span2 = new ImageSpan(mDrawable2);

        spannableString.setSpan(span1, tip1.length(), tip1.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(span2, (tip1.length() + tip2.length() + 1), (tip1.length() + tip2.length() + 2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    private SpannableString getSpannableStringFirst() {
        String tip1 = mContext.getString(R.string.home_first_clean_2);
        String allTip = tip1 + "  ";
        SpannableString spannableString = new SpannableString(allTip);
        Drawable mDrawable = mContext.getResources().getDrawable(R.drawable.ic_standby_off);
        int drawableSize = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        mDrawable.setBounds(0, -drawableSize / 2, drawableSize, drawableSize / 2);

        ImageSpan span = new ImageSpan(mDrawable);
        // Of the two trailing spaces, the second, at tip1.length() + 1, carries the image. The
        // first stays as a gap.
        spannableString.setSpan(span, tip1.length() + 1, tip1.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    private void showMapSaveTipDialog() {
        new CleanTipRobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.home_clean_map_saving))
                .setMessage(getSpannableString(R.drawable.ic_auto_black, R.drawable.ic_eco_black))
                .setPositiveButton(mContext.getString(R.string.ok), null).show();
    }
}
