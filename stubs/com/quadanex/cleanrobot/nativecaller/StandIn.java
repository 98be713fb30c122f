package com.quadanex.cleanrobot.nativecaller;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.utils.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
    private static long sLastPostAt;

    /**
     * The robot the app has selected (SelectedDeviceId); 0 when none, and back to 0 when the
     * selection is cleared (ClearupDeviceInfo, logout), the robot goes offline (reboots to
     * install firmware) or the phone loses its network.
     */
    static volatile int sSelectedDevid;

    /**
     * The phone's network type as it last reported it (SetNetStatus; -1 before it has); while it
     * is NETWORK_TYPE_NONE nothing reaches the app.
     */
    static volatile int sNetType = -1;

    /**
     * Battery of each robot by devid, as the robot reports it (percent; 100 + percent while on
     * the dock). The robot side keeps it; the cloud side reads it for the robot lists. A robot
     * not in the map is docked and full (200).
     */
    static final Map<Integer, Integer> sPower = new ConcurrentHashMap<>();

    /**
     * Seconds each robot has cleaned in all, by devid. The robot side adds to it; the cloud side
     * counts the consumables' hours of use from it.
     */
    static final Map<Integer, Long> sCleanSeconds = new ConcurrentHashMap<>();

    private static synchronized Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    static synchronized void post(Runnable reply) {
        long now = SystemClock.uptimeMillis();
        // Robolectric sets the clock back for each test and drops the queued messages; the slot
        // of a reply queued before that would lie ahead of the new clock.
        if (now < sLastPostAt) {
            sNextReplyAt = 0;
        }
        sLastPostAt = now;
        sNextReplyAt = Math.max(now + REPLY_DELAY, sNextReplyAt + REPLY_GAP);
        handler().postAtTime(() -> {
            if (sNetType != NetworkUtil.NETWORK_TYPE_NONE) {
                reply.run();
            }
        }, sNextReplyAt);
    }

    /** Runs an event of the device's own (a reboot, a download) on the main looper after delay ms. */
    static void later(long delay, Runnable event) {
        handler().postDelayed(event, delay);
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
