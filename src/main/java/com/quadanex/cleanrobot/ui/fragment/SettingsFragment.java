/*
 * Drives the robot settings screen. On creation it selects the device in AppCache.did, marking it
 * default when its defaultID is 0. It also shows a non-cancelable loading dialog guarded by a
 * 10-second timeout. Taps on rows send numbered commands through NativeCallerImpl.invokeNative or
 * NativeCaller, often after a RobotDialog confirmation, and device replies arrive in NetMessage,
 * switched on their type code. Apart from initData, the switches change only in those reply
 * handlers, which also persist them in the "cleanRobot" preferences that initData reads back.
 * mSettingType links a pending 3027 request to the 3025 reply branch.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceNone;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SettingsFragment extends BaseFragment {

    private static final String TAG = "SettingsFragment";

    /**
     * Kinds of pending configuration request. Only TYPE_CARPET_TURBO and TYPE_MEMORY_MAP are
     * tested in the 3025 reply branch, so with any other value a successful reply changes no
     * switch.
     */
    private static final int TYPE_DEFAULT = 0;
    private static final int TYPE_VOICE = 2;
    private static final int TYPE_VOICE_VALUE = 3;
    private static final int TYPE_MEMORY_MAP = 4;
    private static final int TYPE_CARPET_TURBO = 5;
    /**
     * Set just before a 3027 request is sent. The 3025 reply handler resets it to TYPE_DEFAULT
     * whatever the result, so a second reply with no new request alters nothing.
     */
    private int mSettingType = TYPE_DEFAULT;

    private TextView mTitleText;
    private ImageView mBackImage;

    private ImageView mResetImage;  //右键
    private ImageView mFindImage;  //右键

    private RelativeLayout mDeleteLayout;

    private RelativeLayout mDeviceNameLayout;  //设备名称
    private RelativeLayout mSyncTimeLayout;     //同步时间
    private RelativeLayout mUpgradeLayout;  //固件升级

    private RelativeLayout mQuietSwitchLayout;  //静音模式勾选
    private RelativeLayout mCarpetTurboLayout;  //强力清扫地毯 勾选

    private RelativeLayout mVoiceLayout;   //跳转到语音
    private RelativeLayout mMaterialLayout;  //跳转材质
    private RelativeLayout mZeroLayout;  //零点校验

    private RelativeLayout mMemoryMapLayout;  //勾选 记忆地图
    private RelativeLayout mResetMapLayout;  //跳转重置历史地图

    private Switch mQuietSwitch;
    private Switch mCarpetTurboSwitch;
    private Switch mMemoryMapSwitch;

    private TextView mDeviceNameText;  //设备名称
    private TextView mDeviceIdText;   //设备ID
    private TextView mSyncTimeText;   //同步时间

    private TextView mUpgradeText;   //固件升级

    /**
     * Device offset from UTC in seconds, read from the deviceTimezone key of the device-time reply
     * and compared with the phone's offset in syncTimeZone.
     */
    private int mTimezone;
    private long mDeviceTime;
    private SimpleDateFormat mSimpleDateFormat;

    /**
     * At most one loading dialog exists: showLoadingDialog dismisses any previous one before
     * creating the next, and dismissLoadingDialog clears the field.
     */
    private Dialog mLoadingDialog;

    private static final int MSG_TIME_OUT = 1;
    /**
     * Ten seconds in milliseconds. After this the MSG_TIME_OUT message closes the loading dialog
     * even if no device-time reply came.
     */
    private static final int TIME_OUT = 10 * 1000;

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread creating the
     * fragment. It handles only the timeout, which dismissLoadingDialog cancels when it runs
     * first.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage( Message msg ) {
            if( msg.what == MSG_TIME_OUT ) {
                LogUtils.i( TAG, "handleMessage : MSG_TIME_OUT" );
                dismissLoadingDialog();
            }
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Only the first entry whose devid equals AppCache.did is checked. If its defaultID is 0,
        // a 2024 request is sent, and a successful 2024 reply triggers requestDeviceList.
        List<Device> list = BridgeService.sDevices;
        for( Device device : list ) {
            if( AppCache.did != device.getDevid() ) {
                continue;
            }
            if( device.getDefaultID() == 0 ) {
                setDefaultDevice( AppCache.did );
            }
            break;
        }

        // Starts device selection. The 3015 selection reply drives the rest of the loading
        // sequence.
        getData();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        super.onCreateView( inflater, container, savedInstanceState );
        View view = inflater.inflate( R.layout.fragment_settings, container, false );

        // Order matters: initData writes into the views found by initView, and setListeners needs
        // them non-null too.
        initView( view );
        initData();
        setListeners();

        return view;
    }

    @Override
    public void onHiddenChanged( boolean hidden ) {
        super.onHiddenChanged( hidden );
        // Re-reads the alias each time the fragment becomes visible. A name changed while another
        // fragment covered this one then shows without rebuilding the view.
        if( !hidden ) {
            mDeviceNameText.setText( AppCache.alia );
        }
    }

    /**
     * Every field here comes from fragment_settings. A missing id leaves a field null, which fails
     * later in initData or setListeners.
     */
    private void initView( View view ) {
        mBackImage = view.findViewById( R.id.title_back );
        mTitleText = view.findViewById( R.id.title_name );
        mDeleteLayout = view.findViewById( R.id.setting_delete_layout );
        mResetImage = view.findViewById( R.id.settings_device_reset );
        mFindImage = view.findViewById( R.id.settings_device_find );
        mDeviceNameText = view.findViewById( R.id.settings_device_name_text );
        mDeviceNameLayout = view.findViewById( R.id.setting_device_name_layout );
        mSyncTimeLayout = view.findViewById( R.id.setting_sync_time_layout );
        mUpgradeLayout = view.findViewById( R.id.setting_firmware_upgrade_layout );

        mDeviceIdText = view.findViewById( R.id.settings_device_id_text );
        mSyncTimeText = view.findViewById( R.id.settings_sync_time_text );

        mQuietSwitchLayout = view.findViewById( R.id.setting_quiet_switch_layout );
        mCarpetTurboLayout = view.findViewById( R.id.setting_carpet_turbo_layout );

        mQuietSwitch = view.findViewById( R.id.setting_quiet_switch );
        mCarpetTurboSwitch = view.findViewById( R.id.setting_carpet_turbo_switch );

        mVoiceLayout = view.findViewById( R.id.setting_voice_layout );

        mMemoryMapLayout = view.findViewById( R.id.setting_memory_map_switch_layout );
        mMemoryMapSwitch = view.findViewById( R.id.setting_memory_map_switch );
        mResetMapLayout = view.findViewById( R.id.setting_reset_map_layout );

        mMaterialLayout = view.findViewById( R.id.setting_material_layout );
        mZeroLayout = view.findViewById( R.id.setting_zero_calibration_layout );

        mUpgradeText = view.findViewById( R.id.setting_firmware_upgrade_text );
    }

    /**
     * All rows and both title buttons share this fragment as click listener; onClick routes them
     * by view id.
     */
    private void setListeners() {
        mBackImage.setOnClickListener( this );
        mResetImage.setOnClickListener( this );
        mFindImage.setOnClickListener( this );
        mDeleteLayout.setOnClickListener( this );
        mDeviceNameLayout.setOnClickListener( this );
        mSyncTimeLayout.setOnClickListener( this );
        mQuietSwitchLayout.setOnClickListener( this );
        mCarpetTurboLayout.setOnClickListener( this );
        mVoiceLayout.setOnClickListener( this );
        mResetMapLayout.setOnClickListener( this );
        mMaterialLayout.setOnClickListener( this );
        mZeroLayout.setOnClickListener( this );
        mMemoryMapLayout.setOnClickListener( this );
        mUpgradeLayout.setOnClickListener( this );
        // No checked-change listener is attached to the switches, so the setChecked calls in
        // initData and the reply handlers fire no callback. The row layouts carry the click
        // listeners that start each change.
        mQuietSwitch.setOnCheckedChangeListener( null );
        mCarpetTurboSwitch.setOnCheckedChangeListener( null );
    }

    private void initData() {
        // Cached flags use 1 for on. When nothing is stored yet, quiet mode and carpet turbo
        // default to off (0) and the history map to on (1).
        int quietEnable = SharedPreferenceUtil.getFromCache( mContext, "cleanRobot",
                "quietEnable", 0 );
        int carpetTurbo = SharedPreferenceUtil.getFromCache( mContext, "cleanRobot",
                "carpetTurboEnable", 0 );
        int memoryMap = SharedPreferenceUtil.getFromCache( mContext, "cleanRobot",
                "historyMapEnable", 1 );

        mQuietSwitch.setChecked( quietEnable == 1 );
        mCarpetTurboSwitch.setChecked( carpetTurbo == 1 );
        mMemoryMapSwitch.setChecked( memoryMap == 1 );

        mUpgradeText.setText( AppCache.version );
        mTitleText.setText( mContext.getString( R.string.setting_title ) );
        mDeviceNameText.setText( AppCache.alia );
        mDeviceIdText.setText( AppCache.devsn );

        // The formatter is created here, so it exists only after onCreateView has run.
        mSimpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.getDefault() );
    }

    private void getData() {
        // The dialog is shown before the timeout is queued and the select request sent, so the
        // 3015 retry branch sees it showing. dismissLoadingDialog, from the 3030 reply or the
        // timeout, ends the wait.
        showLoadingDialog();
        mHandler.sendEmptyMessageDelayed( MSG_TIME_OUT, TIME_OUT );
        NativeCaller.SelectedDeviceId( AppCache.did );
    }

    private void setTimeZone() {
        // A non-zero result leaves the label and the stored zone unchanged.
        if( mResponse.getResult() != 0 ) {
            return;
        }
        try {
            // Any failure reading these two values, such as a missing key, is caught below and
            // logged, so the message callback does not crash.
            mDeviceTime = mResponse.getInfo().get( "deviceTime" ).getAsLong();
            mTimezone = mResponse.getInfo().get( "deviceTimezone" ).getAsInt();

            // The sync check runs first. The label then shows the offset the device reported in
            // this reply, not the phone's.
            syncTimeZone();

            setSyncTimeText( getTimeZone( mTimezone ) );
        } catch( Exception e ) {
            LogUtils.e( TAG, "setTimeZone", e );
        }
    }

    private void setDefaultDevice( int did ) {
        // Takes the shared parameter list from NativeCallerImpl and appends the device id as text;
        // the reply is handled as type 2024 in NetMessage.
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add( did + "" );
        NativeCallerImpl.getInstance().invokeNative( mContext, 2024, params );
    }

    @SuppressWarnings( "DefaultLocale" )
    private String getTimeZone( int timezone ) {
        // The timezone is in seconds; dividing by 60 truncates toward zero and abs separates the
        // sign. Example: 28800 gives 480 minutes, hours 08, minutes 00, so GMT+08:00. -19800 gives
        // 330 minutes and GMT-05:30, and 0 stays GMT.
        int minutes = Math.abs( timezone / 60 );

        String h = String.format( "%02d", minutes / 60 );
        String m = String.format( "%02d", minutes % 60 );

        String GMT = "GMT";
        if( timezone > 0 ) {
            GMT = "GMT+" + h + ":" + m;
        } else if( timezone < 0 ) {
            GMT = "GMT-" + h + ":" + m;
        }

        LogUtils.i( TAG, "getTimeZone GMT : " + GMT );
        return GMT;
    }

    private String getDeviceTime( long time, int timezone ) {
        String GMT = "GMT";
        // Whole hours only, with the minus sign coming from the number itself. Example: 28800
        // gives GMT+8, -18000 gives GMT-5 and 19800 gives GMT+5. The time is taken as seconds and
        // multiplied by 1000 for the formatter.
        int h = timezone / 3600;
        if( timezone > 0 ) {
            GMT = "GMT+" + h;
        } else if( timezone < 0 ) {
            GMT = "GMT" + h;
        }

        LogUtils.i( TAG, "setTimeZone GMT : " + GMT );
        mSimpleDateFormat.setTimeZone( TimeZone.getTimeZone( GMT ) );

        return mSimpleDateFormat.format( time * 1000 );
    }

    /**
     * 如果手机时区和设备时区不同，则把手机当前时间和时区同步到设备
     **/
    private void syncTimeZone() {
        //获取当前手机时区
        TimeZone tz = TimeZone.getDefault();
        // getOffset takes the current instant, so daylight saving is included. Milliseconds
        // divided by 1000 give seconds, e.g. 3600000 becomes 3600, the same unit as mTimezone.
        int timeZone = tz.getOffset( System.currentTimeMillis() ) / 1000;
        Log.i( TAG, "syncTimeZone: --->>>> mobile timezone: " + timeZone + " ,Device mTimezone: " + mTimezone );
        // Equal offsets send nothing. Otherwise the device gets the phone's current epoch seconds
        // and offset.
        if( mTimezone == timeZone ) {
            return;
        }
        NativeCaller.UserSetDeviceTime( (int) ( System.currentTimeMillis() / 1000 ),
                timeZone, true );
    }

    private void setSyncTimeText( String date ) {
        // Posted to the UI thread because setTimeZone runs from NetMessage. An empty or null
        // string keeps the previous text.
        mActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( !TextUtils.isEmpty( date ) ) {
                    mSyncTimeText.setText( date );
                }
            }
        } );
    }

    @Override
    public void onClick( View v ) {
        // Each case either opens a confirmation dialog, pushes another fragment, or calls a helper
        // that sends a request. Switches are updated later in NetMessage, not here.
        switch( v.getId() ) {
            case R.id.title_back:
                // popBackStackImmediate returns false when the manager has nothing to pop, and
                // then the whole activity is closed.
                if( !getFragmentManager().popBackStackImmediate() ) {
                    getActivity().finish();
                }
                break;

            case R.id.settings_device_reset:  //重置
                showDeviceResetDialog();
                break;

            case R.id.settings_device_find:  //查找设备
                seekLocation();
                break;

            case R.id.setting_delete_layout:  //删除设备
                showDeleteDeviceDialog();
                break;

            case R.id.setting_device_name_layout:  //设备名称
                mActivity.startFragment( this, new RobotNameFragment() );
                break;

            case R.id.setting_sync_time_layout:   //同步时间
                showSyncTimeDialog();
                break;

            case R.id.setting_quiet_switch_layout:  //静音模式
                setQuietHours();
                break;

            case R.id.setting_carpet_turbo_layout:  //强力清扫地毯
                setCarpetTurbo();
                break;

            case R.id.setting_voice_layout:   //声音设置
                startVoiceFragment();
                break;

            case R.id.setting_reset_map_layout:  //重置历史地图
                showClearHistoryMap();
                break;

            case R.id.setting_memory_map_switch_layout:   //记忆地图
                setMemoryMap();
                break;

            case R.id.setting_material_layout:  //清扫材质
                mActivity.startFragment( this, new MaterialFragment() );
                break;

            case R.id.setting_zero_calibration_layout:  //零点校验
                showZeroCalibrationDialog();
                break;

            case R.id.setting_firmware_upgrade_layout:   //固件升级
                mActivity.startFragment( this, new FirmwareUpgradeFragment() );
                break;

            default:
                break;
        }
    }

    @Override
    public void NetMessage( int type, int did, String message, byte[] data, int size ) {
        // mResponse is read only after the base call. When it is null, every case is skipped.
        super.NetMessage( type, did, message, data, size );
        if( mResponse == null ) {
            return;
        }
        // Results are copied into final locals before posting to the UI thread. Each Runnable then
        // uses this message's result even if mResponse changes before it runs.
        switch( type ) {
            case 2014: //删除设备
                final int deleteResult = mResponse.getResult();
                mActivity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // Result 0 means the delete succeeded. deleteDevice then chooses between
                        // the empty-device screen and popping back.
                        if( deleteResult == 0 ) {
                            deleteDevice();
                        } else {
                            RobotToast.getInstance().show( mContext.getString( R.string.setting_delete_dev_failed ) );
                        }
                    }
                } );
                break;

            case 2012:  //服务器删除
                // This reply only triggers syncDeviceList; it touches no view here.
                syncDeviceList();
                break;

            case 3030:    //获取设备时间
                // The device-time reply ends the loading wait started in getData; its values are
                // parsed afterwards.
                dismissLoadingDialog();
                setTimeZone();
                break;

            case 3029:   //设置设备时间
                final int setTimeResult = mResponse.getResult();
                mActivity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // Success triggers a new device-time read, whose 3030 reply refreshes the
                        // sync label.
                        if( setTimeResult == 0 ) {   //设置成功后重新获取设备时间
                            NativeCaller.UserGetDeviceTime();
                        }
                    }
                } );
                break;

            case 3015: {     //选择设备
                // On success, selection is followed by global info, work status and a 3030
                // device-time request. On failure, selection is retried only while the loading
                // dialog still shows, so retries stop once the timeout or a reply dismisses it.
                if( mResponse.getResult() == 0 ) {
                    NativeCaller.GetdeviceGlobalInfo( AppCache.did );
                    NativeCaller.GetDeviceWorkStatus();
                    NativeCallerImpl.getInstance().invokeNative( mContext, 3030, null );
                } else {
                    if( mLoadingDialog != null && mLoadingDialog.isShowing() ) {
                        LogUtils.i( TAG, "SelectedDeviceId AppCache.did : " + AppCache.did );
                        NativeCaller.SelectedDeviceId( AppCache.did );
                    }
                }
            }
            break;

            case 3014: //恢复出厂设置
                reSettings();
                break;

            case 2024: //设置默认设备
                // Only a successful result refreshes the device list.
                if( mResponse.getResult() == 0 ) { //设置成功
                    requestDeviceList();
                }
                break;

            case 3022: //刷新界面数据
                // initData reloads switches and labels from the cache and AppCache; it touches
                // views, so it runs on the UI thread.
                mActivity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                } );
                break;

            case 3034:
                final int calibrationResult = mResponse.getResult();
                mActivity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // After a successful calibration the restart tip appears; its OK button
                        // pops this fragment.
                        if( calibrationResult == 0 ) {
                            showZeroCalibrationTipDialog();
                            RobotToast.getInstance().show( mContext.getString( R.string.set_success ) );
                        } else {
                            RobotToast.getInstance().show( mContext.getString( R.string.set_failed ) );
                        }
                    }
                } );
                break;

            case 3035: //安静模式监听
                final int quietResult = mResponse.getResult();
                mActivity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // The switch is flipped from its current state rather than set from the
                        // request. Example: unchecked before the reply gives quietEnable false, so
                        // the switch becomes checked and 1 is stored.
                        if( quietResult == 0 ) {
                            boolean quietEnable = mQuietSwitch.isChecked();
                            mQuietSwitch.setChecked( !quietEnable );
                            SharedPreferenceUtil.saveToCache( mContext, "cleanRobot",
                                    "quietEnable", quietEnable ? 0 : 1 );
                        } else {
                            RobotToast.getInstance().show( mContext.getString( R.string.set_failed ) );
                        }
                    }
                } );
                break;

            case 3025:    //配置参数：地图模式、强力清扫地毯模式
                final int settingResult = mResponse.getResult();
                mActivity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if( settingResult == 0 ) {
                            // quietEnable is reused for the carpet and memory switches and holds
                            // the state before the flip.
                            boolean quietEnable;
                            int memoryEnable;
                            if( mSettingType == TYPE_CARPET_TURBO ) {
                                quietEnable = mCarpetTurboSwitch.isChecked();
                                mCarpetTurboSwitch.setChecked( !quietEnable );

                                SharedPreferenceUtil.saveToCache( mContext, "cleanRobot",
                                        "carpetTurboEnable", quietEnable ? 0 : 1 );
                            } else if( mSettingType == TYPE_MEMORY_MAP ) {
                                // Example: a checked switch makes quietEnable false after
                                // negation, so the switch is unchecked and historyMapEnable is
                                // stored as 0.
                                quietEnable = mMemoryMapSwitch.isChecked();
                                quietEnable = !quietEnable;

                                if( quietEnable ) {
                                    mMemoryMapSwitch.setChecked( true );
                                    memoryEnable = 1;
                                } else {
                                    mMemoryMapSwitch.setChecked( false );
                                    memoryEnable = 0;
                                }
                                SharedPreferenceUtil.saveToCache( mContext, "cleanRobot",
                                        "historyMapEnable", memoryEnable );
                            }
                        } else {
                            RobotToast.getInstance().show( mContext.getString( R.string.set_failed ) );
                        }
                        // Reset on both success and failure, so a later reply is applied only
                        // after a new request sets the type again.
                        mSettingType = TYPE_DEFAULT;
                    }
                } );
                break;

            case 3504:  //重置历史地图
                final int resetMapResult = mResponse.getResult();
                mActivity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // Only a toast is shown; nothing on this screen changes.
                        if( resetMapResult != 0 ) {
                            RobotToast.getInstance().show( mContext.getString( R.string.set_failed ) );
                        } else {
                            RobotToast.getInstance().show( mContext.getString( R.string.set_success ) );
                        }
                    }
                } );
                break;

            default:
                break;
        }
    }

    private void setQuietHours() {
        // Turning quiet mode on needs confirmation through showSetQuietDialog; turning it off is
        // sent at once. Either way the switch changes only when the 3035 reply succeeds.
        if( !mQuietSwitch.isChecked() ) {
            showSetQuietDialog();
        } else {
            setQuietEnable( false );
        }
    }

    private void setCarpetTurbo() {
        //强力清扫地毯
        mSettingType = TYPE_CARPET_TURBO;

        // mSettingType was set just above, so the 3025 reply branch flips the carpet switch. The
        // request asks for the opposite of the current state.
        if( !mCarpetTurboSwitch.isChecked() ) {
            setCarpetTurboEnable( true );
        } else {
            setCarpetTurboEnable( false );
        }
    }

    private void setQuietEnable( boolean enable ) {
        // Parameters are the on flag, then the quiet window start and end in minutes from
        // midnight: 22 × 60 = 1320 and 7 × 60 = 420. Only the flag varies between calls.
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        if( enable ) {
            list.add( "1" );
        } else {
            list.add( "0" );
        }

        list.add( "1320" );  //22点
        list.add( "420" );   //7点
        NativeCallerImpl.getInstance().invokeNative( mActivity, 3035, list );
    }

    private void setCarpetTurboEnable( boolean enable ) {
        // The leading 6 tells this 3027 request apart from the one in setHistoryMapEnable, which
        // sends 7 in that place. The second value is 1 for on and 0 for off.
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add( "6" );
        if( enable ) {
            list.add( "1" );
        } else {
            list.add( "0" );
        }
        NativeCallerImpl.getInstance().invokeNative( mActivity, 3027, list );
    }

    private void showSetQuietDialog() {
        // Confirming sends the enable request. Cancel sends nothing, so the switch stays as it
        // was.
        new RobotDialog( mActivity )
                .builder()
                .setTitle( mContext.getString( R.string.note ) )
                .setMessage( mContext.getString( R.string.setting_quiet_tip ) )
                .setPositiveButton( mContext.getString( R.string.ok ),
                        new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                setQuietEnable( true );
                            }
                        } )
                .setNegativeButton( mContext.getString( R.string.cancel ), null )
                .show();
    }

    private void startVoiceFragment() {
        VoiceFragment voiceFragment = new VoiceFragment();
        mActivity.startFragment( this, voiceFragment );
    }

    private void setMemoryMap() {      //记忆地图
        // Recorded before sending so the 3025 reply branch updates the memory-map switch and its
        // cached flag.
        mSettingType = TYPE_MEMORY_MAP;

        if( mMemoryMapSwitch.isChecked() ) {   //关闭
            setHistoryMapEnable( false );
        } else {
            setHistoryMapEnable( true );     //打开
        }
    }

    private void setHistoryMapEnable( boolean enable ) {
        LogUtils.i( TAG, "setHistoryMapEnable : " + enable );
        // Same 3027 command as setCarpetTurboEnable, told apart by the leading 7. The reply
        // handler flips the switch rather than reading enable.
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add( "7" );

        if( enable ) {
            list.add( "1" );
        } else {
            list.add( "0" );
        }

        NativeCallerImpl.getInstance().invokeNative( mActivity, 3027, list );
    }

    private void showClearHistoryMap() {
        new RobotDialog( mActivity )
                .builder()
                .setTitle( mContext.getString( R.string.note ) )
                .setMessage( mContext.getString( R.string.home_reset_map ) )
                .setPositiveButton( mContext.getString( R.string.ok ),
                        new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                // 3504 takes no parameters; its reply only shows a success or
                                // failure toast.
                                NativeCallerImpl.getInstance().
                                        invokeNative( mActivity, 3504, null );
                            }
                        } )
                .setNegativeButton( mContext.getString( R.string.cancel ), null )
                .show();
    }

    private RobotDialog mRobotDialog;

    /**
     * mRobotDialog keeps only this dialog; the other dialogs are not stored.
     */
    private void showSyncTimeDialog() {
        mRobotDialog = new RobotDialog( mActivity ).builder();
        TimeZone tz = TimeZone.getDefault();
        // The offset is captured when the dialog opens, so the value shown and the value sent on
        // OK match. The timestamp, by contrast, is read when OK is pressed. Example: 28800 is
        // shown as GMT+08:00.
        final int timeZone = tz.getOffset( System.currentTimeMillis() ) / 1000;
        final String timeZoneStr = getTimeZone( timeZone );
        mRobotDialog.setTitle( mContext.getString( R.string.note ) )
                .setMessage( mContext.getString( R.string.setting_sync_time_current, timeZoneStr ) )
                .setPositiveButton( mContext.getString( R.string.ok ),
                        new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {

                                List<String> list = NativeCallerImpl.getInstance().getListParams();
                                list.add( String.valueOf( System.currentTimeMillis() / 1000 ) );
                                list.add( String.valueOf( timeZone ) );

                                // Parameters are epoch seconds, offset in seconds and the text
                                // true, in that order. The 3029 reply then triggers a fresh time
                                // read.
                                list.add( "true" );
                                NativeCallerImpl.getInstance().invokeNative( mActivity, 3029, list );
                            }
                        } )
                .setNegativeButton( mContext.getString( R.string.cancel ), null )
                .show();
    }

    private void showZeroCalibrationDialog() {
        new RobotDialog( mActivity )
                .builder()
                .setTitle( mContext.getString( R.string.note ) )
                .setMessage( mContext.getString( R.string.setting_zero_calibration_notice ) )
                .setPositiveButton( mContext.getString( R.string.ok ),
                        new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                // Sent only after confirmation. The 3034 reply shows a toast and,
                                // on success, the restart tip.
                                NativeCallerImpl.getInstance().
                                        invokeNative( mActivity, 3034, null );
                            }
                        } )
                .setNegativeButton( mContext.getString( R.string.cancel ), null )
                .show();
    }

    private void showZeroCalibrationTipDialog() {
        new RobotDialog( mActivity )
                .builder()
                .setTitle( mContext.getString( R.string.note ) )
                .setMessage( mContext.getString( R.string.setting_restart_device ) )
                .setPositiveButton( mContext.getString( R.string.ok ),
                        new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                // popBackStack is asynchronous, so this fragment closes after the
                                // click returns.
                                getFragmentManager().popBackStack();
                            }
                        } )
                .show();
    }

    private void showDeleteDeviceDialog() {
        new RobotDialog( mActivity )
                .builder()
                .setTitle( mContext.getString( R.string.setting_delete_dev_title ) )
                .setMessage( mContext.getString( R.string.setting_delete_dev_msg ) )
                .setPositiveButton( mContext.getString( R.string.ok ),
                        new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                // The current device id is sent as text with code 2014; the reply
                                // calls deleteDevice only on result 0.
                                List<String> list = NativeCallerImpl.getInstance().getListParams();
                                list.add( AppCache.did + "" );
                                NativeCallerImpl.getInstance().invokeNative( mActivity, 2014, list );
                            }
                        } )
                .setNegativeButton( mContext.getString( R.string.cancel ), null )
                .show();
    }

    private void seekLocation() {
        // NetMessage has no case for 3040, so this screen shows nothing for its reply.
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add( AppCache.did + "" );
        NativeCallerImpl.getInstance().invokeNative( mActivity, 3040, list );
    }

    private void showDeviceResetDialog() {
        new RobotDialog( mActivity )
                .builder()
                .setTitle( mContext.getString( R.string.note ) )
                .setMessage( mContext.getString( R.string.setting_warn_device_reset ) )
                .setPositiveButton( mContext.getString( R.string.ok ),
                        new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                LogUtils.i( TAG, "onClick DeviceReset !" );
                                // Factory reset takes no parameters. On the 3014 reply, reSettings
                                // clears local caches and restores defaults.
                                NativeCallerImpl.getInstance().invokeNative( mActivity, 3014, null );
                            }
                        } )
                .setNegativeButton( mContext.getString( R.string.cancel ), null )
                .show();
    }

    @Override
    public void showLoadingDialog() {
        mActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // A finishing activity cannot show a dialog, so the request is dropped.
                if( mActivity.isFinishing() ) {
                    return;
                }
                // Any older dialog is closed first, so repeated loads never leave two stacked
                // dialogs.
                if( mLoadingDialog != null ) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                mLoadingDialog = new Dialog( mActivity, R.style.CustomProgressDialog );
                View view = LayoutInflater.from( mActivity ).inflate( R.layout.loading, null );
                ImageView imageView = (ImageView) view.findViewById( R.id.loading_image );
                Animation animation = AnimationUtils.loadAnimation( mActivity, R.anim.loading_anim );
                imageView.startAnimation( animation );

                mLoadingDialog.setContentView( view, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
                // Back cannot close it; only dismissLoadingDialog does, from the 3030 reply or the
                // timeout.
                mLoadingDialog.setCancelable( false );
                mLoadingDialog.show();
            }
        } );
    }

    @Override
    public void dismissLoadingDialog() {
        LogUtils.i( TAG, "dismissLoadingDialog" );
        // The timeout is removed at once on the calling thread, before the UI-thread dismissal
        // runs, so it cannot fire after a reply.
        mHandler.removeMessages( MSG_TIME_OUT );
        mActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( mActivity.isFinishing() ) {
                    return;
                }
                // The null and isShowing checks make a second dismiss harmless, e.g. when the
                // timeout and the reply both arrive.
                if( mLoadingDialog != null && mLoadingDialog.isShowing() ) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            }
        } );
    }

    private void deleteDevice() {
        // A list of size one is taken to hold only the device just deleted. The app then opens the
        // no-device screen with CLEAR_TOP and finishes this activity; with more devices it simply
        // pops back.
        if( BridgeService.sDevices != null && BridgeService.sDevices.size() == 1 ) {
            Intent it = new Intent( mContext, ActivityDeviceNone.class );
            it.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( it );
            mActivity.finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    private void reSettings() {
        // Read before posting, so the Runnable uses this message's result.
        final int result = mResponse.getResult();
        mActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( result == 0 ) {
                    // On success, cached plan and map files are deleted and the preference flags
                    // rewritten. Afterwards quietEnable is 1, so initData shows quiet mode on,
                    // carpet turbo off and memory map on.
                    SerializUtil.deleteCacheFile( mContext, "planFile" );
                    SerializUtil.deleteCacheFile( mContext, "memoryMap" );

                    SharedPreferenceUtil.clearCache( mContext, "cleanRobot",
                            "ecoMode", 1 );
                    SharedPreferenceUtil.saveToCache( mContext, "cleanRobot",
                            "voiceMode", 1 );
                    SharedPreferenceUtil.saveToCache( mContext, "cleanRobot", "volume",
                            10 );
                    SharedPreferenceUtil.saveToCache( mContext, "cleanRobot",
                            "brokenEnable", 1 );
                    SharedPreferenceUtil.saveToCache( mContext, "cleanRobot", "quietEnable",
                            1 );
                    SharedPreferenceUtil.saveToCache( mContext, "cleanRobot", "carpetTurboEnable",
                            0 );
                    SharedPreferenceUtil.saveToCache( mContext, "cleanRobot", "historyMapEnable",
                            1 );
                    SharedPreferenceUtil.saveToCache( mContext, "cleanRobot", "firstClean",
                            0 );
                    // initData redraws from the rewritten cache. getData then shows the loading
                    // dialog and reselects the device to reload its time.
                    initData();
                    getData();
                    RobotToast.getInstance().show( mContext.getString( R.string.setting_reset_ok ) );
                } else {
                    RobotToast.getInstance().show( mContext.getString( R.string.setting_reset_failed ) );
                }
            }
        } );
    }

    @Override
    public void onDestroy() {
        if( mHandler != null ) {
            // Dropping pending messages stops a queued timeout from running after the fragment is
            // destroyed.
            mHandler.removeCallbacksAndMessages( null );
        }
        if( mRobotDialog != null ) {
            mRobotDialog = null;
        }
        super.onDestroy();
    }

    private void showDeviceUpgradeRestartDialog() {
        new RobotDialog( mActivity )
                .builder()
                .setTitle( mContext.getString( R.string.note ) )
                .setMessage( mContext.getString( R.string.setting_firmware_restart_robot ) )
                .setPositiveButton( mContext.getString( R.string.ok ),
                        new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                            }
                        } )
                .show();
    }
}
