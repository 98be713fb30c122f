/*
 * Shows the detail page for one consumable part picked from a list passed in the arguments, lets
 * the user reset that part's usage on the device, and opens a shop page in a browser. initData
 * reads the list and position, fills the views, and chooses the text and the visible controls by
 * the part's type. Confirming the reset dialog sends a reset for that type. A successful reset
 * reply (3517) triggers a fresh usage query, and its reply (3516) writes usage times into every
 * list entry and recomputes the shown percentage and days left. The loading dialog opened on
 * confirm is closed by a failed 3517 reply or by any 3516 reply.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.ConsumablesInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.AppCache;

import java.util.ArrayList;

/**
 * @Description: 耗材购买页面
 */
public class MaterialBuyFragment extends BaseFragment{
    private static final String TAG = "MaterialFragment";
    private TextView mTitleText;
    private ImageView mBackImage;
    private ImageView mMaterialImage;
    private TextView mPercentText;
    private TextView mRemainingText;
    private TextView mContentText;
    private TextView mTipText;
    private ImageView mResetImage;
    private RelativeLayout mBuyNow;
    //请求数据的集合
    private ArrayList<ConsumablesInfo> mConsumablesList;
    //携带请求的实体对象
    private ConsumablesInfo mConsumablesInfo;
    //点击的条目
    private int mPosition;
    private LinearLayout mTipLayout;

    /**
     * Views must be found before listeners are attached and before initData writes to them, so
     * these three calls keep this order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_material_buy, container, false);
        initView(view);
        setListeners();
        initData();
        return view;
    }
    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mMaterialImage = view.findViewById(R.id.material_image);
        mTitleText = view.findViewById(R.id.title_name);
        mPercentText = view.findViewById(R.id.material_tv_percent);
        mRemainingText = view.findViewById(R.id.material_tv_remaining);
        mContentText = view.findViewById(R.id.material_tv_content);
        mTipText = view.findViewById(R.id.material_tv_tip);
        mResetImage = view.findViewById(R.id.material_buy_reset_image);
        mBuyNow = view.findViewById(R.id.material_buy_rl_compras);
        mTipLayout = view.findViewById(R.id.material_tip_layout);
    }

    /**
     * All three clickable views go to this fragment's onClick, which tells them apart by view id.
     */
    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mResetImage.setOnClickListener(this);
        mBuyNow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // popBackStackImmediate returns false when there is nothing to pop, so in that
                // case the whole activity is closed instead.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case  R.id.material_buy_reset_image:
                showResetDialog(mConsumablesInfo);
                break;
            case R.id.material_buy_rl_compras:
                //跳转到商城
                goToBuyNow();
                break;
        }
    }

    @Override
    public void NetMessage(int msgId, int result, String messsage, byte[] bodyPart, int offset) {
        // The base handler runs first; if mResponse is null afterwards, there is nothing to act on
        // for this message.
        super.NetMessage(msgId, result, messsage, bodyPart, offset);
        if (mResponse == null) {
            return;
        }
        switch (msgId) {
            case 3516:
                // Any reply to the usage query ends the loading wait, whether or not its result is
                // 0.
                dismissLoadingDialog();
                if (mResponse.getResult() == 0) {
                    try {
                        // All four values are read before any entry changes, so a missing or
                        // non-numeric key throws into the catch and leaves the list untouched.
                        // Values are matched to list entries by part type (side brush 2, mop 4,
                        // filter 3, main brush 1).
                        JsonObject info = mResponse.getInfo();
                        int[] times = new int[4];
                        times[0] = info.get("side_brush_time").getAsInt();//边刷
                        times[1] = info.get("dishcloth_time").getAsInt();//拖布
                        times[2] = info.get("filter_time").getAsInt();//滤网
                        times[3] = info.get("main_brush_time").getAsInt();//主刷
                        int[] types = {2, 4, 3, 1};
                        // mConsumablesInfo is one of the entries in this list, so updating the
                        // list also updates the part shown on this page.
                        for (ConsumablesInfo item : mConsumablesList) {
                            for (int i = 0; i < times.length; i++) {
                                if (item.getType() == types[i]) {
                                    LogUtils.i(TAG, "setUsageTime " + i +" time : " + times[i]);
                                    item.setUsageTime(times[i]);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, "syncDeviceList Exception :", e);
                    }
                    // The view updates are posted with runOnUiThread so they run on the UI thread,
                    // whichever thread delivers this message.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //根据查询结果获取返回数据，重新设置百分比和剩余多少天
                            int totalTime = mConsumablesInfo.getTotalTime();
                            int usageTime = mConsumablesInfo.getUsageTime();
                            // Remaining time is clamped at 0 so an overused part shows 0 rather
                            // than a negative count. For example, total 220 and usage 50 give 170
                            // remaining, and 170 / 220 * 100 = 77.27, which rounds to 77%; usage
                            // 250 gives 0 remaining and 0%.
                            int remainingTime = totalTime - usageTime;
                            if (remainingTime <= 0) {
                                remainingTime = 0;
                            }
                            float result1 = (float) remainingTime / (float) totalTime * 100;
                            final int percent = Math.round(result1);
                            // Storing the new values on the entry keeps it in step with the text
                            // shown.
                            mConsumablesInfo.setRemainingTime(remainingTime);
                            mConsumablesInfo.setPercentage(percent);
                            mPercentText.setText(percent + "%");
                            mRemainingText.setText(remainingTime + " " + mContext.getString(R.string.consumables_remaining_time));
                        }
                    });
                }
                break;
            case 3517:
                // A successful reset is followed by a new usage query so the page shows the reset
                // values, and the loading dialog stays up until that 3516 reply; a failed reset
                // closes the dialog here.
                if (mResponse.getResult() == 0) {
                    NativeCaller.DeviceGetConsumablesParams(AppCache.did);
                } else {
                    dismissLoadingDialog();
                }
                break;
        }
    }

    private void initData() {
        // The list and position come from the arguments set by the list screen; mConsumablesInfo
        // must end up non-null, because every line below reads it.
        if (getArguments() != null) {
            mPosition = getArguments().getInt("Position");
            mConsumablesList = getArguments().getParcelableArrayList("ConsumablesList");
            mConsumablesInfo = mConsumablesList.get(mPosition);
        }
        Log.e(TAG, "initData: mConsumablesInfo" + mConsumablesInfo.toString());
        mMaterialImage.setImageResource(mConsumablesInfo.getResId());
        mTitleText.setText(mConsumablesInfo.getName());
        mPercentText.setText(mConsumablesInfo.getPercentage() + "%");
        mRemainingText.setText(mConsumablesInfo.getRemainingTime() + " " + mContext.getString(R.string.consumables_remaining_time));
        String content="";
        SpannableString tips = null;
        // 边刷, 拖布, 滤网, 主刷, 传感器
        int[] type = {2, 4, 3, 1, 5};
        if (mConsumablesInfo.getType() == type[3]) {
            content = getString(R.string.consumables_main_brush_content);
            tips = getSpannableString(getString(R.string.consumables_main_brush_tip), getString(R.string.consumables_mop_tip0));
        } else if (mConsumablesInfo.getType() == type[0]) {
            content = getString(R.string.consumables_side_brush_content);
            tips = getSpannableString(getString(R.string.consumables_side_brush_tip), getString(R.string.consumables_mop_tip0));
        } else if (mConsumablesInfo.getType() == type[2]) {
            content = getString(R.string.consumables_filter_content);
            tips = getSpannableString(getString(R.string.consumables_filter_tip), getString(R.string.consumables_mop_tip0));
        } else if (mConsumablesInfo.getType() == type[1]) {
            content = getString(R.string.consumables_mop_content);
            tips = getSpannableString(getString(R.string.consumables_mop_tip), getString(R.string.consumables_mop_tip0));
        } else if (mConsumablesInfo.getType() == type[4]) {
            mResetImage.setVisibility(View.GONE);
            mBuyNow.setVisibility(View.GONE);
            mPercentText.setText("");
            mRemainingText.setText("");
            mPercentText.setVisibility(View.GONE);
            mRemainingText.setVisibility(View.GONE);
            content = getString(R.string.consumables_sensors_content);
            tips = getSpannableString(getString(R.string.consumables_sensors_tip), getString(R.string.consumables_mop_tip0));
        } else if (mConsumablesInfo.getType() == 6) {
            mResetImage.setVisibility(View.GONE);
            mMaterialImage.setImageResource(R.drawable.img_materials_main_jalisco);
            mBuyNow.setVisibility(View.GONE);
            mPercentText.setText("");
            mRemainingText.setText("");
            mPercentText.setVisibility(View.GONE);
            mRemainingText.setVisibility(View.GONE);
            mTipLayout.setVisibility(View.GONE);
            content = getString(R.string.consumables_jalisco_content);
        }
        mContentText.setText(content);
        mTipText.setText(tips);
    }

    //设置局部加粗字体
    private SpannableString getSpannableString(String string, String substring) {
        // Bolds the first substring.length() characters of string, matched by length only and not
        // by text. substring must be no longer than string, or setSpan throws. INCLUSIVE_EXCLUSIVE
        // lets text inserted at the start take the bold, but not text added at the end.
        SpannableString tips = new SpannableString(string);

        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        tips.setSpan(styleSpan, 0, substring.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return tips;
    }

    //显示重置弹窗
    private void showResetDialog(ConsumablesInfo info) {
        // Confirm opens the loading dialog and sends a reset for this part type, whose reply comes
        // back as message 3517; cancel has no listener of its own.
        new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.consumables_reset))
                .setMessage(mContext.getString(R.string.consumables_reset_message, info.getName()))
                .setPositiveButton(mContext.getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTimeOutLoadingDialog();
                                NativeCaller.DeviceResetConsumables(info.getType());
                                LogUtils.i(TAG, "info.getType() : " + info.getType());
                            }
                        }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    private void goToBuyNow() {
        // The same shop page opens for every part type. If no installed app can show the link,
        // ActivityNotFoundException is caught and only logged, and the page stays as it is.
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri url = Uri.parse("https://shop.example/spare-parts/608-brush.html");
            intent.setData(url);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.e(TAG, "startAppStoreActivity ActivityNotFoundException" + e);
        }
    }
}
