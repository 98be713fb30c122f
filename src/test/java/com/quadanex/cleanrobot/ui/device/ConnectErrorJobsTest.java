/*
 * Drives the app through AppDriver and Robolectric shadows from login on an account with no
 * robots, through the add guide and the Wi-Fi screen, to the pairing screen, with Wi-Fi connected
 * and an empty scan list. It then waits for the pairing screen to start the connect-error screen.
 * One test points the report URL at a closed port, checks that the attempt is kept as a row in the
 * connect table, and then needs a connectivity broadcast to clear that row and log the report. The
 * other test taps the log-catch button and reads the file it writes.
 */
package com.quadanex.cleanrobot.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.database.RobotProvider;
import com.quadanex.cleanrobot.utils.UrlInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A pairing attempt that finds no robot hotspot ends on the connect-error screen: the attempt's
 * report goes to the log service, and the screen catches a diagnostic log.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectErrorJobsTest {

    /**
     * The application context, used to query the provider, resolve strings and send the
     * connectivity broadcast.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Logs in to an account without robots and pairs on "Home" while no robot hotspot is near. */
    private static Activity failToPair(String email) throws InterruptedException {
        AppDriver.account(email, "secret12");
        Activity none = AppDriver.logIn(email, "secret12");
        none.findViewById(R.id.device_none_button).performClick();
        // getNextStartedActivity hands over the intent the no-robot screen queued, and
        // AppDriver.open turns it into the running guide.
        Activity guide = AppDriver.open(shadowOf(none).getNextStartedActivity());
        // Four presses of next move through the guide's pages; no robot name is typed, and the
        // last press starts the Wi-Fi screen.
        for (int page = 0; page < 4; page++) {
            guide.findViewById(R.id.device_add_next_button).performClick();
        }
        // Set before the Wi-Fi screen is opened, so that screen and the pairing screen after it
        // see a connected Wi-Fi and an empty scan list.
        onHomeWifi();
        Activity wifi = AppDriver.open(shadowOf(guide).getNextStartedActivity());
        // The first press moves on to the password, and the second press, after the password is
        // typed, starts the pairing screen.
        wifi.findViewById(R.id.device_add_next_step).performClick();
        ((EditText) wifi.findViewById(R.id.device_add_wifi_psw)).setText("home-pass");
        wifi.findViewById(R.id.device_add_next_step).performClick();
        Activity connect = AppDriver.open(shadowOf(wifi).getNextStartedActivity());
        assertTrue(connect instanceof ActivityDeviceConnect);
        // The scan sleeps on its own thread (Wi-Fi off and on, then eleven scans): real time.
        Intent error = null;
        // Polls at most 600 times (60 000 ms in steps of 100): each pass runs what the scan thread
        // posted to the main looper and then looks for a started screen, so the loop ends at the
        // first intent.
        for (long t = 0; error == null && t < 60_000; t += 100) {
            shadowOf(Looper.getMainLooper()).idle();
            error = shadowOf(connect).getNextStartedActivity();
            Thread.sleep(100);
        }
        return AppDriver.open(error);
    }

    /**
     * The phone's Wi-Fi is connected (to "Home"), the app may use the location for scans, and no
     * robot hotspot is near.
     */
    private static void onHomeWifi() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi network info with subtype 0, set both as the Wi-Fi entry
        // and as the active network, so either lookup finds it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // An empty list, so any scan the pairing screen reads finds no hotspot.
        shadowOf(wifiManager).setScanResults(new ArrayList<>());
    }

    /** The log records the log service stand-in has received, as their logged text. */
    private static List<String> reports() {
        List<String> reports = new ArrayList<>();
        // Only lines under the NativeStandIn tag that start with "log report " count, so other
        // output under that tag is ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeStandIn")) {
            if (item.msg.startsWith("log report ")) {
                reports.add(item.msg);
            }
        }
        return reports;
    }

    private int storedRecords() {
        // Counts every row behind RobotProvider.CONTENT_URI_CONNECT, with no projection, selection
        // or order; try-with-resources closes the cursor on return.
        try (Cursor cursor = mContext.getContentResolver().query(RobotProvider.CONTENT_URI_CONNECT,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Runs after each test, passed or failed.
     */
    @After
    public void closeApp() {
        AppDriver.closeAll();
    }

    @Test
    public void aFailedPairingIsReportedAndKeptUntilTheLogServiceAnswers() throws Exception {
        // The field is static and shared, so its value is saved here and put back in the finally
        // block; otherwise later tests would keep the dead address.
        String service = UrlInfo.HTTP_URL_LOG_REPORT;
        // Port 0 makes the system pick a free port, and the socket is closed at once, so the URL
        // points at a port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            UrlInfo.HTTP_URL_LOG_REPORT = "http://127.0.0.1:" + closed.getLocalPort() + "/logreport/applog";
        }
        try {
            Activity error = failToPair("report-down@example.com");
            assertTrue(error instanceof ActivityConnectError);
            // With the upload refused, the attempt must end up as exactly one stored row within
            // 5000 ms.
            assertTrue(AppDriver.waitFor(() -> storedRecords() == 1, 5000));
        } finally {
            UrlInfo.HTTP_URL_LOG_REPORT = service;
        }
        // With the URL restored, this broadcast is what the test relies on to get the kept row
        // sent; the table must then be empty within 10 000 ms.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppDriver.waitFor(() -> storedRecords() == 0, 10_000));
        List<String> reports = reports();
        // Exactly one report line must be logged across the refused send and the resend together.
        assertEquals(1, reports.size());
        String report = reports.get(0);
        // The fields are matched as literal substrings; the comma after app_version pins the
        // version at 1.0.0 rather than, say, 1.0.01.
        assertTrue(report, report.contains("errstr=000000000000"));
        assertTrue(report, report.contains("devsn=null"));
        assertTrue(report, report.contains("app_version=" + mContext.getString(R.string.app_name) + "-1.0.0,"));
    }

    @Test
    public void theConnectErrorScreenCatchesADiagnosticLog() throws Exception {
        Activity error = failToPair("catch-log@example.com");
        // With the log service up, the attempt was reported at once and nothing was kept.
        assertTrue(AppDriver.waitFor(() -> reports().size() == 1, 5000));
        assertEquals(0, storedRecords());
        error.findViewById(R.id.device_catch_log).performClick();
        // The file path is known only from the toast, so the test waits up to 10 000 ms for any
        // toast to appear.
        assertTrue(AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10_000));
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The path is the toast's last space-separated word: a toast ending in "saved
        // sdcard/Robot/x.log" gives "sdcard/Robot/x.log".
        String name = toast.substring(toast.lastIndexOf(' ') + 1);
        File log = new File(name);
        try {
            // The path must be relative, start with sdcard/Robot/, and name a regular file as seen
            // from the test's working directory.
            assertTrue(toast, name.startsWith("sdcard/Robot/") && log.isFile());
            assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                    .contains("commands that this app will run"));
        } finally {
            // The file, then its folders if they are empty (a relative path: the device's /sdcard).
            for (File file = log; file != null; file = file.getParentFile()) {
                // File.delete fails on a folder that still holds anything: for sdcard/Robot/x.log
                // the loop deletes the file, then tries sdcard/Robot and then sdcard, which go
                // only if empty, and it stops when getParentFile returns null.
                file.delete();
            }
        }
    }
}
