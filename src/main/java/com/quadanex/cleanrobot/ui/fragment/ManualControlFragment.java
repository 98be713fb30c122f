/*
 * Remote-control screen for driving the robot by hand. Taps on ControlView are mapped to direction
 * codes and sent at once with DeviceManualCtrl for the device in AppCache.did. The back button
 * sends command 3010 with stop mode 0 but does not close the screen; the screen closes when a 3002
 * or 3500 status reply reports a work mode other than 2, and that same reply records the mode that
 * onStop checks. The find button sends command 3040.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.view.ControlView;

import java.util.ArrayList;
import java.util.List;

public class ManualControlFragment extends BaseFragment {

	private static final String TAG = "ManualControlFragment";


	private static final int MODE_CLEAN_STOP = 0;

	/**
	 * Work mode value that keeps this screen open; any other mode in a status reply pops it.
	 */
	private final int DEVICE_WORKMODE_MANUAL = 2;

	private final static int MANUAL_FORWARD = 1;
	private final static int MANUAL_LEFT = 2;
	private final static int MANUAL_RIGHT = 3;
	private final static int MANUAL_BACK = 4;
	private final static int MANUAL_STOP = 5;
	private final static int MANUAL_EXIT = 10;

	private ImageView mBackImage;
	private ImageView mFindImage;
	private TextView mTitleText;
	private ControlView mRemoteView;

    private int mManualCurrent;
	/**
	 * Starts at 0, so until a status reply has been parsed, onStop does not call
	 * mRemoteView.onStop.
	 */
	private int mWorkMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_manual_control, container, false);

		initViews(view);
		setListeners();

		return view;
	}

	/**
	 * Init Views
	 * @param rootView Fragment该布局的View
	 */
	protected void initViews(View rootView){
		mBackImage = (ImageView) rootView.findViewById(R.id.title_back);
		mFindImage = (ImageView) rootView.findViewById(R.id.control_find_image);
		mTitleText = (TextView) rootView.findViewById(R.id.title_name);

		mTitleText.setText(mContext.getString(R.string.home_mode_manual));

		mManualCurrent = MANUAL_STOP;
		mRemoteView = (ControlView) rootView.findViewById(R.id.control_view);
		mRemoteView.setRemoteViewClickListener(new ControlView.RemoteViewClickListener() {
			@Override
			public void OnClickListener(int position) {
                LogUtils.i(TAG, "OnClickListener : " + position);
				// 按键位置映射为手动控制指令
				if(position == 0){
					mManualCurrent = MANUAL_FORWARD;
				}else if(position == 1){
					mManualCurrent = MANUAL_RIGHT;
				}else if(position == 2){
					mManualCurrent = MANUAL_BACK;
				}else if(position == 3){
					mManualCurrent = MANUAL_LEFT;
				}else {
					mManualCurrent = MANUAL_STOP;
				}
				// Each callback sends one command with the mapped code and keeps it in
				// mManualCurrent.
				NativeCaller.DeviceManualCtrl(AppCache.did, mManualCurrent);
			}
		});
	}

	/**
	 * Set Listener
	 */
	private void setListeners(){
		mBackImage.setOnClickListener(this);
		mFindImage.setOnClickListener(this);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.title_back:
				//遥控返回
				stopManualClean();
				break;
			case R.id.control_find_image:
				//寻找机器人
				seekLocation();
				break;
		}
	}

	@Override
	public void NetMessage(int cmdCode, int status, String desc, byte[] userData, int userDataLen) {
		super.NetMessage(cmdCode, status, desc, userData, userDataLen);
		if (mResponse == null) {
			return;
		}

		switch (cmdCode) {
			case 3002:
			case 3500:
				syncDeviceStatus();
				break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The null check covers onStop running before initViews has set the view.
		if (mRemoteView != null && mWorkMode == DEVICE_WORKMODE_MANUAL) {
			mRemoteView.onStop();
		}
	}

	/**
	 * 更新机器的状态，如果不是手动模式则退出手动界面
	 */
	private void syncDeviceStatus() {
		// A failed reply leaves mWorkMode and the screen as they are; a missing or non-numeric
		// workMode throws, is logged, and also leaves the screen open.
		if (mResponse.getResult() != 0) {
			return;
		}

		// 获取机器的当前模式
		try {
			JsonObject info = mResponse.getInfo();
			mWorkMode = info.get("workMode").getAsInt();
			LogUtils.i(TAG, "syncDeviceStatus -> workMode : " + mWorkMode);
			if (mWorkMode != DEVICE_WORKMODE_MANUAL) {
				getFragmentManager().popBackStack();
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "syncDeviceStatus", e);
		}

	}

	/**
	 * 寻找机器人
	 */
	private void seekLocation() {
		ArrayList<String> listParams = NativeCallerImpl.getInstance().getListParams();
		listParams.add(AppCache.did + "");
		NativeCallerImpl.getInstance().invokeNative(mActivity, 3040, listParams);
	}

	/**
	 * 停止手动控制
	 */
	public void stopManualClean(){
		List<String> listParams = NativeCallerImpl.getInstance().getListParams();
		listParams.add(AppCache.did + "");
		// The parameters are the device id and then the mode, both as strings; MODE_CLEAN_STOP
		// supplies "0".
		listParams.add(MODE_CLEAN_STOP + "");
		NativeCallerImpl.getInstance().invokeNative(mActivity, 3010, listParams);
	}
}
