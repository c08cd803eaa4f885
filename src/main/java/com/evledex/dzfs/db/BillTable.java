/*
 * Stores bill records through the ContentResolver and CONTENT_URI on the dzfs.provider authority
 * rather than opening the database directly. Writes are keyed by file name: save inserts or
 * overwrites by fileName, and setUploadSuccess and updateCode change the status of matching rows.
 * getBillInfo pages through rows newest first and getRowsCount gives the total. Times are stored
 * as epoch milliseconds, with 0 meaning unset. Failures are logged or printed and turn into empty
 * lists or zero counts.
 */
package com.evledex.dzfs.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BillTable implements BaseColumns {
    public static final String TAG = "BillTable";

    public static final Uri CONTENT_URI = Uri.parse("content://dzfs.provider/bill");

    public static final String TABLE_NAME = "bill";

    public static final String COLUMN_ID = "_id";
    public static final String ID = "billId";
    public static final String CUSTOM_NAME = "customName";
    public static final String CODE = "code";
    public static final String CREATE_TIME = "createTime";
    public static final String UPLOAD_TIME = "uploadTime";
    public static final String FILE_NAME = "fileName";

    public static final String TABLE_CREATE_SQL = "CREATE TABLE " + TABLE_NAME + "( "
            + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + ID + " TEXT,"
            + CUSTOM_NAME + " TEXT,"
            + CODE + " INTEGER,"
            + CREATE_TIME + " INTEGER,"
            + UPLOAD_TIME + " INTEGER,"
            + FILE_NAME + " TEXT"
            + " );";

    /**
     * Upsert keyed by file name: a lookup of rows with the same fileName decides between updating
     * every match and inserting a new row. Errors from the lookup, update or insert are logged and
     * not rethrown.
     */
    public static void save(ContentResolver resolver, BillInfo billInfo) {
        final String whereStr = FILE_NAME + "=?";

        ContentValues contentValues = new ContentValues();
        contentValues.put(ID, billInfo.getBillId());
        contentValues.put(CUSTOM_NAME, billInfo.getCustomName());
        contentValues.put(CODE, billInfo.getCode());
        // A missing create time becomes now, so the newest-first listing still places the row; a
        // missing upload time is stored as 0, which getBillInfo reads back as no date.
        contentValues.put(CREATE_TIME, billInfo.getCreateTime() != null ? billInfo.getCreateTime().getTime() : new Date().getTime());
        contentValues.put(UPLOAD_TIME, billInfo.getUploadTime() != null ? billInfo.getUploadTime().getTime() : 0L);
        contentValues.put(FILE_NAME, billInfo.getFileName());

        Cursor cursor = null;
        try {
            cursor = resolver.query(CONTENT_URI, null, whereStr, new String[]{billInfo.getFileName()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                resolver.update(CONTENT_URI, contentValues, whereStr, new String[]{billInfo.getFileName()});
            } else {
                resolver.insert(CONTENT_URI, contentValues);
            }
        } catch (Exception e) {
            Log.e(TAG, "check record is exists error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<BillInfo> getBillInfo(ContentResolver resolver, int rowsPerPage, int page) {
        List<BillInfo> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Paging rides on the sort string: LIMIT and OFFSET follow the ORDER BY text. page
            // goes into OFFSET as is, so it counts rows to skip; rowsPerPage 20 with page 40
            // returns the 41st to 60th newest rows.
            cursor = resolver.query(CONTENT_URI, null, null, null, CREATE_TIME + " DESC LIMIT " + rowsPerPage + " OFFSET " + page);
            // Any failure here, including a null cursor from the provider, is caught below and
            // returns the rows collected so far.
            while (cursor.moveToNext()) {
                BillInfo billInfo = new BillInfo();
                billInfo.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
                billInfo.setBillId(cursor.getString(cursor.getColumnIndex(ID)));
                billInfo.setCustomName(cursor.getString(cursor.getColumnIndex(CUSTOM_NAME)));
                billInfo.setCode(cursor.getInt(cursor.getColumnIndex(CODE)));
                billInfo.setFileName(cursor.getString(cursor.getColumnIndex(FILE_NAME)));
                long createTime = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
                // 0 means unset and leaves the Date null, mirroring what save writes.
                if (createTime > 0) {
                    billInfo.setCreateTime(new Date(createTime));
                }

                long uploadTime = cursor.getLong(cursor.getColumnIndex(UPLOAD_TIME));
                if (uploadTime > 0) {
                    billInfo.setUploadTime(new Date(uploadTime));
                }
                list.add(billInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * 把相应的 ‘上传状态’ 更新为已上传成功
     *
     * @param resolver 访问数据库的接口
     * @param fileName 票据文件名
     * @return 更新的行数
     */
    public static int setUploadSuccess(ContentResolver resolver, String fileName) {
        int count = 0;

        final String whereStr = FILE_NAME + "=?";
        ContentValues contentValues = new ContentValues();
        // Code 1 marks the upload as done and stamps the time; updateCode writes other codes
        // without touching the upload time.
        contentValues.put(CODE, 1);
        contentValues.put(UPLOAD_TIME, new Date().getTime());

        try {
            count = resolver.update(CONTENT_URI, contentValues, whereStr, new String[]{fileName});
        } catch (Exception e) {
            Log.e(TAG, "update upload time and code error", e);
        }

        return count;
    }

    public static int updateCode(ContentResolver resolver, String fileName, int code) {
        int count = 0;

        String whereStr = FILE_NAME + "=?";
        ContentValues contentValues = new ContentValues();
        contentValues.put(CODE, code);

        try {
            count = resolver.update(CONTENT_URI, contentValues, whereStr, new String[]{fileName});
        } catch (Exception e) {
            Log.e(TAG, "update code error", e);
        }

        return count;
    }

    public static int getRowsCount(ContentResolver resolver) {
        int count = 0;
        String[] rowCount = new String[]{"COUNT(*) AS TOTAL"};

        Cursor cursor = null;
        try {
            // 查询bill表中记录条数,结果列名为TOTAL
            cursor = resolver.query(CONTENT_URI, rowCount, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(cursor.getColumnIndex("TOTAL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }
}
