/*
 * Reports connection-stage timings to a log server from one background HandlerThread.
 * uploadMessage turns up to five timestamps into a 12-digit stage string and posts it.
 * handleMessage builds a full record with user, factory id, serial, time, versions and model, and
 * POSTs it as a form through OkHttp. If a current record's upload fails or gets a non-200 code,
 * the record is saved through RobotProvider. sendUploadLocalLog later rereads all saved rows and
 * resends each one a second apart; a row is deleted once its resend returns 200.
 */
package com.quadanex.cleanrobot.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 上传日志
 */
public class RobotHandler extends Handler {
    private static final String TAG = "RobotHandler";
    /**
     * All saved records are stored and read under this connect_info URI.
     */
    private static final Uri URI = RobotProvider.CONTENT_URI_CONNECT;

    /**
     * Set by getInstance. It stays null if creation threw, and callers then get null.
     */
    private static RobotHandler sInstance = null;

    /**
     * 消息类型 -- 上传当前日志
     */
    private static final int MSG_UPLOAD_CURRENT = 0;
    /**
     * 消息类型 -- 上传本地日志
     */
    private static final int MSG_UPLOAD_LOCAL = 1;
    /**
     * 日志类型， true - 来自本地， false - 来自当前连接
     */
    private static final boolean FROM_LOCAL = true;
    /**
     * 日志类型， true - 来自本地， false - 来自当前连接
     */
    private static final boolean FROM_CURRENT = !FROM_LOCAL;

    /**
     * Used for the content resolver, the app-name resource and the package manager.
     */
    private Context mContext;
    /**
     * Serial of the message being handled. It is set just before getValues reads it on the handler
     * thread.
     */
    private String mSn;
    /**
     * Version name cached by getAppVersion.
     */
    private String mAppVersion;

    /**
     * Messages are handled on the given looper. getInstance passes the looper of a dedicated
     * HandlerThread, so uploads run off the caller's thread.
     */
    public RobotHandler(Looper looper, Context context) {
        super(looper);
        mContext = context;
    }

    /**
     * Lazy singleton. The first caller's context is kept, and contexts passed on later calls are
     * ignored.
     */
    public static synchronized RobotHandler getInstance(Context context) {
        if (null == sInstance) {
            try {
                // The thread is started before getLooper, which waits until the thread's looper is
                // prepared.
                HandlerThread thread = new HandlerThread(RobotHandler.class.getName());
                thread.start();

                sInstance = new RobotHandler(thread.getLooper(), context);
            } catch (Exception e) {
                LogUtils.e(TAG, "getInstance Exception ", e);
            }

        }

        return sInstance;
    }

    @Override
    public void handleMessage(Message msg) {
        LogUtils.i(TAG, "handleMessage -> what : " + msg.what + ", obj : " + msg.obj);
        switch (msg.what) {
            case MSG_UPLOAD_CURRENT:
                // A null obj carries no stage string, so nothing is built or sent.
                if (null == msg.obj) {
                    return;
                }
                // The record is built when the message is handled, so its TIME is handling time in
                // seconds, and its SN is the serial sent with the message.
                mSn = msg.getData().getString("sn");
                ContentValues values = getValues((String) msg.obj);
                try {
                    // upload only enqueues the request, so exceptions caught here come from
                    // building it.
                    upload(values, FROM_CURRENT);
                } catch (Exception e) {
                    LogUtils.e(TAG, "upload Exception : ", e);
                }

                break;
            case MSG_UPLOAD_LOCAL:
                // This runs on the handler thread, so the one-second pauses between resends hold
                // back other messages.
                getLocalLog();

                break;
            default:
                break;
        }
    }

    /**
     * 上传错误日志
     *
     * @param sn 设备序列号
     * @param a  起始时间戳 (毫秒)，b ~ e 为后续阶段时间戳
     */
    public void uploadMessage(String sn, long a, long b, long c, long d, long e) {
        LogUtils.i(TAG, "uploadMessage : " + a + ", " + b + ", " + c + ", " + d + ", " + e);
        // The serial travels with the message and is read on the handler thread.
        String msg;
        // 各阶段耗时 (秒)，未到达的阶段记为 0，最后到达的阶段计到 e
        int aa, bb, cc, dd;
        aa = bb = cc = dd = 0;
        // A stage counts as reached when its timestamp is positive. The checks are nested, so c
        // and d are ignored when b is 0. Example: a=0, b=1500, c=0, e=4200 gives aa=ceil(1.5)=2,
        // bb=ceil(2.7)=3 and cc=dd=0, so msg is 002003000000.
        if (b > 0) {
            aa = (int) Math.ceil((float) (b - a) / 1000);
            if (c > 0) {
                bb = (int) Math.ceil((float) (c - b) / 1000);
                if (d > 0) {
                    cc = (int) Math.ceil((float) (d - c) / 1000);
                    dd = (int) Math.ceil((float) (e - d) / 1000);
                } else {
                    cc = (int) Math.ceil((float) (e - c) / 1000);
                }
            } else {
                bb = (int) Math.ceil((float) (e - b) / 1000);
            }
        } else {
            aa = (int) Math.ceil((float) (e - a) / 1000);
        }
        // Each stage is zero-padded to three digits, so values up to 999 s give 12 characters. A
        // larger value widens its field, and a negative one keeps its sign.
        msg = String.format("%03d", aa) + String.format("%03d", bb)
                + String.format("%03d", cc) + String.format("%03d", dd);
        // obj carries the stage string and the data Bundle carries the serial; handleMessage reads
        // both back.
        Message message = obtainMessage(MSG_UPLOAD_CURRENT, msg);
        message.getData().putString("sn", sn);
        sendMessage(message);
    }

    /**
     * 上传本地日志
     */
    public void sendUploadLocalLog() {
        // Removing the pending request first collapses a burst of calls into one read, 3 s after
        // the last call.
        removeMessages(MSG_UPLOAD_LOCAL);
        sendMessageDelayed(obtainMessage(MSG_UPLOAD_LOCAL), 3000);
    }


    /**
     * 读取log，并上传
     */
    private void getLocalLog() {
        Cursor cursor = null;

        try {
            // Reads every stored record. Each one is sent again, and a successful send deletes it
            // by TIME and ERROR.
            cursor = mContext.getContentResolver().query(URI, null, null, null, null);
            // An empty table has a count of 0, and nothing is sent.
            if (null == cursor || cursor.getCount() <= 0) {
                LogUtils.i(TAG, "cursor is null");
            } else {
                uploadLocalLog(getValuesList(cursor));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "handleInfo Exception : ", e);
        } finally {
            // The list already holds copies of every column, so closing the cursor here doesn't
            // affect the sends.
            if (null != cursor) {
                cursor.close();
            }

        }

    }

    /**
     * 上传log
     *
     * @param valuesList
     */
    private void uploadLocalLog(List<ContentValues> valuesList) {
        // getValuesList returns null for an empty cursor, which ends here.
        if (null == valuesList || valuesList.size() == 0) {
            return;
        }

        for (ContentValues values : valuesList) {
            try {
                upload(values, FROM_LOCAL);
                // upload returns as soon as the request is enqueued, so this sleep spaces requests
                // one second apart without waiting for replies. Any other exception from upload
                // leaves the loop and is caught in getLocalLog, so the remaining records wait for
                // the next run.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "uploadLocalLog :", e);
            }
        }
    }

    /**
     * 获取 log 的集合
     *
     * @param cursor
     * @return
     */
    private List<ContentValues> getValuesList(Cursor cursor) {
        LogUtils.i(TAG, "getValuesList");
        if (null == cursor || cursor.getCount() <= 0) {
            return null;
        }

        List<ContentValues> list = new ArrayList<>();
        // Each row is copied as strings into a new ContentValues with the same eight columns that
        // upload reads.
        if (!cursor.moveToFirst()) {
            return list;
        }

        do {
            String uid = cursor.getString(cursor.getColumnIndex(RobotProvider.UID));
            String fid = cursor.getString(cursor.getColumnIndex(RobotProvider.FID));
            String sn = cursor.getString(cursor.getColumnIndex(RobotProvider.SN));
            String time = cursor.getString(cursor.getColumnIndex(RobotProvider.TIME));
            String errstr = cursor.getString(cursor.getColumnIndex(RobotProvider.ERROR));
            String app_v = cursor.getString(cursor.getColumnIndex(RobotProvider.APP_VERSION));
            String sys_v = cursor.getString(cursor.getColumnIndex(RobotProvider.SYS_VERSION));
            String model = cursor.getString(cursor.getColumnIndex(RobotProvider.MODEL));
            ContentValues values = new ContentValues();
            values.put(RobotProvider.UID, uid);
            values.put(RobotProvider.FID, fid);
            values.put(RobotProvider.SN, sn);
            values.put(RobotProvider.TIME, time);
            values.put(RobotProvider.ERROR, errstr);
            values.put(RobotProvider.APP_VERSION, app_v);
            values.put(RobotProvider.SYS_VERSION, sys_v);
            values.put(RobotProvider.MODEL, model);
            list.add(values);
        } while (cursor.moveToNext());
        return list;
    }

    /**
     * 上传请求
     *
     * @param values
     * @param fromLocal
     */
    private void upload(final ContentValues values, final boolean fromLocal) {
        // fromLocal is true for a record read from the database. A new client with 50 s timeouts is
        // built per call, and callbacks run on OkHttp threads, not this handler.
        LogUtils.i(TAG, "upload -> values : " + values);

        OkHttpClient client = new OkHttpClient();
        client = client.newBuilder()
                .connectTimeout(50, TimeUnit.SECONDS)
                .writeTimeout(50, TimeUnit.SECONDS)
                .readTimeout(50, TimeUnit.SECONDS)
                .build();
        // The form field names equal the provider's column names, such as timesec and errstr.
        FormBody body = new FormBody.Builder()
                .add("uid", values.getAsString(RobotProvider.UID))
                .add("mfrs_id", values.getAsString(RobotProvider.FID))
                .add("devsn", values.getAsString(RobotProvider.SN))
                .add("timesec", values.getAsString(RobotProvider.TIME))
                .add("errstr", values.getAsString(RobotProvider.ERROR))
                .add("app_version", values.getAsString(RobotProvider.APP_VERSION))
                .add("sys_version", values.getAsString(RobotProvider.SYS_VERSION))
                .add("model", values.getAsString(RobotProvider.MODEL))
                .build();
        Request request = new Request.Builder().url(UrlInfo.HTTP_URL_LOG_REPORT).post(body).build();
        Call call = client.newCall(request);

        // enqueue returns at once. The callbacks below decide whether the record is saved or
        // deleted.
        call.enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e(TAG, "onFailure -> values : " + values + "\n IOException : " + e);
                // 当前日志失败，本地保存
                if (!fromLocal) {
                    // A failed resend of a stored row isn't inserted again, so the row stays once
                    // in the table and is retried on the next local run.
                    insertToDb(URI, values);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                // string() reads the whole body and closes it, so the body is consumed by this log
                // line.
                LogUtils.i(TAG, "onResponse -> code : " + code + ", " + response.body().string() + ", values : " + values);
                // 请求失败
                if (code != 200) {
                    // 当前日志失败，本地保存
                    if (!fromLocal) {
                        insertToDb(URI, values);
                    }
                    return;
                }
                // 上传、日志成功，删除本地数据
                if (fromLocal) {
                    // Deletes by TIME and ERROR, so only stored rows with the same second-resolution
                    // timestamp and the same error text are removed together.
                    deleteValues(URI, values);
                }

            }
        });
    }


    /**
     * 获取待上传的错误日志
     *
     * @param errorText
     * @return
     */
    private ContentValues getValues(String errorText) {
        ContentValues values = new ContentValues();

        // UID and FID are static values read when the message is handled.
        values.put(RobotProvider.UID, AppCache.uid);
        values.put(RobotProvider.FID, UrlInfo.factoryID);
        values.put(RobotProvider.SN, mSn);
        // Integer division truncates to whole seconds, so 12,345 ms becomes 12. The value is
        // stored as a Long and read back from the database as a string.
        values.put(RobotProvider.TIME, System.currentTimeMillis() / 1000);
        values.put(RobotProvider.ERROR, errorText);
        // The format is app name, a dash and the version name. If the version lookup failed, the
        // version part is the text null.
        values.put(RobotProvider.APP_VERSION, mContext.getString(R.string.app_name) + "-" + getAppVersion());
        values.put(RobotProvider.SYS_VERSION, Build.VERSION.RELEASE);
        values.put(RobotProvider.MODEL, Build.MODEL);
        return values;
    }

    /**
     * 获取 app 版本号
     *
     * @return
     */
    private String getAppVersion() {
        // A null or empty cache triggers a new lookup, so a failed lookup is retried on the next
        // record.
        if (!TextUtils.isEmpty(mAppVersion)) {
            return mAppVersion;
        }
        PackageManager pm = mContext.getPackageManager();

        try {
            mAppVersion = pm.getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtils.e(TAG, "getAppVersionName : ", e);
        }
        return mAppVersion;
    }

    /**
     * 上传失败，将数据保存到本地
     *
     * @param uri
     * @param values
     */
    private void insertToDb(Uri uri, ContentValues values) {
        // Called from OkHttp callback threads. Provider errors are only logged.
        if (null == mContext) {
            return;
        }

        try {
            LogUtils.i(TAG, "insert values : " + values);
            mContext.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            LogUtils.i(TAG, "insert Exception : " + e);
        }
    }

    /**
     * 删除本地log
     *
     * @param uri
     * @param values
     */
    private void deleteValues(Uri uri, ContentValues values) {
        if (null == mContext) {
            return;
        }

        try {
            LogUtils.i(TAG, "deleteValues values : " + values);
            // The two values are bound as selection arguments, so they are compared as strings and
            // not placed in the SQL text.
            String where = RobotProvider.TIME + "=? AND " + RobotProvider.ERROR + "=?";
            mContext.getContentResolver().delete(uri, where, new String[]{values.getAsString(RobotProvider.TIME),
                    values.getAsString(RobotProvider.ERROR)});
        } catch (Exception e) {
            LogUtils.i(TAG, "deleteValues Exception : " + e);
        }
    }
}
