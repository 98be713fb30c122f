/*
 * Lists past cleaning tasks that carry a map and lets the user pick one to restore. initViews
 * first shows any history cached from an earlier session, then requests fresh data with command
 * 3005; each successful 3005 reply is parsed into mInfoList through parseInfo and updateView, and
 * then written back to the cache. Preview images arrive on their own in NetJsonBinaryMessage and
 * are stored by task id. Tapping a row sends DeviceSetHistoryMap unless its map id is in
 * mMapIdSet; a successful 3507 reply then requests global map data, the first 4015 frame after it
 * opens the clean-plan activity, and that activity's return pops this screen.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.HistoryMapListAdapter;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.configuration.ActivityCleanPlan;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.ImageLoader;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.view.ImageToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HistoryMapFragment extends BaseFragment {

    private static final String TAG = "HistoryMapFragment";

    private ImageView mBackImage;
    private TextView mTitleText;
    private ListView mListView;
    private RelativeLayout mNoneLayout;
    private RelativeLayout mHistoryLayout;

    private ArrayList<HistoryInfo> mInfoList;
    /**
     * Map head ids of maps the device already has, filled by setMapList; a row whose map id is in
     * this set is refused on tap.
     */
    private HashSet<Integer> mMapIdSet = new HashSet<>();
    private HistoryMapListAdapter mHistoryMapListAdapter;
    private ImageLoader mImageLoader;

    protected static final int MSG_POP_BACK_STACK = 1;

    /**
     * 是否已请求全局地图数据
     */
    private boolean mGetMapData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_history_map, container, false);

        initViews(view);
        setListeners();

        return view;
    }

    public void setMapList(List<CleanPlanInfo.MapInfo> list) {
        // Cleared first so that a null or empty list leaves no ids from an earlier call; repeated
        // ids collapse, e.g. head ids 3, 3, 8 give the set {3, 8}.
        mMapIdSet.clear();
        if (list == null || list.isEmpty()) {
            return;
        }

        for (CleanPlanInfo.MapInfo mapInfo : list) {
            mMapIdSet.add(mapInfo.getMapHeadId());
        }
    }

    /**
     * Init Views
     * @param rootView Fragment该布局的View
     */
    protected void initViews(View rootView){
        mBackImage = (ImageView) rootView.findViewById(R.id.title_back);
        mTitleText = (TextView) rootView.findViewById(R.id.title_name);
        mHistoryLayout = (RelativeLayout) rootView.findViewById(R.id.history_map_layout);
        mNoneLayout = (RelativeLayout) rootView.findViewById(R.id.history_map_none_layout);
        mListView = (ListView) rootView.findViewById(R.id.history_map_list_view);

        mTitleText.setText(mContext.getString(R.string.history_map_title));

        mImageLoader = new ImageLoader(mContext);
        mInfoList = new ArrayList<>();
        mHistoryMapListAdapter = new HistoryMapListAdapter(mActivity, mInfoList, mImageLoader);
        mListView.setAdapter(mHistoryMapListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click arriving while the list is empty or after it has shrunk,
                // since updateView refills mInfoList in place.
                if (mInfoList.isEmpty() || position >= mInfoList.size()) {
                    return;
                }

                HistoryInfo historyInfo = mInfoList.get(position);
                int mapId = historyInfo.getMapId();
                if (mMapIdSet.contains(mapId)) {
                    new ImageToast(mContext).setText(mContext.getString(R.string.home_map_already_exists)).show();
                    return;
                }

                // getTaskId returns a long but the native call takes an int, so the value is
                // narrowed; ids above Integer.MAX_VALUE wrap around.
                int taskId = (int) historyInfo.getTaskId();
                // The dialog stays up until dismissLoadingDialog runs on a failed 3507 reply or on
                // the 4015 frame; 20000 is passed as its timeout in milliseconds.
                showTimeOutLoadingDialog(20000);
                LogUtils.i(TAG, "DeviceSetHistoryMap -> mapId: " + mapId + ", taskId : " + taskId);
                NativeCaller.DeviceSetHistoryMap(mapId, taskId);
            }
        });

        // The cache is read first so the list can fill at once; the 3005 request that follows
        // replaces it when its reply is parsed.
        initDataFromCache();
        getHistoryInfo();
    }

    /**
     * Set Listener
     */
    private void setListeners(){
        mBackImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                // 返回
                if(!getFragmentManager().popBackStackImmediate()){
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void NetMessage(int cmdCode, int status, String desc, byte[] userData, int userDataLen) {
        super.NetMessage(cmdCode, status, desc, userData, userDataLen);
        // mResponse is read only after super.NetMessage has run; when it is null the reply is
        // ignored.
        if (mResponse == null) return;
        switch (cmdCode) {
            case 3005:  // 历史任务信息查询
                if (mResponse.getResult() == 0) {
                    try {
                        JsonObject info = mResponse.getInfo();
                        // The raw info object is saved under "historyMap", the key
                        // initDataFromCache reads on the next start; an exception from getInfo or
                        // the save is logged and skips the rest.
                        parseInfo(info);
                        SerializUtil.serializ(info.toString(), mContext, "historyMap");
                    } catch(Exception e) {
                        LogUtils.e(TAG, "clean info Exception : ", e);
                    }
                }
                break;
            case 3507:
                if (mResponse.getResult() == 0) {
                    // The flag is set before the request goes out so that a 4015 frame arriving
                    // afterwards is not discarded by NetBinaryMessage.
                    mGetMapData = true;
                    LogUtils.i(TAG, "getGlobalMapData : 30975 " + Integer.toBinaryString(30975));
                    // 30975 is passed to the native call unchanged; the log line also prints it in
                    // binary.
                    NativeCaller.DeviceMapIDGetGlobalMapData(30975);
                } else {
                    dismissLoadingDialog();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RobotToast.getInstance().show(mContext.getString(R.string.please_check_net));
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void NetJsonBinaryMessage(int cmd, String jsonBuff, byte[] userData, int userDataLen) {
        super.NetJsonBinaryMessage(cmd, jsonBuff, userData, userDataLen);
        try {
            Gson gson = new Gson();
            Response response = gson.fromJson(jsonBuff, Response.class);
            JsonObject info = response.getInfo();
            // taskid is read as an int and widened to long for the image key; a null info or a
            // missing taskid throws, is logged, and no image is saved.
            long taskId = info.get("taskid").getAsInt();
            // decodeByteArray returns null for bytes it cannot decode, and that null is passed on
            // to saveBitmap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(userData, 0, userDataLen);
            LogUtils.i(TAG, "NetJsonBinaryMessage -> taskId : " + taskId + ", length : " + userDataLen);
            mImageLoader.saveBitmap(AppCache.did, taskId, bitmap);

            // Only the adapter is notified, so the rows redraw with the new image; mInfoList
            // itself is unchanged.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHistoryMapListAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            LogUtils.e(TAG, "get Map Exception", e);
        }

    }

    @Override
    public void NetBinaryMessage(int cmd, String errString, byte[] cacheGlobal, int userDataLen) {
        super.NetBinaryMessage(cmd, errString, cacheGlobal, userDataLen);
        LogUtils.w(TAG, "NetBinaryMessage -> cmd : " + cmd + ", length : " + userDataLen);
        // Binary map data is ignored until a 3507 reply succeeds. The flag is cleared by the
        // first 4015 frame, so later frames do not open the planning screen again.
        if (!mGetMapData) {
            return;
        }

        switch (cmd) {
            case 4015: // 图数据信息
                mGetMapData = false;
                dismissLoadingDialog();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startCleanPlanActivity(cacheGlobal);
                    }
                });
                break;
        }
    }

    /**
     * 跳转到选区规划界面
     */
    private void startCleanPlanActivity(byte[] cacheGlobal) {
        Intent intent = new Intent(mContext, ActivityCleanPlan.class);
        // The extras are type 1, empty map and plan names, and plan_id -1; request code 1 is the
        // value onActivityResult matches to pop this screen.
        intent.putExtra("type", 1);
        intent.putExtra("map_name", "");
        intent.putExtra("plan_name", "");
        intent.putExtra("plan_id", -1);
        intent.putExtra("cache_global", cacheGlobal);
        startActivityForResult(intent, 1);
        // Passing 0 for both animations turns off the transition into the plan activity.
        mActivity.overridePendingTransition(0, 0);
    }

    /**
     * 从网络获取数据
     */
    private void getHistoryInfo() {
        // 获取列表数据
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3005, null);
    }

    /**
     * 从缓存获取数据
     */
    private void initDataFromCache() {
        LogUtils.i(TAG, "initDataFromCache");
        try {
            // Any failure to read or parse the cached string is caught and logged; the list then
            // stays as it was until the 3005 reply arrives.
            String historyData = (String) SerializUtil.derializObject(mContext, "historyMap");

            JsonElement jsonElement = new JsonParser().parse(historyData);
            JsonObject info = jsonElement.getAsJsonObject();
            parseInfo(info);
        } catch (Exception e) {
            LogUtils.e(TAG, "initDataFromCache Exception : ", e);
        }

    }

    /**
     * 解析数据
     * @param info 历史任务信息
     */
    private void parseInfo(JsonObject info) {
        // A null info returns before updateView, so the shown list and layouts stay unchanged.
        if (info == null) {
            LogUtils.e(TAG, "parseInfo info is null !");
            return;
        }

        List<HistoryInfo> list = new ArrayList<>();
        try {
            // Tasks with mapId 0 are dropped, e.g. entries with map ids 0, 7 and 9 give two rows.
            // If "cleantask" is absent, getAsJsonArray returns null and the loop throws; the catch
            // keeps what was collected, here nothing, so the empty-history layout is shown.
            JsonArray infoArray = info.getAsJsonArray("cleantask");
            for (JsonElement history : infoArray) {
                JsonObject historyObject = history.getAsJsonObject();
                HistoryInfo historyInfo = new Gson().fromJson(historyObject, HistoryInfo.class);
                if (historyInfo.getMapId() == 0) {
                    continue;
                }

                list.add(historyInfo);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "query device clean info Exception : ", e);
        }

        // Reached even after a parse error, so a partly read array still replaces the shown list.
        updateView(list);
    }

    /**
     * 更新界面
     * @param list 历史信息
     */
    private void updateView(final List<HistoryInfo> list) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The list is refilled in place rather than reassigned, because this instance was
                // given to the adapter in initViews; an empty result switches to the none layout.
                mInfoList.clear();
                mInfoList.addAll(list);

                if (mInfoList != null && mInfoList.size() > 0) {
                    setHasHistory();
                } else {
                    setNoneHistory();
                }
            }
        });
    }

    private void setHasHistory() {
        LogUtils.i(TAG, "setHasHistory");
        mHistoryLayout.setVisibility(View.VISIBLE);
        mNoneLayout.setVisibility(View.GONE);
        mHistoryMapListAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike setHasHistory it does not notify the adapter, since the list container is hidden.
     */
    private void setNoneHistory() {
        LogUtils.i(TAG, "setNoneHistory");
        mHistoryLayout.setVisibility(View.GONE);
        mNoneLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Pending pop-back messages are removed so none reaches handleMessage after destruction;
        // the image loader is released before super.onDestroy.
        mPopBackHandler.removeCallbacksAndMessages(null);
        mImageLoader.onDestroy();
        super.onDestroy();
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment; a MSG_POP_BACK_STACK message pops one back-stack entry asynchronously.
     */
    protected Handler mPopBackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_POP_BACK_STACK:
                    LogUtils.i(TAG, "handleMessage : MSG_POP_BACK_STACK");
                    getFragmentManager().popBackStack();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i(TAG, "onActivityResult -> requestCode : " + requestCode + ", resultCode : " + resultCode);
        // Only the low 8 bits are compared: 1, 257 and 0x10001 all give lowRequestCode 1. Any result code
        // pops this screen.
        int lowRequestCode = requestCode & 0xff;
        if (lowRequestCode == 1) {
            getFragmentManager().popBackStack();
        }
    }
}
