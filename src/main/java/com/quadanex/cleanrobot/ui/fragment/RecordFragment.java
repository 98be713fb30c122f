/*
 * Shows the robot's cleaning history as a list, or an empty-state layout when there is none.
 * initView first parses the JSON cached under "historyMap", then getHistoryInfo sends request
 * 3005. NetMessage parses each successful reply, caches the raw JSON again and hands the rows to
 * updateView on the UI thread. Deleting one row through the adapter's DeleteListener, or all rows
 * through the clear text, sends request 3006, and its successful reply triggers a fresh 3005
 * query. mInfoList is the single list given to RecordListAdapter, so it is refilled in place and
 * never replaced.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.RecordListAdapter;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.view.SwipeLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecordFragment extends BaseFragment implements RecordListAdapter.DeleteListener {
    private static final String TAG = RecordFragment.class.getSimpleName();
    private ImageView mBackImage;
    private TextView mTitleText;
    private RelativeLayout mRecordNoneLayout;
    private ListView mListView;
    private RecordListAdapter mRecordListAdapter;
    /**
     * The adapter is built with this exact instance, so every update goes through clear/addAll on
     * it followed by notifyDataSetChanged.
     */
    private List<HistoryInfo> mInfoList;
    private TextView mClearText;

    private TextView mFirstTip;
    private RelativeLayout mFirstTipLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registered before getHistoryInfo sends the 3005 request, so the reply can reach
        // NetMessage in this fragment.
        BridgeService.setMessageCallbackInterface(this);
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        initView(view);
        setListeners();

        // Whatever the cache put on screen is replaced when the reply to this query arrives.
        getHistoryInfo();

        // firstRecord falls back to true when nothing is stored, so the tip appears until its OK
        // tap writes false.
        boolean isFirst = SharedPreferenceUtil.getFromCache(mContext,
                "appConfigue", "firstRecord", true);
        if (isFirst) {
            mFirstTipLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible again the history is re-queried, so rows deleted
        // or added meanwhile show up.
        if (!hidden) {
            getHistoryInfo();
            ((ActivityMain) mActivity).setTabVisible();
        } else {
            // When hidden, any swiped-open row is forgotten and closed, so it is not still open
            // when the list shows again.
            SwipeLayoutManager.getInstance().clearCurrentLayout();
            SwipeLayoutManager.getInstance().closeCurrentLayout();
        }
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mRecordNoneLayout = (RelativeLayout) view.findViewById(R.id.record_none_layout);
        mListView = (ListView) view.findViewById(R.id.record_list_view);
        mClearText = (TextView) view.findViewById(R.id.record_clear_text);

        mFirstTipLayout = (RelativeLayout) view.findViewById(R.id.record_rl_first_clean_tip);
        mFirstTip = (TextView) view.findViewById(R.id.record_tv_tip_ok);

        mInfoList = new ArrayList<>();
        mRecordListAdapter = new RecordListAdapter(mContext, mInfoList);
        mRecordListAdapter.setDeleteListener(this);
        mListView.setAdapter(mRecordListAdapter);
        // Runs after the adapter is attached, so updateView has a list and adapter to fill. A
        // failure to read or parse the cache is only logged and leaves the list empty.
        initDataFromCache();
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Starting a finger drag closes a swiped-open row, so it does not stay open while
                // the list moves.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    SwipeLayoutManager.getInstance().closeCurrentLayout();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mClearText.setOnClickListener(this);
        mFirstTip.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mInfoList directly because it is the adapter's own list; a null
                // entry is ignored.
                HistoryInfo info = mInfoList.get(position);
                Log.i(TAG, "onItemClick: ---->>>> position: "+position+" ,info: "+info);
                if(info == null){
                    return;
                }
                startRecordDetailFragment(info);
            }
        });
    }

    private void startRecordDetailFragment(HistoryInfo info){
        RecordDetailFragment fragment = new RecordDetailFragment();
        fragment.setHistoryInfo(info);
        mActivity.startFragment(RecordFragment.this, fragment);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // Back pops this fragment when the back stack has an entry; with nothing to pop,
                // the activity is finished.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.record_clear_text:
                showClearDialog();
                break;
            case R.id.record_tv_tip_ok:
                SharedPreferenceUtil.saveToCache(mContext,
                        "appConfigue",
                        "firstRecord",
                        false);
                mFirstTipLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(int MsgType, int precent, String Msg, byte[] Data, int ret) {
        super.NetMessage(MsgType, precent, Msg, Data, ret);
        // Replies with no response object or a non-zero result are dropped. A failed query keeps
        // the current list, and a failed delete does not reload it.
        if (mResponse == null) {
            return;
        }
        if (mResponse.getResult() != 0) {
            return;
        }

        switch (MsgType) {
            // clean history query result
            case 3005:
                try {
                    JsonObject jsonObject = mResponse.getInfo();
                    parseInfo(jsonObject);
                    // parseInfo catches its own errors, so the cache is written even if no rows
                    // could be built; initDataFromCache reads this string on the next creation.
                    SerializUtil.serializ(jsonObject.toString(), mContext, "historyMap");
                } catch (Exception e) {
                    LogUtils.e(TAG, "clean info Exception : ", e);
                }
                break;
            // clean record deleted, reload the list
            case 3006:
                getHistoryInfo();
                break;

            default:
                break;
        }
    }

    private void initDataFromCache(){
        LogUtils.i(TAG, "initDataFromCache");
        try {
            String info = (String) SerializUtil.derializObject(mContext, "historyMap");
            // The cached object is the JSON string stored by NetMessage, parsed back into a
            // JsonObject here.
            parseInfo(new JsonParser().parse(info).getAsJsonObject());
        } catch (Exception e) {
            LogUtils.e(TAG, "initDataFromCache Exception : ", e);
        }
    }

    /**
     * Each element of the "cleantask" array becomes a HistoryInfo with date, time and weekday
     * strings filled in. If the array is missing or an element fails, the exception is logged and
     * the rows built so far are still shown, so a bad reply can lead to the empty layout.
     */
    private void parseInfo(JsonObject info) {
        if(info == null){
            LogUtils.e(TAG, "parseInfo info is null !");
            return;
        }

        List<HistoryInfo> listData = new ArrayList<HistoryInfo>();
        try {

            JsonArray jsonElements = info.getAsJsonArray("cleantask");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            // A single Date is reused for every row; only setTime changes it per row.
            Date date = new Date();
            for (JsonElement jsonElement : jsonElements) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                Gson gson = new Gson();
                HistoryInfo historyInfo = gson.fromJson(jsonObject, HistoryInfo.class);

                // beginTime is treated as seconds and scaled to milliseconds for Date. Both
                // formats use the phone's default time zone, so the same record shows different
                // clock times on phones set to different zones.
                date.setTime(historyInfo.getBeginTime() * 1000);
                historyInfo.setDataTime(dateFormat.format(date));
                historyInfo.setCleanTime(timeFormat.format(date));

                historyInfo.setWeekDay(getWeek(historyInfo.getBeginTime() * 1000));
                listData.add(historyInfo);
            }

        }catch (Exception e){
            LogUtils.e(TAG, "query device clean info Exception : ", e);
        }
        List<HistoryInfo> list = new ArrayList<>();
        for (HistoryInfo historyInfo : listData) {
            list.add(historyInfo);
        }

        updateView(list);

    }

    /**
     * Can be reached from NetMessage's thread, so the shared list is changed only inside
     * runOnUiThread, where the adapter reads it. The resulting size picks the list layout or the
     * empty layout.
     */
    private void updateView(final List<HistoryInfo> list) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInfoList.clear();
                mInfoList.addAll(list);
                if (mInfoList != null && mInfoList.size() > 0) {
                    LogUtils.i(TAG, "hasHistory");
                    hasHistory();
                } else {
                    LogUtils.i(TAG, "noHistory ");
                    noHistory();
                }
            }
        });
    }

    /**
     * The result arrives later as message 3005 in NetMessage.
     */
    private void getHistoryInfo() {
        LogUtils.i(TAG, "getHistoryInfo");
        NativeCallerImpl.getInstance().invokeNative(mContext, 3005, null);
    }

    private void noHistory() {
        LogUtils.i(TAG, "noHistory");
        mTitleText.setText(getString(R.string.main_activity));
        mRecordNoneLayout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mClearText.setVisibility(View.GONE);
    }

    private void hasHistory() {
        LogUtils.i(TAG, "hasHistory");
        mTitleText.setText(getString(R.string.main_activity));
        mRecordNoneLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mClearText.setVisibility(View.VISIBLE);
        // Only this branch tells the adapter to redraw; in the empty state the list view is hidden
        // instead.
        mRecordListAdapter.notifyDataSetChanged();
    }


    /**
     * On confirm, sends 3006 with the parameters "0" and the task id, for example ["0", "42"] for
     * task 42. The swiped row is closed and forgotten right after sending, and the list reloads
     * when the success reply arrives.
     */
    private void showDeleteDialog(final int taskId){
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.clean_record_sure_delete_clean_record))
                .setPositiveButton(mContext.getString(R.string.ok),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // "0": delete a single record by task id
                                ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
                                params.add("0");
                                params.add(""+taskId);
                                NativeCallerImpl.getInstance().invokeNative(mActivity,
                                        3006, params);
                                SwipeLayoutManager.getInstance().closeCurrentLayout();
                                SwipeLayoutManager.getInstance().clearCurrentLayout();
                            }
                        })
                .setNegativeButton(mContext.getString(R.string.cancel),null)
                .show();
    }

    private void showClearDialog(){
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.note))
                .setMessage(mContext.getString(R.string.clean_record_delete_all))
                .setPositiveButton(mContext.getString(R.string.ok),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // "1": delete all records up to the current time
                                ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();

                                params.add("1");
                                params.add("0");
                                // Current time in whole seconds, cast to int. For example,
                                // 1700000123456 ms becomes "1700000123".
                                params.add(""+(int)(System.currentTimeMillis()/1000));
                                NativeCallerImpl.getInstance().invokeNative(mActivity,
                                        3006, params);
                            }
                        })
                .setNegativeButton(mContext.getString(R.string.cancel),null)
                .show();
    }

    @Override
    public void OnItemDelete(int position) {
        HistoryInfo historyInfo = mInfoList.get(position);
        // Rows whose flag is 1 are skipped, so they cannot be deleted from the list.
        if(historyInfo == null || historyInfo.getFlag() == 1){
            return;
        }
        // taskId is narrowed to int before it is sent in the delete request.
        showDeleteDialog((int)historyInfo.getTaskId());

    }

    @Override
    public void OnItemClick(int position) {
        HistoryInfo historyInfo = mInfoList.get(position);
        // Same guard as deletion, so flag-1 rows cannot be opened from the adapter's click path.
        // The ListView's own item listener checks only for null.
        if(historyInfo == null || historyInfo.getFlag() == 1){
            return;
        }
        startRecordDetailFragment(historyInfo);
    }

    /**
     * Turns a millisecond timestamp into a weekday label. Calendar.DAY_OF_WEEK runs from Sunday=1
     * to Saturday=7, so 2..7 map to indices 0..5 and Sunday (1) maps to index 6. For example, a
     * Wednesday gives 4, which returns weeks[2]. Any other value returns "".
     */
    public static String getWeek(long timeStamps){
        String week = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeStamps));
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // the weeks array starts on Monday
        String[] weeks = mContext.getResources().getStringArray(R.array.weeks);
        switch (dayOfWeek) {
        case 2:
            week = weeks[0];
            break;
        case 3:
            week = weeks[1];
            break;
        case 4:
            week = weeks[2];
            break;
        case 5:
            week = weeks[3];
            break;
        case 6:
            week = weeks[4];
            break;
        case 7:
            week = weeks[5];
            break;
        case 1:
            week = weeks[6];
            break;
        default:
            break;
        }
        return week;
    }
}
