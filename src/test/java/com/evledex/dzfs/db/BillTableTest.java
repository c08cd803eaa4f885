package com.evledex.dzfs.db;

import android.content.ContentResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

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
    public void pagesRunNewestFirstByRowOffset() {
        for (int i = 0; i < 120; i++) {
            BillTable.save(resolver, new BillInfo(null, "id" + i, "c" + i, 2, new Date(1000000L + i * 1000L), "f" + i + ".zip"));
        }
        assertEquals(120, BillTable.getRowsCount(resolver));
        List<BillInfo> first = BillTable.getBillInfo(resolver, 50, 0);
        assertEquals(50, first.size());
        assertEquals("id119", first.get(0).getBillId());
        assertEquals("f119.zip", first.get(0).getFileName());
        assertEquals("id69", BillTable.getBillInfo(resolver, 50, 50).get(0).getBillId());
        List<BillInfo> last = BillTable.getBillInfo(resolver, 50, 100);
        assertEquals(20, last.size());
        assertEquals("id0", last.get(19).getBillId());
    }

    @Test
    public void saveUpdatesTheRowOfItsFileAndUploadMarksIt() {
        BillTable.save(resolver, new BillInfo(null, "A", "old", 2, new Date(5000L), "a.zip"));
        BillTable.save(resolver, new BillInfo(null, "A", "new", 2, new Date(6000L), "a.zip"));
        assertEquals(1, BillTable.getRowsCount(resolver));
        BillInfo row = BillTable.getBillInfo(resolver, 50, 0).get(0);
        assertEquals("new", row.getCustomName());
        assertEquals(null, row.getUploadTime());

        assertEquals(1, BillTable.setUploadSuccess(resolver, "a.zip"));
        row = BillTable.getBillInfo(resolver, 50, 0).get(0);
        assertEquals(Integer.valueOf(1), row.getCode());
        assertNotNull(row.getUploadTime());
    }
}
