/*
 * Shows the robot's past cleaning tasks that have a map and lets the user restore one of those
 * maps, then opens the clean-plan screen with the resulting map data. On start it fills the list
 * from the last cached history reply, then asks the device for fresh history with command 3005;
 * each reply is parsed, re-cached and swapped into the list on the UI thread. Tapping a row is
 * refused if that map is already on the robot; otherwise it shows a 20-second loading dialog and
 * calls DeviceSetHistoryMap. A successful 3507 reply sets mGetMapData and requests global map
 * data. The next 4015 binary message clears the flag and starts ActivityCleanPlan with those
 * bytes. Row thumbnails arrive as JSON-plus-binary messages and are stored in ImageLoader by
 * device id and task id.
 */
package com.quadanex.cleanrobot.ui.configuration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.ImageLoader;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.view.ImageToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ActivityHistoryMap extends BaseActivity {

    private static final String TAG = "ActivityHistoryMap";

    private ImageView mBackImage;
    private TextView mTitleText;
    private RelativeLayout mHistoryLayout;
    private RelativeLayout mNoneLayout;
    private ListView mListView;
    private HistoryMapListAdapter mHistoryMapListAdapter;
    private ArrayList<HistoryInfo> mInfoList;
    private ImageLoader mImageLoader;
    /**
     * Head ids of the maps the robot already holds, filled only by setMapList; a tapped entry
     * whose map id is in here gets a toast and sends nothing.
     */
    private HashSet<Integer> mMapIdSet = new HashSet<>();
    /**
     * Set only by a successful 3507 reply and cleared by the first 4015 binary message after it,
     * so binary data is acted on only while a restore is pending.
     */
    private boolean mGetMapData;  //get map cache

    protected static final int MSG_POP_BACK_STACK = 1;
    /**
     * Pops the fragment back stack on MSG_POP_BACK_STACK; all of its pending messages are removed
     * in onDestroy so none runs after the screen is gone.
     */
    protected Handler mPopBackHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_POP_BACK_STACK){
                LogUtils.i(TAG,"handleMessage : MSG_POP_BACK_STACK");
                getFragmentManager().popBackStack();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_history_map);
        mBackImage = (ImageView) findViewById(R.id.title_back);
        mTitleText = (TextView) findViewById(R.id.title_name);
        mHistoryLayout = (RelativeLayout) findViewById(R.id.history_map_layout);
        mNoneLayout = (RelativeLayout) findViewById(R.id.history_map_none_layout);
        mListView = (ListView) findViewById(R.id.history_map_list_view);

        mTitleText.setText(mContext.getString(R.string.history_map_title));
        // Unchecked cast of the serialized extra; an absent extra gives null, which setMapList
        // handles like an empty list.
        List<CleanPlanInfo.MapInfo> mapList = (List<CleanPlanInfo.MapInfo>) getIntent().getSerializableExtra("MapList");
        // The maps the robot has (none, when this opens from an empty map list) are refused below.
        setMapList(mapList);
        mImageLoader = new ImageLoader(mContext);
        // The adapter keeps this same list instance, so updateView changes it in place with clear
        // and addAll instead of assigning a new list.
        mInfoList = new ArrayList<>();
        mHistoryMapListAdapter = new HistoryMapListAdapter(this, mInfoList, mImageLoader);
        mListView.setAdapter(mHistoryMapListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position outside the current list is ignored, for example a tap that lands
                // after a refresh has shortened the list.
                if (mInfoList.isEmpty() || position >= mInfoList.size()) {
                    return;
                }
                HistoryInfo info = mInfoList.get(position);
                int mapId = info.getMapId();
                if(mMapIdSet.contains(mapId)){
                    ImageToast imageToast = new ImageToast(mContext);
                    imageToast.setText(mContext.getString(R.string.home_map_already_exists));
                    imageToast.show();
                    return;
                }

                // Narrowed to int for the native call.
                int taskId = (int) info.getTaskId();
                // The dialog is dismissed early by a failed 3507 reply or by the 4015 map data;
                // otherwise the 20000 ms timeout ends it.
                showTimeOutLoadingDialog(20000);
                LogUtils.i(TAG,"DeviceSetHistoryMap -> mapId: " + mapId + ", taskId : " + taskId);
                NativeCaller.DeviceSetHistoryMap(mapId, taskId);
            }
        });
        initDataFromCache();
        getHistoryInfo();
    }

    /**
     * Rebuilds the set from scratch on each call; with a null or empty list it stays empty, so
     * every history entry can be chosen.
     */
    public void setMapList(List<CleanPlanInfo.MapInfo> mapList){
        mMapIdSet.clear();
        if(mapList == null || mapList.isEmpty()){
            return;
        }
        for(CleanPlanInfo.MapInfo info : mapList){
            mMapIdSet.add(info.getMapHeadId());
        }
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        mBackImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.title_back){
            if(!getFragmentManager().popBackStackImmediate()){
                finish();
            }
        }
    }

    @Override
    public void NetMessage(int tag, int did, String topic, byte[] payload, int length) {
        super.NetMessage(tag, did, topic, payload, length);
        // mResponse is whatever the super call left; null means there is nothing to act on for
        // this message.
        if (mResponse == null) return;
        switch (tag) {
            case 3005:
                //接受设备清扫Info信息的回复指令
                if(mResponse.getResult()==0) {
                    try{
                        JsonObject info = mResponse.getInfo();
                        // Parsing comes first and catches its own errors, so the raw info is
                        // cached even when some entries fail; a null info makes toString throw,
                        // which is caught here, so nothing is cached.
                        parseInfo(info);

                        SerializUtil.serializ(info.toString(),mContext,"historyMap");

                    }catch (Exception e){
                        LogUtils.e(TAG,"clean info Exception : ", e);
                    }
                }
                break;
            case 3507:
                if(mResponse.getResult() == 0){
                    // The flag is set before the request goes out so that a 4015 reply arriving
                    // quickly is not dropped by NetBinaryMessage.
                    mGetMapData = true;
                    LogUtils.i(TAG,"getGlobalMapData : 30975 " + Integer.toBinaryString(30975));
                    NativeCaller.DeviceMapIDGetGlobalMapData(30975);
                }else{
                    // On a failed reply the loading dialog is closed at once and the toast is
                    // posted through runOnUiThread.
                    dismissLoadingDialog();
                    runOnUiThread(new Runnable() {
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
    public void NetJsonBinaryMessage(int cmdInfo, final String jsonInfo, byte[] binaryData, int length) {
        super.NetJsonBinaryMessage(cmdInfo, jsonInfo, binaryData, length);
        try {
            Gson gson = new Gson();
            Response response = gson.fromJson(jsonInfo, Response.class);
            JsonObject info = response.getInfo();
            long taskId = info.get("taskid").getAsInt();
            Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, length);
            LogUtils.i(TAG,"NetJsonBinaryMessage -> taskId : " + taskId + ", length : " + length);
            // The bitmap is stored under the current device id and task id so the adapter can find
            // it for the matching row.
            mImageLoader.saveBitmap(AppCache.did,taskId,bitmap);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rows are redrawn so they pick up the thumbnail just saved.
                    mHistoryMapListAdapter.notifyDataSetChanged();
                }
            });
        }catch (Exception e){
            LogUtils.e(TAG,"get Map Exception", e);
        }
    }

    @Override
    public void NetBinaryMessage(int tag, String topic, final byte[] cacheGlobal, int length) {
        super.NetBinaryMessage(tag, topic, cacheGlobal, length);
        LogUtils.w(TAG,"NetBinaryMessage -> cmd : " + tag + ", length : " + length);
        // Binary messages are ignored unless a map restore is waiting for its data.
        if(!mGetMapData){
            return;
        }
        if(tag == 4015){
            // Cleared at once so that a later 4015 message cannot open a second clean-plan screen.
            mGetMapData = false;
            dismissLoadingDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startCleanPlanActivity(cacheGlobal);
                }
            });
        }
    }
    /**
     * Opens the clean-plan screen in type 1 with empty map and plan names, plan id -1 and the raw
     * map bytes, using request code 1, which onActivityResult checks; the transition animation is
     * turned off.
     */
    private void startCleanPlanActivity(byte[] cacheGlobal){
        Intent intent = new Intent(mContext,ActivityCleanPlan.class);
        intent.putExtra("type",1);
        intent.putExtra("map_name","");
        intent.putExtra("plan_name","");
        intent.putExtra("plan_id",-1);
        intent.putExtra("cache_global",cacheGlobal);
        startActivityForResult(intent,1);
        overridePendingTransition(0,0);
    }

    private void getHistoryInfo(){
        // Sends command 3005 with no parameters; the reply comes back through NetMessage with the
        // same tag.
        NativeCallerImpl.getInstance().invokeNative(this,3005,null);
    }

    private void initDataFromCache(){
        LogUtils.i(TAG,"initDataFromCache");
        try {

            // Reads what NetMessage stored under "historyMap"; before the first reply there is no
            // usable cache, the exception is logged and the list waits for the 3005 reply.
            String cache = (String) SerializUtil.derializObject(mContext,"historyMap");
            JsonObject info = new JsonParser().parse(cache).getAsJsonObject();
            parseInfo(info);
        }catch (Exception e){
            LogUtils.e(TAG,"initDataFromCache Exception : ", e);
        }
    }

    private void parseInfo(JsonObject info){
        if (info == null){
            LogUtils.e(TAG,"parseInfo info is null !");
            return;
        }
        final List<HistoryInfo> list = new ArrayList<>();
        try{
            // A missing "cleantask" array makes the loop throw; the exception is caught and the
            // empty list then shows the no-history layout.
            JsonArray array = info.getAsJsonArray("cleantask");
            for (JsonElement elementObj : array) {
                JsonObject objJson = elementObj.getAsJsonObject();
                Gson gson = new Gson();
                HistoryInfo historyInfo = gson.fromJson(objJson,HistoryInfo.class);
                // Tasks with map id 0 are left out, so tasks with map ids 5, 0 and 7 give two
                // rows.
                if(historyInfo.getMapId() == 0){
                    continue;
                }
                list.add(historyInfo);
            }
        } catch (Exception e) {
            LogUtils.e(TAG,"query device clean info Exception : ", e);
        }
        updateView(list);
    }

    private void updateView(final List<HistoryInfo> list){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The shared list is changed only on the UI thread, so the ListView never reads it
                // while it is being replaced.
                mInfoList.clear();
                mInfoList.addAll(list);
                if(mInfoList != null && mInfoList.size() > 0){
                    setHasHistory();
                }else{
                    setNoneHistory();
                }
            }
        });

    }

    private void setHasHistory(){
        LogUtils.i(TAG,"setHasHistory");
        mHistoryLayout.setVisibility(View.VISIBLE);
        mNoneLayout.setVisibility(View.GONE);
        // Only this branch notifies the adapter; the empty branch hides the list instead.
        mHistoryMapListAdapter.notifyDataSetChanged();
    }

    private void setNoneHistory(){
        LogUtils.i(TAG,"setNoneHistory");
        mHistoryLayout.setVisibility(View.GONE);
        mNoneLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        mPopBackHandler.removeCallbacksAndMessages(null);
        if(mImageLoader != null){
            mImageLoader.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i(TAG,"onActivityResult -> requestCode : " + requestCode + ", resultCode : " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            // Only the low 8 bits of the request code are compared, so request 1 from
            // startCleanPlanActivity matches, and so would 257.
            switch (requestCode & 0xff) {
                case 1:
                    getFragmentManager().popBackStack();
                    break;
            }
        }

    }
}
