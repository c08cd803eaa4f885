/*
 * Fills the bill table through BillTable and checks how UploadMrgActivity pages it into its list,
 * newest bill first and 50 rows to a page. A bottom pull through the SwipyRefreshLayout listener
 * loads the next page. A successful UploadModel posted on EventBus fills in an upload time in a
 * row that is already shown. `waitForRows` steps the main looper until the background loads land.
 */
package com.evledex.dzfs.ui.activity;

import android.content.ContentResolver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evledex.dzfs.R;
import com.evledex.dzfs.db.BillInfo;
import com.evledex.dzfs.db.BillTable;
import com.evledex.dzfs.entity.UploadModel;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadMrgActivityTest {

    @Test
    public void listsBillsAndPullingLoadsTheNext50() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Empties the table first so that the row counts and order below depend only on these 60
        // bills.
        resolver.delete(BillTable.CONTENT_URI, null, null);
        for (int i = 0; i < 60; i++) {
            // Creation times rise by one second per bill: id59 gets 1000000 + 59 × 1000 = 1059000
            // ms, the newest, so it is row 0.
            BillTable.save(resolver, new BillInfo(null, "id" + i, "c" + i, 2, new Date(1000000L + i * 1000L), "f" + i + ".zip"));
        }
        // Only the newest bill is marked uploaded, so row 0 shows text after the upload label and
        // row 1 (id58) shows the bare label.
        BillTable.setUploadSuccess(resolver, "f59.zip");

        UploadMrgActivity activity = Robolectric.buildActivity(UploadMrgActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.uploadList);
        waitForRows(list, 50);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("客户：c59", text(first, R.id.tvName));
        assertEquals("ID：id59", text(first, R.id.tvId));
        assertEquals("创建时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(1059000L)), text(first, R.id.tvCreateTime));
        assertTrue(text(first, R.id.tvUploadTime).length() > "上传时间：".length());
        assertEquals("上传时间：", text(list.getAdapter().getView(1, null, list), R.id.tvUploadTime));

        // the pull from the bottom ends in the listener the activity set
        SwipyRefreshLayout swipy = (SwipyRefreshLayout) activity.findViewById(R.id.uploadSwipy);
        // The pull gesture is not simulated: the listener the activity registered is read from the
        // private `mListener` field and called directly with BOTTOM.
        Field f = SwipyRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) f.get(swipy)).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitForRows(list, 60);
        // After the second page the list holds all 60 rows, and the last one is the oldest bill,
        // id0.
        assertEquals("ID：id0", text(list.getAdapter().getView(59, null, list), R.id.tvId));

        // an upload finished while the list is open shows its time at once
        UploadModel done = new UploadModel(100);
        done.setFileName("f58.zip");
        done.setState(UploadModel.State.SUCCESS);
        // The event is posted for f58, the bill in row 1, which had no upload time until now.
        EventBus.getDefault().post(done);
        assertTrue(text(list.getAdapter().getView(1, null, list), R.id.tvUploadTime).length() > "上传时间：".length());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        // Up to 500 rounds of 10 ms with the main looper idled each time, so the results of the
        // background loads are delivered.
        for (int i = 0; i < 500 && (list.getAdapter().getCount() < rows); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the exact count after the loop, so it fails both on a timeout and on loading more
        // rows than expected.
        assertEquals(rows, list.getAdapter().getCount());
    }
}
