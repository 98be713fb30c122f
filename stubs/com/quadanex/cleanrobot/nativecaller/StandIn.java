package com.quadanex.cleanrobot.nativecaller;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quadanex.cleanrobot.BridgeService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, not the real native layer. The real app talks through a JNI library to the cloud
 * service and through it to the robot; neither can be had here. StandIn is the shared base of the
 * stand-in: NativeCaller (the cloud: accounts, robots of an account, settings, upgrades) extends
 * RobotStandIn (the robot: work, maps, plans, schedules, records), which extends this class.
 *
 * Replies go back the way the native layer sends them: asynchronously, after the call has
 * returned, through BridgeService.MessageJniCallback and BridgeService.ApModeCallback. They are
 * posted in order on a Handler of the main looper, at least REPLY_DELAY ms after the call and
 * REPLY_GAP ms apart, well within NativeCallerImpl's 8 s timeout.
 */
class StandIn {

    /** Tag of the stand-in's log lines (the codes it "mails" are written under it). */
    static final String TAG = "NativeStandIn";
    static final int REPLY_DELAY = 200;
    static final int REPLY_GAP = 100;

    private static Handler sHandler;
    private static long sNextReplyAt;

    /** The robot the app has selected (SelectedDeviceId); 0 when none. */
    static int sSelectedDevid;

    static synchronized void post(Runnable reply) {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        long now = SystemClock.uptimeMillis();
        sNextReplyAt = Math.max(now + REPLY_DELAY, sNextReplyAt + REPLY_GAP);
        sHandler.postAtTime(reply, sNextReplyAt);
    }

    /** A JSON reply in the envelope bean.Response reads: cmdId, result, errstr, info. */
    static void reply(int rsCmd, int result, JSONObject info) {
        String text = envelope(rsCmd, result, info);
        post(() -> BridgeService.MessageJniCallback(rsCmd, 0, text, null, 0));
    }

    /** The envelope text of a reply (also what type-1/2 replies carry as their JSON). */
    static String envelope(int rsCmd, int result, JSONObject info) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmdId", rsCmd);
            json.put("result", result);
            json.put("errstr", result == 0 ? "" : "error " + result);
            json.put("info", info == null ? new JSONObject() : info);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /** A binary reply (type 1). */
    static void replyBinary(int rsCmd, byte[] bin) {
        post(() -> BridgeService.MessageJniCallback(rsCmd, 1, null, bin, bin.length));
    }

    /** The robot's answer in AP (hotspot) mode. */
    static void replyAp(int error, String text) {
        post(() -> BridgeService.ApModeCallback(error, text));
    }
}
