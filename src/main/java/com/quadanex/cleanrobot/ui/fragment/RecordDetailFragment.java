/*
 * Shows the details of one cleaning record that was handed in through setHistoryInfo: area,
 * duration, mode, suction, water, map and plan names, date and finish status. onCreateView binds
 * the views, wires the clicks, fills the text from the record and asks the native layer for the
 * record's map image by task id while a loading dialog shows. Replies arrive in NetMessage. A
 * failed command 50001 reply triggers a limited number of re-requests. A binary reply is decoded,
 * recoloured, scanned for the box of non-background pixels and handed to the scaling map view on
 * the UI thread. Deleting sends command 3006 after a confirm dialog, and a successful 3006 reply
 * pops this fragment; mBitmap is shared between the decoding path and onDestroy, which recycles
 * it.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dorrorix.v2.utils.LogUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.view.ScaleImageView2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * mContext, mActivity, mHandler and mResponse are not declared here, so they come from
 * BaseFragment, as do the loading dialog helpers and the timeout message.
 */
public class RecordDetailFragment extends BaseFragment {

    private static final String TAG = "RecordDetailFragment";
    /**
     * Limits the re-requests made after failed 50001 replies; the check in NetMessage decides how
     * many go out.
     */
    private static final int MAX_IMAGE_RESENDS = 3;

    private ImageView mBackImage;
    private TextView mTitleText;
    private ImageView mDeleteImage;
    private TextView mAreaText;
    private TextView mTimeText;
    private ScaleImageView2 mMapImageView;
    private TextView mCleanModeText;
    private TextView mPowerModeText;
    private TextView mPlanText;
    private TextView mMapText;
    private ImageView mCleanImage;
    private TextView mCleanText;
    private TextView mAreaTimeText;
    private ImageView mCleanModeImage;
    private ImageView mPowerModeImage;
    private RelativeLayout mWaterLayout;
    private TextView mWaterText;
    private ImageView mWaterImage;
    private RelativeLayout mDropLayout;
    private BottomSheetBehavior mBottomSheetBehavior;
    private LinearLayout mBottomLayout;
    private RelativeLayout mExplandLayout;
    private TextView mDateText;
    private TextView mCleanTimeText;
    private TextView mWeekText;
    /**
     * Record to display. It must be set before onCreateView, since initData reads it only once and
     * returns early on null, leaving every field at its layout default.
     */
    private HistoryInfo mHistoryInfo;
    /**
     * Holds the decoded image first and then the recoloured copy that replaces it; onDestroy
     * recycles whatever it points to at the time.
     */
    private Bitmap mBitmap;
    /**
     * True from the moment image data arrives until the display finishes or decoding fails; while
     * it is true, failed 50001 replies send no further request.
     */
    private boolean isGetMapImgSuccess = false;
    /**
     * Counts the re-requests sent after failed 50001 replies; the shown code only increments it,
     * so the limit holds for the whole life of the fragment.
     */
    private int mImageResends;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_record_detail, container, false);

        // Order matters: initView must bind the views before initData writes into them, and
        // initData also starts the image request that NetMessage later answers.
        initView(view);

        setListeners();

        initData();

        ((ActivityMain) mActivity).setTabGone();
        return view;

    }


    /**
     * Must be called before the view is created; a later call does not refresh the screen, because
     * only initData, run from onCreateView, reads the record.
     */
    public void setHistoryInfo(HistoryInfo info) {
        this.mHistoryInfo = info;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mDeleteImage = (ImageView) view.findViewById(R.id.record_detail_delete_image);
        mAreaText = (TextView) view.findViewById(R.id.record_detail_area_text);
        mTimeText = (TextView) view.findViewById(R.id.record_detail_time_text);
        mMapImageView = (ScaleImageView2) view.findViewById(R.id.record_detail_map_image);
        mCleanModeText = (TextView) view.findViewById(R.id.record_detail_clean_mode_text);
        mCleanModeImage = (ImageView) view.findViewById(R.id.record_detail_clean_mode_image);
        mPowerModeText = (TextView) view.findViewById(R.id.record_detail_clean_power_text);
        mPowerModeImage = (ImageView) view.findViewById(R.id.record_detail_clean_power_image);
        mCleanImage = (ImageView) view.findViewById(R.id.detail_iv_image);
        mCleanText = (TextView) view.findViewById(R.id.detail_tv_clean_text);
        mAreaTimeText = (TextView) view.findViewById(R.id.record_detail_area_time_text);
        mMapText = (TextView) view.findViewById(R.id.record_detail_map_text);
        mPlanText = (TextView) view.findViewById(R.id.record_detail_plan_text);
        mWaterText = (TextView) view.findViewById(R.id.record_detail_clean_water_text);
        mWaterImage = (ImageView) view.findViewById(R.id.record_detail_clean_water_image);
        mWaterLayout = (RelativeLayout) view.findViewById(R.id.record_detail_clean_water_layout);
        mDropLayout = (RelativeLayout) view.findViewById(R.id.detail_drop_layout);
        mExplandLayout = (RelativeLayout) view.findViewById(R.id.record_detail_exland_layout);
        mBottomLayout = (LinearLayout) view.findViewById(R.id.record_detail_bottom_layout);
        mDateText = (TextView) view.findViewById(R.id.record_detail_date_text);
        mCleanTimeText = (TextView) view.findViewById(R.id.record_detail_clean_time_text);
        mWeekText = (TextView) view.findViewById(R.id.record_detail_clean_week_text);

        // The sheet starts collapsed with its extra section hidden; the callback keeps that
        // section visible only while the sheet is fully expanded, including when the user drags
        // it.
        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomLayout);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mExplandLayout.setVisibility(View.GONE);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    mExplandLayout.setVisibility(View.VISIBLE);
                } else {
                    mExplandLayout.setVisibility(View.GONE);
                }

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        mTitleText.setText(mContext.getString(R.string.clean_detail_title));
    }


    /**
     * All three views use this fragment as their listener, so their clicks reach onClick and are
     * told apart by view id.
     */
    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mDeleteImage.setOnClickListener(this);
        mDropLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.record_detail_delete_image:

                showDeleteDialog();
                break;

            case R.id.title_back:
                // popBackStackImmediate returns false when there is nothing to pop; only in that
                // case is the tab bar restored and the whole activity finished.
                if (!getFragmentManager().popBackStackImmediate()){
                    ((ActivityMain)mActivity).setTabVisible();
                    getActivity().finish();
                }
                break;

            case R.id.detail_drop_layout:
                showBottomSheet(mBottomSheetBehavior);
                break;

            default:
                break;
        }
    }

    private void initData() {

        // A null record skips everything below, including the map request, so no loading dialog is
        // shown.
        if (mHistoryInfo == null) return;
        LogUtils.i(TAG, "initData -> mHistoryInfo : " + mHistoryInfo);

        String area;
        String time ;

        // The stored area is divided by 100 and shown with one decimal: for example 1234 gives
        // 12.34, which is formatted as "12.3". Zero or negative values show "0".
        DecimalFormat df = new DecimalFormat("#0.0");
        if (mHistoryInfo.getTotalArea() > 0) {
            area = df.format(0.01 * mHistoryInfo.getTotalArea());
        }else{
            area = "0";
        }

        // The duration is taken straight from getCleanRate and shown as minutes in the combined
        // area and time line.
        time = String.valueOf(mHistoryInfo.getCleanRate());

        mTimeText.setText(time);
        mAreaText.setText(area);

        mAreaTimeText.setText(area + " " +"m\u00B2" + "  " + time + " min");

        // Map and plan names keep the layout's default text when they are null or empty.
        String mapName = mHistoryInfo.getMapName();
        if (!TextUtils.isEmpty(mapName)) {
            mMapText.setText(mapName);
        }

        String planName = mHistoryInfo.getPlanName();
        if (!TextUtils.isEmpty(planName)) {
            mPlanText.setText(planName);
        }

        // 清扫模式：

        setCleanType(mHistoryInfo);

        // 吸力

        setPowerType(mHistoryInfo);

        // 水量

        setWaterType(mHistoryInfo);

        // 地图数据根据任务号 TaskId 获取
        Log.d(TAG, "发起请求");
        // The loading dialog and the base class's delayed timeout message are both set up before
        // the request, so they cover the whole wait for the native reply.
        showLoadingDialog();
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        // The task id is a long narrowed to int for the native call; resends in NetMessage use the
        // same cast.
        NativeCaller.GetdeviceCleanRecordImage((int) mHistoryInfo.getTaskId());


        // 首页 日期信息
        mDateText.setText(mHistoryInfo.getDataTime());
        mCleanTimeText.setText(mHistoryInfo.getCleanTime());
        mWeekText.setText(mHistoryInfo.getWeekDay());

        // 清扫情况：1:completed, 2/3:canceled, 其他:error
        int status = mHistoryInfo.getStatus();
        // Any value other than 1, 2 or 3, including 0 or a negative value, falls to the error icon
        // and text.
        switch (status) {
            case 1:
                mCleanImage.setImageResource(R.drawable.ic_tick_black);
                mCleanText.setText(R.string.clean_record_cleaning_completed);
                break;

            case 2:
                // 取消清扫所得图标一致
            case 3:
                mCleanImage.setImageResource(R.drawable.ic_stoped_black);
                mCleanText.setText(R.string.clean_record_cleaning_cancle);
                break;

            default:
                mCleanImage.setImageResource(R.drawable.ic_alert_black);
                mCleanText.setText(R.string.clean_record_cleaning_error);
                break;
        }
    }


    /**
     * 清扫模式
     */
    private void setCleanType(HistoryInfo info) {
        String value;
        int id;
        // Codes not listed fall back to the auto label and icon, the same as code 1.
        switch (info.getCleanType()) {

            case 1: // 自动清扫
                value = mContext.getString(R.string.home_mode_auto);
                id = R.drawable.ic_auto_white;
                break;

            case 3: // 定点清扫
            case 5: // 区域清扫

                value = mContext.getString(R.string.home_mode_spot);
                id = R.drawable.ic_spot_white;
                break;

            case 6:  // 螺旋清扫
                value = mContext.getString(R.string.home_mode_spiral);
                id = R.drawable.ic_spiral_white;
                break;

            case 7:  // 边扫
                value = mContext.getString(R.string.home_mode_edge);
                id = R.drawable.ic_edges_white;
                break;

            case 8: // 拖扫
                value = mContext.getString(R.string.home_mode_scrubbing);
                id = R.drawable.ic_scrubbing_white;
                break;

            case 9: // 指哪清哪
                value = mContext.getString(R.string.home_mode_area);
                id = R.drawable.ic_areaclean_white;
                break;

            // Codes 4, 20, 30 and 40 all show the low-power text and differ only in their icon,
            // while 30 to 33 all share the scrubbing icon.
            case 4:
            case 20:
                value = mContext.getString(R.string.clean_detail_low_power);
                id = R.drawable.ic_auto_white;
                break;

            case 40:
                value = mContext.getString(R.string.clean_detail_low_power);
                id = R.drawable.ic_edges_white;
                break;

            case 30://低电回充
                value = mContext.getString(R.string.clean_detail_low_power);
                id = R.drawable.ic_scrubbing_white;
                break;
            case 31:
                value = mContext.getString(R.string.clean_detail_water_tank_missing);
                id = R.drawable.ic_scrubbing_white;
                break;
            case 32:
                value = mContext.getString(R.string.clean_detail_mop_missing);
                id = R.drawable.ic_scrubbing_white;
                break;
            case 33:
                value = mContext.getString(R.string.clean_detail_water_tank_mop_missing);
                id = R.drawable.ic_scrubbing_white;
                break;

            default:
                value = mContext.getString(R.string.home_mode_auto);
                id = R.drawable.ic_auto_white;
                break;
        }

        mCleanModeText.setText(value);
        mCleanModeImage.setImageResource(id);
    }

    /**
     * 吸力
     */
    private void setPowerType(HistoryInfo info) {

        String value;
        int id;
        // Codes 3 and 4 both show the off label and icon, and unknown codes show the normal
        // setting, as code 1 does.
        switch (info.getEcoMode()) {

            case 0:
                value = mContext.getString(R.string.home_mode_turbo);
                id = R.drawable.ic_turbo_white;
                break;

            case 1:
                // 标准
                value = mContext.getString(R.string.home_mode_normal);
                id = R.drawable.ic_normal_white;
                break;

            case 2:
                value = mContext.getString(R.string.home_mode_eco);
                id = R.drawable.ic_eco_white;
                break;

            case 3:
                value = mContext.getString(R.string.home_mode_off);
                id = R.drawable.ic_poweroff_white;
                break;

            case 4:
                value = mContext.getString(R.string.home_mode_off);
                id = R.drawable.ic_poweroff_white;
                break;

            default:
                value = mContext.getString(R.string.home_mode_normal);
                id = R.drawable.ic_normal_white;

                break;

        }

        mPowerModeText.setText(value);
        mPowerModeImage.setImageResource(id);

    }


    /**
     * 水量
     */
    private void setWaterType(HistoryInfo info) {
        String water;
        int id;
        // Water is shown only for codes 10 to 13; any other code hides the whole water row and
        // returns before touching its text or icon.
        switch (info.getWaterLevel()) {

            case 10:
                water = mContext.getString(R.string.home_mode_off);
                id = R.drawable.ic_dropoff_white;
                break;

            case 11:
                water = mContext.getString(R.string.home_mode_water_low);
                id = R.drawable.ic_drop_1_white;
                break;

            case 12:
                water = mContext.getString(R.string.home_mode_water_medium);
                id = R.drawable.ic_drop_2_white;
                break;

            case 13:
                water = mContext.getString(R.string.home_mode_water_high);
                id = R.drawable.ic_drop_3_white;
                break;

            default:
                mWaterLayout.setVisibility(View.GONE);
                return;
        }

        mWaterText.setText(water);
        mWaterImage.setImageResource(id);

    }


    @Override
    public void NetMessage(int rs_cmd, int rs_com, String rs_json, byte[] rs_data, int len) {
        super.NetMessage(rs_cmd, rs_com, rs_json, rs_data, len);

        LogUtils.i(TAG, "rs_cmd : " + rs_cmd
                + ", dataType : " + rs_com + ", length : " + len);

        // Replies of data type 0 are handled by command number; data type 2 carries the image
        // bytes for loadMapImage. Other data types are only logged.
        if (rs_com == 0) {
            switch (rs_cmd) {
                case 3006:
                    // 删除清扫记录
                    if (mResponse != null && mResponse.getResult() == 0) {
                        getFragmentManager().popBackStack();
                    }

                    dismissLoadingDialog();
                    break;

                case 50001:
                    // 获取地图 如果获取到了就不走这个流程了
                    if(mResponse != null && mResponse.getResult()!=0)
                    {
                        // A failed 50001 reply re-sends the image request, up to
                        // MAX_IMAGE_RESENDS times, while no image data has been received. Each
                        // resend shows the loading dialog again; the last failure closes it.
                        if(!isGetMapImgSuccess){
                            LogUtils.i(TAG, "50001 json Response : " + mResponse.getResult());
                            // This is a postfix check: the counter is compared before it grows, so
                            // counts 0, 1 and 2 each send a request, and the fourth failure closes
                            // the dialog instead.
                            if (mImageResends++ < MAX_IMAGE_RESENDS) {
                                showLoadingDialog();
                                NativeCaller.GetdeviceCleanRecordImage((int) mHistoryInfo.getTaskId());
                            } else {
                                dismissLoadingDialog();
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        } else if (rs_com == 2) {
            // The flag is set before decoding, so a failed 50001 reply that arrives while the
            // image loads does not send another request.
            isGetMapImgSuccess = true;

            LogUtils.i(TAG, "loadMapImage 50001");
            showLoadingDialog();
            loadMapImage(rs_cmd, rs_data, len);
        }
    }

    /**
     * Only command 50001 with a positive length is decoded. Any other input, a null decode or an
     * exception clears the success flag and closes the dialog without touching the map view.
     */
    private void loadMapImage(int rs_cmd, byte[] rs_data, int len) {

        if (rs_cmd == 50001 && len > 0) {

            try {
                mBitmap = BitmapFactory.decodeByteArray(rs_data, 0, len);
                if (mBitmap == null || mBitmap.isRecycled()) {
                    isGetMapImgSuccess = false;
                    dismissLoadingDialog();
                    return;
                }
                // Recolour first: getPixColorValue below runs on the recoloured mBitmap, and its
                // background test relies on this replacement.
                setPixColorValue();
                LogUtils.i(TAG, "mBitmap : " + mBitmap.getWidth() + ", " + mBitmap.getHeight());
                // The recoloured bitmap is kept in a local, so the UI runnable uses this object
                // even if a later reply reassigns mBitmap; the recycled check below covers
                // onDestroy recycling it first.
                final Bitmap bitmap = mBitmap;
                // This may be null when no box is found, and it is passed to the map view as it
                // is.
                final int[] effectiveMap = getPixColorValue();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap.isRecycled()) {
                            return;
                        }
                        mMapImageView.setEffectiveMap(effectiveMap);
                        Log.d(TAG, "获取有效区域");
                        mMapImageView.setImageBitmap(bitmap);
                        Log.d(TAG, "地图显示完成");
                        // The dialog closes 500 ms after the image is set, and the success flag is
                        // cleared so that a later failed reply can request the image again.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isGetMapImgSuccess = false;
                                dismissLoadingDialog();
                            }
                        }, 500);
                    }
                });

            } catch (Exception e) {
                LogUtils.e(TAG, "bitmap decodeByteArray ", e);
                isGetMapImgSuccess = false;
                dismissLoadingDialog();
            }
        } else {
            isGetMapImgSuccess = false;
            dismissLoadingDialog();
        }
    }

    /**
     * Toggles the sheet. When expanding, the extra section is made visible before the state
     * change, so it appears at once instead of waiting for the callback.
     */
    private void showBottomSheet(BottomSheetBehavior bottomSheetBehavior) {

        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            mExplandLayout.setVisibility(View.GONE);
        } else {
            mExplandLayout.setVisibility(View.VISIBLE);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }


    private void showDeleteDialog() {
        if (mHistoryInfo == null) return;
        // The task id is captured when the dialog opens. Confirming sends command 3006 with "0"
        // and that id, and the reply is handled in the 3006 branch of NetMessage.
        final long taskId = mHistoryInfo.getTaskId();
        new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.clean_record_sure_delete_clean_record))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
                        params.add("0");
                        params.add(taskId + "");
                        NativeCallerImpl.getInstance().invokeNative(mActivity, 3006, params);
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();

    }

    /*
     * 获取地图有效区域的像素值
     * */
    private int[] getPixColorValue() {

        // Every pixel is read into one flat array in row order. The scan walks it with a running
        // index that matches getPixels' layout, with the stride equal to the width.
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        Log.e(TAG, "getPixColor: --->>> width : " + width + " ,height " + height);

        int[] pixels = new int[width * height];
        mBitmap.getPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());

        // Gathers each distinct pixel value, only for the diagnostic log below.
        Set<Integer> set = new HashSet();
        // This is the same value setPixColorValue writes in place of -1842202, so source pixels
        // with that value count as background here.
        int bg_pixel = -16443622;

        // The bounds start inverted (left = width, right = 0, top = height, bottom = 0), so the
        // first non-background pixel moves all four.
        int left = width;
        int right = 0;
        int top = height;
        int bottom = 0;

        int count = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                set.add(pixels[count]);

                if (pixels[count] != bg_pixel) {
                    if (j < left)
                        left = j;
                    if (j > right) {
                        right = j;
                    }
                    if (i < top) {
                        top = i;
                    }
                    if (i > bottom) {
                        bottom = i;
                    }
                }

                count++;
            }
        }


        Log.e(TAG, "getPixColor: --->>> Set : " + set);
        Log.e(TAG, "getPixColor: --->>> bg_pixel : " + bg_pixel);
        Log.i(TAG, "getPixColor:  left : " + left + ", right : " + right
                + ", top : " + top + ", bottom : " + bottom);

        // Returns {left, right, top, bottom} only when the box spans more than one column and more
        // than one row. For example, non-background pixels in columns 10 to 50 and rows 5 to 60
        // give {10, 50, 5, 60}. An all-background image, a single pixel or a one-pixel strip gives
        // null.
        if (left < right && top < bottom) {
            int[] mapPixRange = new int[]{
                    left, right, top, bottom
            };
            return mapPixRange;

        }

        return null;

    }

    /*
     * 修改原有像素值，替换为地图显示用的颜色
     * */

    private void setPixColorValue() {

        // Reads all pixels and swaps four exact ARGB values for replacement values. A pixel that
        // differs in any channel, alpha included, stays as it was.
        int count = 0;
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        Log.e(TAG, "setPixColorValue1: --->>> width : " + width + " ,height " + height);

        int[] pixels = new int[width * height];
        mBitmap.getPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());

        LogUtils.d(TAG, "TTT" + "pixel" + -3085583 + "==" + -1842202 + "===" + -8681557 + "==" + -1 + "==" + -852995);

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {

                // The four tests run one after another on the same slot, and no replacement value
                // equals a later source value, so each pixel is changed at most once.
                if (pixels[count] == -3085583)
                    pixels[count] = -12668472;
                if (pixels[count] == -1842202)
                    pixels[count] = -16443622;
                if (pixels[count] == -8681557)
                    pixels[count] = -12366771;
                if (pixels[count] == -1)
                    pixels[count] = -13551045;

                int pixel = pixels[count];
                count++;
            }
        }

        // Width and height are unchanged, so the box that getPixColorValue finds uses the same
        // coordinates as the decoded image.
        mBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onDestroy() {
        // If the display runnable is still queued with this same bitmap, its isRecycled check then
        // skips showing it.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroy();
    }
}
