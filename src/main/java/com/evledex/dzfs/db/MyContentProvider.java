/*
 * Serves the bill table over the dzfs.provider authority for BillTable's resolver calls. onCreate
 * opens one writable SQLiteDatabase and keeps it in mDB, which query, insert, update, delete and
 * applyBatch all use. A URI is accepted only when the matcher maps it to the bill table; otherwise
 * IllegalArgumentException is thrown. Insert and delete notify observers after a change, and query
 * registers non-empty cursors for those notifications.
 */
package com.evledex.dzfs.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;

public final class MyContentProvider extends ContentProvider {
    private static final String TAG = "MyContentProvider";
    private SQLiteOpenHelper mSQLiteOpenHelper = null;
    private SQLiteDatabase mDB = null;
    private static final UriMatcher URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int URI_MATCH_BILL = 0;

    static {
        URIMATCHER.addURI("dzfs.provider", BillTable.TABLE_NAME, URI_MATCH_BILL);
    }

    /**
     * 获取Uri对应的表名
     *
     * @return 获取Uri对应的表名
     */
    private String getTableNameByUri(Uri uri) {
        String strTableName = null;
        if (uri != null) {
            int tableType = URIMATCHER.match(uri);
            switch (tableType) {
                case URI_MATCH_BILL:
                    strTableName = BillTable.TABLE_NAME;
                    break;
                default:
                    break;
            }
        }

        return strTableName;
    }

    @Override
    public boolean onCreate() {
        mSQLiteOpenHelper = DataBaseHelper.getInstance(this.getContext().getApplicationContext());
        this.mDB = mSQLiteOpenHelper.getWritableDatabase();

        return (this.mDB == null) ? false : true;
    }


    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        if (URIMATCHER.match(url) != UriMatcher.NO_MATCH) {
            //从mDB中删除数据
            int count = -1;
            try {
                count = this.mDB.delete(getTableNameByUri(url), where, whereArgs);
            } catch (Exception e) {
                Log.e(TAG, "delete error", e);
            }

            if (count > 0) {
                //通知客户，已经发生了改变
                ContentResolver cr = getContext().getContentResolver();
                cr.notifyChange(url, null);
            }
            return count;
        } else {
            throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public String getType(Uri url) {
        return null;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        //判断大Uri的几种形式
        if (URIMATCHER.match(url) != UriMatcher.NO_MATCH) {
            Uri uriTmp = null;
            long lRowID = -1;
            try {
                lRowID = this.mDB.insert(getTableNameByUri(url), null, initialValues);
            } catch (Exception e) {
                Log.e(TAG, "insert error", e);
            }

            if (lRowID > 0) {
                uriTmp = ContentUris.withAppendedId(url, lRowID);
                ContentResolver cr = this.getContext().getContentResolver();
                cr.notifyChange(url, null);

            }

            return uriTmp;
        } else {
            throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
                        String[] selectionArgs, String sort) {
        if (URIMATCHER.match(url) != UriMatcher.NO_MATCH) {
            Cursor c = null;
            try {
                c = this.mDB.query(getTableNameByUri(url), projection, selection,
                        selectionArgs, null, null, sort, null);
            } catch (Exception e) {
                Log.e(TAG, "query error", e);
            }

            // Empty results are not registered for notifications; an exception leaves c null,
            // which is returned.
            if (c != null && c.getCount() > 0) {
                c.setNotificationUri(this.getContext().getContentResolver(), url);
            }
            return c;
        } else {
            throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public int update(Uri url, ContentValues values, String where,
                      String[] whereArgs) {
        if (URIMATCHER.match(url) != UriMatcher.NO_MATCH) {
            String strTable = getTableNameByUri(url);
            // No exception handling and no change notification here, unlike insert and delete, so
            // SQL errors reach the caller.
            return this.mDB.update(strTable, values, where, whereArgs);
        } else {
            throw new IllegalArgumentException("Unknown URL");
        }
    }

    public static final void copyInteger(String key, ContentValues from,
                                         ContentValues to) {
        // getAsInteger gives null when the key is missing or its value does not convert, and then
        // to is left unchanged.
        Integer i = from.getAsInteger(key);
        if (i != null) {
            to.put(key, i);
        }
    }

    public static final void copyString(String key, ContentValues from,
                                        ContentValues to) {
        String s = from.getAsString(key);
        if (s != null) {
            to.put(key, s);
        }
    }

    public static final void copyStringWithDefault(String key,
                                                   ContentValues from, ContentValues to, String defaultValue) {
        copyString(key, from, to);
        // The default applies only when from had no non-null value and to did not already hold the
        // key.
        if (!to.containsKey(key)) {
            to.put(key, defaultValue);
        }
    }

    @Override
    @NonNull
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // super.applyBatch calls this provider's insert, update and delete for each operation, all
        // on mDB inside this transaction; an escaping exception skips setTransactionSuccessful, so
        // endTransaction rolls the batch back, while errors that insert and delete catch
        // themselves do not.
        mDB.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            mDB.setTransactionSuccessful();
            return results;
        } finally {
            mDB.endTransaction();
        }
    }

}
