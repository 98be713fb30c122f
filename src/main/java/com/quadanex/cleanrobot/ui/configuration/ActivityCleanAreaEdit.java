/*
 * An Android screen where the user edits virtual walls or clean areas on the robot map, or picks a
 * spot, before cleaning starts. initData reads the edit mode from the intent and adapts the tips,
 * and initMap builds the map view through RobotMapApi, then polls the device for map data until a
 * binary map message arrives. Pressing next sends the edited list to the device through
 * NativeCaller. The list response is parsed back into the map, and because mIsSave is then set,
 * cleaning starts through startClean. The mode fields mCleanMode and mPreviousMode are shared by
 * every step and can change during the save.
 */
package com.quadanex.cleanrobot.ui.configuration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ActivityCleanAreaEdit extends BaseActivity {

    private final static String TAG = "ActivityCleanAreaEdit";
    private TextView mTitleNameText;
    private TextView mTipTitleText;
    private TextView mTipSummeryText;
    private TextView mNextText;
    private RelativeLayout mWallLayout;
    private ImageView mWallImage;

    private FrameLayout mMapLayout;
    private RobotMapApi mRobotMapApi;
    /**
     * Current edit mode, one of the TYPE_ values after initData; in wall mode it is overwritten
     * with mPreviousMode just before cleaning starts, so startClean sends the previous mode's
     * command.
     */
    private int mCleanMode;
    /**
     * Mode restored when wall editing ends; it defaults to TYPE_WALL when the intent has no
     * "PreviousMode" extra.
     */
    private int mPreviousMode;

    /**
     * These values are the same numbers startClean switches on, so TYPE_WALL falls into case 5 and
     * TYPE_AREA into case 4.
     */
    private final int TYPE_WALL = 5;
    private final int TYPE_AREA = 4;
    private final int TYPE_SPOT = 6;

    /**
     * Set once the user presses next; only then does a successful list response finish the screen
     * and start cleaning.
     */
    private boolean mIsSave = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading dialog stays up until the map reports it is initialised, a list response
        // arrives, or the inherited timeout fires. initData must run before initMap, because
        // initMap chooses the request mask and clean mode from mCleanMode.
        showTimeOutLoadingDialog();
        initData();
        initMap();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_clean_area_edit);
        mTitleNameText = (TextView) findViewById(R.id.title_name);
        mTipTitleText = (TextView) findViewById(R.id.clean_area_tip_title_text);
        mTipSummeryText = (TextView) findViewById(R.id.clean_area_tip_summery_text);
        mNextText = (TextView) findViewById(R.id.clean_area_next_text);
        mWallLayout = (RelativeLayout) findViewById(R.id.clean_area_wall_layout);
        mWallImage = (ImageView) findViewById(R.id.clean_area_wall_image);
        mMapLayout = (FrameLayout) findViewById(R.id.clean_area_map);
    }

    @Override
    protected void setListeners() {
        // The back button in the title is handled in onClick but is not registered here, so its
        // click must be wired elsewhere.
        mWallLayout.setOnClickListener(this);
        mNextText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.title_back:
                onBackPressed();
                break;
            case R.id.clean_area_next_text:
                saveData();
                break;
            case R.id.clean_area_wall_layout:
                clickAddAreaButton();
                break;

        }
    }

    @Override
    public void NetMessage(int type, int what, String info, byte[] buffer, int len) {
        super.NetMessage(type, what, info, buffer, len);
        // Nothing is handled while the inherited mResponse is null, because every branch below
        // reads its result or info.
        if(mResponse == null) {
            return;
        }
        switch (type) {
            // 3501 carries the virtual wall list and 3502 the area list; each first reports
            // success or failure, then loads the list back into the map. Parse errors are only
            // logged, so a malformed reply leaves the map as it was.
            case 3501:
                dismissLoadingDialog();
                setAreaInfoResult();
                try {
                    doParseAreaInfo(true);
                } catch (Exception e) {
                    LogUtils.e(TAG, "doParseWallData", e);
                }
                break;
            case 3502:
                dismissLoadingDialog();
                setAreaInfoResult();
                try {
                    doParseAreaInfo(false);
                } catch (Exception e) {
                    LogUtils.e(TAG, "doParseAreaInfo", e);
                }
                break;
            // 3503 is the same command number that startClean sends for a spot, so this reports
            // that command's result.
            case 3503:
                setSpotInfoResult();
                break;
        }

    }

    @Override
    public void NetBinaryMessage(int type, String info, byte[] data, int len) {
        super.NetBinaryMessage(type, info, data, len);
        LogUtils.w(TAG, "NetBinaryMessage -> cmd : "+type+", length : "+len);
        // Every binary message is handed to the map parser, not only the two map types that end
        // polling.
        mRobotMapApi.parseMapData(type,data);
        // a map has arrived, stop polling for it
        if (type == 4015 || type == 4016) {
            cancelGetMapTimer();
        }
    }

    /**
     * initialize data
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "initData: 错粗==============");
            return;
        } else {
            Log.i(TAG, "initData: ");
        }
        // Both extras default to TYPE_WALL, so an intent without them opens wall editing.
        mCleanMode = intent.getIntExtra("CleanMode", TYPE_WALL);
        mPreviousMode = intent.getIntExtra("PreviousMode", TYPE_WALL);

        // A mode other than these three keeps the layout's default texts and visible add button.
        if (mCleanMode == TYPE_WALL) {
            mTipTitleText.setText(getString(R.string.configuration_mode_wall_tip));
            mTipSummeryText.setText("");
        } else if (mCleanMode == TYPE_AREA) {
            mTipTitleText.setText(getString(R.string.configuration_mode_area_tip));
            mTipSummeryText.setText("");
            // Area mode swaps the add button icon; spot mode hides the button, because a spot is
            // set on the map itself and not added from it.
            mWallImage.setImageResource(R.drawable.ic_wall_add);
        } else if(mCleanMode == TYPE_SPOT) {
            mTipTitleText.setText(getString(R.string.configuration_mode_spot_title));
            mTipSummeryText.setText(getString(R.string.configuration_mode_spot_tip));
            mWallLayout.setVisibility(View.GONE);
        }

    }

    /**
     * initialize map
     */
    private void initMap() {
        mRobotMapApi = new RobotMapApi();
        // The map view is placed inside mMapLayout, which onDestroy empties again.
        mRobotMapApi.initMapView(mContext,mMapLayout);

        // map type bit masks requested from the device
        if (mCleanMode == TYPE_AREA) {
            getGlobalMapData(31231);
        } else if(mCleanMode == TYPE_SPOT) {
            getGlobalMapData(31487);
        } else if (mCleanMode ==TYPE_WALL) {
            getGlobalMapData(31999);
        }
        // Each of the listeners below only reports conflicts as toasts; the wall delete callback
        // does nothing.
        setDeleteVWallRectListener();
        setRobotPoseDetectListener();
        setChargeBaseDetectListener();
        setSpotDetectListener();
        mRobotMapApi.setCurrentCleanMode(mCleanMode,true);

        mRobotMapApi.setRoomListener(new GlobalView.RoomListener() {
            @Override
            public void isMapInit(boolean b) {
                // When the map reports it is ready, the pending timeout message is removed so the
                // dialog it would close is not acted on twice.
                if(b) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.removeMessages(MSG_TIME_OUT);
                            dismissLoadingDialog();
                        }
                    });
                }
            }

            @Override
            public void clickRoomRect(int[] i, byte b, int i1) {

            }

            @Override
            public void setSelect(byte b, boolean b1) {

            }

            @Override
            public void setModeStatus(int mode) {

            }
        });
        // Passes the result of comparing the cached controller version with the supported version,
        // so the map can adjust to the device's version.
        mRobotMapApi.setCtrlVersionCompare(VersionUtil.compare(AppCache.ctrlVersion, UrlInfo.SUPPORT_VERSION));

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // The one-second wait runs on an IO thread; the background reset and relocation
                // then run on the main thread, and any exception there is logged and ignored.
                sleepCurrentThread(1000);
                emitter.onNext("");
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                try {
                    mRobotMapApi.setBackground(null);
                    mRobotMapApi.reLocation();
                }catch (Exception e) {
                    Log.e(TAG, "accept: Exception ---> "+e );
                }
            }
        });
    }

    private void sleepCurrentThread(long time) {
        try {
            // An interruption ends the sleep early and is only printed, so the caller goes on to
            // emit.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Timer and task for map polling; cancelGetMapTimer sets both to null, and only
     * getGlobalMapData recreates them.
     */
    private Timer mGetMapTimer;
    private TimerTask mTask;
    public void getGlobalMapData(final int mapType) {
        try {
            // Cancelling first nulls both fields, so every call builds a fresh Timer and TimerTask
            // and restarts polling with the new mask. Reusing a TimerTask would throw
            // IllegalStateException once it had been scheduled.
            cancelGetMapTimer();
            if (mGetMapTimer == null) {
                mGetMapTimer = new Timer();
            }
            if (mTask == null) {
                mTask = new TimerTask() {
                    @Override
                    public void run() {
                        LogUtils.i(TAG, "getGlobalMapData -> mapType : "+mapType + " "+Integer.toBinaryString(mapType));
                        NativeCaller.DeviceMapIDGetGlobalMapData(mapType);
                    }
                };
                // Sends the first request at once, then one every 5000 ms on the timer's own
                // thread, until a map message or back press cancels it.
                mGetMapTimer.schedule(mTask, 0, 5000);
            }
        } catch (IllegalStateException e) {
            LogUtils.e(TAG, e);
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }
    }

    public void cancelGetMapTimer() {
        // Timer.cancel stops future runs but does not interrupt a request already in progress.
        if (mGetMapTimer != null) {
            mGetMapTimer.cancel();
            mGetMapTimer = null;
        }
        if (mTask != null) {
            mTask = null;
        }
    }

    /**
     * add a new area or virtual wall to the map
     */
    private void clickAddAreaButton() {
        LogUtils.i(TAG, "clickAddAreaButton mCleanMode : "+mCleanMode);
        // 1: the map is being dragged
        if (mRobotMapApi.getEventMode() == 1) {
            return;
        }
        mRobotMapApi.setCurrentCleanMode(mCleanMode,true);
        // Area mode adds a clean area and the other modes add a virtual wall. The returned number
        // is compared with 10, and at 10 or more the limit toast for the current mode is shown.
        int number = mCleanMode == TYPE_AREA ? mRobotMapApi.addCleanArea(false) : mRobotMapApi.addWallArea(true, 1);
        if(number >= 10){
            if (mCleanMode == TYPE_AREA) {
                RobotToast.getInstance().show(((mContext.getString(R.string.home_area_num_limited))));
            } else {
                RobotToast.getInstance().show(((mContext.getString(R.string.home_wall_num_limited))));
            }
        }
    }

    private void setDeleteVWallRectListener() {
        mRobotMapApi.setDeleteVWallRectListener(new GlobalView.DeleteVWallRectListener() {
            @Override
            public void deleteVWallRect(int i) {
            }
        });
    }

    private void setRobotPoseDetectListener() {
        // Called by the map when an edit covers the robot's position; the toast is posted to the
        // UI thread because the callback thread is not guaranteed to be it.
        mRobotMapApi.setRobotPoseDetectListener(new GlobalView.RobotPoseDetectListener() {
            @Override
            public void robotPoseDetect() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_wall_cover_point));
                    }
                });
            }
        });
    }

    private void setSpotDetectListener() {
        // Same pattern as the pose listener, for an edit that covers the chosen spot.
        mRobotMapApi.setSpotDetectListener(new GlobalView.SpotDetectListener() {
            @Override
            public void spotDetect() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_wall_cover_spot));
                    }
                });
            }
        });
    }
    private void setChargeBaseDetectListener(){
        // Same pattern again, for an edit that covers the charging base.
        mRobotMapApi.setChargeBaseDetectListener(new GlobalView.ChargeBaseDetectListener() {
            @Override
            public void chargeBaseDetect() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_wall_cover_charge_base));
                    }
                });
            }
        });
    }

    /**
     * send command to background
     */
    private void saveData() {
        // Set before any branch, so the list responses that follow are treated as the answer to
        // this save.
        mIsSave = true;
        // Spot mode sends no list: it returns the spot result code, sends the spot command and
        // closes at once, without waiting for the 3503 result.
        if(mCleanMode == TYPE_SPOT) {
            Intent intent = new Intent();
            intent.putExtra("CleanMode",mCleanMode);
            setResult(ActivityModeSelect.REQUEST_CODE_SPOT_ACTIVITY,intent);
            startClean(mContext);
            finish();
        } else if(mCleanMode == TYPE_AREA) {
            saveAreaMap(true);
        } else if(mCleanMode == TYPE_WALL) {
            saveAreaMap(true);
        }
    }

    /** wall, area  */
    private void saveAreaMap(boolean isAuto) {
        // isAuto is true from every caller shown, so the drag, at-least-one-area and wall
        // fall-back checks below are always applied.
        LogUtils.i(TAG, "saveAreaMap isAuto : "+isAuto);
        if (mRobotMapApi.getGlobalView() == null) {
            return;
        }

        if (isAuto && mRobotMapApi.getEventMode() == 1) {
            LogUtils.i(TAG, "getEventMode is EVENT_DRAG");
            return;
        }

        if(isAuto && mCleanMode == TYPE_AREA) {
            // An area save needs at least one area; without one, nothing is sent and the screen
            // stays open.
            if (mRobotMapApi.getAreaNumber(false) == 0) {
                RobotToast.getInstance().show((mContext.getString(R.string.home_area_at_least)));
                return;
            }
        }

        // Each element is a float array laid out as [id, type, pointCount, x0, y0, x1, y1, ...]; a
        // null result means there is nothing to send.
        Vector areaData = mRobotMapApi.getAreaData();
        if (areaData == null) {
            return;
        }
        LogUtils.w(TAG, "wallArray.size() : "+ areaData.size());
        if (areaData.size() > 0) {
            int id[] = new int[areaData.size()];
            int type[] = new int[areaData.size()];
            int pointNum[] = new int[areaData.size()];
            // First pass sums the point counts so the flat coordinate array can be sized in one
            // step.
            int allPointNum = 0;
            for (int i = 0; i < areaData.size(); i++) {
                allPointNum += (int) ((float[]) areaData.get(i))[2];
            }

            // Example: areas with 4 and 2 points give allPointNum 6 and a 12-float array, with the
            // first area's 8 values followed by the second's 4. The ids, types and counts stay in
            // separate parallel arrays indexed by area.
            float pointData[] = new float[2 * allPointNum];
            int pointNo = 0;
            for (int i = 0; i < areaData.size(); i++) {
                id[i] = (int) ((float[]) areaData.get(i))[0];
                type[i] = (int) ((float[]) areaData.get(i))[1];
                pointNum[i] = (int) ((float[]) areaData.get(i))[2];
                // Copies 2 × pointNum floats starting at offset 3, just past the id, type and
                // count header.
                for (int j = 0; j < pointNum[i] * 2; j++) {
                    pointData[pointNo] = ((float[]) areaData.get(i))[3 + j];
                    pointNo++;
                }
            }
            LogUtils.i(TAG, "saveAreaMap -> Area type  ="+Arrays.toString(type));
            LogUtils.i(TAG, "saveAreaMap -> Area data  ="+Arrays.toString(pointData));

            // The loading dialog and timeout stay up until a 3501 or 3502 response arrives or the
            // timeout fires.
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT); // 10s timeout
            // Areas and virtual walls are sent by different native calls with the same argument
            // layout, keyed by the current map head id.
            if (mCleanMode == TYPE_AREA) {
                NativeCaller.DeviceSetMapIDAreaCleanInfo(mRobotMapApi.getMapHeadId(),0,type,id,pointNum,pointData,areaData.size());
            } else {
                NativeCaller.DeviceSetMapIDVirwallListInfo(
                        mRobotMapApi.getMapHeadId(),
                        0, type, id,
                        pointNum,pointData, areaData.size());
            }

        } else {
            if(isAuto && mCleanMode == TYPE_AREA) {
                RobotToast.getInstance().show(mContext.getString(R.string.home_area_at_least));
            } else if(mCleanMode == TYPE_WALL) {
                if (mRobotMapApi.getAreaNumber(false) == 0 && isAuto) {
                    mCleanMode = mPreviousMode;
                    startClean(this);
                }
            }
        }
    }


    /**
     * return the results of areaInfo
     */
    private void setAreaInfoResult() {
        // The result is read on the calling thread before posting, so the UI work uses the value
        // of this response even if mResponse is replaced later.
        final int result = mResponse.getResult();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A zero result that arrives before next is pressed leaves the screen open; any
                // non-zero result shows the save-failed toast.
                if (result == 0) {
                    //success
                    if (mIsSave) {
                        finish();
                    }
                } else {
                    //failed
                    RobotToast.getInstance().show(mContext.getString(R.string.home_area_save_failed));
                }
            }
        });
    }

    /**
     * return the results of spotInfo
     */
    private void setSpotInfoResult() {
        // Same handling as setAreaInfoResult, used for the spot command's reply.
        final int result = mResponse.getResult();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == 0) {
                    //success
                    if (mIsSave) {
                        finish();
                    }
                } else {
                    //failed
                    RobotToast.getInstance().show(mContext.getString(R.string.home_area_save_failed));
                }
            }
        });
    }
    /**
     * Parse area information
     *
     * @param isVirtualWall true to read the virtual wall list, false for the area list
     */
    private void doParseAreaInfo(boolean isVirtualWall) {
        LogUtils.i(TAG, "doParseAreaInfo -> mCurrentMode : "+ mCleanMode);
        // Only area and wall edits keep a list; in spot mode the response is ignored.
        if (mCleanMode != TYPE_AREA && mCleanMode != TYPE_WALL) {
            return;
        }

        if (mResponse.getResult() != 0) {
            return;
        }

        mResponse.getInfo().get("map_head_id").getAsInt();
        // The count comes from "virwallcount" for walls or "areacount" for areas. A zero count, or
        // an empty array, clears that list on the map by passing nulls.
        int count = isVirtualWall ? mResponse.getInfo().get("virwallcount").getAsInt() : mResponse.getInfo().get("areacount").getAsInt();
        if (count == 0) {
            mRobotMapApi.updateAreaData(isVirtualWall, count,null, null, null);
        } else {
            JsonArray arrayList = null;
            if (isVirtualWall) {
                arrayList = mResponse.getInfo().get("VirwallList").getAsJsonArray();
            } else {
                arrayList = mResponse.getInfo().get("AreaList").getAsJsonArray();
            }

            if (arrayList.size() == 0) {
                mRobotMapApi.updateAreaData(isVirtualWall, count,null, null, null);
            } else {
                Vector<Integer> id_list = new Vector<Integer>();
                Vector<Integer> type_list = new Vector<Integer>();
                Vector<float[]> point_list = new Vector<float[]>();
                for (JsonElement jsonElement : arrayList) {
                    JsonObject areaObject = jsonElement.getAsJsonObject();
                    int id = areaObject.get("ID").getAsInt();
                    int type = areaObject.get("Type").getAsInt();
                    int pointCount = areaObject.get("Count").getAsInt();
                    // An entry with no points is skipped, so the three vectors can end up shorter
                    // than count.
                    if (pointCount == 0) {
                        continue;
                    }
                    JsonArray pointList = areaObject.get("PointList").getAsJsonArray();
                    int index = 0;
                    // Sized from "Count", and each "PointList" entry fills two slots: 3 points
                    // give [x0, y0, x1, y1, x2, y2].
                    float[] pointArray = new float[2 * pointCount];
                    for (JsonElement element : pointList) {
                        JsonObject object_point = element.getAsJsonObject();
                        pointArray[index] = object_point.get("PointX").getAsFloat();
                        pointArray[index + 1] = object_point.get("PointY").getAsFloat();
                        index += 2;
                    }
                    id_list.add(id);
                    type_list.add(type);
                    point_list.add(pointArray);
                }

                // The three vectors are parallel: index i in each describes the same area or wall.
                mRobotMapApi.updateAreaData(isVirtualWall, count, id_list, type_list, point_list);
            }
        }

        // Once the lists are applied after the user pressed next, cleaning starts. In wall mode
        // the mode is first swapped to PreviousMode, so startClean sends that mode's command
        // rather than the wall one.
        if (!mIsSave) {
            return;
        }
        if (mCleanMode == TYPE_WALL) {
            mCleanMode =mPreviousMode;
        }

        // Reached only after a save, so loading the list at the start never starts cleaning.
        startClean(mContext);
    }

    /**
     *start clean mode
     * @param context
     */
    private void startClean(Context context) {
        LogUtils.i(TAG, "startClean -> mCleanMode = "+mCleanMode+", mCurrentWorkStatus = ");
        // Every command but the spot one uses these two parameters: the cached device id and "1".
        List<String> paraList = NativeCallerImpl.getInstance().getListParams();
        paraList.add(AppCache.did+ "");
        paraList.add("1");
        // Mode 0 and TYPE_WALL share one command; in wall mode mCleanMode has normally been
        // swapped to mPreviousMode before this point.
        switch (mCleanMode) {
            case 0:
            case 5:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, paraList);
                break;
            case 1:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, paraList);
                break;
            case 2:
                NativeCallerImpl.getInstance().invokeNative(context, 3043, paraList);
                break;
            case 3:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, paraList);
                break;
            case 4: {
                // Before starting area cleaning, the area count is checked again; with none, the
                // navigation pose is cleared and the at-least-one-area toast is shown instead of
                // sending.
                if (mRobotMapApi.getAreaNumber(false) == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRobotMapApi.clearNavigationPose();
                            RobotToast.getInstance().show((mContext.getString(R.string.home_area_at_least)));
                        }
                    });
                } else {
                    NativeCallerImpl.getInstance().invokeNative(context, 3009, paraList);
                }
            }
            break;
            case 6:
                // A spot needs a navigation pose; a null pose shows the toast directly, while the
                // unset-marker case below posts it to the UI thread.
                float setNavPos[] = mRobotMapApi.userGetSettingNavigationPose();
                if (setNavPos == null) {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_toast_set_point));
                    return;
                }
                // 1100 marks an unset coordinate
                if (setNavPos[0] == 1100 || setNavPos[1] == 1100) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RobotToast.getInstance().show(mContext.getString(R.string.home_toast_set_point));
                        }
                    });
                    return;
                } else {

                    // The spot command takes its own list: map head id, "1", the pose's x and y,
                    // and "0". Its reply comes back as NetMessage type 3503.
                    List<String> pointParams = NativeCallerImpl.getInstance().getListParams();
                    pointParams.add(mRobotMapApi.getMapHeadId() + "");
                    pointParams.add("1");
                    pointParams.add(setNavPos[0] + "");
                    pointParams.add(setNavPos[1] + "");
                    pointParams.add(0 + "");
                    NativeCallerImpl.getInstance().invokeNative(context, 3503, pointParams);
                }
                break;
            case 88:
                NativeCallerImpl.getInstance().invokeNative(context, 3046, paraList);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Polling stops before leaving, and the caller gets a result code matching the mode it
        // opened together with the mode in "CleanMode". A mode outside the three sets no result.
        cancelGetMapTimer();
        if (mCleanMode == TYPE_AREA) {
            Intent intent = new Intent();
            intent.putExtra("CleanMode",mCleanMode);
            setResult(ActivityModeSelect.REQUEST_CODE_AREA_ACTIVITY,intent);
        } else if (mCleanMode == TYPE_WALL) {
            Intent intent = new Intent();
            intent.putExtra("CleanMode",mCleanMode);
            setResult(ActivityModeSelect.REQUEST_CODE_WALL_ACTIVITY,intent);
        } else if (mCleanMode == TYPE_SPOT) {
            Intent intent = new Intent();
            intent.putExtra("CleanMode", mCleanMode);
            setResult(ActivityModeSelect.REQUEST_CODE_SPOT_ACTIVITY,intent);
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // The fade transition applies to every close, including the ones after a successful save.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onDestroy() {
        // Polling is cancelled and the map views are removed before the map API is released, so no
        // later timer run or view is left using it.
        cancelGetMapTimer();
        mMapLayout.removeAllViews();
        mRobotMapApi.onDestroy();
        super.onDestroy();
    }

}
