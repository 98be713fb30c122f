/*
 * Lets the user browse the robot's saved maps as ViewPager pages, then delete one, make it active,
 * open it in the clean-plan editor, or add another from history. The map list and current map id
 * are copied from the hosting ActivityMain on creation and each time the fragment is shown again.
 * Native commands go out through NativeCaller. Replies come back through the BridgeService
 * callbacks NetMessage, NetBinaryMessage and NetJsonBinaryMessage, which may post UI work via
 * runOnUiThread or mNotifyHandler. Task ids from history records link each map to a thumbnail that
 * ImageLoader saves and the pager adapter shows.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.MapPagerAdapter;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.configuration.ActivityCleanPlan;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.ImageLoader;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;

import java.util.ArrayList;
import java.util.List;

public class MapManageFragment extends BaseFragment {

    private static final String TAG = "MapManageFragment";

    /**
     * What value mNotifyHandler looks for when a thumbnail has been saved and the pager should
     * redraw.
     */
    private static final int MSG_NOTIFY = 0;

    private RelativeLayout mMapNoneLayout;
    private RelativeLayout mMapLayout;
    private ImageView mAddNewImage;
    private ImageView mDeleteImage;
    private ViewPager mMapViewPager;
    private RelativeLayout mMapEditLayout;
    private RelativeLayout mMapEnableLayout;
    private TextView mMapNameText;
    private LinearLayout mPointLayout;

    private MapPagerAdapter mMapPagerAdapter;

    /**
     * Created in initData; the history parse builds its own local list instead.
     */
    private List<HistoryInfo> mHistoryInfoList;

    /**
     * Index of the pager page on screen, set by onPageSelected; getMapId, getMapName, updateView
     * and updatePointLayout read it.
     */
    private int mCurrentPosition;
    /**
     * Map id the activity reports as current; onClick compares it with the selected page to decide
     * whether the editor can open at once.
     */
    private int mCurrentMapId;

    /**
     * Set only when a map-edit request had to select another map first; NetBinaryMessage opens the
     * editor and clears it, so unrelated map binaries are ignored.
     */
    private boolean mGoMapEdit;

    /**
     * Local copy of the activity's map list; this same list object is handed to the pager adapter.
     */
    private List<CleanPlanInfo.MapInfo> mMapList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registered before any request is sent, so the history reply sent at the end of this
        // method reaches this fragment's callbacks.
        BridgeService.setMessageCallbackInterface(this);

        View view = inflater.inflate(R.layout.fragment_map_manage, container, false);
        // Views must be found before initData, which hooks the adapter to mMapViewPager and sets
        // texts.
        initView(view);
        initData();
        setListeners();
        // Sent last, because parseInfo returns early unless mMapList already holds maps.
        getHistoryInfo();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            //获取外部传递回来的，不为空并且可能已经更新的地图数据
            mMapList.clear();
            mMapList.addAll(((ActivityMain) mActivity).getMapList());

            //当前地图ID
            mCurrentMapId = ((ActivityMain) mActivity).getCurrentMapId();
            LogUtils.i(TAG, "onHiddenChanged -> mCurrentMapId : " + mCurrentMapId + ", mMapList : " + mMapList);

            mMapPagerAdapter.setList(mMapList);
            mMapPagerAdapter.notifyDataSetChanged();
            // updateView names the map at the current page, then updateMapText overrides that with
            // the active map and moves the pager to it.
            updateView();
            updateMapText();
            // Asked again on each show so task ids, and therefore thumbnails, follow new cleaning
            // records.
            getHistoryInfo();
        }
    }

    private void initView(View view) {
        mMapNoneLayout = view.findViewById(R.id.map_manage_none_layout);
        mMapLayout = view.findViewById(R.id.map_manage_layout);
        mAddNewImage = view.findViewById(R.id.map_manage_add_image);
        mDeleteImage = view.findViewById(R.id.map_manage_delete_image);
        mMapViewPager = view.findViewById(R.id.map_manage_view_pager);
        mMapEditLayout = view.findViewById(R.id.map_manage_edit_layout);
        mMapEnableLayout = view.findViewById(R.id.map_manage_enable_layout);
        mMapNameText = view.findViewById(R.id.map_manage_map_name_text);
        mPointLayout = view.findViewById(R.id.map_manage_point_layout);
    }


    private void initData() {
        mMapList = new ArrayList<>();

        //获取外部传递回来的，不为空并且可能已经更新的地图数据
        List<CleanPlanInfo.MapInfo> mapList = ((ActivityMain) mActivity).getMapList();
        // A null list from the activity leaves the empty list, which updateView shows as the
        // no-map layout.
        if(mapList != null){
            mMapList.addAll(mapList);
        }

        //当前地图ID
        mCurrentMapId = ((ActivityMain) mActivity).getCurrentMapId();
        LogUtils.i(TAG, "initData -> mCurrentMapId : " + mCurrentMapId + ", mMapList : " + mMapList);

        mHistoryInfoList = new ArrayList<>();

        mImageLoader = new ImageLoader(mContext);
        mMapPagerAdapter = new MapPagerAdapter(mContext, mImageLoader);
        mMapPagerAdapter.setList(mMapList);
        // The adapter must be attached before updateMapText calls setCurrentItem, or there are no
        // pages to move to.
        mMapViewPager.setAdapter(mMapPagerAdapter);
        mMapViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                LogUtils.i(TAG, "onPageSelected -> position : " + position + ", mMapList : " + mMapList);
                // Kept before updateView, which names the map and highlights the dot at this
                // index.
                mCurrentPosition = position;
                updateView();
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        updateView();
        updateMapText();

    }


    private void setListeners() {
        mAddNewImage.setOnClickListener(this);
        mDeleteImage.setOnClickListener(this);
        mMapEditLayout.setOnClickListener(this);
        mMapEnableLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Add opens the history picker, delete asks first, edit opens the plan editor, and enable
        // asks the robot to select the map shown.
        switch (v.getId()) {
            case R.id.map_manage_add_image:
                startHistoryMapFragment();
                break;
            case R.id.map_manage_delete_image:
                showDeleteMapDialog();
                break;
            case R.id.map_manage_edit_layout:
                NativeCaller.DeviceTargetModeRoomClean(0, 0, 0, new byte[0]);
                //如果目前上报的地图是当前选择的地图，直接进入地图编辑，否则先选择配置后再进入地图编辑
                if(mCurrentMapId == getMapId()){
                    startCleanPlanActivity(getMapName(), null, 1);
                }else{
                    mGoMapEdit = true;
                    showTimeOutLoadingDialog();
                    NativeCaller.UserSelectMapPlan(getMapId(), 0, 1);
                }
                break;
            case R.id.map_manage_enable_layout:
                showTimeOutLoadingDialog();
                NativeCaller.UserSelectMapPlan(getMapId(), 0, 1);
                break;
            default:
                break;
        }
    }


    @Override
    public void NetMessage(int result, int clientid, String strinfo, byte[] cache, int length) {
        super.NetMessage(result, clientid, strinfo, cache, length);

        // Only successful responses go on; a failed or missing reply leaves the loading dialog to
        // its own timeout.
        if (mResponse == null || mResponse.getResult() != 0) return;

        switch (result) {
            // Same command number getHistoryInfo sends; the reply holds a cleantask array of
            // history records.
            case 3005:
                //解析并存储历史数据
                try {
                    JsonObject info = mResponse.getInfo();

                    parseInfo(info);

                    //序列化存储
                    SerializUtil.serializ(info.toString(), mContext, "historyMap");
                } catch (Exception e) {
                    LogUtils.e(TAG, "clean info Exception : ", e);
                }

                break;
            case 3506:
                dismissLoadingDialog();
                if (mResponse.getResult() == 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RobotToast.getInstance().show(mContext.getString(R.string.successfully));
                        }
                    });
                }
                break;
            case 3508:
                dismissLoadingDialog();
                if (mResponse.getResult() == 0) {
                    final JsonObject replyInfo = mResponse.getInfo();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RobotToast.getInstance().show(mContext.getString(R.string.successfully));
                            try{
                                JsonObject info = replyInfo;
                                int ctrl_type = info.get("ctrl_type").getAsInt();
                                // Type 2 is the delete type sent from showDeleteMapDialog, so only
                                // a delete reply removes a page.
                                if(ctrl_type == 2){
                                    //更新地图信息
                                    if (mMapList == null || mMapList.isEmpty() || mCurrentPosition >= mMapList.size()){
                                        updateView();
                                        return;
                                    }
                                    // Removes the page that was on screen when the delete
                                    // finished, which is the map whose id the dialog sent.
                                    mMapList.remove(mCurrentPosition);
                                    mMapPagerAdapter.setList(mMapList);
                                    mMapPagerAdapter.notifyDataSetChanged();
                                    updateView();
                                    if (mMapList.size() > 0){
                                        // Goes back to the first page after a removal; when the
                                        // list is now empty, updateView has already swapped in the
                                        // no-map layout.
                                        mMapViewPager.setCurrentItem(0);
                                    }
                                }
                            }catch (Exception e){
                                LogUtils.e(TAG, "MapIdSelectMapPlan Exception", e);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void NetBinaryMessage(int result, String strinfo, byte[] cache, int length) {
        super.NetBinaryMessage(result, strinfo, cache, length);

        LogUtils.w(TAG, "NetBinaryMessage -> cmd : " + result + ", length : " + length);

        switch (result) {
            case 4015:
            case 4016:
                // Acts only after an edit request from this screen; the flag is cleared first, so
                // a second map binary does not open a second editor.
                if(mGoMapEdit){
                    dismissLoadingDialog();
                    mGoMapEdit = false;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The binary received here is passed as the editor's map cache, in
                            // place of the one the activity keeps.
                            startCleanPlanActivity(getMapName(), null, 1, cache);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void NetJsonBinaryMessage(int result, String strinfo, byte[] cache, int length) {
        super.NetJsonBinaryMessage(result, strinfo, cache, length);

        try{
            // The JSON text carries a taskid, and the byte buffer holds the image for that task.
            Response response = new Gson().fromJson(strinfo, Response.class);
            long taskId = response.getInfo().get("taskid").getAsInt();
            // Only the first length bytes of cache are decoded; a buffer that is not an image
            // gives a null bitmap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(cache, 0, length);
            LogUtils.i(TAG, "NetJsonBinaryMessage -> taskId : " + taskId + ", length : " + length);
            // Stored by device id and task id; parseInfo gave each map a task id, and that is how
            // a page finds its thumbnail.
            mImageLoader.saveBitmap(AppCache.did, taskId, bitmap);

            // Refresh goes through the handler so the adapter is notified on the handler's thread,
            // not the callback thread.
            mNotifyHandler.sendEmptyMessage(MSG_NOTIFY);
        }catch (Exception e){
            // Any failure, such as a missing taskid or bad JSON, is logged, and the map is left
            // without a new thumbnail.
            LogUtils.e(TAG, "get Map Exception", e);
        }

    }

    /**
     * The Handler() constructor with no arguments binds to the looper of the thread that creates
     * the fragment.
     */
    protected Handler mNotifyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_NOTIFY) {
                LogUtils.i(TAG, "handleMessage : MSG_NOTIFY");
                mHandler.removeMessages(MSG_NOTIFY);
                if(mMapPagerAdapter != null){
                    mMapPagerAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private void startHistoryMapFragment() {
        HistoryMapFragment fragment = new HistoryMapFragment();
        // Hands over the current maps, so the history screen knows which maps are already present.
        fragment.setMapList(mMapList);
        mActivity.startFragment(this, fragment);
    }


    /**
     * 在子线程中解析地图数据
     *
     * @param info
     */
    private void parseInfo(final JsonObject info) {
        LogUtils.e(TAG, "parseInfo info : " + info);
        // Returns when there is no info or no maps, because task ids can only be written onto
        // existing map entries.
        if (info == null || mMapList == null || mMapList.isEmpty()) {
            LogUtils.e(TAG, "parseInfo info is null !");
            return;
        }

        //获取记录
        final List<HistoryInfo> list = new ArrayList<>();
        try {
            JsonArray jsonArray = info.getAsJsonArray("cleantask");
            for (JsonElement element : jsonArray) {
                JsonObject temp = element.getAsJsonObject();
                HistoryInfo historyInfo = new Gson().fromJson(temp, HistoryInfo.class);
                // Records with map id 0 name no map and are skipped.
                if(historyInfo.getMapId() == 0){
                    continue;
                }
                list.add(historyInfo);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "query device clean info Exception : ", e);
        }

        if (list.isEmpty()) return;

        //设置地图对应的 task id
        for(CleanPlanInfo.MapInfo mapInfo: mMapList){
            int mapId = mapInfo.getMapHeadId();
            for(HistoryInfo historyInfo: list){
                if(mapId == historyInfo.getMapId()){
                    mapInfo.setTaskId(historyInfo.getTaskId());
                    break;
                }
            }
        }

        // runOnUiThread runs at once on the UI thread, or else posts, so views are only changed
        // there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //更新视图
                updateView();
            }
        });
    }


    private void updateView() {
        LogUtils.i(TAG, "updateView mMapList : " + mMapList);
        // With no maps, the no-map layout is shown and the rest is skipped, so
        // get(mCurrentPosition) is never called on an empty list.
        if (mMapList == null || mMapList.isEmpty()) {
            mMapNoneLayout.setVisibility(View.VISIBLE);
            mMapLayout.setVisibility(View.GONE);
        } else {
            mMapNoneLayout.setVisibility(View.GONE);
            mMapLayout.setVisibility(View.VISIBLE);
            if (mMapList != null && mMapList.size() > 0) {
                String name = mMapList.get(mCurrentPosition).getMapName();
                if (TextUtils.isEmpty(name)) {
                    // An empty or null name shows the default home map name.
                    mMapNameText.setText(mContext.getString(R.string.home_map_name));
                } else {
                    mMapNameText.setText(name);
                }
            }
            updatePointLayout();
        }
    }


    /**
     * Finds the map whose head id is mCurrentMapId, shows its name and moves the pager to it; with
     * no match, the name and page stay unchanged.
     */
    private void updateMapText() {
        if (mMapList != null && mMapList.size() > 0) {
            for (int i = 0; i < mMapList.size(); i++) {
                CleanPlanInfo.MapInfo map = mMapList.get(i);
                if (map.getMapHeadId() == mCurrentMapId) {
                    String name = map.getMapName();
                    if (TextUtils.isEmpty(name)) {
                        mMapNameText.setText(mContext.getString(R.string.home_map_name));
                    } else {
                        LogUtils.i(TAG, "onPageSelected -> mMapNameText : " + name);
                        mMapNameText.setText(name);
                    }
                    try{
                        // setCurrentItem fires onPageSelected when the page changes, which updates
                        // mCurrentPosition and the dots.
                        mMapViewPager.setCurrentItem(i);
                    }catch (Exception e){
                        LogUtils.e(TAG, "updateView Exception : ", e);
                    }
                }
            }
        }
    }


    private ImageLoader mImageLoader;


    private void getHistoryInfo() {
        LogUtils.i(TAG, "getHistoryInfo");
        // Sends command 3005 with no payload; the reply is handled in NetMessage.
        NativeCallerImpl.getInstance().invokeNative(mContext, 3005, null);
    }


    /**
     * Example: three maps and position 1 returns the head id of the second map; an empty list or
     * an index out of range returns 0.
     */
    private int getMapId() {
        if (mMapList != null && !mMapList.isEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mMapList.size()) {
            return mMapList.get(mCurrentPosition).getMapHeadId();
        }
        return 0;
    }

    /**
     * Uses the same bounds as getMapId, and returns an empty string when there is no valid page.
     */
    private String getMapName() {
        if (mMapList != null && !mMapList.isEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mMapList.size()) {
            return mMapList.get(mCurrentPosition).getMapName();
        }
        return "";
    }


    private void showDeleteMapDialog() {
        // The id is captured now, so confirming deletes the map shown when the dialog opened, even
        // if the page changes later.
        final int mapId = getMapId();
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.home_delete_map))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimeOutLoadingDialog();
                        //类型2：删除所选地图
                        NativeCaller.UserSelectMapPlan(mapId, 0, 2);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    private void startCleanPlanActivity(String mapName, CleanPlanInfo.RoomCleanPlan info, int create) {
        // Passing a null cache makes the full version use the activity's stored cache.
        startCleanPlanActivity(mapName, info, create, null);
    }

    private void startCleanPlanActivity(String mapName, CleanPlanInfo.RoomCleanPlan info, int create, byte[] cacheGlobal) {
        Intent intent = new Intent(mContext, ActivityCleanPlan.class);
        // The type extra is the create value given; callers here always pass 1.
        intent.putExtra("type", create);

        intent.putExtra("map_name", mapName);

        if (info != null) {
            intent.putExtra("plan_name", info.getPlanName());
            intent.putExtra("plan_id", info.getRoomCleanPlanId());
        } else {
            intent.putExtra("plan_name", "");
            intent.putExtra("plan_id", -1);
        }

        if(cacheGlobal == null){
            intent.putExtra("cache_global", ((ActivityMain)mActivity).getCacheGlobal());
        }else{
            intent.putExtra("cache_global", cacheGlobal);
        }

        // Started through the activity, so its result goes to ActivityMain under
        // CLEAN_PLAN_REQUEST_CODE; the 0, 0 transition turns off the open animation.
        mActivity.startActivityForResult(intent, ActivityMain.CLEAN_PLAN_REQUEST_CODE);
        mActivity.overridePendingTransition(0, 0);
    }

    /**
     * 点布局更新
     */
    public void updatePointLayout() {
        // Rebuilt from scratch on each call, one dot per map. Example: three maps at position 1
        // give dots unselected, selected, unselected.
        mPointLayout.removeAllViews();
        int size = mMapList.size();
        for (int i = 0; i < size; i++) {
            ImageView view = new ImageView(mActivity);
            int imageSize = getResources().getDimensionPixelSize(R.dimen.device_list_point_size);
            int margin = getResources().getDimensionPixelSize(R.dimen.device_list_layout_margin);
            ViewGroup.LayoutParams imageLayout = new ViewGroup.LayoutParams(imageSize, imageSize);
            view.setLayoutParams(imageLayout);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
            if (i == mCurrentPosition) {
                view.setBackgroundResource(R.drawable.shape_tip_selected);
            } else {
                view.setBackgroundResource(R.drawable.shape_tip_no_selected);
            }
            params.leftMargin = margin;//图片之间的距离
            params.rightMargin = margin;
            mPointLayout.addView(view, params);
        }
    }


    @Override
    public void onDestroy() {
        // Drops queued refresh messages, so the adapter is not notified after the fragment is
        // destroyed.
        mImageLoader.onDestroy();
        mNotifyHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
