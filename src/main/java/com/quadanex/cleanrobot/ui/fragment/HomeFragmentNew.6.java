package com.quadanex.cleanrobot.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.CleanPlanListAdapter;
import com.quadanex.cleanrobot.adapter.MapListAdapter;
import com.quadanex.cleanrobot.adapter.ModeAdapter;
import com.quadanex.cleanrobot.adapter.RobotSelectAdapter;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.configuration.ActivityCleanPlan;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import java.util.ArrayList;
import java.util.List;

public class HomeFragmentNew extends BaseFragment implements NetChangeBroadcast.NetEvent, RobotMapApi.StatusListener, RobotMapApi.MapListener {
    private boolean mIsChangeRobot;
    private Handler mHandler;
    private Dialog mCleanModeDialog;
    private ModeAdapter mCleanModeAdapter;
    private ListView mCleanPlanLisView;
    private ListView mMaplistView;
    private Dialog mMoreMapDialog;
    private Dialog mCleanPlanDialog;
    private Dialog mNewMapDialog;
    private TextView mMapText;
    private String mMapName;
    private CleanPlanListAdapter mCleanPlanListAdapter;
    private MapListAdapter mMapListAdapter;
    private RobotSelectAdapter mListAdapter;
    private LinearLayout mRobotNameLayout;
    private RobotMapApi mRobotMapApi;
    private int mAreaCleanFlag;
    private int mCurrentWorkStatus;

    private void dismissCleanModeDialog() {
        // A null dialog means it was never shown. Dismissing is skipped once the activity is
        // finishing.
        if (mCleanModeDialog != null && !mActivity.isFinishing()) {
            mCleanModeDialog.dismiss();
        }
    }

    private void showCleanModeDialog() {
        // The dialog is built once and reused. Later calls only refresh the adapter and show it
        // again.
        if (mCleanModeDialog == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_clean_mode, null);
            GridView gridView = (GridView) view.findViewById(R.id.dialog_clean_mode_grid_view);
            gridView.setAdapter(mCleanModeAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    clickCleanMode(position);
                }
            });
            // Any touch that reaches the dialog itself, rather than being consumed by the grid,
            // dismisses it. The window fills the screen (line 90), so there is no outside area for
            // setCanceledOnTouchOutside to act on, and this override closes the dialog on taps
            // over its empty space.
            mCleanModeDialog = new Dialog(mActivity, R.style.AlertDialogStyle) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    LogUtils.i("Robot/HomeFragmentNew", "onTouchEvent");
                    dismiss();
                    return false;
                }
            };
            mCleanModeDialog.setContentView(view);
            mCleanModeDialog.setCanceledOnTouchOutside(true);
            mCleanModeDialog.setCancelable(true);
            // -1 is MATCH_PARENT for both width and height, so the dialog covers the whole window.
            mCleanModeDialog.getWindow().setLayout(-1, -1);
        }
        // Refreshing on every show keeps the grid in step with adapter data that changed while the
        // dialog was hidden.
        mCleanModeAdapter.notifyDataSetChanged();
        mCleanModeDialog.show();
    }

    /**
     * A new view, adapter and popup are created on every call. The list is backed directly by
     * BridgeService.sDevices, so positions index into that list.
     */
    private void showRobotSelectDialog() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_robot_select_layout, null);
        ListView listView = view.findViewById(R.id.dialog_robot_name_list);
        int width = getResources().getDimensionPixelOffset(R.dimen.dialog_robot_width);
        LinearLayout dialog = view.findViewById(R.id.dialog_robot_select_list);
        LinearLayout selectLayout = view.findViewById(R.id.dialog_robot_select_layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setLayoutParams(params);
        mListAdapter = new RobotSelectAdapter(getActivity(), BridgeService.sDevices);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setDefaultDevice(BridgeService.sDevices.get(position).getDevid());
                // The flag records that a different robot was picked. The loading dialog then
                // covers the wait for the switch.
                mIsChangeRobot = true;
                showTimeOutLoadingDialog();
                Log.i("Robot/HomeFragmentNew", "onItemClick: RobotSelectAdapter ---->>> " + position);
            }
        });
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // Focusable together with outside-touchable lets a tap outside the popup, or Back, close
        // it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        selectLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_background_dialog_corner_name));
        int[] mLocationOnScreen = new int[2];
        mRobotNameLayout.getLocationOnScreen(mLocationOnScreen);
        // Gravity TOP|CENTER with x offset 0 centres the popup horizontally. The y value puts its
        // top two thirds of the way down the name bar. For example, a bar at screen y 100 with
        // height 60 gives y 140.
        popupWindow.showAtLocation(mRobotNameLayout, Gravity.TOP | Gravity.CENTER, 0, mLocationOnScreen[1] + mRobotNameLayout.getHeight() * 2 / 3);
    }

    private void setDefaultDevice(int devid) {
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        // The device id is sent as a decimal string in the native parameter list.
        params.add(devid + "");
        NativeCallerImpl.getInstance().invokeNative(mContext, 2024, params);
    }

    /**
     * The edit, add and done buttons keep one of two states. In view mode, edit and add are shown
     * and done is gone. In edit mode, edit is gone and add and done are shown. Every handler below
     * restores one of these states.
     */
    private void initCleanPlanDialog() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_clean_list_layout, null);
        mCleanPlanLisView = view.findViewById(R.id.dialog_clean_list);
        TextView titleTextView = view.findViewById(R.id.dialog_clean_list_title_text);
        LinearLayout layout = view.findViewById(R.id.dialog_clean_layout);
        TextView editTextView = view.findViewById(R.id.home_clean_edit_text);
        TextView addTextView = view.findViewById(R.id.home_clean_add_new_text);
        TextView doneTextView = view.findViewById(R.id.home_clean_done_text);
        int width = getResources().getDimensionPixelOffset(R.dimen.dialog_clean_width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        titleTextView.setText(mContext.getString(R.string.home_plan_selection));
        mCleanPlanListAdapter = new CleanPlanListAdapter(mActivity);
        mCleanPlanListAdapter.setOnDeleteClickListener(new CleanPlanListAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position) {
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                mCleanPlanListAdapter.setEdit(true);
                mCleanPlanListAdapter.notifyDataSetChanged();
                dismissCleanPlanDialog();
                showDeletePlanDialog(position);
            }
        });
        mCleanPlanLisView.setAdapter(mCleanPlanListAdapter);
        editTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextView.setVisibility(View.GONE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.VISIBLE);
                mCleanPlanListAdapter.setEdit(true);
                mCleanPlanListAdapter.notifyDataSetChanged();
            }
        });
        addTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When nothing is cached, history maps count as enabled (default 1). Only a stored
                // 0 blocks adding.
                int historyEnabele = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "historyMapEnable", 1);
                if (historyEnabele == 0) {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_enable_memory_map_tip));
                    return;
                }
                // A new plan can be added only when mAreaCleanFlag is exactly 1. Any other value
                // leads to the map save tip instead.
                if (mAreaCleanFlag != 1) {
                    showMapSaveTipDialog();
                    return;
                }
                List<CleanPlanInfo.RoomCleanPlan> list = mCleanPlanListAdapter.getList();
                // At most 10 plans are allowed. A null list passes this check. Each early return
                // above leaves the dialog open.
                if (list != null && list.size() >= 10) {
                    RobotToast.getInstance().show(mContext.getString(R.string.clean_plan_size_limit));
                    return;
                }
                mCleanPlanListAdapter.setEdit(false);
                mCleanPlanListAdapter.notifyDataSetChanged();
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                dismissCleanPlanDialog();
                showAddPlanDialog();
            }
        });
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCleanPlanListAdapter.setEdit(false);
                mCleanPlanListAdapter.notifyDataSetChanged();
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
            }
        });
        mCleanPlanLisView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.i("Robot/HomeFragmentNew", "onItemClick : " + position);
                // The list dialog is closed before either path, so the confirmation or the plan
                // action is shown on its own.
                dismissCleanPlanDialog();
                if (isChangeMapAndStopRobot()) {
                    showChangePlanDialog(position, editTextView, addTextView, doneTextView);
                } else {
                    clickPlanItem(position, editTextView, addTextView, doneTextView);
                }
            }
        });
        mCleanPlanDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mCleanPlanDialog.setContentView(view);
        mCleanPlanDialog.setCanceledOnTouchOutside(true);
        mCleanPlanDialog.setCancelable(true);
        // Cancelling by Back or an outside tap drops edit mode, so the next open starts in view
        // mode.
        mCleanPlanDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCleanPlanListAdapter.setEdit(false);
                mCleanPlanListAdapter.notifyDataSetChanged();
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                dismissCleanPlanDialog();
            }
        });
    }

    private void showCleanPlanDialog() {
        // With no plan info there is nothing to show, and the method returns silently.
        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) {
            return;
        }
        // Rooms are checked before the map head id, so a map with zero rooms always gets the save
        // tip, even when the head id is 0.
        if (cleanPlanInfo.getCleanRoomNumber() == 0) {
            showMapSaveTipDialog();
            return;
        }
        if (mRobotMapApi.getMapHeadId() == 0) {
            return;
        }
        MapPlanSelectFragment mapPlanSelectFragment = new MapPlanSelectFragment();
        mapPlanSelectFragment.setSelectType(12, mCurrentWorkStatus);
        mActivity.startFragment(this, mapPlanSelectFragment);
    }

    /**
     * Posting to the UI thread lets this be called from any thread.
     */
    protected void dismissCleanPlanDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCleanPlanDialog != null && !mActivity.isFinishing()) {
                    mCleanPlanDialog.dismiss();
                }
            }
        });
    }

    private void showDeletePlanDialog(int planId) {
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.note)).setMessage(mContext.getString(R.string.home_delete_plan)).
                setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The loading dialog is shown and message 0 is queued on mHandler 10000 ms
                        // (10 s) later. Both happen before the native request is sent.
                        showLoadingDialog();
                        mHandler.sendEmptyMessageDelayed(0, 10000);
                        NativeCaller.UserSelectMapPlan(mRobotMapApi.getMapHeadId(), planId, 2);
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    private void showAddPlanDialog() {
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.clean_plan_set_up_plan));
        // When isChangeMapAndStopRobot is true, the text also warns that accepting will stop the
        // robot. The accept handler then calls stopClean, so the message matches the action.
        if (isChangeMapAndStopRobot()) {
            dialog.setMessage(mContext.getString(R.string.clean_plan_set_up_plan_tip, mMapName) + " " + getString(R.string.clean_plan_set_up_plan_and_stop_tip));
        } else {
            dialog.setMessage(mContext.getString(R.string.clean_plan_set_up_plan_tip, mMapName));
        }
        dialog.setPositiveButton(mContext.getString(R.string.accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChangeMapAndStopRobot()) {
                    stopClean(mActivity);
                }
                // The current map label becomes the plan's map name. A null plan opens the editor
                // for a new plan.
                startCleanPlanActivity(mMapText.getText().toString(), null, 2);
            }
        }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    private void startCleanPlanActivity(String name, CleanPlanInfo.RoomCleanPlan plan, int type) {
        startCleanPlanActivity(name, plan, type, null);
    }

    private void setTextMarquee(TextView textView) {
        // A repeat limit of -1 scrolls forever. TextView only runs a marquee while the view is
        // selected, which is why setSelected is needed.
        textView.setMarqueeRepeatLimit(-1);
        textView.setSelected(true);
    }

    private void startCleanPlanActivity(String name, CleanPlanInfo.RoomCleanPlan plan, int type, byte[] cacheGlobal) {
        // Any status that isWorkingMode counts as working is stopped before the editor opens. This
        // is in addition to the stopClean in the add-plan confirmation.
        if (isWorkingMode()) {
            stopClean(mContext);
        }
        Intent intent = new Intent(mContext, ActivityCleanPlan.class);
        intent.putExtra("type", type);
        intent.putExtra("map_name", name);
        if (plan != null) {
            intent.putExtra("plan_name", plan.getPlanName());
            intent.putExtra("plan_id", plan.getRoomCleanPlanId());
        } else {
            intent.putExtra("plan_name", "");
            intent.putExtra("plan_id", -1);
        }
        // A null cacheGlobal is replaced by the map API's current cache. The extra is therefore
        // always set from one source or the other.
        if (cacheGlobal == null) {
            cacheGlobal = mRobotMapApi.getCacheGlobal();
            intent.putExtra("cache_global", cacheGlobal);
        } else {
            intent.putExtra("cache_global", cacheGlobal);
        }
        // The result arrives in the activity's onActivityResult with request code 1. Passing 0, 0
        // to overridePendingTransition turns off the transition animation.
        mActivity.startActivityForResult(intent, 1);
        mActivity.overridePendingTransition(0, 0);
    }

    // Work status codes in which the robot is not counted as working
    private boolean isWorkingMode() {
        // Any status code not in this list counts as working.
        if (mCurrentWorkStatus == 0
                || mCurrentWorkStatus == 14
                || mCurrentWorkStatus == 35
                || mCurrentWorkStatus == 4
                || mCurrentWorkStatus == 9
                || mCurrentWorkStatus == 27
                || mCurrentWorkStatus == 31
                || mCurrentWorkStatus == 37
                || mCurrentWorkStatus == 46) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Every status listed here also appears in isWorkingMode's non-working list. So whenever this
     * returns true, isWorkingMode returns false.
     */
    private boolean isRoomEnableMode() {
        if (mCurrentWorkStatus == 0
                || mCurrentWorkStatus == 4
                || mCurrentWorkStatus == 27
                || mCurrentWorkStatus == 37) {
            return true;
        } else {
            return false;
        }
    }

    private void initNewMapDialog() {
        // This reuses the plan list layout, showing only the "new" row and hiding the title and
        // list.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_clean_list_layout, null);
        LinearLayout linearLayout = view.findViewById(R.id.dialog_clean_layout);
        TextView titleTextView = view.findViewById(R.id.dialog_clean_list_title_text);
        RelativeLayout newLayout = view.findViewById(R.id.dialog_clean_new_layout);
        LinearLayout mapLayout = view.findViewById(R.id.dialog_clean_list_layout);
        titleTextView.setVisibility(View.GONE);
        newLayout.setVisibility(View.VISIBLE);
        mapLayout.setVisibility(View.GONE);
        int width = getResources().getDimensionPixelOffset(R.dimen.dialog_clean_width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        newLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CleanPlanInfo.MapInfo> list = mMapListAdapter.getList();
                // At most 5 maps are allowed. A null list passes this check.
                if (list != null && list.size() >= 5) {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_map_size_limit));
                    return;
                }
                dismissMapDialog();
                startHistoryMapFragment();
            }
        });
        mNewMapDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mNewMapDialog.setContentView(view);
        mNewMapDialog.setCanceledOnTouchOutside(true);
        mNewMapDialog.setCancelable(true);
    }

    private void initMoreMapDialog() {
        mMapListAdapter = new MapListAdapter(mActivity);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_clean_list_layout, null);
        mMaplistView = view.findViewById(R.id.dialog_clean_list);
        TextView title = view.findViewById(R.id.dialog_clean_list_title_text);
        LinearLayout linearLayout = view.findViewById(R.id.dialog_clean_layout);
        TextView editTextView = view.findViewById(R.id.home_clean_edit_text);
        TextView addTextView = view.findViewById(R.id.home_clean_add_new_text);
        TextView doneTextView = view.findViewById(R.id.home_clean_done_text);
        title.setText(mContext.getString(R.string.home_map_selection));
        int width = getResources().getDimensionPixelOffset(R.dimen.dialog_clean_width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        mMaplistView.setAdapter(mMapListAdapter);
        mMapListAdapter.setOnDeleteClickListener(new MapListAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position) {
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                // Unlike the plan list, deleting a map leaves edit mode before the confirmation
                // opens.
                mMapListAdapter.setEdit(false);
                mMapListAdapter.notifyDataSetChanged();
                dismissMapDialog();
                showDeleteMapDialog(position);
            }
        });
        editTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextView.setVisibility(View.GONE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.VISIBLE);
                mMapListAdapter.setEdit(true);
                mMapListAdapter.notifyDataSetChanged();
            }
        });
        addTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CleanPlanInfo.MapInfo> list = mMapListAdapter.getList();
                // This check runs the opposite way from the one above: a null list falls through
                // to the limit toast and nothing opens.
                if (list != null && list.size() < 5) {
                    editTextView.setVisibility(View.VISIBLE);
                    addTextView.setVisibility(View.VISIBLE);
                    doneTextView.setVisibility(View.GONE);
                    mMapListAdapter.setEdit(false);
                    mMapListAdapter.notifyDataSetChanged();
                    dismissMapDialog();
                    if (isChangeMapAndStopRobot()) {
                        showChangeMapDialog();
                    } else {
                        startHistoryMapFragment();
                    }
                } else {
                    RobotToast.getInstance().show(mContext.getString(R.string.home_map_size_limit));
                }
            }
        });
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                mMapListAdapter.setEdit(false);
                mMapListAdapter.notifyDataSetChanged();
            }
        });
        mMaplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The map list is closed first. The robot-stop confirmation, or the switch itself,
                // then appears alone.
                dismissMapDialog();
                if (isChangeMapAndStopRobot()) {
                    showChangeMapDialog(position, editTextView, addTextView, doneTextView);
                } else {
                    clickMapItem(position, editTextView, addTextView, doneTextView);
                }
            }
        });
        mMoreMapDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mMoreMapDialog.setContentView(view);
        mMoreMapDialog.setCanceledOnTouchOutside(true);
        mMoreMapDialog.setCancelable(true);
        // Cancelling resets the buttons and the adapter to view mode for the next open.
        mMoreMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                editTextView.setVisibility(View.VISIBLE);
                addTextView.setVisibility(View.VISIBLE);
                doneTextView.setVisibility(View.GONE);
                dismissMapDialog();
                mMapListAdapter.setEdit(false);
                mMapListAdapter.notifyDataSetChanged();
            }
        });
    }

}
