/*
 * Shows the robot's scheduled cleaning plans in a list and sends the robot requests to read, save
 * and delete them. Replies arrive through NetMessage (JSON commands 3511 to 3513) and
 * NetBinaryMessage (binary map data). Plans and memory maps are cached on disk, so the list can
 * show the last known data before the robot answers. Memory maps are drawn off screen by
 * GlobalView2 instances, and each rendered bitmap is attached to its MemoryMap for the adapter to
 * show. Adding, editing, saving and deleting plans all end in a fresh plan request, so the list
 * always reflects the robot's reply.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.MemoryMap;
import com.dorrorix.v2.common.BitmapReadyCallback;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.map.GlobalView2;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.PlanListAdapter;
import com.quadanex.cleanrobot.bean.MapInfo;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.ByteUtils;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.view.SwipeLayoutManager;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles list row actions from PlanListAdapter, and map parsing results from RobotMapApi through
 * the listener registered in initMemoryMap.
 */
public class ScheduleFragment extends BaseFragment implements PlanListAdapter.OnItemActionListener, RobotMapApi.MapListener {
    private static final String TAG = "Robot/ScheduleFragment";
    private TextView mTitleText;
    private ImageView mAddImage;

    //无计划提示页
    private RelativeLayout mNoneLayout;

    //添加计划提示页
    private RelativeLayout mAddTipLayout;
    private TextView mAddTipOkText;

    //计划列表
    private ListView mListView;

    //地图数据
    private FrameLayout mMapLayout;
    /**
     * Reassigned on each initMap call, so it holds only the subscription of the most recently
     * added map view.
     */
    Disposable disposable;

    private ArrayList<MapInfo> mMapInfoList;
    private ArrayList<PlanTimeInfo> mPlanList;
    private PlanListAdapter mPlanAdapter;
    /**
     * Row index saved on long click and read later by removeItem and removeData; it assumes the
     * list has not changed between the two.
     */
    private int mDeletePosition = 0;
    private RobotMapApi mRobotMapApi;
    /**
     * Filled from the "memoryMap" cache at start and replaced on each onMemoryMapList callback;
     * the adapter holds this same list object.
     */
    private ArrayList<MemoryMap> mMemoryMapList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The callback is registered before any request is sent so replies reach NetMessage.
        // initView must run before initData, because initData attaches the adapter to mListView.
        // Cached plans are shown first, then getPlans asks the robot for the current list.
        super.onCreateView(inflater, container, savedInstanceState);
        BridgeService.setMessageCallbackInterface(this);
        View root = inflater.inflate(R.layout.fragment_schedule, container, false);
        initView(root);
        initData();
        setListeners();
        showTimeOutLoadingDialog();
        getPlans();

        // The key defaults to true, so the add tip shows until the user taps its OK button.
        boolean has = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "firstAddSchedule", true);
        if (has) {
            mAddTipLayout.setVisibility(View.VISIBLE);
        }

        // The reply arrives as binary message 4022 and is handled in NetBinaryMessage.
        NativeCaller.DeviceGetAllGlobalMap();
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showTimeOutLoadingDialog();
            getPlans();
            ((ActivityMain) mActivity).setTabVisible();
            mMapLayout.setVisibility(View.VISIBLE);
        } else {
            dismissLoadingDialog();
            SwipeLayoutManager.getInstance().clearCurrentLayout();
            SwipeLayoutManager.getInstance().closeCurrentLayout();
            mMapLayout.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        mAddImage.setOnClickListener(this);
        mAddTipOkText.setOnClickListener(this);
    }

    private void initView(View root) {
        mTitleText = (TextView) root.findViewById(R.id.title_name);
        mAddImage = (ImageView) root.findViewById(R.id.schedule_add_image);

        mNoneLayout = (RelativeLayout) root.findViewById(R.id.schedule_no_plans_layout);

        mAddTipLayout = (RelativeLayout) root.findViewById(R.id.schedule_rl_add_tip);
        mAddTipOkText = (TextView) root.findViewById(R.id.schedule_tv_add_tip_ok);

        mListView = (ListView) root.findViewById(R.id.schedule_plans_list_view);
        mMapLayout = (FrameLayout) root.findViewById(R.id.schedule_map_layout);

        mTitleText.setText(getString(R.string.schedule_programming));
    }

    @Override
    public void onFirstCleanListener() {

    }

    @Override
    public void onUpdateMapList(List<CleanPlanInfo.MapInfo> mapList) {

    }

    @Override
    public void onUpdateCleanPlanList(int mapId, List<CleanPlanInfo.RoomCleanPlan> roomCleanPlanList) {

    }

    @Override
    public void onClick(View v) {
        // The add button opens the editor with no plan, meaning a new plan. The tip's OK button
        // stores false so the tip is not shown on later creations.
        switch (v.getId()) {
            case R.id.schedule_add_image:
                ScheduleAddNewFragment addFragment = new ScheduleAddNewFragment();
                addFragment.setData(null, mMapInfoList);
                mActivity.startFragment(this, addFragment);
                break;
            case R.id.schedule_tv_add_tip_ok:
                SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "firstAddSchedule", false);
                mAddTipLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemChange(PlanTimeInfo info) {
        savePlanTime(info);
    }

    @Override
    public void onItemClick(int position) {
        // The editor gets the selected plan together with the current map list, so it can offer
        // the map choices.
        ScheduleAddNewFragment addFragment = new ScheduleAddNewFragment();
        addFragment.setData(mPlanList.get(position), mMapInfoList);
        mActivity.startFragment(this, addFragment);
    }

    @Override
    public void onItemLongClick(int position) {
        LogUtils.i(TAG, "onItemLongClick position : " + position);
        // Only the position is kept here; the delete request is sent only if the dialog is
        // confirmed.
        mDeletePosition = position;
        showDeleteDialog();
    }

    @Override
    public void NetMessage(int cmd, int result, String err, byte[] data, int len) {
        super.NetMessage(cmd, result, err, data, len);
        LogUtils.i(TAG, "NetJsonMessage cmd " + cmd + ", data : " + err);
        // mResponse is inherited state read after super.NetMessage runs; when it is null the
        // message is ignored.
        if (mResponse == null) {
            return;
        }
        LogUtils.i(TAG, "NetJsonMessage mResponse : " + mResponse);
        switch (cmd) {
            // plan list
            case 3511:
                if (mResponse.getResult() == 0) {
                    JsonObject object = mResponse.getInfo();
                    LogUtils.i(TAG, "NetJsonMessage info : " + object);
                    // The plan JSON is cached under "planFile" after parsing, so initData can show
                    // these plans the next time the fragment is created.
                    parseTaskData(object);
                    SerializUtil.serializ(object.toString(), mContext, "planFile");
                    dismissLoadingDialog();
                }
                break;
            // plan saved
            case 3512:
                if (mResponse.getResult() == 0) {
                    // A successful save is followed by a full reload. The loading dialog stays
                    // until the 3511 reply dismisses it.
                    getPlans();
                } else {
                    dismissLoadingDialog();
                }
                break;
            // plan deleted
            case 3513:
                if (mResponse.getResult() == 0) {
                    // The row is removed locally first, so the list changes at once. getPlans then
                    // replaces the whole list with the robot's copy.
                    removeData();
                    getPlans();
                } else {
                    dismissLoadingDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void NetBinaryMessage(int msg_type, String ip, byte[] data, int len) {
        // Message 4022 carries every global map. Other binary messages are passed to the generic
        // parser with their type, and results come back through the listener set in initMemoryMap.
        super.NetBinaryMessage(msg_type, ip, data, len);
        LogUtils.w(TAG, "NetBinaryMessage -> cmd : " + msg_type + " , data: " + ip + " , length : " + len);
        // all global maps
        if (msg_type == 4022) {
            mRobotMapApi.parseAllGlobalInfo(data);
        } else {
            mRobotMapApi.parseCMDMsg(msg_type, data, null);
        }
    }

    @Override
    public void onMemoryMapList(ArrayList<MemoryMap> list) {
        // A null list is ignored. The work is posted to the UI thread because it touches views and
        // the adapter.
        if (list != null) {
            Log.e(TAG, "onMemoryMapList: " + list.size() + " , " + list);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mMemoryMapList is an empty list when no "memoryMap" cache existed at start.
                    mMemoryMapList.clear();
                    for (int i = 0; i < list.size(); i++) {
                        MemoryMap map = list.get(i);
                        // Each map takes its display name from the first entry in its own plan
                        // info whose mapHeadId equals the map's id. Maps without plan info or
                        // without a match keep their current name.
                        CleanPlanInfo planInfo = map.getCleanPlanInfo();
                        if (planInfo != null) {
                            List<CleanPlanInfo.MapInfo> mList = planInfo.getMapList();
                            if (mList != null) {
                                for (int j = 0; j < mList.size(); j++) {
                                    if (mList.get(j).getMapHeadId() == map.getmMapId()) {
                                        map.setMapName(mList.get(j).getMapName());
                                        break;
                                    }
                                }
                            }
                        }
                        mMemoryMapList.add(map);
                    }

                    // The list elements are the same objects now carrying the names, so the cache
                    // written here already holds the names when initMemoryMap reads it back.
                    SerializUtil.serializ(list, mActivity, "memoryMap");
                    // Old map views are removed first, so repeated callbacks do not stack
                    // GlobalView2 instances in the layout.
                    mMapLayout.removeAllViews();
                    for (int i = 0; i < mMemoryMapList.size(); i++) {
                        MemoryMap map = mMemoryMapList.get(i);
                        // Every map adds a GlobalView2 to mMapLayout.
                        initMap(mMapLayout, map);
                    }
                    // Cancels the pending timeout, since the data it was waiting for has arrived.
                    mHandler.removeMessages(MSG_TIME_OUT);
                    dismissLoadingDialog();
                    mPlanAdapter.setMemoryMapList(mMemoryMapList);
                    mPlanAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void initData() {
        // The lists and adapter are created before parseTaskData runs, because it fills both lists
        // and updateView uses the adapter.
        mMapInfoList = new ArrayList<>();
        mPlanList = new ArrayList<>();
        mPlanAdapter = new PlanListAdapter(mActivity, mPlanList);
        mPlanAdapter.setOnItemActionListener(this);

        mListView.setAdapter(mPlanAdapter);
        String object = (String) SerializUtil.derializObject(mContext, "planFile");
        // With no cached string, Gson returns null for null input, and parseTaskData then returns
        // without changing anything.
        parseTaskData(new Gson().fromJson(object, JsonObject.class));
        LogUtils.i(TAG, "mPlanList : " + mPlanList.size());
        initMemoryMap();

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any row left swiped open is closed as soon as the user starts dragging the list.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    SwipeLayoutManager.getInstance().closeCurrentLayout();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void initMemoryMap() {
        mRobotMapApi = new RobotMapApi();
        // A missing or unreadable cache leaves null here, so an empty list is used instead. The
        // listener is set at the end, after the adapter already has the list.
        mMemoryMapList = (ArrayList<MemoryMap>) SerializUtil.derializObject(mContext, "memoryMap");
        if (mMemoryMapList == null) {
            mMemoryMapList = new ArrayList<>();
        }
        Log.i(TAG, "initMemoryMap: -----" + "mMemoryMapList " + mMemoryMapList.size());
        for (int i = 0; i < mMemoryMapList.size(); i++) {
            mMemoryMapList.get(i).getMapHeadInfo();
        }
        mPlanAdapter.setMemoryMapList(mMemoryMapList);
        mRobotMapApi.setMapListener(this);
    }

    private void initMap(FrameLayout layout, MemoryMap map) {
        // Maps without head info get no view and no bitmap.
        if (map.getMapHeadInfo() == null) {
            return;
        }
        // The view is added on the calling thread right away. Its map setup then runs on an io
        // thread, and the bitmap callback is registered back on the main thread.
        GlobalView2 globalView = new GlobalView2(mContext);
        layout.addView(globalView);
        disposable = Observable.create((ObservableOnSubscribe<GlobalView2>) emitter -> {
            globalView.onDestroy();
            globalView.setZOrderOnTop(false);
            globalView.setCleanMode(-1, false);
            Log.i(TAG, "initMap: " + map.getMapHeadInfo() + " , " + map.getCleanPlanInfo());
            globalView.updateGlobalMap(map.getMapHeadInfo());
            globalView.requestRender();
            globalView.reLocation();
            emitter.onNext(globalView);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<GlobalView2>() {
                    @Override
                    public void accept(GlobalView2 globalView) {
                        globalView.setBitmapReadyCallbacks(new BitmapReadyCallback() {
                            @Override
                            public void onBitmapReady(final Bitmap bitmap) {
                                // When the bitmap is ready it is stored on the map and the rows
                                // are redrawn. The loading dialog is dismissed even when the
                                // bitmap is null.
                                if (bitmap != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            map.setBitmap(bitmap);
                                            mPlanAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                dismissLoadingDialog();
                            }
                        });
                    }
                });
    }

    /**
     * point holds {x0, y0, x1, y1}. A square crop centred on (x0, y0) has side x1/0.618 when x1 >
     * y1, else y1/0.618, capped at the bitmap's width or height. Example: x1=100, y1=50, x0=200
     * gives a side of 161 and a left edge of 200-80=120. The method returns null when the crop
     * runs past the right or bottom edge. Negative offsets make createBitmap throw; that is
     * caught, and null is returned.
     */
    public Bitmap ImageCrop(int[] point, Bitmap bitmap, boolean isRecyc) {
        if (bitmap == null) {
            return null;
        }
        Bitmap resizeBitmap = null;
        try {
            int x0 = point[0];
            int y0 = point[1];
            int x1 = point[2];
            int y1 = point[3];

            int widthResult;
            if (x1 > y1) {//横屏
                double height2 = x1 / 0.618;
                if (height2 > bitmap.getWidth()) {
                    height2 = bitmap.getWidth();
                }
                widthResult = (int) height2;
                x0 -= widthResult / 2;
                y0 -= widthResult / 2;
            } else {//竖屏
                double width2 = y1/0.618;
                if (width2 > bitmap.getHeight()) {
                    width2 = bitmap.getHeight();
                }
                widthResult = (int) width2;
                x0 -= widthResult / 2;
                y0 -= widthResult / 2;
            }
            if (x0 + widthResult > bitmap.getWidth()) {
                return null;
            }
            if (y0 + widthResult > bitmap.getHeight()) {
                return null;
            }
            resizeBitmap = Bitmap.createBitmap(bitmap, x0, y0, widthResult, widthResult, null, false);
            // The source is recycled only on request, and only when createBitmap returned a
            // different object, since the source may be returned unchanged.
            if (isRecyc && bitmap != null && !bitmap.equals(resizeBitmap)
                    && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return resizeBitmap;
        } catch (Exception e) {
            Log.e(TAG, "ImageCrop: Exception --->>" + e);
        }
        return resizeBitmap;
    }

    private void getPlans() {
        // The robot's answer comes back as command 3511 in NetMessage.
        NativeCaller.DeviceMapIDGetOrderCleanTask();
    }

    /**
     * Packs one plan into the 26-byte record the robot expects for an add-or-update request. A
     * null plan sends nothing.
     */
    private void savePlanTime(PlanTimeInfo planInfo) {
        Log.e(TAG, "savePlanTime : " + planInfo);
        if (planInfo == null) return;
        int mapId = planInfo.getMapId();
        int plan = planInfo.getPlanId();
        int orderId = planInfo.getOrderId();
        int time = planInfo.getDayTime();
        int repeat = planInfo.getWeekday();

        int cleanMode = planInfo.getCleanMode();
        int windPower = planInfo.getWindPower();
        int waterLevel = planInfo.getWaterLevel();

        int twice = planInfo.getTwiceClean();
        int enable = planInfo.getEnable();
        int cycle = planInfo.getRepeat();

        int weeks = repeat;
        // Without a weekday mask, or for a one-time plan, a single day is picked. Day index 0 is
        // Sunday, and time counts minutes from midnight. Example: Tuesday (index 2) at 14:30 is
        // 870; with time=480 that time has passed, so the index becomes 3 and weeks=8. With
        // time=900 it stays 2, so weeks=4.
        if (weeks == 0 || cycle == 0) {
            Calendar calendar = Calendar.getInstance();
            int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            if (hour * 60 + minute >= time) {
                week = (week + 1) % 7;
            }
            weeks = 1 << week;
        }

        // Bytes 0 to 19 hold five 4-byte ints in the order ByteUtils.getByteArray produces, and
        // bytes 20 to 25 hold single-byte settings. The casts keep only the low 8 bits of each
        // value.
        byte[] bytes = new byte[26];
        System.arraycopy(ByteUtils.getByteArray(mapId), 0, bytes, 0, 4);
        System.arraycopy(ByteUtils.getByteArray(plan), 0, bytes, 4, 4);
        System.arraycopy(ByteUtils.getByteArray(orderId), 0, bytes, 8, 4);
        System.arraycopy(ByteUtils.getByteArray(time), 0, bytes, 12, 4);
        System.arraycopy(ByteUtils.getByteArray(weeks), 0, bytes, 16, 4);
        bytes[20] = (byte) (cleanMode);
        bytes[21] = (byte) (windPower);
        bytes[22] = (byte) (waterLevel);
        bytes[23] = (byte) (twice);
        bytes[24] = (byte) (enable);
        bytes[25] = (byte) (cycle);

        LogUtils.i(TAG, "savePlanTime" +
                " -> mapId : " + mapId +
                ", planId : " + plan +
                ", orderId : " + orderId +
                ", time : " + time +
                ", weeks : " + weeks +
                ", cleanMode : " + cleanMode +
                ", windPower : " + windPower +
                ", waterLevel : " + waterLevel +
                ", twice : " + twice +
                ", enable : " + enable +
                ", repeat : " + cycle);
        // The dialog closes when the 3512 reply is handled, or when the timeout fires.
        showTimeOutLoadingDialog();
        NativeCaller.DeviceMapIDAddOrderCleanTask(bytes);
    }

    private void parseTaskData(JsonObject taskData) {
        // A null object changes nothing. "mapinfo" is parsed before the plans, so mMapInfoList is
        // current when updateView hands it to the adapter.
        ArrayList<PlanTimeInfo> resultList = new ArrayList<>();
        if (taskData == null) {
            return;
        }
        try {
            LogUtils.i(TAG, "parseTaskData : " + taskData);
            JsonElement mlist = taskData.get("mapinfo");
            JsonArray arrays = null;
            if (mlist != null) {
                arrays = mlist.getAsJsonArray();
            }
            if (arrays != null) {
                parseMapData(arrays);
            }

            // A missing taskList returns before mPlanList is cleared, so the plans already
            // shown stay as they are and updateView is not called. An empty one clears them.
            JsonElement list = taskData.get("taskList");
            JsonArray array = null;
            if (list != null) {
                array = list.getAsJsonArray();
            } else {
                return;
            }
            // An empty taskList clears the plans and shows the no-plans page.
            if (array.size() <= 0) {
                mPlanList.clear();
                updateView();
                return;
            }

            for (JsonElement element : array) {
                JsonObject jsonObject = element.getAsJsonObject();
                PlanTimeInfo info = new Gson().fromJson(jsonObject, PlanTimeInfo.class);
                resultList.add(info);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "parseData Exception", e);
        }
        // Plans are sorted by time of day, earliest first; Collections.sort is stable, so equal
        // times keep the robot's order.
        Collections.sort(resultList, new PlanTimeOrder());

        mPlanList.clear();
        mPlanList.addAll(resultList);
        updateView();
    }

    private void parseMapData(JsonArray array) {
        // Cleared and refilled rather than replaced, because the same list object was handed to
        // the adapter and to the editor.
        mMapInfoList.clear();
        for (JsonElement element : array) {
            JsonObject jsonObject = element.getAsJsonObject();
            MapInfo info = new Gson().fromJson(jsonObject, MapInfo.class);
            mMapInfoList.add(info);
        }
        LogUtils.i(TAG, "parseMapData -> mapInfoList: " + mMapInfoList);
    }

    private void updateView() {
        // Posted to the UI thread because network callbacks call it. The adapter's map list is
        // refreshed only when there are plans to show.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlanList.isEmpty()) {
                    mNoneLayout.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    mNoneLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mPlanAdapter.setMapList(mMapInfoList);
                    mPlanAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void removeData() {
        LogUtils.i(TAG, "onItemDelete position = " + mDeletePosition);
        // Uses the index saved on long click. An index no longer in range would throw here.
        mPlanList.remove(mDeletePosition);
        updateView();
    }

    private void showDeleteDialog() {
        // The dialog cannot be dismissed by tapping outside it. Only the positive button deletes;
        // cancel does nothing.
        new RobotDialog(mActivity)
                .builder()
                .setTitle(mContext.getString(R.string.note))
                .setCancelable(false)
                .setMessage(mContext.getString(R.string.schedule_delete_plan))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeItem();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    public void removeItem() {
        showTimeOutLoadingDialog();
        // The plan is deleted by its orderId, and the 3513 reply removes the row and reloads the
        // list. Any open swipe row is closed and cleared.
        NativeCaller.DeviceMapIDDeleteOrderCleanTask(mPlanList.get(mDeletePosition).getOrderId());
        SwipeLayoutManager.getInstance().closeCurrentLayout();
        SwipeLayoutManager.getInstance().clearCurrentLayout();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The map layout is shown again only when onHiddenChanged reports that the fragment is
        // visible.
        mMapLayout.setVisibility(View.GONE);
    }

    public class PlanTimeOrder implements Comparator<PlanTimeInfo> {

        @Override
        public int compare(PlanTimeInfo lhs, PlanTimeInfo rhs) {
            return (lhs.getDayTime() - rhs.getDayTime());
        }
    }
}
