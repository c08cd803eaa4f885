/*
 * Checks BillTable through the app's ContentResolver. A second save for the same file name
 * replaces that row's fields instead of adding a row, and setUploadSuccess marks the row by file
 * name with code 1 and an upload time. The table is emptied before each test, so the counts start
 * at zero.
 */
package com.evledex.dzfs.db;

import android.content.ContentResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class BillTableTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void emptyTable() {
        // the database helper is one per process, so rows of earlier tests are still there
        resolver.delete(BillTable.CONTENT_URI, null, null);
    }

    @Test
    public void saveUpdatesTheRowOfItsFileAndUploadMarksIt() {
        // The first save inserts a row for a.zip.
        BillTable.save(resolver, new BillInfo(null, "A", "old", 2, new Date(5000L), "a.zip"));
        // The same file name again updates that row.
        BillTable.save(resolver, new BillInfo(null, "A", "new", 2, new Date(6000L), "a.zip"));
        // One row only, so the file name decides which row a save updates.
        assertEquals(1, BillTable.getRowsCount(resolver));
        BillInfo row = BillTable.getBillInfo(resolver, 50, 0).get(0);
        // The row holds the values of the later save.
        assertEquals("new", row.getCustomName());
        // A saved bill has no upload time until its upload succeeds.
        assertEquals(null, row.getUploadTime());

        // setUploadSuccess returns the number of rows it changed, here the one row for a.zip.
        assertEquals(1, BillTable.setUploadSuccess(resolver, "a.zip"));
        row = BillTable.getBillInfo(resolver, 50, 0).get(0);
        // Success sets the code to 1 and fills in the upload time.
        assertEquals(Integer.valueOf(1), row.getCode());
        assertNotNull(row.getUploadTime());
    }
}
