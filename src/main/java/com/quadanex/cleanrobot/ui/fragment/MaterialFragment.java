/*
 * Lists the robot's consumable parts, fetches their usage times from the device, and opens a
 * detail page for a tapped row. initData builds six fixed entries and the adapter. onCreateView,
 * and each return to visibility, send a usage query whose 3516 reply writes usage times into the
 * entries and refreshes the list. A reset confirmed from a row's dialog sends the part type, and a
 * successful 3517 reply triggers another usage query. The loading dialog opened before each
 * request is closed by a 3516 reply or by a failed 3517 reply.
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

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.ConsumablesListAdapter;
import com.quadanex.cleanrobot.adapter.MaterialListAdapter;
import com.quadanex.cleanrobot.bean.ConsumablesInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.AppCache;

import java.util.ArrayList;

/**
 * @Description: 耗材界面
 */
public class MaterialFragment extends BaseFragment implements ConsumablesListAdapter.OnItemActionListener{
    private static final String TAG = "MaterialFragment";
    private TextView  mTitleText;
    private ImageView mBackImage;
    private ListView mListView;
    private ArrayList<ConsumablesInfo> mConsumablesList;
    private MaterialListAdapter mListAdapter;

    /**
     * initData must run before getConsumablesParams, because the reply to that query writes into
     * mConsumablesList and refreshes mListAdapter, and both are created in initData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_material, container, false);
        initView(view);
        setListeners();
        initData();
        getConsumablesParams();
        return view;
    }

    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mListView = view.findViewById(R.id.material_list_view);
        mTitleText.setText(mContext.getString(R.string.setting_material));
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole list goes along with the row position, so the detail page can show
                // that entry and can update all entries from its own usage replies.
                MaterialBuyFragment materialBuyFragment = new MaterialBuyFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("ConsumablesList", mConsumablesList);
                bundle.putInt("Position", position);
                materialBuyFragment.setArguments(bundle);
                mActivity.startFragment(MaterialFragment.this, materialBuyFragment);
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
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time this fragment becomes visible again, usage is queried afresh, so the rows pick
        // up changes made while it was hidden.
        if (!hidden) {
            getConsumablesParams();
        }
    }

    @Override
    public void onItemShoppingClick(int position) {
    }

    @Override
    public void onItemResetClick(int position) {
        // position indexes mConsumablesList directly, so it must be within the list's bounds.
        showResetDialog(mConsumablesList.get(position));
    }

    @Override
    public void NetMessage(int msgId, int result, String messsage, byte[] bodyPart, int offset) {
        super.NetMessage(msgId, result, messsage, bodyPart, offset);
        if (mResponse == null) {
            return;
        }
        switch (msgId) {
            case 3516:
                // Any usage reply closes the loading dialog, even one with a nonzero result, which
                // leaves the rows unchanged.
                dismissLoadingDialog();
                if (mResponse.getResult() == 0) {
                    // All four values are read before any entry changes, so a missing or
                    // non-numeric key ends in the catch with every entry left as it was; the list
                    // is still refreshed afterward.
                    try {
                        JsonObject info = mResponse.getInfo();
                        int[] times = new int[4];
                        times[0] = info.get("side_brush_time").getAsInt();//边刷
                        times[1] = info.get("dishcloth_time").getAsInt();//拖布
                        times[2] = info.get("filter_time").getAsInt();//滤网
                        times[3] = info.get("main_brush_time").getAsInt();//主刷
                        // Each value goes to the entry of its part type (side brush 2, mop 4,
                        // filter 3, main brush 1); the sensors and the jalisco brush get none.
                        int[] types = {2, 4, 3, 1};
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
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //根据查询结果获取返回数据，重新设置百分比和剩余多少天
                            mListAdapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
            case 3517:
                // A successful reset is followed by a fresh usage query whose 3516 reply closes
                // the loading dialog; a failed reset closes the dialog here.
                if (mResponse.getResult() == 0) {
                    NativeCaller.DeviceGetConsumablesParams(AppCache.did);
                } else {
                    dismissLoadingDialog();
                }
                break;
        }
    }

    private void getConsumablesParams() {
        showTimeOutLoadingDialog();
        NativeCaller.DeviceGetConsumablesParams(AppCache.did);
    }

    private void initData() {

        mConsumablesList = new ArrayList<ConsumablesInfo>();
        // resIds, type, totalTimes and names are parallel arrays read at the same index, so each
        // must hold at least type.length items in the same order: side brush, mop, filter, jalisco
        // brush, sensors, main brush.
        int [] resIds = new int[]{R.drawable.img_materials_brush,//边刷
                R.drawable.img_material_mop,//拖布
                R.drawable.img_materials_filter,//滤网
                R.drawable.img_materials_mainbrush_jalisco,//尘刷
                R.drawable.img_materials_sensors,//传感器
                R.drawable.img_materials_mainbrush//主刷
        };

        int[] type = {2, 4, 3, 6, 5, 1};
        // Types 6 and 5 get a total of 0, and the detail page hides the usage counters for both.
        int[] totalTimes = {220,
                100,
                160,
                0,
                0,
                320
        };
        int length = type.length;
        String[] names = new String[length];
        names[0] = mContext.getString(R.string.consumables_side_brush);
        names[1] = mContext.getString(R.string.consumables_mop);
        names[2] = mContext.getString(R.string.consumables_filter);
        names[3] = mContext.getString(R.string.consumables_jalisco_brush);
        names[4] = mContext.getString(R.string.consumables_sensors);
        names[5] = mContext.getString(R.string.consumables_main_brush);
        // Each pass builds one entry. Usage time is not set here; it is only filled in from a 3516
        // reply.
        for (int i = 0; i < length; i++) {
            ConsumablesInfo info = new ConsumablesInfo();
            info.setType(type[i]);
            info.setName(names[i]);
            info.setResId(resIds[i]);
            info.setTotalTime(totalTimes[i]);
            mConsumablesList.add(info);
        }
        mListAdapter = new MaterialListAdapter(mActivity, mConsumablesList);
        mListView.setAdapter(mListAdapter);
    }

    //显示卡片上的重置弹窗
    private void showResetDialog(ConsumablesInfo info) {
        // Confirm shows the loading dialog and sends a reset for the entry's type, answered by
        // message 3517; cancel has no listener of its own.
        new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.consumables_reset))
                .setMessage(mContext.getString(R.string.consumables_reset_message, info.getName()))
                .setPositiveButton(mContext.getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTimeOutLoadingDialog();
                                NativeCaller.DeviceResetConsumables(info.getType());
                            }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

}
