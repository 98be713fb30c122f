/*
 * Opens robot.db at version 1 and creates connect_info, whose eight TEXT columns take their names
 * from RobotProvider. onCreate and onUpgrade both go through updateDatabase. updateDatabase logs
 * unexpected versions and creates the table when the old version is below 1. onDowngrade drops
 * every table in RobotProvider.TABLE_NAMES and rebuilds them. getInstance gives the provider one
 * shared helper.
 */
package com.quadanex.cleanrobot.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorrorix.v2.utils.LogUtils;

/**
 * 数据库帮助类
 */

public class RobotHelper extends SQLiteOpenHelper {
    private static final String TAG = "RobotHelper";
    private static final String DATABASE_NAME = "robot.db";
    private static final int DATABASE_VERSION = 1;
    private static RobotHelper sInstance;

    /**
     * getInstance uses this constructor with the fixed name and version.
     */
    private RobotHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * These constructors let callers choose another name or version; getInstance never uses them.
     */
    public RobotHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public RobotHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * The first context is kept. Later calls return the same helper whatever context they pass.
     */
    static synchronized RobotHelper getInstance(Context context) {
        if (sInstance == null)
            sInstance = new RobotHelper(context);
        return sInstance;
    }

    private void updateDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        // These checks only log and never stop the create step below.
        if (newVersion != DATABASE_VERSION) {
            LogUtils.i(TAG, "Illegal update : Got " + newVersion + ", expected " + DATABASE_VERSION);
        } else if (oldVersion > newVersion) {
            LogUtils.i(TAG, "Illegal update : can't downgrade from " + oldVersion + " to " + newVersion);
        }
        // The table is created only when the old version is below 1. IF NOT EXISTS leaves an
        // existing table and its rows untouched.
        if (oldVersion < DATABASE_VERSION) {
            database.beginTransaction();
            try {
                StringBuilder builder = new StringBuilder();
                builder.append("CREATE TABLE IF NOT EXISTS connect_info (");
                builder.append(RobotProvider.UID);
                builder.append(" TEXT,");
                builder.append(RobotProvider.FID);
                builder.append(" TEXT,");
                builder.append(RobotProvider.SN);
                builder.append(" TEXT,");
                builder.append(RobotProvider.TIME);
                builder.append(" TEXT,");
                builder.append(RobotProvider.ERROR);
                builder.append(" TEXT,");
                builder.append(RobotProvider.APP_VERSION);
                builder.append(" TEXT,");
                builder.append(RobotProvider.SYS_VERSION);
                builder.append(" TEXT,");
                builder.append(RobotProvider.MODEL);
                builder.append(" TEXT);");
                database.execSQL(builder.toString());
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    public void dropTables(SQLiteDatabase database) {
        // Issues one DROP per name in TABLE_NAMES. IF EXISTS skips tables that are absent.
        for (int i = 0; ; i++) {
            if (i >= RobotProvider.TABLE_NAMES.length)
                return;
            StringBuilder builder = new StringBuilder();
            builder.append("DROP TABLE IF EXISTS ");
            builder.append(RobotProvider.TABLE_NAMES[i]);
            database.execSQL(builder.toString());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        updateDatabase(database, 0, DATABASE_VERSION);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A downgrade loses all stored rows, because the tables are dropped before onCreate
        // rebuilds them.
        dropTables(database);
        onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        updateDatabase(database, oldVersion, newVersion);
    }
}
