/*
 * Builds a selection list whose rows depend on a type code the host sets before the view exists:
 * repeat entries come from a bitmask, maps and plans from the given lists, and mode, power and
 * water from a list the caller supplies. The host calls the setters, then onCreateView fills
 * mDataList through initData and hands it to SelectListAdapter, and row taps edit that same list
 * in place. For the map type it also deserializes stored memory maps and renders each into a
 * GlobalView2 inside mMapLayout, attaching the resulting bitmap to its MemoryMap for the adapter.
 * Saving reports the list to OnCallBackListener and pops the back stack, unless mTwiceEnable is
 * set, in which case a dialog pops the screen without reporting.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrorix.v2.bean.MemoryMap;
import com.dorrorix.v2.common.BitmapReadyCallback;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.map.GlobalView2;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.SelectListAdapter;
import com.quadanex.cleanrobot.bean.MapInfo;
import com.quadanex.cleanrobot.bean.SelectInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.utils.SerializUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ScheduleSelectFragment extends BaseFragment {
	private static final String TAG = "ScheduleSelectFragment" ;
	/**
	 * Type codes passed to setSelectType; initData switches on them and the adapter receives the
	 * same value.
	 */
	public static final int TYPE_REPEAT = 0;
	public static final int TYPE_MAP = 1;
	public static final int TYPE_PLAN = 2;
	public static final int TYPE_MODE = 3;
	public static final int TYPE_POWER = 4;
	public static final int TYPE_WATER = 5;


	private FrameLayout mMapLayout ;

	/**
	 * Defaults to 0, so without setSelectType the screen builds the repeat list.
	 */
	private int mSelectType;
	/**
	 * Bitmask read by initData for the repeat type: row i is checked when bit (i + 1) % 7 is set.
	 */
	private int mWeeks;
	private int mCurrentMapId;
	private int mCurrentPlanId;
	private ArrayList<MapInfo> mMapInfoList;
	private ArrayList<MapInfo.PlanInfo> mPlanInfoList;
	/**
	 * Shared list: the setters may supply it, initData appends to it, taps toggle its checked
	 * flags, and save passes this same instance to the listener.
	 */
	private List<SelectInfo> mDataList;
	private boolean mTwiceEnable = false;
	private SelectListAdapter mSelectListAdapter;
	private OnCallBackListener mListener;
	private TextView mTitleText;
	private ImageView mBackImage;
	private ImageView mSaveImageView;
	private ListView mListView;
	private ArrayList<MemoryMap> mMemoryMapList;
	/**
	 * Receives the type code and the edited list on save; it is nulled after a save or after the
	 * dialog, so later saves report nothing until a new listener is set.
	 */
	public interface OnCallBackListener {
		void onCallBack(int type, List<SelectInfo> dataList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: initData reads views found by initView and values given by the setters,
		// and setListeners relies on the mDataList and adapter that initData prepared.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_schedule_select, container, false);
		initView(view);
		initData();
		setListeners();
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back:
				// popBackStackImmediate returns false when nothing is left to pop, so the host
				// activity is closed instead.
				if (!getFragmentManager().popBackStackImmediate()) {
					getActivity().finish();
				}
				break;
			case R.id.modify_password_save_image:
				// With mTwiceEnable set, the selection is not reported; only the dialog's OK
				// leaves the screen.
				if (mTwiceEnable) {
					showNotCompatibleDialog();
				} else {
					setSelectResult(mSelectType, mDataList);
					mListener = null;
					getFragmentManager().popBackStack();
				}
				break;
		}
	}

	public void setSelectType(int type) {
		mSelectType = type;
	}

	public void setWeek(int week) {
		mWeeks = week;
	}

	public void setMapInfo(int id, ArrayList<MapInfo> mapInfoList) {
		mCurrentMapId = id;
		mMapInfoList = mapInfoList;
	}

	public void setPlanInfo(int id, ArrayList<MapInfo.PlanInfo> planInfoList) {
		mCurrentPlanId = id;
		mPlanInfoList = planInfoList;
	}

	/**
	 * Resets every row and checks the one named selectModeStr; an empty string checks row 0. For
	 * rows A, B, C: "B" checks only B, "" checks only A, and "D" leaves none checked. The caller's
	 * list objects are edited in place.
	 */
	public void setModeInfo(List<SelectInfo> infoList, String selectModeStr) {
		mDataList = infoList;
		for (int i = 0; i < mDataList.size(); i++) {
			SelectInfo selectInfo = mDataList.get(i);
			selectInfo.setChecked(false);
			if (!TextUtils.isEmpty(selectModeStr) && TextUtils.equals(selectModeStr, selectInfo.getName())) {
				selectInfo.setChecked(true);
			} else if (TextUtils.isEmpty(selectModeStr) && i == 0) {
				selectInfo.setChecked(true);
			}
		}
	}

	/**
	 * Stores the caller's list as is; for mode, power and water it is the only source of rows, and
	 * for the other types initData appends after it.
	 */
	public void setSelectInfo(List<SelectInfo> infoList) {
		mDataList = infoList;
	}

	public void setTwiceEnable(boolean enable) {
		mTwiceEnable = enable;
	}

	private void initView(View view) {
		mBackImage = (ImageView) view.findViewById(R.id.title_back);
		mTitleText = (TextView) view.findViewById(R.id.title_name);
		mSaveImageView = (ImageView) view.findViewById(R.id.modify_password_save_image);
		mListView = (ListView) view.findViewById(R.id.schedule_select_list_view);
		mMapLayout = (FrameLayout) view.findViewById(R.id.schedule_map_layout) ;
	}

	private void initData() {
		// The adapter is created before the switch because initMemoryMap, called in the map case,
		// hands it the memory maps.
		mSelectListAdapter = new SelectListAdapter(mContext,getActivity());
		// Callers that never set a list get an empty one, so the adds below and the tap handler
		// never see null.
		if (mDataList == null) {
			mDataList = new ArrayList<>();
		}
		switch (mSelectType) {
			case TYPE_REPEAT:
				mTitleText.setText(mContext.getString(R.string.schedule_repeat));
				String[] weeksList = mContext.getResources().getStringArray(R.array.repeat_weeks);
				for (int i = 0; i < weeksList.length; i++) {
					SelectInfo selectInfo = new SelectInfo();
					selectInfo.setName(weeksList[i]);
					// Precedence makes this mWeeks & (1 << ((i + 1) % 7)): row 0 reads bit 1, row
					// 5 bit 6, and row 6 wraps to bit 0. With mWeeks = 3, bits 0 and 1 are set, so
					// rows 6 and 0 start checked.
					selectInfo.setChecked((mWeeks & 1 << (i + 1) % 7) > 0);
					mDataList.add(selectInfo);
				}
				break;
			case TYPE_MAP:
				mTitleText.setText(mContext.getString(R.string.home_map));
				// Memory maps load before the rows are built; mMapInfoList must have been set
				// through setMapInfo, or the size() call below throws.
				initMemoryMap();
				for (int i = 0; i < mMapInfoList.size(); i++) {
					MapInfo mapInfo = mMapInfoList.get(i);
					SelectInfo selectInfo = new SelectInfo();
					String mapName = mapInfo.getMapName();
					// A nameless map shows a default label but keeps its own id, so the saved row
					// still identifies that map.
					if (TextUtils.isEmpty(mapName)) {
						mapName =getString(R.string.home_map_name);
					}
					selectInfo.setName(mapName);
					selectInfo.setId(mapInfo.getMapId());
					if (mCurrentMapId == mapInfo.getMapId()) {
						selectInfo.setChecked(true);
					}
					mDataList.add(selectInfo);
				}
				break;
			case TYPE_PLAN:
				mTitleText.setText(mContext.getString(R.string.home_plan));
				for (int i = 0; i < mPlanInfoList.size(); i++) {
					MapInfo.PlanInfo planInfo = mPlanInfoList.get(i);
					SelectInfo selectInfo = new SelectInfo();
					// Plan id 1 always shows the fixed whole-cleaning label instead of its stored
					// name.
					if (planInfo.getPlanId() == 1) {
						selectInfo.setName(mContext.getString(R.string.home_whole_cleaning));
					} else {
						selectInfo.setName(planInfo.getPlanName());
					}
					selectInfo.setId(planInfo.getPlanId());
					// If mCurrentPlanId matches no plan, no row starts checked.
					if (mCurrentPlanId == planInfo.getPlanId()) {
						selectInfo.setChecked(true);
					}
					mDataList.add(selectInfo);
				}
				break;
			case TYPE_MODE:
				mTitleText.setText(mContext.getString(R.string.clean_detail_mode));
				// Rows for mode, power and water come only from setModeInfo or setSelectInfo; this
				// case just sets the title.
				Log.e(TAG, "initData: ---模式 " + mDataList);
				break;
			case TYPE_POWER:
				mTitleText.setText(mContext.getString(R.string.schedule_power_level));
				break;
			case TYPE_WATER:
				mTitleText.setText(mContext.getString(R.string.home_water));
				break;
		}
		mSelectListAdapter.setList(mDataList);
		mSelectListAdapter.setSelectType(mSelectType);
		mListView.setAdapter(mSelectListAdapter);
	}

	private void setListeners() {
		mBackImage.setOnClickListener(this);
		mSaveImageView.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or beyond the end of mDataList are ignored.
				if (mDataList != null && position < mDataList.size()) {
					// Only the repeat list allows multiple selections
					if (mSelectType != TYPE_REPEAT) {
						// Single-choice types clear every row first, so the toggle below always
						// turns the tapped row on; tapping the current choice keeps it chosen
						// instead of leaving nothing selected.
						for (SelectInfo selectInfo : mDataList) {
							selectInfo.setChecked(false);
						}
					}
					SelectInfo selectInfo = mDataList.get(position);
					// In the repeat list this flips only the tapped row, so any combination of
					// rows can be checked, including none.
					selectInfo.setChecked(!selectInfo.isChecked());
					mSelectListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void showNotCompatibleDialog() {
		new RobotDialog(mActivity).builder()
				.setTitle(mContext.getString(R.string.note))
				.setMessage(mContext.getString(R.string.home_mode_not_compatible))
				.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// OK drops the listener and pops without calling setSelectResult, so the
						// edited list never reaches the caller.
						mListener = null;
						getFragmentManager().popBackStack();
					}
				})
				.show();
	}

	private RobotMapApi mRobotMapApi;
	/**
	 * Holds only the most recent map subscription; every subscription is also added to
	 * mMapDisposables.
	 */
	private Disposable disposable;
	private final CompositeDisposable mMapDisposables = new CompositeDisposable();

	@Override
	public void onDestroyView() {
		// Disposing pending map subscriptions before the view goes away keeps their main-thread
		// consumers from running afterwards; clear() leaves the container usable if the view is
		// created again.
		mMapDisposables.clear();
		super.onDestroyView();
	}
	private void initMemoryMap() {
		mRobotMapApi = new RobotMapApi();
		// Reads the list stored under the "memoryMap" key; when nothing is stored it returns
		// before the adapter receives any memory maps.
		mMemoryMapList = (ArrayList<MemoryMap>) SerializUtil.derializObject(mContext, "memoryMap");
		if(null == mMemoryMapList)return;
		for (int mapIndex = 0; mapIndex < mMemoryMapList.size(); mapIndex++) {
			final MemoryMap memoryMap = mMemoryMapList.get(mapIndex);
			// Each map gets its own view added to the same mMapLayout.
			initMap(mMapLayout,memoryMap);
		}
		mSelectListAdapter.setMemoryMapList(mMemoryMapList);
	}


	private void initMap(final FrameLayout mapLayout, final MemoryMap map){
		// Maps without head info are skipped, so they get no view and no bitmap.
		if (null == map.getMapHeadInfo()){
			return;
		}
		// The view is created and attached on the main thread, where onCreateView runs; the work
		// on it below runs on an io thread.
		final GlobalView2 globalView = new GlobalView2(mContext);
		mapLayout.addView(globalView);
		disposable = Observable.create(new ObservableOnSubscribe<GlobalView2>() {
			@Override
			public void subscribe(ObservableEmitter<GlobalView2> emitter) throws Exception {
				// Runs on Schedulers.io(): resets the view, loads this map's head info, requests a
				// render and a relocation, then emits the view.
				globalView.onDestroy();
				globalView.setZOrderOnTop(false);
				globalView.setCleanMode(-1,false);
				Log.i("songDebug", "initMap: "+map.getMapHeadInfo()+" , "+map.getCleanPlanInfo());
				globalView.updateGlobalMap(map.getMapHeadInfo());
				globalView.requestRender();
				globalView.reLocation();
				emitter.onNext(globalView);
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<GlobalView2>() {
			@Override
			public void accept(GlobalView2 globalView2) throws Exception {
				// Back on the main thread the bitmap callback is registered; a later non-null
				// bitmap is posted to the UI thread, stored in this MemoryMap and shown by
				// refreshing the adapter, while null bitmaps are dropped.
				globalView.setBitmapReadyCallbacks(new BitmapReadyCallback() {
					@Override
					public void onBitmapReady(final Bitmap bitmap) {
						if (bitmap != null){
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									map.setBitmap(bitmap);
									mSelectListAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				});
			}
		});
		// Tracked so onDestroyView can dispose it together with the others.
		mMapDisposables.add(disposable);
	}

	private void setSelectResult(int type, List<SelectInfo> dataList) {
		// No listener means nothing is reported, for example after an earlier save nulled it.
		if (mListener == null) {
			return;
		}
		mListener.onCallBack(type, dataList);
	}

	public void setOnCallBackListener(OnCallBackListener listener) {
		mListener = listener;
	}
}
