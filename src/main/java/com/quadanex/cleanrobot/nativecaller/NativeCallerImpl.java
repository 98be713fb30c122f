/*
 * Sends numbered robot and account commands to static NativeCaller functions, and guards each one
 * with a timeout and a loading dialog. invokeNative checks the network and drops a repeat of the
 * still-pending code. It then calls startTimer, which posts a delayed CMD_TIMEOUT message and a
 * dialog build to the main-thread handler, and finally parses the string params for the matching
 * native call. A later CMD_NOT_TIMEOUT message, or a direct notTimeoutHandle call, cancels every
 * pending timeout and dismisses the dialog. Otherwise handleMessage fires: code 3015 is reissued
 * up to five times, and any other code shows a network toast. The flags isStarted, previousRsp,
 * progressDialog and the retry counter are shared by all calls through the single getInstance
 * object.
 */
package com.quadanex.cleanrobot.nativecaller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.application.RobotApplication;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;

import java.util.ArrayList;
import java.util.List;

public class NativeCallerImpl {

    /**
     * Tag passed to every LogUtils call in this class.
     */
    private static final String TAG = "NativeCallerImpl";

    /**
     * Lazily created single instance, returned by getInstance.
     */
    private static NativeCallerImpl impl;

    /**
     * Reused parameter list handed out by getListParams; every caller shares this one object.
     */
    private ArrayList<String> listParams = new ArrayList<>();

    /**
     * Empties the shared list before returning it, so anything a previous caller left in it is
     * discarded; the caller fills it and passes it to invokeNative.
     */
    public synchronized ArrayList<String> getListParams() {
        listParams.clear();
        return listParams;
    }

    /**
     * 属性
     */
    private boolean isStarted = false;
    /**
     * Message.what value for an expired request timer; msg.arg1 carries the command code.
     */
    public final int CMD_TIMEOUT = 12;
    /**
     * Message.what value that cancels pending timers; it is handled by notTimeoutHandle.
     */
    public final int CMD_NOT_TIMEOUT = 13;
    /**
     * Time before CMD_TIMEOUT fires: 8 * 1000 = 8000 ms.
     */
    final int delayMillis = 8 * 1000;
    final int delayMillis_searchIp = 55 * 1000;
    private Dialog progressDialog;
    /**
     * Code of the last command sent. Its start value never matches a real code, so the first call
     * passes the repeat guard.
     */
    private int previousRsp = -9999;
    /**
     * Counts consecutive 3015 timeouts. It is reset to 0 only when the retry limit is reached.
     */
    private int currentCtrlDeviceTimes = 0;
    /**
     * Retry limit compared with the post-incremented counter. Timeouts seen at counts 0 to 4 each
     * reissue 3015, and the one at count 5 gives up, so there are five retries in all.
     */
    private final int ctrlDeviceTimes = 5;

    public Handler getHandler() {
        return handler;
    }

    private Context context = null;
    /**
     * Bound to the main looper, so timeout handling, toasts and dialog work run on the UI thread
     * whatever thread invokeNative was called from.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // One message can match only one of the two checks below, because CMD_TIMEOUT and
            // CMD_NOT_TIMEOUT differ.
            super.handleMessage(msg);
            if (msg.what == CMD_TIMEOUT) {
                // The command code that startTimer stored in arg1 when it armed this timer.
                int mrsp = msg.arg1;
                LogUtils.i(TAG, "handleMessage mrsp = " + mrsp);
                if (mrsp != 3015) {
                    timeoutHandle(mrsp);
                } else if (currentCtrlDeviceTimes++ >= ctrlDeviceTimes) {
                    // Retry budget for 3015 is spent: reset the counter and clear isStarted
                    // without reissuing. No dialog needs removing, because startTimer never shows
                    // one for 3015.
                    LogUtils.i(TAG, "showWarn currentCtrlDeviceTimes = " + currentCtrlDeviceTimes);
                    currentCtrlDeviceTimes = 0;
                    isStarted = false;
                } else {
                    // Still under the limit: reissue 3015 for the cached device id, which arms a
                    // fresh timer.
                    LogUtils.i(TAG, "devCtrlTimeoutHandle currentCtrlDeviceTimes = " + currentCtrlDeviceTimes);
                    devCtrlTimeoutHandle();
                }
            }
            if (msg.what == CMD_NOT_TIMEOUT) {
                notTimeoutHandle();
            }
        }
    };

    /**
     * Stores the context used for timeout toasts and the 3015 retry. invokeNative's own context
     * argument is used only for the network toast and the dialog.
     */
    private NativeCallerImpl(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on first use with the application's context and returns the same object
     * afterwards.
     */
    public static NativeCallerImpl getInstance() {
        if (impl == null) {
            impl = new NativeCallerImpl(RobotApplication.getInstance().getContext());
        }
        return impl;
    }

    /** 发送命令接口调用 */
    public void invokeNative(Context context, final int mrsp, List<String> params) {
        // An offline check only stops the call when the caller passed an Activity, after showing a
        // toast; with any other context the command is still sent.
        if (!NativeCaller.NetConnctStatus()) {// 判断网络状态
            if (context instanceof Activity) {
                RobotToast.getInstance().show(context.getString(R.string.fault_check_net_available));
                return;
            }
        }
        // 已有命令执行
        if (isStarted && mrsp != 160 && previousRsp == mrsp) {
            // Reached only when a request is pending, the code is not 160 and it equals the
            // previous code. A different code goes ahead and arms a second timer next to the
            // first.
            LogUtils.i(TAG, "is started!!!!!!!还有请求正在等待回应 previousRsp = " + previousRsp);
            return;
        }
        // Arms the timer and schedules the dialog before the native call and before previousRsp is
        // updated.
        startTimer(context, mrsp);
        if (null != params) {
            LogUtils.secureI(TAG, "mResponse = " + mrsp + " invokeNative ----params = " + params.toString());
        } else {
            LogUtils.i(TAG, "mResponse = " + mrsp + " invokeNative ----params =  mMinuts = ");
        }
        this.previousRsp = mrsp;
        // Each case reads params by position and parses it. params must therefore hold at least as
        // many entries, of the right types, as the case reads. Null params only work for cases
        // that read none: 3034, 3005, 3023, 3014, 3003, 3504, 49, 3509, 3030, 2025, 2004, 2008,
        // 1001 and unknown codes.
        switch (mrsp) {// 公共接口
            case 3046:
                NativeCaller.DeviceExploreClean(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                break;
            case 3010:
                NativeCaller.DeviceAutoClean(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                break;
            case 3008:
                NativeCaller.DeviceBackCharge(Integer.parseInt(params.get(0)), Boolean.parseBoolean(params.get(1)));
                break;
            case 3009:
                NativeCaller.DeviceAreaClean(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                break;
            case 3041:
                NativeCaller.DeviceBorderClean(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                break;
            case 3042:
                NativeCaller.DeviceMopFloorClean(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                break;
            case 3011:
                NativeCaller.DeviceNavigateMove(
                        Integer.parseInt(params.get(0)),
                        1,
                        Integer.parseInt(params.get(1)),
                        Float.parseFloat(params.get(2)),
                        Float.parseFloat(params.get(3)),
                        0.0f);
                break;
            case 3503:
                NativeCaller.DeviceMapIDNavigateMove(
                        Integer.parseInt(params.get(0)),
                        Integer.parseInt(params.get(1)),
                        Float.parseFloat(params.get(2)),
                        Float.parseFloat(params.get(3)),
                        0.0f);
                break;
            case 3040:
                NativeCaller.DeviceSeekLocaltion(Integer.parseInt(params.get(0)));
                break;
            case 3013:
                NativeCaller.DevicePointClean(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                break;
            case 3043:
                NativeCaller.DeviceScrewCleanInfo(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                break;
            case 3044:
                NativeCaller.DeviceSetCleanPerferenceInfo(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                break;
            case 3034:
                NativeCaller.DeviceZeroCalibration(1);
                break;
            case 3022:
                NativeCaller.GetdeviceGlobalInfo(Integer.parseInt(params.get(0)));
                break;
            case 3005:
                NativeCaller.GetdeviceCleanRecords();
                break;
            case 3006:
                // A first param of 0 selects delete-by-task-id using params[1]. Any other value
                // deletes by the pair params[1], params[2]; for example ["1","100","200"] calls
                // DeleteCleanRecordByTime(100, 200).
                if (Integer.parseInt(params.get(0)) == 0) {
                    NativeCaller.DeleteCleanRecordByTaskid(Integer.parseInt(params.get(1)));
                } else {
                    NativeCaller.DeleteCleanRecordByTime(Integer.parseInt(params.get(1)), Integer.parseInt(params.get(2)));
                }
                break;
            case 3023:
                NativeCaller.DeviceEnableUpGrade();
                break;
            case 3014:
                NativeCaller.DeviceResetDefaultSetting(1);
                break;
            case 3035:
                NativeCaller.DeviceQuietHours(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)), Integer.parseInt(params.get(2)));
                break;
            case 3027:
                NativeCaller.DeviceParamsSetting(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                break;
            case 3003:
                NativeCaller.DeviceGetWlanInfo();
                break;
            case 3504:
                NativeCaller.DeviceMapIDClearHisttoryMap();
                break;
            // Only arms the timer and dialog; no native function is called.
            case 49:
                break;
            case 3509:
                NativeCaller.DeviceGetAutoInstallParams();
                break;
            case 3510:
                NativeCaller.DeviceSetAutoInstallParams(Integer.parseInt(params.get(0)));
                break;

            // 用户及设备管理接口
            case 2011:
                NativeCaller.UserRegister(params.get(0), params.get(1), params.get(2), Integer.parseInt(params.get(3)), Integer.parseInt(params.get(4)), true);
                break;
            case 2012:
                NativeCaller.UserGetDeviceLists(Integer.parseInt(params.get(0)));
                break;
            case 2014:
                NativeCaller.UserDeleteDevice(Integer.parseInt(params.get(0)));
                break;
            case 2023:
                NativeCaller.ModifyDeviceNickname(Integer.parseInt(params.get(0)), params.get(1));
                break;
            case 2013:
                NativeCaller.UserDeviceSharingAskingConfirmReply(Integer.parseInt(params.get(0)), Boolean.parseBoolean(params.get(1)), Long.parseLong(params.get(2)));
                break;
            case 2028:
                NativeCaller.UserDeviceSharingAsking(Integer.parseInt(params.get(0)), params.get(1));
                break;
            case 2030:
                NativeCaller.UserDeviceSharingRemoving(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                break;
            case 2024:
                NativeCaller.UserSetDefaultOptdevice(Integer.parseInt(params.get(0)));
                break;
            case 3015:
                // This is the command that devCtrlTimeoutHandle reissues on timeout, using
                // AppCache.did as params[0].
                NativeCaller.SelectedDeviceId(Integer.parseInt(params.get(0)));
                break;
            case 3030:
                NativeCaller.UserGetDeviceTime();
                break;
            case 3029:
                NativeCaller.UserSetDeviceTime(Integer.parseInt(params.get(0)),
                        Integer.parseInt(params.get(1)), Boolean.parseBoolean(params.get(2)));

                break;
            case 3018:
                NativeCaller.UserSetdeviceOrderRecord(Integer.parseInt(params.get(0)),
                        Integer.parseInt(params.get(1)),
                        Boolean.parseBoolean(params.get(2)),
                        Boolean.parseBoolean(params.get(3)),
                        Integer.parseInt(params.get(4)),
                        Integer.parseInt(params.get(5)));
                break;
            case 3020:
                NativeCaller.UserDeletedeviceOrderRecord(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                break;
            case 2026:
                NativeCaller.UserSetLanguageParams(Integer.parseInt(params.get(0)));
                break;
            case 2025:
                NativeCaller.UserGetLanguageParams();
                break;

            //用户相关接口
            case 2001:
                NativeCaller.UserLogin(params.get(0), params.get(1), Boolean.parseBoolean(params.get(2)), Integer.parseInt(params.get(3)));
                break;
            case 2005:
                NativeCaller.UserChangePassword(params.get(0), params.get(1));
                break;
            case 2006:
                NativeCaller.UserResetPassword(params.get(0), params.get(1), params.get(2), Integer.parseInt(params.get(3)));
                break;
            case 2003:
            case 2007:
            case 2010:
                // All three codes share one call and one four-entry parameter layout.
                NativeCaller.UserGetAuthcode(params.get(0), Integer.parseInt(params.get(1)), Integer.parseInt(params.get(2)), Integer.parseInt(params.get(3)));
                break;
            case 180:
                NativeCaller.UserNormalRegister(params.get(0), params.get(1), Integer.parseInt(params.get(2)), Integer.parseInt(params.get(3)));
                break;
            case 2041:
                NativeCaller.ModifyEmailOrPhone(Boolean.parseBoolean(params.get(0)), params.get(1), params.get(2), params.get(3));
                break;
            case 2004:
                NativeCaller.UserLogout();
                break;
            case 2008:
                NativeCaller.UserGetPropertyInfo();
                break;
            case 2009:
                NativeCaller.UserModifyPropertyInfo(Integer.parseInt(params.get(0)), params.get(1));
                break;
            case 2034:
                NativeCaller.UserDeviceSharingAdminGetUserLis(Integer.parseInt(params.get(0)));
                break;

            case 1001:
                // Takes uid and session id from AppCache rather than params, so params may be null
                // here.
                NativeCaller.SetUserInfo(AppCache.uid, AppCache.sessionId);
                break;

            default:
                break;
        }
    }

    /**
     * Removes every queued CMD_TIMEOUT, not only the newest, then clears isStarted and dismisses
     * the dialog.
     */
    public void notTimeoutHandle() {
        if (handler.hasMessages(CMD_TIMEOUT)) {
            LogUtils.i(TAG, "NOT_TIMEOUT");
            handler.removeMessages(CMD_TIMEOUT);
        }
        isStarted = false;
        removeDialog();
    }

    /** 超时处理 */
    public void timeoutHandle(int mresponse) {
        // Runs on the main looper after 8 s with no cancel. It shows the toast with the stored
        // application context, because no caller context reaches this point.
        LogUtils.i(TAG, "请检查网络连接----------------");
        Toast.makeText(context, context.getString(R.string.please_check_net), Toast.LENGTH_SHORT).show();
        isStarted = false;
        removeDialog();
    }

    public void devCtrlTimeoutHandle() {
        LogUtils.i(TAG, "devCtrlTimeoutHandle");
        // isStarted is cleared first so that the repeat guard in invokeNative lets the same 3015
        // code through.
        isStarted = false;
        // Takes the shared list, which is emptied here, so the retry sends only the device id.
        ArrayList<String> listParams = getListParams();
        listParams.add(AppCache.did + "");
        invokeNative(context, 3015, listParams);
    }

    private void removeDialog() {
        try {
            if (progressDialog != null) {
                // Dismisses and drops the reference only while the dialog is showing. A dialog
                // built for a non-Activity context is never shown, so it stays referenced until
                // processThread replaces it.
                if (progressDialog.isShowing() && null != context) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "removeDialog: " + e.getMessage());
        }
    }

    /**
     * Marks a request as pending even for code 160, which gets no timeout message, so isStarted
     * then stays true until notTimeoutHandle runs or a later timeout clears it.
     */
    private void startTimer(final Context context, int mResponse) {
        LogUtils.i(TAG, "startTimer mResponse = " + mResponse);
        isStarted = true;
        Message msg = Message.obtain();
        msg.what = CMD_TIMEOUT;
        msg.arg1 = mResponse;
        if (mResponse != 160) {
            LogUtils.i(TAG, "222 startTimer mResponse = " + mResponse);
            handler.sendMessageDelayed(msg, delayMillis);
        }

        if (mResponse != 3015) {// 3015 不显示 progressDialog

            final int rsp = mResponse;
            // Posted rather than run directly, so the dialog is built on the main thread after
            // this call returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    processThread(context, rsp);
                }
            });
        }
    }

    /**
     * Replaces any earlier dialog so that at most one is referenced at a time, then builds a
     * non-cancelable dialog with a spinning image.
     */
    private void processThread(Context context, int mResponse) {
        LogUtils.i(TAG, "processThread ");
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtils.e(TAG, "progressDialog dismiss Exception", e);
            }
            progressDialog = null;
        }
        if (context == null) {
            LogUtils.i(TAG, "context is null");
            return;
        }
        progressDialog = new Dialog(context, R.style.CustomProgressDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.loading, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.loading_image);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        imageView.startAnimation(animation);
        progressDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        progressDialog.setCancelable(false);
        // A non-Activity context cannot host a shown dialog, so the dialog is built but left
        // unshown.
        if (context instanceof Activity == false) {// 非activity
            LogUtils.i(TAG, "processThread is context");
            return;
        }
        Activity activity = (Activity) context;
        // Showing a dialog on a finishing Activity would fail, so it is skipped.
        if (activity.isFinishing()) {
            LogUtils.i(TAG, "processThread activity.isFinishing");
            return;
        }
        try {
            // The show is wrapped because the window may already be gone; a failure is only
            // logged.
            progressDialog.show();
        } catch (Exception e) {
            LogUtils.e(TAG, "show Dialog Exception", e);
        }
    }


}
