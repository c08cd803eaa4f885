/*
 * Opens the app's single SQLite database through one shared helper. When the database file does
 * not yet exist, the first open runs onCreate, which creates the bill table from BillTable's SQL.
 */
package com.evledex.dzfs.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evledex.dzfs.common.Constant;

/**
 * 数据库 Constant.DBNAME 的打开帮助类, shared by MyContentProvider.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    /**
     * Created lazily under the class lock in getInstance, and static, so it lasts as long as the
     * process.
     */
    private static DataBaseHelper instance = null;

    private DataBaseHelper(Context context) {
        super(context, Constant.DBNAME, null, DB_VERSION);
    }

    public static synchronized DataBaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so this static helper never keeps an Activity
            // alive.
            instance = new DataBaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BillTable.TABLE_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
