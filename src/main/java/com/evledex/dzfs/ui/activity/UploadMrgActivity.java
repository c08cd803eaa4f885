/*
 * Shows stored bills in a paged list and stamps a bill's upload time when an upload succeeds.
 * processLogic registers for events, attaches the adapter and starts a LoadData thread. Pulling
 * from the top resets offset so LoadData clears the list and reloads from the first row; pulling
 * from the bottom appends the next page of up to LIMIT rows. Each LoadData run holds the lock
 * while it changes the shared list, then posts to the main thread to stop the spinner and push the
 * list into the adapter. onEventMainThread edits the same list, so list access goes through its
 * monitor.
 */
package com.evledex.dzfs.ui.activity;

import android.content.ContentResolver;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.R;
import com.evledex.dzfs.base.BaseActivity;
import com.evledex.dzfs.db.BillInfo;
import com.evledex.dzfs.db.BillTable;
import com.evledex.dzfs.entity.UploadModel;
import com.evledex.dzfs.ui.adatper.UploadMrgAdapter;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UploadMrgActivity extends BaseActivity {
    private final static int LIMIT = 50;
    private static final String TAG = "UploadMrgActivity";
    private ImageButton ivbReturn;
    private SwipyRefreshLayout swipy;
    private ListView listView;

    private UploadMrgAdapter adapter;

    private int pager;
    /**
     * Lets only one LoadData run at a time, so a clear and an append, or two appends, cannot
     * interleave their changes to the list and offset.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Created with the activity on the main thread, so runnables posted from LoadData run there
     * and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Number of rows already loaded and the start row of the next query; 0 means the next load
     * starts over.
     */
    private int offset = 0;
    private boolean loading = false;



    /**
     * Wrapped because loader threads and the main-thread event handler both change it; iterating
     * still needs a synchronized block on it.
     */
    private List<BillInfo> billInfos = Collections.synchronizedList(new ArrayList<BillInfo>());

    @Override
    protected int initContentView() {
        return R.layout.activity_upload;
    }

    @Override
    protected void getExtraParams() {

    }

    @Override
    protected void initUIComponent() {
        ivbReturn = findViewById(R.id.ivbReturn);
        swipy = findViewById(R.id.uploadSwipy);
        listView = findViewById(R.id.uploadList);

    }

    @Override
    protected void processLogic() {
        // Guarded so a second processLogic call does not register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        adapter = new UploadMrgAdapter(this);
        listView.setAdapter(adapter);
        // The spinner stays on until the first LoadData posts its result.
        swipy.setRefreshing(true);
        new LoadData().start();
    }

    @Override
    protected void setListener() {
        ivbReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        swipy.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    // With offset 0, LoadData clears the list before loading, so the page reloads
                    // from the first row.
                    offset = 0;
                    new LoadData().start();
                } else {
                    new LoadData().start();
                }

            }
        });
    }


    @Override
    protected void onDestroy() {
        // Any exception from unregistering is swallowed so that super.onDestroy still runs.
        try {
            EventBus.getDefault().unregister(this);
        }catch (Exception e){

        }

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(UploadModel model) {
        try {
            UploadModel.State state = model.getState();
            String uploadName = model.getFileName();
            if (state == UploadModel.State.SUCCESS) {
                boolean matched = false;
                // Locked for the whole scan so a loader thread cannot clear or grow the list
                // mid-loop.
                synchronized (billInfos) {
                    int j = billInfos.size();
                    for (int i = 0; i < j; i++) {
                        // Matches when the uploaded name contains the bill's file name; only the
                        // first matching bill is stamped.
                        if (uploadName.contains(billInfos.get(i).getFileName())) {
                            billInfos.get(i).setUploadTime(new Date());
                            matched = true;
                            break;
                        }
                    }
                }
                if (matched) {
                    // The adapter copies the list, so it must be given the list again to show the
                    // new time.
                    adapter.setData(billInfos);
                }
            }
        }catch (Exception e){

        }

    }

    private class LoadData extends Thread {
        @Override
        public void run() {
            lock.lock();
            loading = true;
            ContentResolver contentResolver = MyApp.getInstance().getContentResolver();
            int count = BillTable.getRowsCount(contentResolver);
            // Page count rounded up: 120 rows gives 120/50 + 1 = 3, while 100 rows gives exactly
            // 2.
            if (count % LIMIT == 0) {
                pager = count / LIMIT;
            } else {
                pager = count / LIMIT + 1;
            }
            if (offset == 0) {
                billInfos.clear();
            }
            // All rows are already loaded, for example 120 of 120 after pages of 50, 50 and 20, so
            // nothing is queried.
            if (billInfos.size() >= count) {
                //No more
                lock.unlock();
                loading = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips view updates when the activity is finishing before the posted
                        // runnable runs.
                        if (!isFinishing()) {
                            showToast("没有更多了");
                            swipy.setDirection(SwipyRefreshLayoutDirection.TOP);
                            swipy.setRefreshing(false);
                            // a reload that found no rows has cleared the list
                            adapter.setData(billInfos);
                        }

                    }
                });
            } else {
                // Reads up to LIMIT rows from offset; offset grows by the rows actually returned,
                // so 50, 50 and 20 leave it at 120.
                List<BillInfo> temp = BillTable.getBillInfo(getContentResolver(), LIMIT, offset);
                if (temp != null && !temp.isEmpty()) {
                    billInfos.addAll(temp);
                    pager = pager + 1;
                    offset += temp.size();
                }
                lock.unlock();
                loading = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            // Pulling up for more is enabled only when the table holds more than
                            // one page.
                            if (count <= LIMIT) { //没有更多
                                swipy.setDirection(SwipyRefreshLayoutDirection.TOP);
                            } else {
                                swipy.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                            }
                            swipy.setRefreshing(false);
                            adapter.setData(billInfos);
                        }
                    }
                });
            }
        }

    }
}
