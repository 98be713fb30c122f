/*
 * Exposes the connect_info table of robot.db through a ContentProvider at AUTHORITY. Query,
 * insert, update and delete each map the URI to a table through URI_MATCHER. They then run on one
 * writable database obtained from the shared RobotHelper. Only the connect_info URI maps to a
 * table; any other URI yields a null table name. insert returns the new row's URI and notifies
 * observers, and bulkInsert runs repeated inserts inside one transaction.
 */
package com.quadanex.cleanrobot.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dorrorix.v2.utils.LogUtils;

/**
 * 数据库提供者
 */

public class RobotProvider extends ContentProvider {


    public static final String AUTHORITY = "es.cecotec.s4090.v2";
    /**
     * Indexed by matcher code, so code 0 is connect_info. RobotHelper drops every entry here on
     * downgrade.
     */
    public static final String[] TABLE_NAMES = {"connect_info"};
    private static final String TAG = "RobotProvider";
    private static final String CONTENT = ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/";
    public static final String TABLE_CONNECT_INFO = "connect_info";
    public static final String APP_VERSION = "app_version";
    public static final String ERROR = "errstr";
    public static final String FID = "mfrs_id";
    public static final String MODEL = "model";
    public static final String SN = "devsn";
    public static final String SYS_VERSION = "sys_version";
    public static final String TIME = "timesec";
    public static final String UID = "uid";
    public static final String USERNAME = "username";
    /**
     * Set in the static block as CONTENT plus the table name plus a trailing slash.
     */
    public static final Uri CONTENT_URI_CONNECT;
    /**
     * Matcher code for connect_info and also its index in TABLE_NAMES.
     */
    private static final int CONNECT_INFO = 0;
    private static final int TYPE_END = 1;
    private static final int TYPE_START = -1;
    /**
     * match returns NO_MATCH, which is -1, for any URI without a registered path.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private RobotHelper mDatabaseHelper;
    /**
     * Opened in onCreate. getDb opens it if it is still null.
     */
    private SQLiteDatabase mSQLiteDatabase;

    public RobotProvider(Context context, String readPermission, String writePermission, PathPermission[] pathPermissions) {
    }
    public RobotProvider() {
    }

    /**
     * Opens the database on first use when onCreate has not set the field; afterwards it returns
     * the cached one.
     */
    private SQLiteDatabase getDb() {
        if (null == mSQLiteDatabase) {
            mDatabaseHelper = RobotHelper.getInstance(getContext());
            mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        }

        return mSQLiteDatabase;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        // Every insert below runs inside this one transaction on the same cached database.
        getDb().beginTransaction();
        int count = 0;
        try {
            for (int k = 0; k < valuesArray.length; k++) {
                // Null entries and failed inserts are skipped and not counted. For example, three
                // values with one null give at most 2.
                if ((null != valuesArray[k])
                        && (null != insert(uri, valuesArray[k]))) {
                    count++;
                }
            }
            // If an exception escapes the loop, the transaction ends unmarked and its inserts are
            // rolled back.
            getDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                getDb().endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = getTableFromUri(uri);
        // selection and selectionArgs go straight to SQLiteDatabase.delete, where a null selection
        // deletes every row.
        return getDb().delete(table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private String getTableFromUri(Uri uri) {
        int match = URI_MATCHER.match(uri);
        // Only match 0 is accepted, so NO_MATCH and any code of 1 or more give null.
        if ((match > -1) && (match < 1))
            return TABLE_NAMES[match];
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTableFromUri(uri);
        long rowId = getDb().insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure. A positive row id means success and becomes
        // the last path segment.
        if (rowId > 0L) {
            uri = ContentUris.withAppendedId(uri, rowId);
            Context context = getContext();
            if (context != null) {
                // Observers registered for the row URI are notified.
                context.getContentResolver().notifyChange(uri, null);
            }
        } else {
            uri = null;
        }

        return uri;
    }

    @Override
    public boolean onCreate() {
        LogUtils.i(TAG, "onCreate");
        mDatabaseHelper = RobotHelper.getInstance(getContext());
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        URI_MATCHER.match(uri);
        String table = getTableFromUri(uri);
        // There is no group-by or having. A null projection returns all columns, which
        // RobotHandler reads by name.
        return this.getDb().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public void shutdown() {
        // Closing the helper closes the database it opened.
        if (null != mDatabaseHelper) {
            mDatabaseHelper.close();
            mDatabaseHelper = null;
        }

        super.shutdown();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTableFromUri(uri);
        return getDb().update(table, values, selection, selectionArgs);
    }

    static {
        // Registers path connect_info with code 0. This block runs after URI_MATCHER is
        // initialized and before any instance exists, so the matcher and CONTENT_URI_CONNECT are
        // ready for every call.
        URI_MATCHER.addURI(AUTHORITY, TABLE_CONNECT_INFO, CONNECT_INFO);
        CONTENT_URI_CONNECT = Uri.parse(CONTENT + TABLE_CONNECT_INFO + "/");
    }
}
