/*
 * Runs a step-by-step screen over a robot's map view, which RobotMapApi owns. On it the user names
 * the map, merges or splits rooms, names each room, and builds a cleaning plan from selected rooms
 * and walls. The current step is an integer in mCurrentMode (20 to 28, plus CLEAN_MODE_ROOM_NAME);
 * setModeView lays it out, clickNextButton moves forward and onBackPressed moves back, starting at
 * 20 for map editing or 27 for plan editing. Map bytes are requested through NativeCaller on a
 * repeating Timer and parsed in NetBinaryMessage while isParseMap is set. Room taps come back
 * through the listener set in initMap, and NetMessage handles the results of merge, split and save
 * requests.
 */
package com.quadanex.cleanrobot.ui.configuration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dorrorix.v2.bean.AreaByteInfo;
import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.CleanRoomChain;
import com.dorrorix.v2.bean.MapHeadInfo;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.main.DividerLine;
import com.dorrorix.v2.main.RoomTexture;
import com.dorrorix.v2.utils.LogUtils;
import com.dorrorix.v2.utils.MapUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.RoomListAdapter;
import com.quadanex.cleanrobot.dialog.CustomRoomDialog;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.ByteUtils;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;
import com.quadanex.cleanrobot.view.ImageToast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * mContext, mHandler, mResponse and the loading-dialog helpers used below come from BaseActivity.
 * initData in onCreate writes to mNameEdit, so the views bound in initViews must already exist
 * when onCreate reaches it.
 */
public class ActivityCleanPlan extends BaseActivity {
    private static final String TAG = "Robot/ActivityCleanPlan";

    /**
     * Values of the "type" intent extra, which defaults to TYPE_MAP_EDIT when missing. Map editing
     * opens at mode 20 and plan editing at mode 27. checkName and saveCleanPlan check and store
     * the plan name for TYPE_PLAN_EDIT and the map name otherwise.
     */
    public static final int TYPE_MAP_EDIT = 1;
    public static final int TYPE_PLAN_EDIT = 2;


    /**
     * Holds -1 until initData reads "plan_id". Any value of 0 or below is replaced by
     * MapUtils.getRandomId() and marks the plan as new through mIsClearArea. In map-edit mode
     * saveCleanPlan overwrites it with 1 before sending.
     */
    private int mPlanId = -1;
    /**
     * Only mergeRoom2 adds groups to it and resetRoomSelect empties it. setRoomSelect spreads a
     * selection to a room's whole group through linkSelect only while this list is non-empty.
     */
    private List<HashSet<Byte>> mRoomList; //保存该楼层中所有分割房间的id集合 如[{i,k},{j,k}]
    /**
     * True when the intent gave no positive plan id. initMap and updateGlobalDataMapView copy it
     * into RobotMapApi.add_new_plan, and NetBinaryMessage clears that flag again when a 4015 or
     * 4016 reply ends a merge or split.
     */
    private boolean mIsClearArea = false;

    public static final int CONTROL_ID = 0;
    public static final int SCHEDULE_ID = 1;
    public static final int ACTIVITY_ID = 2;
    public static final int PROFILE_ID = 3;
    /**
     * Fallback for a missing "plan_id" extra; being at or below 0, it makes initData create a
     * random new id.
     */
    public static final int DEFAULT_ID = -1;
    public static final int CLICK_RANGE = 4;

    private RelativeLayout mNameEditLayout;
    private TextView mTitleNameText;
    private ImageView mBackImage;
    private ImageView mDrawImage;
    private FrameLayout mPlanMapLayout;
    private EditText mNameEdit;
    private ImageView mDeleteImage;
    private TextView mNextText;

    private TextView mTipTitleText;
    private TextView mTipSummeryText;
    private TextView mTipSecondText;
    private ImageView mStepImage;

    private RelativeLayout mWallLayout;
    private RelativeLayout mMergeLayout;
    private RelativeLayout mSplitLayout;
    private RelativeLayout mSplitButtonLayout;
    private RelativeLayout mMergeButtonLayout;
    private RelativeLayout mCancelButtonLayout;
    private TextView mEditRoomText;
    private LinearLayout mEditRoomJoinLayout;
    private LinearLayout mEditRoomDivideLayout;

    private RelativeLayout mAddTipLayout;
    private TextView mAddTipText;

    private RelativeLayout mDeleteTipLayout;
    private TextView mDeleteTipText;

    private RelativeLayout mSaveTipLayout;
    private TextView mSaveTipText;


    private RelativeLayout mButtonLayout;
    private Button mYesButton;
    private TextView mNoDivideText;

    private ImageView mSaveImage;
    private ImageView mAddImage;
    private ImageView mDeleteDivoderImage;

    /**
     * Start as the intent's "map_name" and "plan_name" and are replaced by the text field in
     * checkName and saveCleanPlan. setModeView reads their length in modes 20 and 26, so each must
     * be non-null by the time its mode is shown.
     */
    private String mMapName;
    private String mPlanName;
    /**
     * Used to show or hide the keyboard, always through mNameEdit or its window token.
     */
    private InputMethodManager mInputMethodManager;


    /**
     * The current step. setModeView writes it before its switch, so even an unknown value is
     * stored. Mode 23 rejects itself by resetting this to 21. Both clickNextButton and
     * onBackPressed branch on it, and expanding the bottom sheet sets it to CLEAN_MODE_ROOM_NAME.
     */
    private int mCurrentMode;
    /**
     * The room-naming step inside the bottom sheet. It has no case in setModeView. It is entered
     * by setting mCurrentMode directly, from the sheet's expanded callback or from typing a name.
     */
    public static final int CLEAN_MODE_ROOM_NAME = 30;


    /**
     * Created fresh by every drawSplitLine call at the map layout's size and shown through
     * mDrawImage. clearDrawLine wipes the canvas, and onDestroy recycles the bitmap.
     */
    private Bitmap mBaseBitmap;
    private Paint mPaint;
    private Canvas mCanvas;

    private Bitmap mDividerBitmap;
    private Paint mDividerPaint;
    private int mType;


    /**
     * View coordinates of the split gesture: the start is stored on ACTION_DOWN and the end on
     * ACTION_UP. Both are converted to map units only when the finger lifts.
     */
    float split_start_x, split_start_y;
    float split_end_x, split_end_y;
    private RobotMapApi mRobotMapApi;
    /**
     * The repeating map request built by getGlobalMapData. cancelGetMapTimer nulls both fields, so
     * the next request builds a new Timer and task.
     */
    private Timer mGetMapTimer;
    private TimerTask mTask;


    /**
     * Map bytes passed in the "cache_global" extra. Only updateGlobalDataMapView reads it, and
     * there only its being non-empty matters.
     */
    private byte[] mGlobalData;
    /**
     * Room ids in the order they were selected in modes 23 and 24. setRoomSelect appends on select
     * and removes one occurrence on deselect. mergeRoom removes duplicates and sorts it, and
     * saveMergeRoom sends it as the merge group.
     */
    private List<Byte> mRoomSelectList;
    /**
     * Controls mBottomLayout. Its expanded state is what puts the screen into
     * CLEAN_MODE_ROOM_NAME, and collapsing it hides the keyboard.
     */
    private BottomSheetBehavior mBottomSheetBehavior;
    private LinearLayout mBottomLayout;
    private RelativeLayout mExplandLayout;
    private RelativeLayout mDropLayout;
    private ImageView mNameEditTextDelete;
    private EditText mNameEditText;
    private RoomListAdapter mRoomListAdapter;
    private ListView mListView;
    /**
     * The one tracked popup, either the room list or a guide tip. Each show replaces it, and
     * resetGuideTipLayout dismisses whichever one is held.
     */
    private PopupWindow mPopupWindow;
    /**
     * Name picked from the list or typed into mNameEditText. clickNextButton and onBackPressed
     * commit it to the room mRoomId.
     */
    private String mRoomName;
    private String mNameBak;


    /**
     * The timeout loading dialog goes up before the map request starts. In map-edit mode it stays
     * until isMapInit reports the map ready; plan editing dismisses it right after switching to
     * mode 27.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showTimeOutLoadingDialog();
        initData();
        initMap();

        if (mType == TYPE_MAP_EDIT) {
            setModeView(20);
        } else if (mType == TYPE_PLAN_EDIT) {
            setModeView(27);
            dismissLoadingDialog();
        }

    }

    /**
     * Binds every view and sets up the bottom sheet used to name a room. The sheet's state drives
     * the mode: expanding enters CLEAN_MODE_ROOM_NAME and shows the close icon, while any other
     * state hides the expanded panel and the keyboard and restores the back icon.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_clean_plan);
        mNameEditLayout = (RelativeLayout) findViewById(R.id.clean_plan_name_edit_layout);
        mTitleNameText = (TextView) findViewById(R.id.title_name);
        mBackImage = (ImageView) findViewById(R.id.title_back);
        mDrawImage = (ImageView) findViewById(R.id.clean_plan_draw_image);
        mPlanMapLayout = (FrameLayout) findViewById(R.id.clean_plan_map);
        mNameEdit = (EditText) findViewById(R.id.clean_plan_name_edit);
        mDeleteImage = (ImageView) findViewById(R.id.clean_plan_name_delete_image);
        mNextText = (TextView) findViewById(R.id.clean_plan_next_text);
        mTipTitleText = (TextView) findViewById(R.id.clean_plan_tip_title_text);
        mTipSummeryText = (TextView) findViewById(R.id.clean_plan_tip_summery_text);
        mTipSecondText = (TextView) findViewById(R.id.clean_plan_tip_second_text);
        mStepImage = (ImageView) findViewById(R.id.clean_plan_tip_step_image);

        mWallLayout = (RelativeLayout) findViewById(R.id.clean_plan_wall_layout);
        mMergeLayout = (RelativeLayout) findViewById(R.id.clean_plan_merge_layout);
        mSplitLayout = (RelativeLayout) findViewById(R.id.clean_plan_split_layout);
        mSplitButtonLayout = (RelativeLayout) findViewById(R.id.clean_plan_split_button_layout);
        mMergeButtonLayout = (RelativeLayout) findViewById(R.id.clean_plan_merge_button_layout);
        mCancelButtonLayout = (RelativeLayout) findViewById(R.id.clean_plan_cancel_button_layout);

        mEditRoomText = (TextView) findViewById(R.id.clean_plan_tv_edit_room);
        mEditRoomJoinLayout = (LinearLayout) findViewById(R.id.clean_plan_ll_edit_room_join);
        mEditRoomDivideLayout = (LinearLayout) findViewById(R.id.clean_plan_ll_edit_room_divide);

        mAddTipLayout = (RelativeLayout) findViewById(R.id.clean_plan_rl_add_tip);
        mAddTipText = (TextView) findViewById(R.id.clean_paln_tv_add_tip_ok);

        mDeleteTipLayout = (RelativeLayout) findViewById(R.id.clean_plan_rl_delete_tip);
        mDeleteTipText = (TextView) findViewById(R.id.clean_paln_tv_delete_tip_ok);

        mSaveTipLayout = (RelativeLayout) findViewById(R.id.clean_plan_rl_save_tip);
        mSaveTipText = (TextView) findViewById(R.id.clean_paln_tv_save_tip_ok);

        mButtonLayout = (RelativeLayout) findViewById(R.id.clean_plan_button_layout);
        mYesButton = (Button) findViewById(R.id.clean_plan_edit_map_name_yes);
        mNoDivideText = (TextView) findViewById(R.id.clean_plan_edit_map_name_no);

        mSaveImage = (ImageView) findViewById(R.id.clean_plan_save_image);

        mAddImage = (ImageView) findViewById(R.id.clean_plan_add_image);
        mDeleteDivoderImage = (ImageView) findViewById(R.id.clean_plan_delete_image);
        //底部列表相关
        mBottomLayout = (LinearLayout) findViewById(R.id.clean_plan_bottom_layout);
        mDropLayout = (RelativeLayout) findViewById(R.id.clean_plan_drop_layout);
        mExplandLayout = (RelativeLayout) findViewById(R.id.clean_plan_exland_layout);
        mListView = (ListView) findViewById(R.id.clean_plan_room_name_listview);
        mNameEditText = (EditText) findViewById(R.id.clean_plan_et_name_room);
        mNameEditTextDelete = (ImageView) findViewById(R.id.clean_plan_name_room_delete_image);

        //底部列表
        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomLayout);
        // Starts collapsed. A list pick and a tap on the name field both read the current state to
        // decide whether to change it.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    mBackImage.setImageResource(R.drawable.ic_close_blue);
                    mCurrentMode = CLEAN_MODE_ROOM_NAME;
                    mExplandLayout.setVisibility(View.VISIBLE);
                } else {
                    mExplandLayout.setVisibility(View.GONE);
                    mInputMethodManager.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);

                    mBackImage.setImageResource(R.drawable.ic_back_blue);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // Room labels come from the room_name string array. This list keeps the array order, so
        // roomNames.get(position) is the tapped row's label.
        final String[] strings = mContext.getResources().getStringArray(R.array.room_name);
        final List<String> roomNames = new ArrayList<>();
        for (int i = 0; i < strings.length; i++) {
            roomNames.add(strings[i]);
        }

        mRoomListAdapter = new RoomListAdapter(this, roomNames);
        mListView.setAdapter(mRoomListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Collapses the sheet before applying the pick. The collapsed callback hides the
                // keyboard and restores the back icon, but mCurrentMode stays CLEAN_MODE_ROOM_NAME
                // until next or back commits the name.
                if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    mExplandLayout.setVisibility(View.GONE);
                }
                // The picked label is shown on the map and written into the CleanRoom whose id is
                // mRoomId, the room last selected in mode 25 or in the naming mode.
                mRoomName = roomNames.get(position);
                mRobotMapApi.setRoomText(mRoomName);

                setRoomName(mRoomName, mRoomId);
                mRoomListAdapter.setSelect(position);
                // Clearing the typed text fires afterTextChanged with an empty string, which only
                // hides the clear and save icons, so the label just picked is kept.
                mNameEditText.setText("");
                mInputMethodManager.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
            }
        });

        // Typing makes the text the pending room name. Each non-empty change clears the list
        // selection, stores the text on the room, shows it on the map and switches to
        // CLEAN_MODE_ROOM_NAME. An empty field only hides the icons.
        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // s is the text as it was before the edit, so the clear icon appears as soon as
                // non-empty text starts to change.
                if (!TextUtils.isEmpty(s.toString())) {
                    mNameEditTextDelete.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    mRoomListAdapter.setSelect(-1);
                    mRoomName = s.toString();
                    mNameEditTextDelete.setVisibility(View.VISIBLE);
                    mSaveImage.setVisibility(View.GONE);
                    mNextText.setText("");
                    mCurrentMode = CLEAN_MODE_ROOM_NAME;
                    // Targets room_id, which setRoomSelect updates on every selection callback.
                    // List picks instead target mRoomId, which is set only when a room is selected
                    // in mode 25 or the naming mode.
                    setRoomName(s.toString(), (byte) room_id);
                    mRobotMapApi.setRoomText(mRoomName);
                } else {
                    mNameEditTextDelete.setVisibility(View.GONE);
                    mSaveImage.setVisibility(View.GONE);
                }

                Log.i(TAG, "afterTextChanged: " + s.toString());
            }
        });
        mNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        mNameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field opens the sheet when it is not already expanded; the sheet
                // callback then enters CLEAN_MODE_ROOM_NAME.
                if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    mExplandLayout.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Asks for map data each time the screen resumes, in addition to the repeating request started
     * in initMap. The reply arrives in NetBinaryMessage.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NativeCaller.DeviceMapIDGetGlobalMapData(16384);


    }


    /**
     * Points every clickable control at onClick, which dispatches on the view id.
     */
    @Override
    protected void setListeners() {
        mBackImage.setOnClickListener(this);
        mDeleteImage.setOnClickListener(this);
        mNextText.setOnClickListener(this);
        mWallLayout.setOnClickListener(this);
        mMergeLayout.setOnClickListener(this);
        mSplitLayout.setOnClickListener(this);
        mMergeButtonLayout.setOnClickListener(this);
        mSplitButtonLayout.setOnClickListener(this);
        mCancelButtonLayout.setOnClickListener(this);
        mCancelButtonLayout.setOnClickListener(this);

        mEditRoomText.setOnClickListener(this);
        mEditRoomJoinLayout.setOnClickListener(this);
        mEditRoomDivideLayout.setOnClickListener(this);

        mYesButton.setOnClickListener(this);
        mNoDivideText.setOnClickListener(this);

        mSaveImage.setOnClickListener(this);

        mAddImage.setOnClickListener(this);
        mDeleteDivoderImage.setOnClickListener(this);
        mDropLayout.setOnClickListener(this);
        mNameEditTextDelete.setOnClickListener(this);

        mAddTipText.setOnClickListener(this);
        mDeleteTipText.setOnClickListener(this);
        mSaveTipText.setOnClickListener(this);

    }


    /**
     * Split line end points in map units, set by drawSplitLine once a room border is found.
     * cancelSplit zeroes them, and saveSplitRoom treats a start x and end x that are both 0 as no
     * line drawn.
     */
    float map_start_x = 0, map_start_y = 0;
    float map_end_x = 0, map_end_y = 0;
    /**
     * Grid cells written by findLinePoint where its walks meet the room border. drawSplitLine
     * reads them only after findContourLine returns true.
     */
    int target_start_point_x, target_start_point_y;
    int target_end_point_x, target_end_point_y;
    /**
     * The room being named. It is recorded only when a room is selected in mode 25 or the naming
     * mode. List picks, committing, back navigation and mode 21's label reset all read it.
     */
    private byte mRoomId = 0;
    /**
     * Divider edit state in split mode: 1 after the add-divider action, 2 after divider deletion
     * is switched on, 0 otherwise. It decides what the delete icon and back do, and a successful
     * 3518 reply resets it to 0.
     */
    private int mEditType = 0;

    /**
     * Dispatches on the view id. Most controls either switch steps through setModeView or forward
     * to clickNextButton, while the divider icons change mEditType and call RobotMapApi.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                onBackPressed();
                break;
            case R.id.clean_plan_next_text:

                // Mode 25 labels the button skip. The first tap only relabels it finish, and a
                // second tap reaches clickNextButton, which in mode 25 saves the plan.
                if (TextUtils.equals(mNextText.getText().toString(), getString(R.string.skip))) {
                    mNextText.setText(getString(R.string.clean_plan_finish));
                    mNextText.setEnabled(true);
                } else {
                    clickNextButton();
                }
                break;
            case R.id.clean_plan_name_delete_image:
                mNameEdit.setText("");
                break;
            case R.id.clean_plan_wall_layout:
                clickAddWallButton();
                break;
            case R.id.clean_plan_merge_layout:
                // Merging starts clean: resetRoomSelect clears the map selection, the selected id
                // list, the merge groups and every room's clean state before mode 23.
                resetRoomSelect();
                setModeView(23);
                break;
            case R.id.clean_plan_split_layout:
                // Splitting starts clean: cancelSplit wipes any drawn line, the selection and the
                // stored end points before mode 24.
                cancelSplit();
                setModeView(24);
                break;
            case R.id.clean_plan_tv_edit_room:
                setModeView(22);
                break;
            case R.id.clean_plan_ll_edit_room_join:
                setModeView(23);
                break;
            case R.id.clean_plan_ll_edit_room_divide:
                setModeView(24);
                break;
            case R.id.clean_plan_delete_image:
                // With mEditType 1 the icon deletes a divider line, and with 2 it sends the merge.
                // Otherwise it switches on divider deletion (mEditType 2), hides the three action
                // icons and shows the delete-line tip.
                if (mEditType == 1) {
                    mRobotMapApi.deleteDividerLine();
                    mDeleteDivoderImage.setVisibility(View.GONE);
                } else if (mEditType == 2) {
                    saveMergeRoom();
                } else {
                    mEditType = 2;
                    mRobotMapApi.setSplitEditType(mEditType);
                    mRobotMapApi.setDeleteDividerLine(true);
                    mDeleteDivoderImage.setVisibility(View.GONE);
                    mAddImage.setVisibility(View.GONE);
                    mSaveImage.setVisibility(View.GONE);
                    mTipSummeryText.setText(getString(R.string.clean_plan_tip_delete_line));
                }
                break;
            case R.id.clean_plan_add_image:
                // Adds a divider on the map, hides the three action icons, keeps the map in mode
                // 24 with its flag set, and records the edit as adding (1).
                mRobotMapApi.addDividerLine(true);
                mDeleteDivoderImage.setVisibility(View.GONE);
                mSaveImage.setVisibility(View.GONE);
                mAddImage.setVisibility(View.GONE);

                mRobotMapApi.setCurrentCleanMode(24, true);
                mEditType = 1;
                mRobotMapApi.setSplitEditType(mEditType);
                mTipSummeryText.setText(mContext.getString(R.string.clean_plan_tip_divide));
                break;
            case R.id.clean_plan_save_image:
                clickNextButton();
                break;
            case R.id.clean_plan_merge_button_layout:
                mergeRoom();
                break;
            case R.id.clean_plan_split_button_layout:
                saveSplitRoom();
                break;
            case R.id.clean_plan_cancel_button_layout:
                cancelSplit();
                break;
            case R.id.clean_plan_edit_map_name_yes:
                setModeView(25);
                break;
            case R.id.clean_plan_edit_map_name_no:
                setModeView(22);
                break;
            // The drop handle toggles the sheet between expanded and collapsed; the sheet callback
            // then switches the mode and icons.
            case R.id.clean_plan_drop_layout:
                showBottomSheet(mBottomSheetBehavior);

                break;
            case R.id.clean_plan_name_room_delete_image:
                mNameEditText.setText("");
                break;
            // First guide step: adds a divider, enters adding mode, then shows the next guide
            // popup under the point RobotMapApi returns, shifted down by one plan row height. A
            // null point returns from onClick before the popup.
            case R.id.clean_paln_tv_add_tip_ok:
                mAddTipLayout.setVisibility(View.GONE);
                mSaveImage.setVisibility(View.GONE);
                int[] point = mRobotMapApi.addDividerLine(true);
                mRobotMapApi.setCurrentCleanMode(24, true);
                mEditType = 1;
                mRobotMapApi.setSplitEditType(mEditType);
                Log.i(TAG, "showGuideTipPopupWindow: clean_paln_tv_add_tip_ok " + Arrays.toString(point));

                if (point == null) return;

                showGuideTipPopupWindow(point[0], point[1] + getResources().getDimensionPixelOffset(R.dimen.home_clean_plan_hegiht), 0);

                break;
            // The second inline tip closes and the save tip opens; the save tip's OK only hides
            // it.
            case R.id.clean_paln_tv_delete_tip_ok:
                mDeleteTipLayout.setVisibility(View.GONE);
                mSaveTipLayout.setVisibility(View.VISIBLE);

                break;
            case R.id.clean_paln_tv_save_tip_ok:
                mSaveTipLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    /**
     * Acts only once BaseActivity has filled mResponse. UI work is posted with runOnUiThread so it
     * runs on the main thread whichever thread delivers the callback. A zero result on 3505 shows
     * an image toast and closes the screen. On 3518 the result decides between refreshing the map
     * and showing a failure toast.
     */
    @Override
    public void NetMessage(int xid, int result, String data, byte[] binData, int dataLen) {
        super.NetMessage(xid, result, data, binData, dataLen);
        if (mResponse == null) return;

        switch (xid) {
            case 3505:
                dismissLoadingDialog();
                // A nonzero result on 3505 only dismisses the dialog, and the screen stays open.
                if (mResponse.getResult() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ImageToast(mContext).show();
                            setResult(RESULT_CANCELED);
                            finish();

                        }
                    });
                }
                break;
            case 3518:

                // Map parsing is switched back on before the result is checked, so any map reply
                // that follows is parsed whether the request succeeded or not.
                isParseMap = true;
                if (mResponse.getResult() == 0) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success the drawn line and selection are cleared. The divider
                            // icons are hidden and dividers reset when a merge or split save was
                            // pending. The map is then requested again with the same map type that
                            // initMap polls with.
                            cancelSplit();
                            Log.e(TAG, "run: --------===>>. mClickMergeSave " + mClickMergeSave + " ,mClickSplitSave= " + mClickSplitSave);
                            // The save flags stay set here; NetBinaryMessage clears them when a
                            // 4015 or 4016 reply arrives.
                            if (mClickMergeSave) {

                                mAddImage.setVisibility(View.GONE);
                                mSaveImage.setVisibility(View.GONE);
                                mDeleteDivoderImage.setVisibility(View.GONE);
                                mRobotMapApi.resetDividerLine();
                            } else if (mClickSplitSave) {
                                mAddImage.setVisibility(View.GONE);
                                mSaveImage.setVisibility(View.GONE);
                                mDeleteDivoderImage.setVisibility(View.GONE);
                                mRobotMapApi.resetDividerLine();
                            }
                            mEditType = 0;

                            final int mapType = 30975;
                            LogUtils.i(TAG, "getGlobalMapData : " + mapType + " " + Integer.toBinaryString(mapType));
                            NativeCaller.DeviceMapIDGetGlobalMapData(mapType);
                        }
                    });
                } else if (mResponse.getResult() == 111101 || mResponse.getResult() == -1) {
                    dismissLoadingDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelSplit();
                            RobotToast.getInstance().show(mContext.getString(R.string.clean_plan_split_failed));
                        }
                    });
                } else if (mResponse.getResult() == 111102) {
                    dismissLoadingDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NativeCaller.DeviceMapIDGetGlobalMapData(30975);
                            RobotToast.getInstance().show(mContext.getString(R.string.set_failed));
                        }
                    });
                } else {
                    dismissLoadingDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelSplit();
                            RobotToast.getInstance().show(mContext.getString(R.string.set_failed));
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gates parseMapData in NetBinaryMessage. setModeView, clickNextButton and a 3518 reply set
     * it; a room selection callback clears it, so map replies after a tap are not parsed until one
     * of those runs.
     */
    private boolean isParseMap = false;
    /**
     * Set by the merge and split save methods. They pick the divider cleanup on a successful 3518
     * reply and are cleared, along with add_new_plan, when a 4015 or 4016 binary reply arrives.
     */
    private boolean mClickMergeSave;
    private boolean mClickSplitSave;
    /**
     * Filled by checkRoomName or checkRoomText. mRoomCount is the total number of rooms, and
     * mCount is how many still carry a placeholder name, that is an empty name, room followed by
     * digits, or the what-room prompt. mRoomCount - mCount is the named count shown in the title.
     */
    private int mCount;
    private int mRoomCount;
    private boolean mClickMergeButton;

    /**
     * Any binary reply counts as the map arriving, so the repeating request is stopped first. The
     * bytes reach RobotMapApi.parseMapData only while isParseMap is true.
     */
    @Override
    public void NetBinaryMessage(int xid, String data, byte[] binData, int dataLen) {
        super.NetBinaryMessage(xid, data, binData, dataLen);
        LogUtils.w(TAG, "NetBinaryMessage -> cmd : " + xid + ", length : " + dataLen);
        cancelGetMapTimer();
        if (isParseMap) {
            mRobotMapApi.parseMapData(xid, binData);
        }
        // 4015 and 4016 end a merge or split round by clearing both save flags and add_new_plan,
        // so a later 3518 success skips the divider cleanup.
        if (xid == 4015 || xid == 4016) {
            if (mClickMergeSave || mClickSplitSave) {
                mClickMergeSave = false;
                mClickSplitSave = false;
                mRobotMapApi.add_new_plan = false;
            }
        }
    }

    /**
     * Reads the launch extras. A null intent finishes the screen at once. Example: with no
     * "plan_id" the id starts at -1, so it becomes MapUtils.getRandomId() and mIsClearArea turns
     * true.
     */
    private void initData() {
        mRoomList = new ArrayList<>();
        mRoomSelectList = new ArrayList<>();

        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        mType = intent.getIntExtra("type", 1);
        mMapName = intent.getStringExtra("map_name");
        mPlanName = intent.getStringExtra("plan_name");
        mPlanId = intent.getIntExtra("plan_id", DEFAULT_ID);
        mGlobalData = intent.getByteArrayExtra("cache_global");
        mIsClearArea = false;
        // Plan 1 always gets the whole-cleaning name, whatever "plan_name" says.
        if (mPlanId == 1) {
            mPlanName = mContext.getString(R.string.home_whole_cleaning);
        }
        Log.e(TAG, "initData: ---->>" + mPlanId);

        if (mPlanId <= 0) {
            mPlanId = MapUtils.getRandomId();
            mIsClearArea = true;
        }

        if (!TextUtils.isEmpty(mMapName)) {
            mNameEdit.setText(mMapName);
            // The cursor moves to the end only for names of 10 characters or fewer.
            if (mMapName.length() <= 10) {
                mNameEdit.setSelection(mMapName.length());
            }
        }
    }

    /**
     * Creates the map view inside mPlanMapLayout and starts the map request, which fires at once
     * and then every 5000 ms. It then registers the listener that reports map readiness and room
     * selection, and hands the plan id, new-plan flag and version comparison to RobotMapApi.
     */
    private void initMap() {
        mRobotMapApi = new RobotMapApi();
        mRobotMapApi.initMapView(mContext, mPlanMapLayout);
        getGlobalMapData(30975);
        mRobotMapApi.setRoomListener(new GlobalView.RoomListener() {
            @Override
            public void isMapInit(boolean isGlobalInit) {
                // Only a finished init removes the pending MSG_TIME_OUT message and closes the
                // loading dialog; a false report leaves both in place.
                if (isGlobalInit) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.removeMessages(MSG_TIME_OUT);
                            dismissLoadingDialog();
                        }
                    });

                }

            }

            // Runs for each selection change on the map. setRoomSelect records it first, then the
            // action depends on the mode. In mode 25 or the naming mode a selected room opens the
            // sheet, and a deselected one gets its stored label back. In mode 24 line drawing
            // starts for that room, and in mode 23 the apply button is enabled.
            @Override
            public void setSelect(byte roomId, boolean select) {
                Log.i(TAG, "setSelect: --->>> " + mCurrentMode + " ,select " + select);
                isParseMap = false;
                setRoomSelect(roomId, select);

                if (mCurrentMode == 25 || mCurrentMode == CLEAN_MODE_ROOM_NAME) {
                    Log.i(TAG, "setSelect: --->>> " + mCurrentMode + " ,roomId " + roomId + " , " + mRoomName);
                    mNextText.setEnabled(false);
                    mNextText.setText("");
                    if (select) {
                        mRoomListAdapter.setSelect(-1);
                        resetRoomName();
                        mNameEditText.setText("");
                        // A room whose stored name is still a placeholder shows the what-room
                        // prompt as its label while it is being named.
                        if (matchRoomName(getRoomName(roomId))) {
                            mRobotMapApi.setRoomText(getString(R.string.clean_plan_what_room_is_this));
                        }

                        mBottomLayout.setVisibility(View.VISIBLE);
                        // The id is recorded only on selection, so the sheet actions that follow
                        // write to this room. The map stays in mode 25 while the sheet is open.
                        mRoomId = roomId;
                        mRobotMapApi.setCurrentCleanMode(25, true);
                        if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                            mExplandLayout.setVisibility(View.VISIBLE);
                        }

                    } else {
                        mBottomLayout.setVisibility(View.GONE);
                        mRobotMapApi.setRoomText(getRoomName(roomId));

                    }
                } else if (mCurrentMode == 24) {
                    // Each selection in split mode calls drawSplitLine, which builds a new overlay
                    // and touch handler and discards any line drawn earlier.
                    drawSplitLine(roomId);
                    mTipSummeryText.setText(mContext.getString(R.string.clean_plan_tip_divide_draw_line));
                    mNextText.setText(mContext.getString(R.string.clean_plan_apply));
                    mNextText.setEnabled(true);
                    mNextText.setTextColor(getResources().getColor(R.color.theme_blue));
                } else if (mCurrentMode == 23) {
                    mNextText.setText(mContext.getString(R.string.clean_plan_apply));
                    mNextText.setTextColor(getResources().getColor(R.color.theme_blue));
                    mNextText.setEnabled(true);
                }

            }

            @Override
            public void setModeStatus(int mode) {

            }

            @Override
            public void clickRoomRect(int[] roomRect, byte roomId, int rate) {
            }
        });

        // The plan id and the new-plan flag are handed to RobotMapApi here;
        // updateGlobalDataMapView hands them over again when cached map bytes exist.
        mRobotMapApi.setCurrentCleanPlanId(mPlanId);
        if (mIsClearArea) {
            mRobotMapApi.add_new_plan = true;
        } else {
            mRobotMapApi.add_new_plan = false;
        }
        // Passes RobotMapApi the result of comparing AppCache.ctrlVersion with
        // UrlInfo.SUPPORT_VERSION, exactly as VersionUtil.compare returns it.
        mRobotMapApi.setCtrlVersionCompare(VersionUtil.compare(AppCache.ctrlVersion, UrlInfo.SUPPORT_VERSION));
        // Waits one second on an io thread, then calls setBackground(null) and reLocation on the
        // main thread. Any exception from those two calls is logged and dropped.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                sleepCurrentThread(1000);
                emitter.onNext("");
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                try {
                    mRobotMapApi.setBackground(null);
                    mRobotMapApi.reLocation();
                } catch (Exception e) {
                    Log.e(TAG, "accept: Exception ---> " + e);
                }
            }
        });
    }

    /**
     * Sets up freehand line drawing over the map for a split. While the finger moves, dashed
     * segments trace its path. On release, the straight line from touch-down to release is
     * converted to grid cells, and findContourLine snaps it to the borders of the room in room_id,
     * the last id passed to setRoomSelect. A hit replaces the trace with the snapped segment; a
     * miss shows a toast and clears the overlay.
     */
    private void drawSplitLine(final int roomId) {


        mPaint = new Paint();
        mPaint.setStrokeWidth(8);
        mPaint.setColor(getResources().getColor(R.color.divider_selected));
        mPaint.setPathEffect(new DashPathEffect(new float[]{18, 18}, 0));

        // The bitmap takes the layout's current size, so the layout must already be measured;
        // Bitmap.createBitmap rejects a width or height of 0.
        mBaseBitmap = Bitmap.createBitmap(mPlanMapLayout.getWidth(), mPlanMapLayout.getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBaseBitmap);
        mCanvas.drawColor(getResources().getColor(R.color.theme_transparent));

        mDrawImage.setVisibility(View.VISIBLE);
        mDrawImage.setOnTouchListener(new View.OnTouchListener() {//画布监听
            float startX, startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        startX = event.getX();
                        startY = event.getY();
                        split_start_x = startX;
                        split_start_y = startY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float endX = event.getX();
                        float endY = event.getY();

                        // Each move draws from the previous point to the current one and then
                        // makes the current point the new start, so the trace follows the finger.
                        mCanvas.drawLine(startX, startY, endX, endY, mPaint);
                        startX = event.getX();
                        startY = event.getY();
                        mDrawImage.setImageBitmap(mBaseBitmap);
                        break;
                    case MotionEvent.ACTION_UP:
                        split_end_x = event.getX();
                        split_end_y = event.getY();
                        LogUtils.i(TAG, "the middle value -->> split_start_x = " + split_start_x + "split_start_y is " + split_start_y + "split_end_x " + split_end_x + " split_end_y: " + split_end_y);

                        // coverDrawPoint turns view coordinates into map units. A null end point,
                        // a missing RobotMapApi or a missing map header ends the gesture and
                        // leaves the trace as drawn.
                        float[] start = mRobotMapApi.coverDrawPoint(split_start_x, split_start_y);
                        float[] end = mRobotMapApi.coverDrawPoint(split_end_x, split_end_y);
                        LogUtils.e(TAG, "onTouch: start: " + Arrays.toString(start) + " , " + Arrays.toString(end));

                        if (start == null || end == null) {
                            return true;
                        }
                        if (mRobotMapApi == null) {
                            return true;
                        }
                        MapHeadInfo mapHeadInfo = mRobotMapApi.getMapInfo();
                        if (mapHeadInfo == null) {
                            return true;
                        }
                        int start_x, start_y;
                        int end_x, end_y;
                        // Map units become grid indices by subtracting the map origin and dividing
                        // by the resolution, then casting to int. Example: x 1.23 with minX -2.0
                        // and resolution 0.05 gives (1.23 + 2.0) / 0.05 = 64.6, so column 64.
                        start_x = (int) ((start[0] - mapHeadInfo.getMinX()) / mapHeadInfo.getResolution());
                        start_y = (int) ((start[1] - mapHeadInfo.getMinY()) / mapHeadInfo.getResolution());
                        end_x = (int) ((end[0] - mapHeadInfo.getMinX()) / mapHeadInfo.getResolution());
                        end_y = (int) ((end[1] - mapHeadInfo.getMinY()) / mapHeadInfo.getResolution());
                        // If either end falls outside the grid, the overlay is cleared and the
                        // gesture ignored.
                        if (start_x < 0 || start_y < 0 || end_x < 0 || end_y < 0
                                || start_x >= mapHeadInfo.getSizeX() || end_x >= mapHeadInfo.getSizeX()
                                || start_y >= mapHeadInfo.getSizeY() || end_y >= mapHeadInfo.getSizeY()) {
                            clearDrawLine();
                            return true;
                        }
                        byte[] map = mapHeadInfo.getMap();
                        LogUtils.i(TAG, "point cover: ---->>>> start: " + start_x + " , start_y: " + start_y);
                        LogUtils.i(TAG, "point cover: ---->>>> start: " + end_x + " , start_end_y: " + end_y);
                        // The grid is row-major: cell (x, y) sits at index y * sizeX + x.
                        LogUtils.i(TAG, "point cover: ---->>>> start: " + "value " + map[start_y * mapHeadInfo.getSizeX() + start_x] + " , end value: " + map[end_y * mapHeadInfo.getSizeX() + end_x]);
                        boolean result = findContourLine(map, mapHeadInfo.getSizeX(), mapHeadInfo.getSizeY(), room_id, start_x, start_y, end_x, end_y);
                        if (result) {
                            // Snapped cells go back to map units through index × resolution + min,
                            // then to view coordinates for drawing. Example: column 64 at
                            // resolution 0.05 with minX -2.0 gives 1.2. These map values are what
                            // saveSplitRoom sends.
                            map_start_x = target_start_point_x * mapHeadInfo.getResolution() + mapHeadInfo.getMinX();
                            map_start_y = target_start_point_y * mapHeadInfo.getResolution() + mapHeadInfo.getMinY();
                            map_end_x = target_end_point_x * mapHeadInfo.getResolution() + mapHeadInfo.getMinX();
                            map_end_y = target_end_point_y * mapHeadInfo.getResolution() + mapHeadInfo.getMinY();
                            float map_view_start[] = mRobotMapApi.coverDrawViewPoint(map_start_x, map_start_y);
                            float map_view_end[] = mRobotMapApi.coverDrawViewPoint(map_end_x, map_end_y);
                            LogUtils.i(TAG, "111point cover map : ---->>>> start: " + map_start_x + " , start_y: " + map_start_y);
                            LogUtils.i(TAG, "111point cover map : ---->>>> start: " + map_end_x + " , start_end_y: " + map_end_y);
                            LogUtils.i(TAG, "point cover map : ---->>>> start: " + map_view_start[0] + " , start_y: " + map_view_start[1]);
                            LogUtils.i(TAG, "point cover map : ---->>>> start: " + map_view_end[0] + " , start_end_y: " + map_view_end[1]);
                            // The freehand trace is wiped before the snapped line is drawn, so
                            // only the snapped line remains on the overlay.
                            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            mCanvas.drawLine(map_view_start[0], map_view_start[1], map_view_end[0], map_view_end[1], mPaint);
                            mDrawImage.setImageBitmap(mBaseBitmap);
                        } else {
                            RobotToast.getInstance().show(getString(R.string.clean_plan_split_selected_room));
                            clearDrawLine();
                        }
                        break;
                }
                return true;
            }

        });
    }

    /**
     * 清除划线
     */
    private void clearDrawLine() {
        // Does nothing until drawSplitLine has created the canvas.
        if (mCanvas != null) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mDrawImage.setImageBitmap(mBaseBitmap);
        }

    }

    /**
     * 首先根据判断直线的斜率，根据直线的斜率从线的中点，分别向长轴两端延伸，找到两个轮廓分割点。
     */
    private boolean findLinePoint(byte matrix[], int width, int length, int start_x, int
            start_y, int end_x, int end_y, int room_value, int middle_point[]) {
        // Walks from middle_point along the line's direction, one cell at a time on the longer
        // axis: forward to find the end, then backward to find the start. Values of 60 or more are
        // reduced by 50 before testing. A walk may cross only cells equal to room_value or below
        // 10, and it stops at the first cell equal to 0 or 1, storing it in target_end_point or
        // target_start_point. Any other cell, or leaving the grid, fails the walk.
        LogUtils.i(TAG, "findLinePoint: ");
        boolean found_start = false;
        boolean found_end = false;
        boolean ret = true;
        int middle_x = middle_point[0];
        int middle_y = middle_point[1];
        double board_k = 0;
        double split_k = 0;
        double x_double = 0;
        double y_double = 0;

        // A vertical line gets Integer.MAX_VALUE as its slope, which sends it into the steep
        // branch below.
        if (end_x == start_x) {
            split_k = Integer.MAX_VALUE;
        } else {
            split_k = (end_y - start_y) * 1.0 / (end_x - start_x);
        }

        //切割线的斜率绝对值不大于1
        if ((Math.abs(split_k) <= 1)) {
            // Shallow line: x moves one column per step and y moves by the slope, rounded to the
            // nearest row. Example: slope 0.5 from (40, 20) visits rows 20, 21 (20.5 rounds up),
            // 21 and 22 for x 40 to 43.
            y_double = middle_y;
            double map_board_y = y_double;
            int map_board_x = middle_x;
            while (map_board_x < width) {
                int map_board_y_int = (int) Math.round(map_board_y);
                // Row 0 counts as out of range, along with rows at or past length, and ends the
                // walk as a failure.
                if (map_board_y_int < length && map_board_y_int > 0) {
                    int value = matrix[map_board_y_int * width + map_board_x];
                    // Cells of 60 and above are compared after subtracting 50, so 65 is tested as
                    // 15 and 60 as 10.
                    if (value >= 60) value = value - 50;
                    if (value == room_value || value < 10) {

                        if (value == 0 || value == 1) {
                            LogUtils.i(TAG, "find the target end point");
                            target_end_point_x = map_board_x;
                            target_end_point_y = map_board_y_int;
                            found_end = true;
                            LogUtils.i(TAG, "find target_end_point_x :   " + target_end_point_x + "   target_end_point_y :  " + target_end_point_y);
                            break;
                        }
                        map_board_y = map_board_y + split_k;
                    } else {
                        found_end = false;
                        ret = false;
                        break;

                    }
                } else {
                    ret = false;
                    LogUtils.i(TAG, "error, beyond");
                    break;
                }
                map_board_x = map_board_x + 1;

            }
            // The backward walk starts again from the same middle point and subtracts the slope at
            // each step.
            y_double = middle_y;
            map_board_y = y_double;
            map_board_x = middle_x;
            while (map_board_x >= 0) {
                int map_board_y_int = (int) Math.round(map_board_y);
                if (map_board_y_int < length && map_board_y_int > 0) {
                    int value = matrix[map_board_y_int * width + map_board_x];
                    if (value >= 60) value = value - 50;
                    if (value == room_value || value < 10) {

                        if (value == 0 || value == 1) {
                            LogUtils.i(TAG, "find the target start point");
                            target_start_point_x = map_board_x;
                            target_start_point_y = map_board_y_int;
                            found_start = true;
                            LogUtils.i(TAG, "find target_start_point_x :   " + target_start_point_x + "   target_start_point_y :  " + target_start_point_y);
                            break;
                        }
                        map_board_y = map_board_y - split_k;
                    } else {
                        ret = false;
                        found_start = false;
                        break;
                    }
                } else {
                    ret = false;
                    LogUtils.i(TAG, "error, beyond");
                    break;
                }
                map_board_x = map_board_x - 1;
            }


        }
        //切割线的斜率绝对值大于1，或者是竖直线
        else if ((Math.abs(split_k) > 1)) {
            // Steep line: y moves one row per step and x moves by the inverse slope dx/dy. For a
            // vertical line that is 0, so x stays in the middle column.
            board_k = (end_x - start_x) * 1.0 / (end_y - start_y);
            x_double = middle_x;
            int map_board_y = middle_y;
            double map_board_x = x_double;
            while (map_board_y < length) {
                int map_board_x_int = (int) Math.round(map_board_x);
                // Column 0 counts as outside, just as row 0 does in the shallow branch.
                if (map_board_x_int < width && map_board_x_int > 0) {

                    int value = matrix[map_board_y * width + map_board_x_int];
                    if (value >= 60) value = value - 50;
                    if (value == room_value || value < 10) {

                        if (value == 0 || value == 1) {
                            LogUtils.i(TAG, "find the target end point");
                            target_end_point_x = map_board_x_int;
                            target_end_point_y = map_board_y;
                            found_end = true;
                            LogUtils.i(TAG, "find target_end_point_x :   " + target_end_point_x + "   target_end_point_y :  " + target_end_point_y);
                            break;
                        }
                        map_board_x = map_board_x + board_k;
                    } else {
                        ret = false;
                        found_end = false;
                        break;
                    }
                } else {
                    ret = false;
                    LogUtils.i(TAG, "error, beyond");
                    break;
                }
                map_board_y = map_board_y + 1;

            }
            x_double = middle_x;
            map_board_y = middle_y;
            map_board_x = x_double;
            while (map_board_y >= 0) {
                int map_board_x_int = (int) Math.round(map_board_x);
                if (map_board_x_int < width && map_board_x_int > 0) {

                    int value = matrix[map_board_y * width + map_board_x_int];
                    if (value >= 60) value = value - 50;
                    if (value == room_value || value < 10) {

                        if (value == 0 || value == 1) {
                            LogUtils.i(TAG, "find the target start point");
                            target_start_point_x = map_board_x_int;
                            target_start_point_y = map_board_y;
                            found_start = true;
                            LogUtils.i(TAG, "find target_start_point_x :   " + target_start_point_x + "   target_start_point_y :  " + target_start_point_y);
                            break;
                        }
                        map_board_x = map_board_x - board_k;
                    }

                    else {
                        found_start = false;
                        ret = false;
                        break;
                    }
                } else {
                    ret = false;
                    LogUtils.i(TAG, "error, beyond");
                    break;
                }
                map_board_y = map_board_y - 1;
            }


        }

        // ret alone is not enough. A walk that runs off the far edge of the grid without meeting a
        // border ends its loop with ret still true but with found false.
        if (!found_start || !found_end) {
            return false;
        } else {
            return ret;
        }


    }

    /**
     * Looks along the drawn line for a cell of room_value. It scans from the midpoint toward the
     * end with the larger coordinate, then from the midpoint back to the smaller one, comparing
     * cells of 60 or more after subtracting 50. It returns {x, y} of the first match, or null when
     * nothing matches or the backward scan leaves the grid. The match becomes findLinePoint's
     * middle point, so the line only has to cross the room, not be centred on it.
     */
    private int[] drawLineFindRoom(byte matrix[], int width, int length, int start_x, int start_y, int end_x, int end_y, int room_value) {
        // Integer division rounds the midpoint down for these non-negative indices: (3 + 8) / 2 =
        // 5.
        int middle_x = (start_x + end_x) / 2;
        int middle_y = (start_y + end_y) / 2;
        int[] point = new int[2];
        int value_matrix = matrix[middle_y * width + middle_x];
        LogUtils.i(TAG, " 2222 the middle value -->>" + "middle_x:" + middle_x + " ,middle_y: " + middle_y + " , " + (middle_y * width + middle_x) + ", Matrix is " + value_matrix + " ,room_value :" + room_value);
        double board_k = 0;
        double split_k = 0;
        double x_double = 0;
        double y_double = 0;

        if (end_x == start_x) {
            split_k = Integer.MAX_VALUE;
        } else {
            split_k = (end_y - start_y) * 1.0 / (end_x - start_x);
        }

        //切割线的斜率绝对值不大于1
        if ((Math.abs(split_k) <= 1)) {
            y_double = middle_y;
            double y_map = y_double;
            int x_map = middle_x;

            // The bound is exclusive, so the larger-x end itself is not tested here; the backward
            // loop includes the smaller-x end.
            for (int j = x_map; j < Math.max(start_x, end_x); j++) {

                int y_int = (int) Math.round(y_map);
                if (y_int < length && y_int > 0) {
                    int value = matrix[y_int * width + j];
                    if (value >= 60) value = value - 50;
                    if (value == room_value) {
                        LogUtils.i(TAG, "find the middle value");
                        middle_x = j;
                        middle_y = y_int;
                        point[0] = middle_x;
                        point[1] = middle_y;
                        return point;
                    }
                    y_map = y_map + split_k;
                } else {
                    LogUtils.i(TAG, "error, beyond");
                    break;
                }
            }
            y_map = y_double;
            for (int j = x_map; j >= Math.min(start_x, end_x); j--) {
                int y_int = (int) Math.round(y_map);
                if (y_int < length && y_int > 0) {
                    int value = matrix[y_int * width + j];
                    if (value >= 60) value = value - 50;
                    if (value == room_value) {
                        LogUtils.i(TAG, "find the middle value");
                        middle_x = j;
                        middle_y = y_int;
                        point[0] = middle_x;
                        point[1] = middle_y;
                        return point;
                    }
                    y_map = y_map - split_k;
                } else {
                    LogUtils.i(TAG, "error, beyond");
                    return null;
                }
            }
        }
        //切割线的斜率绝对值大于1，或者是竖直线
        else if ((Math.abs(split_k) > 1)) {
            // When start and end are the same cell, both differences are 0 and board_k is NaN.
            // Math.round(NaN) returns 0, which fails the column test, so the search returns null.
            board_k = (end_x - start_x) * 1.0 / (end_y - start_y);
            x_double = middle_x;
            double x_map = x_double;
            int y_map = middle_y;
            for (int j = y_map; j < Math.max(start_y, end_y); j++) {

                int x_int = (int) Math.round(x_map);
                if (x_int < width && x_int > 0) {

                    int value = matrix[j * width + x_int];
                    if (value >= 60) value = value - 50;
                    if (value == room_value) {
                        LogUtils.i(TAG, "find the middle value");
                        middle_x = x_int;
                        middle_y = j;
                        point[0] = middle_x;
                        point[1] = middle_y;
                        return point;
                    }
                    x_map = x_map + board_k;
                } else {
                    LogUtils.i(TAG, "error, beyond");
                    break;
                }
            }

            x_map = x_double;
            for (int j = y_map; j >= Math.min(start_y, end_y); j--) {
                int x_int = (int) Math.round(x_map);
                if (x_int < width && x_int > 0) {

                    int value = matrix[j * width + x_int];
                    if (value >= 60) value = value - 50;
                    if (value == room_value) {
                        LogUtils.i(TAG, "find the middle value");
                        middle_x = x_int;
                        middle_y = j;
                        point[0] = middle_x;
                        point[1] = middle_y;
                        return point;
                    }
                    x_map = x_map - board_k;
                } else {
                    LogUtils.i(TAG, "error, beyond");
                    return null;
                }
            }
        }
        return null;

    }

    /**
     * Two stages: drawLineFindRoom finds a cell of the room on the line, then findLinePoint walks
     * from that cell to the room's borders in both directions. Returns false when no room cell
     * lies on the line or either walk fails.
     */
    private boolean findContourLine(byte matrix[], int width, int length, int room_value, int start_x, int
            start_y, int end_x, int end_y) {
        int[] point = drawLineFindRoom(matrix, width, length, start_x, start_y, end_x, end_y, room_value);
        if (point != null) {
            LogUtils.i(TAG, "find the room");
            return findLinePoint(matrix, width, length, start_x, start_y, end_x, end_y, room_value, point);
        } else {
            LogUtils.i(TAG, "error, can not find the room");
            return false;
        }
    }

    /**
     * Lays out one step. Each case sets the map's clean mode, the title, the tips, the step image,
     * which action rows show and the state of the next button. Every call stores the mode and
     * switches map parsing back on; an unknown value changes nothing else.
     */
    private void setModeView(int type) {
        LogUtils.i(TAG, "setModeView: mode=" + type + " ,mType= " + mType);
        mCurrentMode = type;
        isParseMap = true;
        switch (type) {
            case 20:
                // Map naming. mMapName must be non-null here, since its length places the cursor.
                mRobotMapApi.setCurrentCleanMode(20, false);
                mTitleNameText.setText(mContext.getString(R.string.clean_plan_new_map));
                mNameEditLayout.setVisibility(View.VISIBLE);
                mDeleteImage.setVisibility(View.GONE);
                mDrawImage.setVisibility(View.GONE);
                mSplitLayout.setVisibility(View.GONE);
                mMergeLayout.setVisibility(View.GONE);
                mWallLayout.setVisibility(View.GONE);
                mMergeButtonLayout.setVisibility(View.GONE);
                mSplitButtonLayout.setVisibility(View.GONE);
                mCancelButtonLayout.setVisibility(View.GONE);
                mEditRoomText.setVisibility(View.GONE);
                mEditRoomJoinLayout.setVisibility(View.GONE);
                mEditRoomDivideLayout.setVisibility(View.GONE);
                mAddImage.setVisibility(View.GONE);
                mDeleteDivoderImage.setVisibility(View.GONE);
                mSaveImage.setVisibility(View.GONE);
                mBackImage.setImageResource(R.drawable.ic_back_blue);
                mNextText.setText(mContext.getString(R.string.next));
                mNextText.setEnabled(true);
                mTipTitleText.setText(mContext.getString(R.string.clean_plan_edit_map_name));
                mTipSummeryText.setText("");
                mTipSecondText.setText(mContext.getString(R.string.clean_plan_map_name_tip2));
                mStepImage.setImageResource(R.drawable.create_map_step_1);
                mButtonLayout.setVisibility(View.GONE);
                mNameEdit.setText(mMapName);
                mNameEdit.setHint(mContext.getString(R.string.clean_plan_map_name_tip2));
                if (mMapName.length() <= 10) {
                    mNameEdit.setSelection(mMapName.length());
                }
                mNameEdit.setEnabled(true);
                mRobotMapApi.resetDividerLine();
                mSaveImage.setVisibility(View.GONE);
                mBottomLayout.setVisibility(View.GONE);
                break;
            // Room overview: shows the button row whose yes leads to mode 25 and whose other
            // choice leads to mode 22. It clears dividers and selection, collapses the sheet and
            // hides the guide tips.
            case 21:
                mRobotMapApi.setCurrentCleanMode(21, false);
                mTitleNameText.setText(mContext.getString(R.string.clean_plan_edit_rooms_title_my_flat));
                mNameEditLayout.setVisibility(View.GONE);
                mDeleteImage.setVisibility(View.GONE);
                mDrawImage.setVisibility(View.GONE);
                mSplitLayout.setVisibility(View.GONE);
                mMergeLayout.setVisibility(View.GONE);
                mWallLayout.setVisibility(View.GONE);
                mMergeButtonLayout.setVisibility(View.GONE);
                mSplitButtonLayout.setVisibility(View.GONE);
                mCancelButtonLayout.setVisibility(View.GONE);
                mEditRoomText.setVisibility(View.GONE);
                mEditRoomJoinLayout.setVisibility(View.GONE);
                mEditRoomDivideLayout.setVisibility(View.GONE);
                mBackImage.setImageResource(R.drawable.ic_back_blue);
                mNextText.setText("");
                mNextText.setEnabled(false);
                mTipTitleText.setTextSize(getResources().getDimension(R.dimen.plan_text_size_8));
                // getSpannerString puts the map name in italics after the question text.
                SpannableString spanRoom = getSpannerString(getString(R.string.clean_plan_edit_map_name_room));
                mTipTitleText.setText(spanRoom);
                mTipSummeryText.setText(mContext.getString(R.string.clean_plan_edit_map_name_room_tip));
                mTipSecondText.setText("");
                mStepImage.setImageResource(R.drawable.create_map_step_2);
                mButtonLayout.setVisibility(View.VISIBLE);
                mSaveImage.setVisibility(View.GONE);
                mAddImage.setVisibility(View.GONE);
                mDeleteDivoderImage.setVisibility(View.GONE);
                mRobotMapApi.resetDividerLine();
                mRobotMapApi.resetSelectRoom();
                mBottomLayout.setVisibility(View.GONE);
                // If the sheet was open, collapsing it fires the callback that hides the keyboard
                // and restores the back icon.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                Log.i(TAG, "setModeView: CLEAN_MODE_MAP_EDIT--->>mRoomId:" + mRoomId);
                // Restores the label of the last named room to its stored name, replacing any
                // prompt or typed text on the map.
                mRobotMapApi.setRoomText(getRoomName(mRoomId));
                mRoomListAdapter.setSelect(-1);
                resetGuideTipLayout();
                break;
            case 22:
                mRobotMapApi.setCurrentCleanMode(22, false);
                mTitleNameText.setText(mContext.getString(R.string.edit));
                mNameEditLayout.setVisibility(View.GONE);
                mDeleteImage.setVisibility(View.GONE);
                mDrawImage.setVisibility(View.GONE);
                mSplitLayout.setVisibility(View.GONE);
                mMergeLayout.setVisibility(View.GONE);
                mWallLayout.setVisibility(View.GONE);
                mMergeButtonLayout.setVisibility(View.GONE);
                mSplitButtonLayout.setVisibility(View.GONE);
                mCancelButtonLayout.setVisibility(View.GONE);
                mEditRoomText.setVisibility(View.GONE);
                mEditRoomJoinLayout.setVisibility(View.VISIBLE);
                mEditRoomDivideLayout.setVisibility(View.VISIBLE);
                mButtonLayout.setVisibility(View.GONE);
                mBackImage.setImageResource(R.drawable.ic_back_blue);
                mNextText.setText(mContext.getString(R.string.clean_plan_finish));
                mNextText.setEnabled(true);
                mTipTitleText.setText("");
                mTipSummeryText.setText(mContext.getString(R.string.clean_plan_edit_rooms_tip_join_or_divide));
                mTipSecondText.setText("");
                mStepImage.setVisibility(View.GONE);
                mAddImage.setVisibility(View.GONE);
                mDeleteDivoderImage.setVisibility(View.GONE);
                mSaveImage.setVisibility(View.GONE);
                mRobotMapApi.resetSelectRoom();
                break;
            // Merging needs at least two rooms. With fewer, a toast is shown and the mode is set
            // to 21 without changing the layout.
            case 23:
                if (getRoomListSize() < 2) {
                    RobotToast.getInstance().show(getString(R.string.clean_plan_merge_just_one_room));
                    mCurrentMode = 21;
                    return;
                }

                mRobotMapApi.setCurrentCleanMode(23, false);
                mTitleNameText.setText(mContext.getString(R.string.clean_plan_edit_rooms_join));
                mNameEditLayout.setVisibility(View.GONE);
                mDeleteImage.setVisibility(View.GONE);
                mDrawImage.setVisibility(View.GONE);
                mSplitLayout.setVisibility(View.GONE);
                mMergeLayout.setVisibility(View.GONE);
                mWallLayout.setVisibility(View.GONE);
                mMergeButtonLayout.setVisibility(View.GONE);
                mSplitButtonLayout.setVisibility(View.GONE);
                mCancelButtonLayout.setVisibility(View.GONE);
                mEditRoomText.setVisibility(View.GONE);
                mEditRoomJoinLayout.setVisibility(View.GONE);
                mEditRoomDivideLayout.setVisibility(View.GONE);
                mBackImage.setImageResource(R.drawable.ic_back_blue);
                mNextText.setText("");
                mNextText.setEnabled(false);
                mTipTitleText.setText("");
                Drawable mergeDrawable1 = mContext.getResources().getDrawable(R.drawable.home_merge);
                getSpannableString(mContext.getString(R.string.clean_plan_tip_merge), mergeDrawable1);
                mTipSummeryText.setText(mContext.getString(R.string.clean_plan_join_room_tip));
                mTipSecondText.setText("");
                mStepImage.setImageResource(R.drawable.create_map_step_2);
                mAddImage.setVisibility(View.GONE);
                mDeleteDivoderImage.setVisibility(View.GONE);
                mSaveImage.setVisibility(View.GONE);
                break;
            // Split step. Line drawing starts only after a room is then selected, through the
            // selection callback.
            case 24:
                mRobotMapApi.setCurrentCleanMode(24, true);
                mTitleNameText.setText(mContext.getString(R.string.clean_plan_edit_rooms_divide));
                mNameEditLayout.setVisibility(View.GONE);
                mDeleteImage.setVisibility(View.GONE);
                mDrawImage.setVisibility(View.GONE);
                mSplitLayout.setVisibility(View.GONE);
                mMergeLayout.setVisibility(View.GONE);
                mWallLayout.setVisibility(View.GONE);
                mMergeButtonLayout.setVisibility(View.GONE);
                mSplitButtonLayout.setVisibility(View.GONE);
                mCancelButtonLayout.setVisibility(View.GONE);
                mEditRoomText.setVisibility(View.GONE);
                mEditRoomJoinLayout.setVisibility(View.GONE);
                mEditRoomDivideLayout.setVisibility(View.GONE);
                mBackImage.setImageResource(R.drawable.ic_back_blue);
                mNextText.setText("");
                mNextText.setEnabled(false);
                mTipTitleText.setText("");
                mTipSummeryText.setText(mContext.getString(R.string.clean_plan_tip_divide));
                mTipSecondText.setText("");
                mStepImage.setImageResource(R.drawable.create_map_step_2);
                mButtonLayout.setVisibility(View.GONE);
                mSaveImage.setVisibility(View.GONE);
                mAddImage.setVisibility(View.GONE);
                mDeleteDivoderImage.setVisibility(View.GONE);
                break;
            // Room naming overview: the button reads skip, selection and dividers are reset, and
            // checkRoomName writes the named count into the title and may turn the button into
            // finish.
            case 25:
                mRobotMapApi.setCurrentCleanMode(25, true);
                mTitleNameText.setText(mMapName);
                mNameEditLayout.setVisibility(View.GONE);
                mDeleteImage.setVisibility(View.GONE);
                mDrawImage.setVisibility(View.GONE);
                mSplitLayout.setVisibility(View.GONE);
                mMergeLayout.setVisibility(View.GONE);
                mWallLayout.setVisibility(View.GONE);
                mMergeButtonLayout.setVisibility(View.GONE);
                mSplitButtonLayout.setVisibility(View.GONE);
                mCancelButtonLayout.setVisibility(View.GONE);
                mEditRoomText.setVisibility(View.GONE);
                mEditRoomJoinLayout.setVisibility(View.GONE);
                mEditRoomDivideLayout.setVisibility(View.GONE);
                mBackImage.setImageResource(R.drawable.ic_back_blue);
                mNextText.setText(getString(R.string.skip));
                mNextText.setEnabled(true);
                mTipTitleText.setTextSize(getResources().getDimension(R.dimen.plan_text_size));
                mTipSummeryText.setText("");
                mButtonLayout.setVisibility(View.GONE);
                mSaveImage.setVisibility(View.GONE);
                mAddImage.setVisibility(View.GONE);
                mDeleteDivoderImage.setVisibility(View.GONE);
                mRobotMapApi.resetSelectRoom();
                mRobotMapApi.resetDividerLine();
                checkRoomName();
                break;
            // Plan naming: the keyboard opens after a 500 ms delay, the map is hidden and the save
            // icon shown. mPlanName must be non-null for the cursor check.
            case 26:
                showSoftInput();
                mRobotMapApi.setCurrentCleanMode(26, false);
                mTitleNameText.setText(mContext.getString(R.string.clean_plan_new_plan));
                mNameEditLayout.setVisibility(View.VISIBLE);
                mDeleteImage.setVisibility(View.GONE);
                mDrawImage.setVisibility(View.GONE);
                mSplitLayout.setVisibility(View.GONE);
                mMergeLayout.setVisibility(View.GONE);
                mWallLayout.setVisibility(View.GONE);
                mMergeButtonLayout.setVisibility(View.GONE);
                mSplitButtonLayout.setVisibility(View.GONE);
                mCancelButtonLayout.setVisibility(View.GONE);
                mBackImage.setImageResource(R.drawable.ic_back_blue);
                mNextText.setText("");
                mNextText.setEnabled(false);
                mTipTitleText.setText(mContext.getString(R.string.clean_plan_add_plan_name_tip));
                mTipSummeryText.setText("");
                mTipSecondText.setText("");
                mStepImage.setImageResource(R.drawable.create_map_step_1);
                mNameEdit.setText(mPlanName);
                mNameEdit.setHint(mContext.getString(R.string.clean_plan_name_new_plan_tip2));
                if (mPlanName.length() <= 10) {
                    mNameEdit.setSelection(mPlanName.length());
                }
                mNameEdit.setEnabled(true);
                mPlanMapLayout.setVisibility(View.GONE);
                mSaveImage.setVisibility(View.VISIBLE);
                break;
            // Plan room selection: the map is shown again and RobotMapApi.updateCleanPlan runs.
            // Next moves to 28 only when isCheckOne finds a selected room.
            case 27:
                mPlanMapLayout.setVisibility(View.VISIBLE);

                mRobotMapApi.setCurrentCleanMode(27, false);
                mRobotMapApi.updateCleanPlan();
                mTitleNameText.setText(mPlanName);
                mNameEditLayout.setVisibility(View.GONE);
                mDeleteImage.setVisibility(View.GONE);
                mDrawImage.setVisibility(View.GONE);
                mSplitLayout.setVisibility(View.GONE);
                mMergeLayout.setVisibility(View.GONE);
                mWallLayout.setVisibility(View.GONE);
                mMergeButtonLayout.setVisibility(View.GONE);
                mSplitButtonLayout.setVisibility(View.GONE);
                mCancelButtonLayout.setVisibility(View.GONE);
                mBackImage.setImageResource(R.drawable.ic_back_blue);
                mNextText.setText(mContext.getString(R.string.next));
                mNextText.setEnabled(true);
                mTipTitleText.setText(mContext.getString(R.string.clean_plan_add_plan_select));
                mTipTitleText.setTextSize(mContext.getResources().getDimension(R.dimen.plan_text_size));
                mTipSummeryText.setText("");
                mTipSecondText.setText("");
                mStepImage.setImageResource(R.drawable.create_map_step_2);
                mSaveImage.setVisibility(View.GONE);
                mBottomLayout.setVisibility(View.GONE);
                break;
            // Wall step: the add-wall row is shown, and next moves on to plan naming (26).
            case 28:
                mPlanMapLayout.setVisibility(View.VISIBLE);
                mRobotMapApi.setCurrentCleanMode(28, true);
                mTitleNameText.setText(mPlanName);
                mNameEditLayout.setVisibility(View.GONE);
                mDeleteImage.setVisibility(View.GONE);
                mDrawImage.setVisibility(View.GONE);
                mSplitLayout.setVisibility(View.GONE);
                mMergeLayout.setVisibility(View.GONE);
                mWallLayout.setVisibility(View.VISIBLE);
                mMergeButtonLayout.setVisibility(View.GONE);
                mSplitButtonLayout.setVisibility(View.GONE);
                mCancelButtonLayout.setVisibility(View.GONE);
                mBackImage.setImageResource(R.drawable.ic_back_blue);
                mNextText.setText(mContext.getString(R.string.next));
                mNextText.setEnabled(true);
                mTipTitleText.setText(mContext.getString(R.string.clean_plan_add_plan_wall));
                mTipSummeryText.setText(mContext.getString(R.string.clean_plan_add_plan_wall_tip));
                mTipSecondText.setText("");
                mStepImage.setImageResource(R.drawable.create_map_step_3);
                mSaveImage.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 更新底层数据到地图中
     */
    private void updateGlobalDataMapView() {
        // Repeats initMap's hand-over of the plan id and new-plan flag, but only when cached map
        // bytes were passed in.
        if (mGlobalData != null && mGlobalData.length > 0) {
            LogUtils.i(TAG, "updateGlobalMap cacheGlobal : " + mGlobalData.length + " , " + mIsClearArea + " ,mPlanId " + mPlanId);
            mRobotMapApi.setCurrentCleanPlanId(mPlanId);
            if (mIsClearArea) {
                mRobotMapApi.add_new_plan = true;
            } else {
                mRobotMapApi.add_new_plan = false;
            }
        }
    }

    /**
     * 房间列表
     *
     * @param rect
     * @param roomId
     * @param rate
     */
    private void showRoomPopupWindow(int[] rect, final byte roomId, int rate) {
        // Shows the room label list as a popup at the room's position. rect is relative to the map
        // layout and is shifted by the layout's on-screen location. The custom entry closes the
        // popup and opens showCustomRoomDialog, while a list pick sets the map label and the
        // stored name.
        LogUtils.i(TAG, "showRoomPopupWindow rect : " + Arrays.toString(rect));
        final String[] strings = mContext.getResources().getStringArray(R.array.room_name);
        final List<String> roomNames = new ArrayList<>();
        for (String string : strings) {
            roomNames.add(string);
        }
        View layout = View.inflate(this, R.layout.layout_room_list, null);
        TextView custom = (TextView) layout.findViewById(R.id.clean_plan_custom_text);
        ListView listView = (ListView) layout.findViewById(R.id.clean_plan_room_list);
        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                showCustomRoomDialog(roomId);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }

                mRobotMapApi.setRoomText(roomNames.get(position));
                setRoomName(roomNames.get(position), roomId);
            }
        });
        mPopupWindow = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        int[] location = new int[2];
        mPlanMapLayout.getLocationOnScreen(location);
        // With rate 1 the popup moves up by five room row heights; this writes into the caller's
        // rect array.
        if (rate == 1) {
            rect[1] -= getResources().getDimensionPixelSize(R.dimen.room_item_height) * 5;
        }
        mPopupWindow.showAtLocation(mRobotMapApi.getGlobalView(), Gravity.NO_GRAVITY,
                location[0] + rect[0], location[1] + rect[1]);
    }

    /**
     * 自定义房间名
     */
    private void showCustomRoomDialog(final byte roomId) {
        // Empty text keeps the dialog open with no message. Text over 32 bytes in the platform's
        // default charset keeps it open with a toast. Example: under UTF-8, eleven three-byte
        // characters make 33 bytes and are refused.
        final CustomRoomDialog customRoomDialog = new CustomRoomDialog(this).builder();
        customRoomDialog.setButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = customRoomDialog.getEditText();
                if (TextUtils.isEmpty(text)) {
                    return;
                }

                byte[] bytes = text.getBytes();
                if (bytes.length > 32) {
                    RobotToast.getInstance().show(mContext.getString(R.string.name_length_limit));
                    return;
                }
                customRoomDialog.dismiss();
                mRobotMapApi.setRoomText(text);
                setRoomName(text, roomId);
            }
        });
        customRoomDialog.show();
    }

    /**
     * 引导教程
     *
     * @param x
     * @param y
     * @param style
     */
    private void showGuideTipPopupWindow(int x, int y, int style) {
        // Two-step guide popup placed relative to the map layout, with x divided by 4 and moved
        // left by plan_text_size and the absolute value of y halved. Style 0 shows the tap hint,
        // and its OK reopens the popup as style 1, four plan row heights higher, with the swipe
        // and rotate hints. Style 1's OK shows the delete tip and saves guideType 1 under
        // appConfigue.
        LogUtils.i(TAG, "showGuideTipPopupWindow rect : ");

        View layout = View.inflate(this, R.layout.dialog_clean_plan_guide_tip, null);
        TextView okText = (TextView) layout.findViewById(R.id.clean_paln_tv_add_tip_ok);
        LinearLayout handTapLayout = (LinearLayout) layout.findViewById(R.id.clean_plan_hand_tap_layout);
        LinearLayout handSwipeLayout = (LinearLayout) layout.findViewById(R.id.clean_plan_hand_swipe_layout);
        LinearLayout handRotateLayout = (LinearLayout) layout.findViewById(R.id.clean_plan_hand_rorate_layout);
        if (style == 1) {
            handTapLayout.setVisibility(View.GONE);
            handSwipeLayout.setVisibility(View.VISIBLE);
            handRotateLayout.setVisibility(View.VISIBLE);
        }
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                if (style == 1) {

                    mDeleteTipLayout.setVisibility(View.VISIBLE);
                    SharedPreferenceUtil.saveToCache(ActivityCleanPlan.this, "appConfigue", "guideType", 1);

                } else {
                    showGuideTipPopupWindow(x, y - getResources().getDimensionPixelOffset(R.dimen.home_clean_plan_hegiht) * 4, 1);
                }
            }
        });

        // Any popup still held is dismissed first. The field is shared with the room popup, so
        // only one popup is tracked at a time.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }

        mPopupWindow = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
        // Not focusable and not closed by outside touches, so only its OK button closes it.
        mPopupWindow.setFocusable(false);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(false);
        int[] location = new int[2];
        mPlanMapLayout.getLocationOnScreen(location);
        Log.i(TAG, "showGuideTipPopupWindow: " + Arrays.toString(location));
        Log.i(TAG, "showGuideTipPopupWindow:---  x " + x + " , " + y);
        mPopupWindow.showAtLocation(mRobotMapApi.getGlobalView(), Gravity.NO_GRAVITY,
                location[0] + x / 4 - getResources().getDimensionPixelOffset(R.dimen.plan_text_size), location[1] + Math.abs(y) / 2);

    }

    /**
     * Dismisses whichever popup is held and hides all three inline guide tips; mode 21 calls it on
     * entry.
     */
    private void resetGuideTipLayout() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        mAddTipLayout.setVisibility(View.GONE);
        mDeleteTipLayout.setVisibility(View.GONE);
        mSaveTipLayout.setVisibility(View.GONE);
    }

    /**
     * 设置房间名称
     *
     * @param roomName
     * @param roomId
     */
    private void setRoomName(String roomName, byte roomId) {
        // Writes the name into every CleanRoom with this id, then recounts via checkRoomName so
        // the title and finish button follow. Returns quietly when no plan info or rooms are
        // loaded.
        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) return;
        List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();
        if (cleanRoomList == null || cleanRoomList.isEmpty()) return;
        for (CleanPlanInfo.CleanRoom cleanRoom : cleanRoomList) {
            if (cleanRoom.getRoomId() == roomId) {
                cleanRoom.setCleanName(roomName);
            }
        }
        checkRoomName();
    }

    /**
     * Sets each room's map label back to the name stored in the plan info, then recounts the named
     * rooms.
     */
    private void resetRoomName() {
        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) return;
        List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();
        if (cleanRoomList == null || cleanRoomList.isEmpty()) return;
        for (CleanPlanInfo.CleanRoom cleanRoom : cleanRoomList) {

            Log.i(TAG, "resetRoomName: getRoomName  : " + getRoomName(cleanRoom.getRoomId()) + " ,getRoomId " + cleanRoom.getRoomId());
            mRobotMapApi.resetRoomText(cleanRoom.getRoomId(), getRoomName(cleanRoom.getRoomId()));
        }
        checkRoomName();
    }

    /**
     * Returns the stored name of the first room with this id, or an empty string when plan info,
     * rooms or a match are missing. matchRoomName counts an empty name as unnamed.
     */
    private String getRoomName(byte roomId) {

        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) return "";
        List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();
        if (cleanRoomList == null || cleanRoomList.isEmpty()) return "";
        for (CleanPlanInfo.CleanRoom cleanRoom : cleanRoomList) {
            if (cleanRoom.getRoomId() == roomId) {
                return cleanRoom.getCleanName();
            }
        }
        return "";
    }

    /**
     * Last room id passed to setRoomSelect, whether it was selected or deselected. drawSplitLine's
     * border search, the typed-name handler and saveSplitRoom read it. It starts at 10.
     */
    int room_id = 10;

    /**
     * Sets the matching room's clean state to 1 or 0. When the map is in mode 23 or 24 it also
     * tracks the id in mRoomSelectList: appended on select, with repeats possible, and one
     * occurrence removed on deselect. When merge groups exist, linkSelect spreads the state to the
     * whole group.
     */
    private void setRoomSelect(byte roomId, boolean select) {
        this.room_id = (int) roomId;
        LogUtils.i(TAG, "setRoomSelect roomId : " + roomId + ", select : " + select);
        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) return;
        List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();
        if (cleanRoomList == null || cleanRoomList.isEmpty()) return;
        for (CleanPlanInfo.CleanRoom cleanRoom : cleanRoomList) {
            if (cleanRoom.getRoomId() == roomId) {
                byte state = (byte) (select ? 1 : 0);
                cleanRoom.setCleanState(state);
                if (mRobotMapApi.getCleanMode() == 23 || mRobotMapApi.getCleanMode() == 24) {
                    if (select) {
                        mRoomSelectList.add(roomId);
                    } else {
                        // indexOf returns an int, so remove takes the index overload and drops one
                        // occurrence rather than looking for a Byte.
                        int i = mRoomSelectList.indexOf(roomId);
                        if (i >= 0 && i < mRoomSelectList.size()) {
                            mRoomSelectList.remove(mRoomSelectList.indexOf(roomId));
                        }

                    }
                    if (mRoomList.size() > 0) {
                        linkSelect(state, roomId, cleanRoomList);
                    }
                }

            }
        }
        LogUtils.i(TAG, "setRoomSelect mRoomSelectList : " + mRoomSelectList);
    }

    /**
     * Clears the map selection, the selected id list, the merge groups and every room's clean
     * state. Any exception is logged and the rest is skipped.
     */
    private void resetRoomSelect() {
        try {
            mRobotMapApi.resetSelectRoom();
            mRoomSelectList.clear();
            mRoomList.clear();
            CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
            if (cleanPlanInfo == null) return;
            List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();
            if (cleanRoomList == null || cleanRoomList.isEmpty()) return;
            for (CleanPlanInfo.CleanRoom cleanRoom : cleanRoomList) {

                cleanRoom.setCleanState((byte) 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "resetRoomSelect: --->>>Exception " + e);
        }

    }

    /**
     * 联动选中(合并时)
     *
     * @param cleanRoomList
     */
    private void linkSelect(byte cleanState, byte roomId, List<CleanPlanInfo.CleanRoom> cleanRoomList) {

        // A room in a stored group passes its state to every room of every group that contains it.
        // Example: with groups [{2, 5}], selecting 5 sets both rooms 2 and 5 to 1.
        for (HashSet<Byte> roomIdSet : mRoomList) {
            if (roomIdSet.contains(roomId)) {
                LogUtils.i(TAG, "linkSelect -> " + roomIdSet);
                for (Byte id : roomIdSet) {
                    for (CleanPlanInfo.CleanRoom cleanRoom : cleanRoomList) {
                        if (cleanRoom.getRoomId() == id) {
                            cleanRoom.setCleanState(cleanState);
                        }
                    }
                }
            }
        }
    }

    /**
     * Forward navigation by mode: 20 → 21 after checkName; 21 or 22 → 25; 25 saves; 27 → 28 when a
     * room is selected; 28 → 26; 26 saves after checkName. Modes 23 and 24 apply the merge or the
     * split.
     */
    private void clickNextButton() {
        Log.i(TAG, "clickNextButton:---->>>> mCurrentMode: " + mCurrentMode);
        switch (mCurrentMode) {
            case 20:
                if (checkName()) {
                    setModeView(21);
                }
                mInputMethodManager.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
                break;
            case 24:

                saveSplitRoom();
                isParseMap = true;
                break;
            case 21:
            case 22:
                setModeView(25);
                break;
            case 25:
                saveCleanPlan();
                break;
            case 26:
                if (checkName()) {
                    mInputMethodManager.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
                    saveCleanPlan();
                }

                break;
            case 23:
                mergeRoom();
                isParseMap = true;
                break;
            case 27:
                if (isCheckOne()) {
                    setModeView(28);
                }
                break;
            case 28:
                setModeView(26);
                break;
            // Commits the pending name: the sheet closes, the map returns to mode 25 with the
            // selection cleared, and both the label and the stored name of mRoomId become
            // mRoomName.
            case CLEAN_MODE_ROOM_NAME //点击保存修改
            :
                mBottomLayout.setVisibility(View.GONE);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                mCurrentMode = 25;
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);
                mRobotMapApi.resetSelectRoom();
                mSaveImage.setVisibility(View.GONE);
                mNextText.setText(getString(R.string.clean_plan_finish));
                mNextText.setEnabled(true);

                mRobotMapApi.setRoomText(mRoomName);
                setRoomName(mRoomName, mRoomId);

                mInputMethodManager.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);

                break;
            default:
                break;
        }
    }

    /**
     * 添加墙体按钮
     */
    private void clickAddWallButton() {
        // addWallArea returns the wall count. A limit toast follows the call whenever that count
        // is 10 or more.
        LogUtils.i(TAG, "clickAddWallButton");
        int count = mRobotMapApi.addWallArea(true, 1);
        if (count >= 10) {
            RobotToast.getInstance().show(mContext.getString(R.string.home_wall_num_limited));
        }
    }

    /**
     * Waits 500 ms on the decor view, then focuses the name field and opens the keyboard with
     * SHOW_FORCED.
     */
    private void showSoftInput() {
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                mNameEdit.setFocusable(true);
                mNameEdit.requestFocus();
                mInputMethodManager.showSoftInput(mNameEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 500);
    }

    /**
     * Validates the text in mNameEdit and stores it as the plan name (TYPE_PLAN_EDIT) or the map
     * name. It must not be empty, must fit in 32 bytes, and must not match another plan's name
     * (different id) or another map's name (different head id). Fails with a toast, or quietly
     * when no plan info is loaded.
     */
    private boolean checkName() {
        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) return false;
        int mapHeadId = cleanPlanInfo.getMapHeadId();
        if (mType == TYPE_PLAN_EDIT) {
            mPlanName = mNameEdit.getText().toString();
            if (TextUtils.isEmpty(mPlanName)) {
                RobotToast.getInstance().show(mContext.getString(R.string.clean_plan_input_plan_name));
                return false;
            }
            byte[] bytes = mPlanName.getBytes();
            if (bytes.length > 32) {
                RobotToast.getInstance().show(mContext.getString(R.string.name_length_limit));
                return false;
            }
            List<CleanPlanInfo.RoomCleanPlan> roomCleanPlanList = cleanPlanInfo.getRoomCleanPlanList();
            if (roomCleanPlanList != null) {
                for (CleanPlanInfo.RoomCleanPlan roomCleanPlan : roomCleanPlanList) {
                    // The plan being edited may keep its own name, because entries with the same
                    // id are skipped.
                    if (mPlanId != roomCleanPlan.getRoomCleanPlanId() && TextUtils.equals(mPlanName, roomCleanPlan.getPlanName())) {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_plan_name_exists));
                        return false;
                    }
                }
            }
        } else {
            mMapName = mNameEdit.getText().toString();
            if (TextUtils.isEmpty(mMapName)) {
                RobotToast.getInstance().show(mContext.getString(R.string.clean_plan_input_map_name));
                return false;
            }
            byte[] bytes = mMapName.getBytes();
            if (bytes.length > 32) {
                RobotToast.getInstance().show(mContext.getString(R.string.name_length_limit));
                return false;
            }
            List<CleanPlanInfo.MapInfo> mapList = cleanPlanInfo.getMapList();
            if (mapList != null) {
                for (CleanPlanInfo.MapInfo map : mapList) {
                    if (mapHeadId != map.getMapHeadId() && TextUtils.equals(mMapName, map.getMapName())) {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_map_name_exists));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * True when at least one room has a clean state above 0; it gates the step from room selection
     * to walls.
     */
    private boolean isCheckOne() {
        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) return false;
        List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();
        int count = 0;
        for (int index = 0; index < cleanRoomList.size(); index++) {
            if (cleanRoomList.get(index).getCleanState() > 0) {
                count++;
            }
        }
        if (count == 0) {
            RobotToast.getInstance().show(mContext.getString(R.string.clean_plan_one_area));
            return false;
        }

        return true;
    }

    /**
     * Room count from the plan info, or 0 when the plan info or its list is missing; mode 23 needs
     * at least 2.
     */
    private int getRoomListSize() {
        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) return 0;
        List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();
        if (cleanRoomList == null) return 0;
        Log.e(TAG, "getRoomListSize: " + cleanRoomList.size());
        return cleanRoomList.size();
    }

    /**
     * Confirmation dialog whose OK sends the merge; cancel only closes it.
     */
    private void showSaveMergeRoomDialog() {
        new RobotDialog(this).builder()
                .setTitle(mContext.getString(R.string.note)).setMessage(mContext.getString(R.string.clean_plan_merge_save_message))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveMergeRoom();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    /**
     * Validates the name, packs every room and every wall of the current CleanPlanInfo, and hands
     * them to NativeCaller.UserSetPlanParams. It returns without sending in these cases: the name
     * is empty, the name is over 32 bytes, the name is already used by another plan or map, no
     * plan info is loaded, a room name is over 32 bytes, or no room is selected.
     */
    private void saveCleanPlan() {
        if (mType == TYPE_PLAN_EDIT) {
            mPlanName = mNameEdit.getText().toString();
            if (TextUtils.isEmpty(mPlanName)) {
                RobotToast.getInstance().show(mContext.getString(R.string.clean_plan_input_plan_name));
                return;
            }
            byte[] bytes = mPlanName.getBytes();
            if (bytes.length > 32) {
                RobotToast.getInstance().show(mContext.getString(R.string.name_length_limit));
                return;
            }
        } else {
            mMapName = mNameEdit.getText().toString();
            if (TextUtils.isEmpty(mMapName)) {
                RobotToast.getInstance().show(mContext.getString(R.string.clean_plan_input_map_name));
                return;
            }
            byte[] bytes = mMapName.getBytes();
            if (bytes.length > 32) {
                RobotToast.getInstance().show(mContext.getString(R.string.name_length_limit));
                return;
            }
        }
        mInputMethodManager.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) return;
        int mapHeadId = cleanPlanInfo.getMapHeadId();
        int roomCount = cleanPlanInfo.getCleanRoomNumber();
        List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();

        if (mType == TYPE_PLAN_EDIT) {
            List<CleanPlanInfo.RoomCleanPlan> roomCleanPlanList = cleanPlanInfo.getRoomCleanPlanList();
            if (roomCleanPlanList != null) {
                for (CleanPlanInfo.RoomCleanPlan roomCleanPlan : roomCleanPlanList) {
                    if (mPlanId != roomCleanPlan.getRoomCleanPlanId() && TextUtils.equals(mPlanName, roomCleanPlan.getPlanName())) {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_plan_name_exists));
                        return;
                    }
                }
            }
        } else {
            List<CleanPlanInfo.MapInfo> mapList = cleanPlanInfo.getMapList();
            if (mapList != null) {
                for (CleanPlanInfo.MapInfo map : mapList) {
                    if (mapHeadId != map.getMapHeadId() && TextUtils.equals(mMapName, map.getMapName())) {
                        RobotToast.getInstance().show(mContext.getString(R.string.home_map_name_exists));
                        return;
                    }
                }
            }
        }

        // Map editing always saves as plan 1 under the whole-cleaning name with every room
        // selected, overwriting mPlanId and mPlanName.
        if (mType == TYPE_MAP_EDIT) {
            mPlanId = 1;
            mPlanName = mContext.getString(R.string.home_whole_cleaning);
            for (int index = 0; index < cleanRoomList.size(); index++) {
                CleanPlanInfo.CleanRoom cleanRoom = cleanRoomList.get(index);
                cleanRoom.setCleanState((byte) 1);
            }
        }


        // Each room record is 35 bytes: the id, the name length, a 32-byte name field zero-padded
        // after the name, and the clean state. Example: room 3 named "Hall" becomes 3, 4, the four
        // name bytes, 28 zeros, then its state.
        byte[] roomBytes = new byte[cleanRoomList.size() * (1 + 1 + 32 + 1)];
        int selectCount = 0;

        for (int index = 0; index < cleanRoomList.size(); index++) {
            CleanPlanInfo.CleanRoom cleanRoom = cleanRoomList.get(index);
            byte roomId = cleanRoom.getRoomId();
            String cleanName = cleanRoom.getCleanName();
            byte cleanState = cleanRoom.getCleanState();
            byte[] name = cleanName.getBytes();
            if (name.length > 32) {
                RobotToast.getInstance().show(mContext.getString(R.string.name_length_limit));
                return;
            }

            int start_index = index * (1 + 1 + 32 + 1);
            roomBytes[start_index] = roomId;
            roomBytes[start_index + 1] = (byte) name.length;
            System.arraycopy(name, 0, roomBytes, start_index + 1 + 1, name.length);
            // The state sits at offset 34 within the record, whatever the name's length.
            roomBytes[start_index + 1 + 1 + 32] = cleanState;

            if (cleanState > 0) {
                selectCount++;
            }
        }

        if (selectCount == 0) {
            RobotToast.getInstance().show(mContext.getString(R.string.clean_plan_one_area));
            return;
        }


        // The buffer reserves 92 bytes per wall. Each record is the id, type and count, followed
        // by every point value, each converted by ByteUtils.getByteArray and packed back to back.
        List<AreaByteInfo> wallInfoList = mRobotMapApi.getAreaByteInfo();
        int wallCount = wallInfoList.size();
        LogUtils.e(TAG, "saveCleanPlan wallInfoList : " + wallInfoList);
        byte[] wallBytes = new byte[wallCount * 92];
        int wallByteIndex = 0;
        for (int index = 0; index < wallInfoList.size(); index++) {
            AreaByteInfo wallInfo = wallInfoList.get(index);
            byte[] id = ByteUtils.getByteArray(wallInfo.getId());
            System.arraycopy(id, 0, wallBytes, wallByteIndex, id.length);
            wallByteIndex += id.length;
            byte[] type = ByteUtils.getByteArray(wallInfo.getType());
            System.arraycopy(type, 0, wallBytes, wallByteIndex, type.length);
            wallByteIndex += type.length;
            byte[] count = ByteUtils.getByteArray(wallInfo.getCount());
            System.arraycopy(count, 0, wallBytes, wallByteIndex, count.length);
            wallByteIndex += count.length;
            float[] point = wallInfo.getPoint();
            for (int pointIndex = 0; pointIndex < point.length; pointIndex++) {
                byte[] wallPoint = ByteUtils.getByteArray(point[pointIndex]);
                System.arraycopy(wallPoint, 0, wallBytes, wallByteIndex, wallPoint.length);
                wallByteIndex += wallPoint.length;
            }
        }

        showTimeOutLoadingDialog();
        LogUtils.d(TAG, "TTTSave--->mapId=" + mapHeadId + ",mPlanId=" + mPlanId + ",mPlanName=" + mPlanName + ",mMapName=" + mMapName
                + ",roomCount=" + roomCount + ",roomData=" + roomBytes + ",wallCount=" + wallCount + ",wallData=" + wallBytes);
        // The count sent is getCleanRoomNumber from the plan info, while roomBytes holds one
        // record for each entry of the room list.
        NativeCaller.UserSetPlanParams(mapHeadId, mPlanId, mPlanName, mMapName, roomCount, roomBytes, wallCount, wallBytes);

    }

    /**
     * 合并房间
     */
    private void mergeRoom() {
        // Checks that the selected rooms form a joinable group using the adjacency from
        // getRoomLinkMap, then sends them through saveMergeRoom. It needs two distinct selected
        // rooms, and each selected room must list another selected room as a link. With more than
        // two, some id must appear in two link lists, and every such shared id must itself be
        // selected. Failures show a toast and return; exceptions are logged.
        try {
            CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
            if (cleanPlanInfo == null) return;
            List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();
            Log.i(TAG, "mergeRoom: list size = " + cleanRoomList.size() + " , " + cleanRoomList);
            Log.i(TAG, "mergeRoom: mRoomSelectList size = " + mRoomSelectList.size() + " , " + mRoomSelectList);
            if (cleanRoomList == null || mRoomSelectList == null) {
                return;
            }

            if (mRoomSelectList.size() > 0) {
                Log.i(TAG, "mergeRoom: mRoomSelectList: " + (mRoomSelectList));
                // Repeated ids are removed by passing them through a set, then sorted ascending,
                // which fixes the order in which saveMergeRoom sends them.
                Set<Byte> roomSet = new HashSet<Byte>();
                for (Byte roomId : mRoomSelectList) {
                    roomSet.add(roomId);
                }
                Log.i(TAG, "mergeRoom: roomSet: " + (roomSet));
                mRoomSelectList.clear();
                for (Byte roomId : roomSet) {
                    mRoomSelectList.add(roomId);
                }
                Collections.sort(mRoomSelectList);
                Log.e(TAG, "mergeRoom:  delete repeat mRoomSelectList: " + mRoomSelectList);
            }
            // The empty branch means only the else matters: it rejects a map with fewer than two
            // rooms or fewer than two distinct selections.
            if (cleanRoomList.size() >= 2 && mRoomSelectList.size() >= 2) {
            } else {
                RobotToast.getInstance().show(getString(R.string.clean_plan_merge_single));
                return;
            }
            List<Byte> repeat = new ArrayList<>();
            List<Byte> linkedIds = new ArrayList<>();
            boolean isSuccess = false;
            Map<Byte, List<Byte>> roomLinkMap = mRobotMapApi.getRoomLinkMap();
            Log.e(TAG, "mergeRoom: RoomLinkMap size = " + roomLinkMap.size() + " , " + roomLinkMap);
            // Example: selecting 2 and 4 with links 2:[3] and 4:[3] fails, because room 2's links
            // do not include 4 and the loop stops at the first failing room.
            for (Byte room1 : mRoomSelectList) {
                List<Byte> linkRoomList = roomLinkMap.get(room1);
                // repeat collects ids that show up in more than one selected room's link list.
                // Example: links 2:[3], 3:[2,4], 4:[3] with 2, 3 and 4 selected give linkedIds [3,
                // 2, 4, 3] and repeat [3].
                for (Byte linkedId : linkRoomList) {
                    if (linkedIds.contains(linkedId)) {
                        repeat.add(linkedId);
                    }
                    linkedIds.add(linkedId);
                }

                LogUtils.i(TAG, "mergeRoom room1 :  " + room1 + " ,, " + linkRoomList);
                for (Byte room2 : mRoomSelectList) {
                    // Byte.valueOf caches every byte value, so != on these boxed ids compares
                    // their values.
                    if (room1 != room2) {
                        LogUtils.i(TAG, "mergeRoom room2 : " + room2);
                        if (linkRoomList.contains(room2)) {
                            isSuccess = true;
                            break;
                        } else {
                            isSuccess = false;
                        }
                    } else {
                        continue;
                    }
                }
                if (!isSuccess) {
                    break;
                }
            }
            // Sorting here affects only the log; repeat was already collected in the loop.
            Collections.sort(linkedIds);
            Log.e(TAG, "mergeRoom: linkedIds size = " + linkedIds.size() + " , " + linkedIds);
            Log.e(TAG, "mergeRoom: repeat size = " + repeat.size() + " , " + repeat);
            if (isSuccess) {
                if (repeat.size() > 0) {
                    for (Byte roomId : repeat) {
                        if (!mRoomSelectList.contains(roomId)) {
                            isSuccess = false;
                            break;
                        }
                    }
                }
                // Two selected rooms need only a direct link; larger groups also need at least one
                // shared neighbour.
                if (mRoomSelectList.size() > 2) {
                    if (repeat.size() == 0) {
                        isSuccess = false;
                    }
                }
            }

            if (!isSuccess) {
                RobotToast.getInstance().show(getString(R.string.clean_plan_merge_error));
                return;
            }
            LogUtils.i(TAG, "mergeRoom mRoomList : " + mRoomList.size() + ", " + mRoomList);
            mClickMergeButton = true;
            saveMergeRoom();
        } catch (Exception e) {
            Log.e(TAG, "mergeRoom: " + e.getMessage());

        }

    }

    /**
     * 保存合并的房间
     */
    private void saveMergeRoom() {
        // Sends one merge group: byte 0 is the group count 1, byte 1 the number of rooms, then the
        // ids in mRoomSelectList order. Example: selected [2, 5] gives {1, 2, 2, 5}.
        // mClickMergeSave marks the pending merge for NetMessage's cleanup, and exceptions are
        // logged.
        LogUtils.i(TAG, "saveMergeRoom");
        try {
            mClickMergeSave = true;

            int mapHeadId = mRobotMapApi.getMapHeadId();
            int select_count = mRoomSelectList.size();
            byte[] roomData = new byte[select_count + 2];
            roomData[0] = 1;
            roomData[1] = (byte) (select_count);
            for (int index = 0; index < select_count; index++) {
                roomData[index + 2] = mRoomSelectList.get(index).byteValue();
            }

            LogUtils.i(TAG, "saveMergeRoom roomData : " + Arrays.toString(roomData));
            showTimeOutLoadingDialog(20000);
            NativeCaller.DeviceArrageRoom(mapHeadId, 0, roomData.length, roomData);
            // Returns to the edit menu right after sending, without waiting for the reply.
            setModeView(22);
        } catch (Exception e) {
            Log.e(TAG, "saveMergeRoom: Exception: --->>" + e.getMessage());

        }


    }

    /**
     * 合并选中的房间并保存
     */
    private void mergeRoom2() {
        // Checks a merge using each CleanRoom's own link list: every room with a clean state above
        // 0 must be linked to another selected room. The linked ids are folded into mRoomList,
        // joined to any group that shares an id or added as a new group. Groups that are exactly
        // equal are reduced to one, and saveMergeRoom then sends mRoomSelectList.
        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) return;
        List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();

        List<CleanPlanInfo.CleanRoom> selectList = new ArrayList<>();
        for (int index = 0; index < cleanRoomList.size(); index++) {
            CleanPlanInfo.CleanRoom cleanRoom = cleanRoomList.get(index);
            if (cleanRoom.getCleanState() > 0) {
                selectList.add(cleanRoom);
            }
        }

        // Needs two selected rooms in the plan info and a non-empty mRoomSelectList.
        if (selectList.size() < 2 || mRoomSelectList.size() == 0) {
            RobotToast.getInstance().show(getString(R.string.clean_plan_merge_single));
            return;
        }

        int index = mRoomSelectList.size() - 1;
        byte roomId_end = mRoomSelectList.get(index);
        LogUtils.i(TAG, "mergeRoom Select end roomId : " + roomId_end);

        // Collects both ends of every link between two selected rooms. Example: selected 2, 3 and
        // 7, with 2 linked to 3 only, gives {2, 3}, so room 7 fails the next check.
        HashSet<Byte> linkSet = new HashSet<>();
        for (CleanPlanInfo.CleanRoom room1 : selectList) {
            List<Byte> linkList = room1.getLinkRoomList();
            LogUtils.i(TAG, "mergeRoom room1 : " + room1.getRoomId() + ", linkList : " + linkList);
            for (CleanPlanInfo.CleanRoom room2 : selectList) {
                if (room1.getRoomId() == room2.getRoomId()) continue;

                for (Byte linkRoomId : linkList) {
                    if (linkRoomId == room2.getRoomId()) {
                        linkSet.add(room1.getRoomId());
                        linkSet.add(linkRoomId);

                    }
                }
            }
        }
        LogUtils.i(TAG, "mergeRoom linkSet : " + linkSet);
        boolean isInSet = true;
        for (CleanPlanInfo.CleanRoom room1 : selectList) {
            if (linkSet.contains(room1.getRoomId())) continue;

            isInSet = false;
            break;
        }
        if (!isInSet) {
            RobotToast.getInstance().show(getString(R.string.clean_plan_merge_error));
            return;
        }

        // linkSet is added to each group that shares any id with it. Repeating addAll for the same
        // group has no further effect.
        boolean isContain = false;
        for (HashSet<Byte> set : mRoomList) {
            for (Byte roomId : linkSet) {
                if (set.contains(roomId)) {

                    set.addAll(linkSet);
                    isContain = true;
                }
            }

        }
        if (!isContain) {
            mRoomList.add(linkSet);
        }


        // When two groups are equal the later one is removed. The inner loop stops after a removal
        // and the outer loop moves on.
        int removeIndex = 0;
        for (int i = 0; i < mRoomList.size(); i++) {

            for (int j = i + 1; j < mRoomList.size(); j++) {

                HashSet<Byte> group1 = mRoomList.get(i);
                HashSet<Byte> group2 = mRoomList.get(j);
                if (group1.equals(group2)) {
                    LogUtils.w(TAG, "mRoomList remove : " + group2);
                    removeIndex = j;
                    mRoomList.remove(removeIndex);
                    break;
                }


            }
        }

        LogUtils.i(TAG, "mergeRoom mRoomList : " + mRoomList.size() + ", " + mRoomList);
        mClickMergeButton = true;

        saveMergeRoom();
    }

    /**
     * Turns the doors in getDeleteDoorIdList into room groups. Each door's group is every room id
     * in getDoorList whose value equals that door, and groups sharing a room are joined by
     * mergeRoomData. When no door is listed, it only shows a tip.
     */
    private void saveMergeRoom11() {
        LogUtils.i(TAG, "saveMergeRoom");
        mClickMergeSave = true;
        List<Integer> deleteDoorIdList = mRobotMapApi.getDeleteDoorIdList();
        if (deleteDoorIdList == null || deleteDoorIdList.size() < 1) {
            RobotToast.getInstance().show(getString(R.string.clean_plan_tip_divide_infomation));
            return;
        }
        Log.i(TAG, "saveMergeRoom: -->>" + deleteDoorIdList.toString());
        List<CleanRoomChain.ChainPoint> doorPoints = mRobotMapApi.getDoorList();
        List<Integer> doorValueList = new ArrayList<>();

        List<List<Integer>> map = new ArrayList<>();
        for (int i = 0; i < deleteDoorIdList.size(); i++) {
            int door = deleteDoorIdList.get(i);
            List<Integer> roomIds = new ArrayList<>();
            for (int k = 0; k < doorPoints.size(); k++) {
                if (door == doorPoints.get(k).getValue()) {
                    roomIds.add(doorPoints.get(k).getmRoomId());
                }
            }
            map.add(roomIds);
        }
        List<List<Integer>> newList = mergeRoomData(map);
        Log.e(TAG, "saveMergeRoom:   newList = " + newList.size() + " , " + newList);
        int rooms = newList.size();
        int mapHeadId = mRobotMapApi.getMapHeadId();
        // One byte for the group count plus, for each group, one size byte and one byte per id.
        // Example: groups [2, 3] and [5, 6, 7] need 1 + 3 + 4 = 8 bytes: {2, 2, 2, 3, 3, 5, 6, 7}.
        int length = 1;
        for (int i = 0; i < rooms; i++) {
            length += newList.get(i).size();
            length ++;
        }
        Log.i(TAG, "saveMergeRoom: length== " + length);
        byte[] roomData = new byte[length];
        roomData[0] = (byte) rooms;
        int index = 0;
        for (int j = 0; j < rooms; j++) {
            List<Integer> list = newList.get(j);
            int size = list.size();
            index += 1;
            roomData[index] = (byte) size;

            for (int i = 0; i < size; i++) {
                index += 1;
                int val = list.get(i);
                LogUtils.i(TAG, "saveMergeRoom  index : " + index + " ,id " + val);
                roomData[index] = (byte) val;
            }
        }

        LogUtils.i(TAG, "saveMergeRoom roomData : " + Arrays.toString(roomData));
        showTimeOutLoadingDialog(20000);
        NativeCaller.DeviceArrageRoom(mapHeadId, 0, roomData.length, roomData);
    }

    /**
     * Joins lists that share a value. For list i, index ends up at the first later list holding
     * the last of its values that matches anything. The union of the two replaces both and goes to
     * the front. The given list is changed and returned. Example: [[1,2],[3],[2,4]] becomes
     * [[1,2,4],[3]].
     */
    public List<List<Integer>> mergeRoomData(List<List<Integer>> map) {
        Log.e("songdebug", "saveMergeRoom:   map = " + map.size() + " , " + map);
        for (int i = 0; i < map.size(); i++) {
            List<Integer> list = map.get(i);
            int index = -1;
            for (int j = 0; j < list.size(); j++) {

                int val = list.get(j);
                for (int k = i + 1; k < map.size(); k++) {
                    if (hasVal(val, map.get(k))) {
                        Log.i("songdebug", "saveMergeRoom:    k: " + k + ", i = " + i);
                        index = k;
                        break;
                    }
                }
            }
            if (index >= 0) {
                List<Integer> newList = union(list, map.get(index));
                Log.i("songdebug", "saveMergeRoom:    index: " + index + ", i = " + i + " , newList: " + newList);
                map.remove(index);
                map.remove(list);
                map.add(0, newList);
            }
        }
        Log.e("songdebug", "saveMergeRoom: new  map = " + map.size() + " , " + map);

        return map;
    }

    /**
     * Returns a new list: all of list, then the values of other not already in list, in other's
     * order. Neither argument is changed. Example: [1,2] and [2,5] give [1,2,5].
     */
    public List<Integer> union(List<Integer> list, List<Integer> other) {
        List<Integer> result = new ArrayList<>(list);
        for (int i = 0; i < other.size(); i++) {
            if (!hasVal(other.get(i), list)) {
                result.add(other.get(i));
            }
        }
        return result;
    }

    /**
     * Linear search. The boxed element is unboxed for ==, so equal Integers match even outside the
     * Integer cache.
     */
    public boolean hasVal(int value, List<Integer> list) {
        for (int i = 0; i < list.size(); i++) {
            if (value == list.get(i)) {
                return true;
            }
        }
        return false;
    }

    private void saveMergeRoom1() {
        // Marks a merge as pending and builds the same one-group payload as saveMergeRoom: count
        // 1, the size, then the ids in selection order.
        LogUtils.i(TAG, "saveMergeRoom");
        try {
            mClickMergeSave = true;

            int mapHeadId = mRobotMapApi.getMapHeadId();
            int select_count = mRoomSelectList.size();
            byte[] roomData = new byte[select_count + 2];
            roomData[0] = 1;
            roomData[1] = (byte) (select_count);
            for (int index = 0; index < select_count; index++) {
                roomData[index + 2] = mRoomSelectList.get(index).byteValue();
            }

            LogUtils.i(TAG, "saveMergeRoom roomData : " + Arrays.toString(roomData));
            showTimeOutLoadingDialog(20000);
        } catch (Exception e) {
            Log.e(TAG, "saveMergeRoom: Exception: --->>" + e.getMessage());

        }
    }

    /**
     * 保存合并的房间
     */
    private void saveMergeRoom2() {
        // Sends every stored merge group: the first byte is the group count, then each group gives
        // its size and its ids in HashSet iteration order. Example: one group {4, 9} gives 1, 2,
        // then 4 and 9 in set order.
        LogUtils.i(TAG, "saveMergeRoom");
        mClickMergeSave = true;
        int mapHeadId = mRobotMapApi.getMapHeadId();
        List<Byte> roomByte = new ArrayList<>();
        roomByte.add((byte) mRoomList.size());
        for (HashSet<Byte> set : mRoomList) {
            roomByte.add((byte) set.size());
            for (Byte id : set) {
                roomByte.add(id);
            }
        }

        byte[] roomData = new byte[roomByte.size()];
        for (int i = 0; i < roomData.length; i++) {
            roomData[i] = roomByte.get(i);
        }

        LogUtils.i(TAG, "saveMergeRoom roomData : " + Arrays.toString(roomData));
        showTimeOutLoadingDialog(20000);
        NativeCaller.DeviceArrageRoom(mapHeadId, 0, roomData.length, roomData);
    }

    /**
     * 保存划分的房间
     */
    private void saveSplitRoom() {
        // Sends the snapped split line for the room in room_id to NativeCaller.DeviceSplitRoom as
        // four map-unit floats, then returns to the edit menu (22). With no line drawn (start x
        // and end x both 0) it shows a toast and returns.
        LogUtils.i(TAG, "saveSplitRoom");
        mClickSplitSave = true;
        if (map_start_x == 0 && map_end_x == 0) {
            RobotToast.getInstance().show(getString(R.string.clean_plan_tip_divide_draw_line));
            return;
        }


        int mapHeadId = mRobotMapApi.getMapHeadId();
        // The 19-byte buffer holds the bytes 1, 1, 2 and four big-endian floats, big-endian being
        // ByteBuffer's default order. It feeds only the log line; the call passes the floats and
        // the length 19 directly.
        ByteBuffer buffer = ByteBuffer.allocate(19);
        buffer.put((byte) 1);
        buffer.put((byte) 1);
        buffer.put((byte) 2);
        buffer.putFloat(map_start_x);
        buffer.putFloat(map_start_y);
        buffer.putFloat(map_end_x);
        buffer.putFloat(map_end_y);
        ((Buffer) buffer).flip();
        LogUtils.i(TAG, "saveSplitRoom roomData : " + Arrays.toString(conver(buffer)));
        showTimeOutLoadingDialog(20000);
        NativeCaller.DeviceSplitRoom(mapHeadId, 1, room_id, 19, map_start_x, map_start_y, map_end_x, map_end_y);
        setModeView(22);
    }

    private void saveSplitRoom2() {
        // Packs every divider line from RobotMapApi. The first byte is the line count, then each
        // line gives the bytes 1 and 2 followed by start x, start y, end x and end y through
        // ByteUtils.getByteArray, with 16 bytes reserved per line. Example: 2 lines need 2*2 + 1 +
        // 2*16 = 37 bytes. It is sent to DeviceArrageRoom with type 1.
        LogUtils.i(TAG, "saveSplitRoom");
        mClickSplitSave = true;
        List<DividerLine> dividerLineList = mRobotMapApi.getDividerLineList();
        if (dividerLineList == null || dividerLineList.size() < 1) {
            RobotToast.getInstance().show(getString(R.string.clean_plan_tip_divide_infomation));
            return;
        }
        int dividerSize = dividerLineList.size();
        LogUtils.i(TAG, "saveSplitRoom  dividerSize： " + dividerSize);

        int mapHeadId = mRobotMapApi.getMapHeadId();
        int roomLen = dividerSize * 2 + 1 + dividerSize * (4 * 4);
        byte[] roomData = new byte[roomLen];
        roomData[0] = (byte) dividerSize;
        int index = 1;
        for (int i = 0; i < dividerSize; i++) {
            roomData[index] = 1;
            index++;
            roomData[index] = 2;
            index++;
            DividerLine dividerLine = dividerLineList.get(i);
            LogUtils.i(TAG, "saveSplitRoom: -->>getDoorStartX " + dividerLine.getDoorStartX() + " , y ; " + dividerLine.getDoorStartY());
            LogUtils.i(TAG, "saveSplitRoom: -->>getDoorEndX  " + dividerLine.getDoorEndX() + " , y ; " + dividerLine.getDoorEndY());
            byte[] doorStartX = ByteUtils.getByteArray(dividerLine.getDoorStartX());
            System.arraycopy(doorStartX, 0, roomData, index, doorStartX.length);
            index += doorStartX.length;
            byte[] doorStartY = ByteUtils.getByteArray(dividerLine.getDoorStartY());
            System.arraycopy(doorStartY, 0, roomData, index, doorStartY.length);
            index += doorStartY.length;
            byte[] doorEndX = ByteUtils.getByteArray(dividerLine.getDoorEndX());
            System.arraycopy(doorEndX, 0, roomData, index, doorEndX.length);
            index += doorEndX.length;
            byte[] doorEndY = ByteUtils.getByteArray(dividerLine.getDoorEndY());
            System.arraycopy(doorEndY, 0, roomData, index, doorEndY.length);
            index += doorEndY.length;
        }
        LogUtils.i(TAG, "saveSplitRoom data : " + Arrays.toString(roomData));
        showTimeOutLoadingDialog(20000);
        NativeCaller.DeviceArrageRoom(mapHeadId, 1, roomData.length, roomData);

    }

    private void saveSplitRoom3() {
        // Same field order as saveSplitRoom2 but written through a ByteBuffer, so the floats are
        // big-endian. flip followed by conver yields exactly the bytes written.
        LogUtils.i(TAG, "saveSplitRoom");
        mClickSplitSave = true;
        List<DividerLine> dividerLineList = mRobotMapApi.getDividerLineList();
        if (dividerLineList == null || dividerLineList.size() < 1) {
            RobotToast.getInstance().show(getString(R.string.clean_plan_tip_divide_infomation));
            return;
        }
        int dividerSize = dividerLineList.size();
        LogUtils.i(TAG, "saveSplitRoom  dividerSize： " + dividerSize);

        int mapHeadId = mRobotMapApi.getMapHeadId();
        int roomLen = dividerSize * 2 + 1 + dividerSize * (4 * 4);

        ByteBuffer buffer = ByteBuffer.allocate(roomLen);
        buffer.put((byte) dividerSize);

        for (int i = 0; i < dividerSize; i++) {
            buffer.put((byte) 1);

            buffer.put((byte) 2);

            DividerLine dividerLine = dividerLineList.get(i);
            LogUtils.i(TAG, "saveSplitRoom: -->>getDoorStartX " + dividerLine.getDoorStartX() + " , y ; " + dividerLine.getDoorStartY());
            LogUtils.i(TAG, "saveSplitRoom: -->>getDoorEndX  " + dividerLine.getDoorEndX() + " , y ; " + dividerLine.getDoorEndY());
            buffer.putFloat(dividerLine.getDoorStartX());
            buffer.putFloat(dividerLine.getDoorStartY());
            buffer.putFloat(dividerLine.getDoorEndX());
            buffer.putFloat(dividerLine.getDoorEndY());
        }
        ((Buffer) buffer).flip();
        byte[] roomData = conver(buffer);
        LogUtils.i(TAG, "saveSplitRoom data : " + Arrays.toString(roomData));
        showTimeOutLoadingDialog(20000);
        for (int i = 0; i < roomLen; i++) {
            LogUtils.i(TAG, "saveSplitRoom data : " + i + "= " + roomData[i]);
        }
        NativeCaller.DeviceArrageRoom(mapHeadId, 1, roomLen, roomData);

    }

    public static byte[] conver(ByteBuffer buffer) {

        // Copies the bytes between position and limit and moves the position to the limit; after a
        // flip that is everything written. A read-only buffer gives null.
        byte[] data = new byte[buffer.limit() - buffer.position()];

        if (buffer.isReadOnly()) {
            return null;
        }

        buffer.get(data);

        return data;
    }

    /**
     * Blocks the calling thread; initMap calls it only on the io scheduler. An interrupt is
     * printed and ends the wait early.
     */
    private void sleepCurrentThread(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the split: it wipes the drawn line, sets the continue-or-finish tip, clears all
     * selection through resetRoomSelect, zeroes the stored end points and hides the overlay.
     * saveSplitRoom reads the zeroed end points as no line drawn.
     */
    private void cancelSplit() {

        if (mCanvas != null) {
            clearDrawLine();
        }
        mTipSummeryText.setText(getString(R.string.continue_editing_or_finish));

        resetRoomSelect();
        map_start_x = 0;
        map_start_y = 0;
        map_end_x = 0;
        map_end_y = 0;
        mDrawImage.setVisibility(View.GONE);
    }

    /**
     * Builds the edit-rooms tip with the map name in bold and the merge and split icons drawn over
     * single characters. The bold span starts at the length of clean_plan_edit_rooms_tip1 and
     * covers the name plus one character, so clean_plan_edit_rooms_tip must begin with that prefix
     * followed by the map name.
     */
    private SpannableString getSpannableString() {
        String editRoomsTip = mContext.getString(R.string.clean_plan_edit_rooms_tip, mMapName);
        String tipPrefix = mContext.getString(R.string.clean_plan_edit_rooms_tip1);
        String splitTip = mContext.getString(R.string.clean_plan_edit_rooms_tip_split);
        String allTip = editRoomsTip + " " + splitTip + ".";
        SpannableString spannableString = new SpannableString(allTip);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(styleSpan, tipPrefix.length(), tipPrefix.length() + mMapName.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        Drawable mergeDrawable = mContext.getResources().getDrawable(R.drawable.home_merge);
        Drawable splitDrawable = mContext.getResources().getDrawable(R.drawable.home_split);
        int width = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        // Each icon is a square of the tip-icon size, centred on the baseline. Example: width 40
        // gives bounds from -20 to 20.
        int top = -width / 2;
        int bottom = width / 2;
        mergeDrawable.setBounds(0, top, width, bottom);
        splitDrawable.setBounds(0, top, width, bottom);
        ImageSpan mergeSpan = new ImageSpan(mergeDrawable);
        ImageSpan splitSpan = new ImageSpan(splitDrawable);
        // An ImageSpan is drawn in place of the single character it covers; the merge icon takes
        // the space after editRoomsTip.
        spannableString.setSpan(mergeSpan, editRoomsTip.length(), editRoomsTip.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(splitSpan, editRoomsTip.length() + splitTip.length(), editRoomsTip.length() + splitTip.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private SpannableString getSpannableString(String text, Drawable drawable) {
        // A space is appended and the icon is drawn over it, sized and centred like the other tip
        // icons.
        SpannableString spannableString = new SpannableString(text + " ");
        int width = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        int top = -width / 2;
        int bottom = width / 2;
        drawable.setBounds(0, top, width, bottom);
        ImageSpan mergeSpan = new ImageSpan(drawable);
        spannableString.setSpan(mergeSpan, text.length(), text.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Restarts the repeating map request. Any old timer is cancelled, then a new Timer sends the
     * request at once and every 5000 ms on its own thread. This goes on until cancelGetMapTimer,
     * which NetBinaryMessage calls on any reply and onDestroy calls on exit.
     */
    public void getGlobalMapData(final int mapType) {

        try {
            cancelGetMapTimer();

            if (mGetMapTimer == null) {
                mGetMapTimer = new Timer();
            }
            if (mTask == null) {
                mTask = new TimerTask() {
                    @Override
                    public void run() {
                        LogUtils.i(TAG, "getGlobalMapData -> mapType : " + mapType + " " + Integer.toBinaryString(mapType));
                        NativeCaller.DeviceMapIDGetGlobalMapData(mapType);
                    }
                };

                mGetMapTimer.schedule(mTask, 0, 5000);
            }


        } catch (IllegalStateException e) {
            LogUtils.e(TAG, e);
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }

    }

    /**
     * Timer.cancel stops future runs but does not interrupt one in progress. A cancelled Timer
     * cannot be scheduled again, so both fields are nulled for getGlobalMapData to build new ones.
     */
    public void cancelGetMapTimer() {
        if (mGetMapTimer != null) {
            mGetMapTimer.cancel();
            mGetMapTimer = null;
        }
        if (mTask != null) {
            mTask = null;
        }
    }

    /**
     * Toggles the sheet. Any state other than expanded, such as dragging or settling, leads to
     * expanding.
     */
    private void showBottomSheet(BottomSheetBehavior bottomSheetBehavior) {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Example: text "Is this" and map "Home" give "Is this Home ?", with italics over " Home":
     * from the end of text for the name's length plus one.
     */
    private SpannableString getSpannerString(String text) {
        SpannableString spannableString = new SpannableString(text + " " + mMapName + " ?");
        StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
        spannableString.setSpan(styleSpan, text.length(), text.length() + mMapName.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 检查名称
     */
    private void checkRoomName() {
        // Counts rooms whose stored name is still a placeholder and shows named/total in the
        // title; for example, 5 rooms with 2 placeholders show (3/5). When no placeholder is left
        // the button becomes finish; otherwise it is left as it was.
        CleanPlanInfo cleanPlanInfo = mRobotMapApi.getCleanPlanInfo();
        if (cleanPlanInfo == null) return;
        List<CleanPlanInfo.CleanRoom> cleanRoomList = cleanPlanInfo.getCleanRoomList();
        if (cleanRoomList == null || cleanRoomList.isEmpty()) return;
        mRoomCount = cleanRoomList.size();
        mCount = 0;

        for (CleanPlanInfo.CleanRoom cleanRoom : cleanRoomList) {
            String cleanName = cleanRoom.getCleanName();
            boolean isValid = matchRoomName(cleanName);
            Log.i(TAG, "checkRoomName: ---->>>" + cleanName + ",," + isValid);
            if (isValid) {
                mCount++;
            }
        }
        Log.i(TAG, "checkRoomName: ---->>>" + mCount + ", " + mRoomCount);
        mTipTitleText.setText(mContext.getString(R.string.clean_plan_room_name) + "\n(" + (mRoomCount - mCount) + "/" + mRoomCount + ")");
        if (mRoomCount - mCount == mRoomCount) {
            mNextText.setText(getString(R.string.clean_plan_finish));
            mNextText.setEnabled(true);
        }
    }

    /**
     * The same count and title update as checkRoomName, taken from the map's RoomTexture labels
     * instead of the stored names.
     */
    private void checkRoomText() {

        List<RoomTexture> roomTextList = mRobotMapApi.getRoomTextList();
        if (roomTextList == null) return;
        mRoomCount = roomTextList.size();
        mCount = 0;

        for (RoomTexture roomTexture : roomTextList) {
            String text = roomTexture.getNameText();
            boolean isValid = matchRoomName(text);
            Log.i(TAG, "checkRoomName: ---->>>" + text + ",," + isValid);
            if (isValid) {
                mCount++;
            }
        }
        Log.i(TAG, "checkRoomName: ---->>>" + mCount + ", " + mRoomCount);
        mTipTitleText.setText(mContext.getString(R.string.clean_plan_room_name) + "\n(" + (mRoomCount - mCount) + "/" + mRoomCount + ")");
        if (mRoomCount - mCount == mRoomCount) {
            mNextText.setText(getString(R.string.clean_plan_finish));
            mNextText.setEnabled(true);
        }
    }

    /**
     * True for names that still count as unnamed: empty, the exact form room followed by one or
     * more digits, or the what-room prompt. Example: room12 matches; Room12, room12a and plain
     * room do not.
     */
    private boolean matchRoomName(String name) {
        if (TextUtils.isEmpty(name)) return true;
        String regex = "room[0-9]\\d*$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(name);
        return matcher.matches() || TextUtils.equals(name, getString(R.string.clean_plan_what_room_is_this));
    }

    /**
     * Backward navigation by mode. 20 and 27 close with RESULT_CANCELED; 21 → 20, 22 → 21, 23 → 22
     * after clearing selection, 25 → 21, 28 → 27, 26 → 28. Split mode first undoes a drawn line,
     * then a divider edit, and only after that leaves for 22. An unknown mode hides the keyboard
     * and closes.
     */
    @Override
    public void onBackPressed() {

        Log.i(TAG, "onBackPressed: ---------------->>> mCurrentMode " + mCurrentMode);
        switch (mCurrentMode) {
            case 20:
                setResult(RESULT_CANCELED);
                super.onBackPressed();
                break;
            case 21:
                setModeView(20);
                break;
            case 24:
                // The tip text shows which split stage is active; the draw-line tip is set only
                // after a room is selected in mode 24.
                if (TextUtils.equals(mTipSummeryText.getText().toString(), mContext.getString(R.string.clean_plan_tip_divide_draw_line))) {
                    cancelSplit();
                    mRobotMapApi.resetSelectRoom();
                } else if (mEditType == 1 || mEditType == 2) {
                    mEditType = 0;
                    mRobotMapApi.resetDividerLine();
                    mAddImage.setVisibility(View.GONE);
                    mSaveImage.setVisibility(View.GONE);
                    mDeleteDivoderImage.setVisibility(View.GONE);
                    mTipSummeryText.setText("");
                } else {
                    setModeView(22);
                }
                break;
            case 25:
                setModeView(21);
                mSaveImage.setVisibility(View.GONE);
                break;
            case 23:
                resetRoomSelect();
                setModeView(22);
                break;
            case 22:
                setModeView(21);
                break;
            // Leaving room naming returns to mode 25. With the save icon showing, the map label
            // goes back to the stored name. Otherwise the pending mRoomName is committed as
            // clickNextButton does. Either way finish is offered when the counts from the last
            // recount show no placeholders.
            case CLEAN_MODE_ROOM_NAME:
                try {
                    mRoomListAdapter.setSelect(-1);
                    mBottomLayout.setVisibility(View.GONE);
                    mCurrentMode = 25;
                    mRobotMapApi.resetSelectRoom();
                    mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);

                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    if (mSaveImage.getVisibility() == View.VISIBLE) {
                        Log.i(TAG, "onBackPressed: ---------------->>> VISIBLE");
                        mNextText.setText("");
                        mRobotMapApi.setRoomText(getRoomName(mRoomId));

                        mSaveImage.setVisibility(View.GONE);
                        if (mRoomCount - mCount == mRoomCount) {
                            mNextText.setText(getString(R.string.clean_plan_finish));
                            mNextText.setEnabled(true);
                        }

                    } else {
                        Log.i(TAG, "onBackPressed: ---------------->>> ");

                        mRobotMapApi.setRoomText(mRoomName);
                        setRoomName(mRoomName, mRoomId);
                        if (mRoomCount - mCount == mRoomCount) {
                            mNextText.setText(getString(R.string.clean_plan_finish));
                            mNextText.setEnabled(true);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "onBackPressed: Exception--->>>" + e.getMessage());
                }


                break;
            case 27:
                setResult(RESULT_CANCELED);
                super.onBackPressed();
                break;
            case 28:
                setModeView(27);
                break;
            case 26:
                setModeView(28);
                break;
            default:
                setResult(RESULT_CANCELED);
                mInputMethodManager.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
                super.onBackPressed();
                break;
        }
    }

    /**
     * Hides the keyboard before the activity stops.
     */
    @Override
    protected void onStop() {
        mInputMethodManager.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
        super.onStop();
    }

    /**
     * Each call to finish, such as after a zero result on 3505 or a missing intent, ends with a
     * fade instead of the default transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Stops the map request timer first so no request fires during teardown, then removes the map
     * view, releases RobotMapApi and recycles the bitmaps before the base teardown.
     */
    @Override
    public void onDestroy() {
        cancelGetMapTimer();
        mPlanMapLayout.removeAllViews();
        mRobotMapApi.onDestroy();
        if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
            mBaseBitmap.recycle();
            mBaseBitmap = null;
        }
        if (mDividerBitmap != null && !mDividerBitmap.isRecycled()) {
            mDividerBitmap.recycle();
            mDividerBitmap = null;
        }
        super.onDestroy();
    }
}
