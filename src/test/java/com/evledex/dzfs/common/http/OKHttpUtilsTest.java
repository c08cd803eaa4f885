/*
 * Calls OKHttpUtils.asyncGet on a local WorkOrderService whose template download answers with a
 * PDF body instead of TemplateJsonEntity JSON. It checks that the callback gets onFailure, with
 * the parse-failure reason and a throwable, on the main thread. setUp starts the service, tearDown
 * stops it, and the test waits for the callback before asserting.
 */
package com.evledex.dzfs.common.http;

import android.os.Looper;

import com.evledex.dzfs.entity.TemplateJsonEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import peer.WorkOrderService;

import static com.evledex.dzfs.OnlineOrder.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OKHttpUtilsTest {
    private WorkOrderService service;
    private String base;
    /**
     * Synchronized so that the callback's add and the waiting loop's isEmpty call do not race.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        service = start(templates("wait.pdf"));
        // Every request in the test goes to this path with its own action parameter.
        base = "http://127.0.0.1:" + service.getPort() + "/service/gongdanservice";
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void bodyThatIsNotTheTypeIsAFailureOnTheMainThread() throws Exception {
        results.clear();
        // the template itself is not the JSON of TemplateJsonEntity
        OKHttpUtils.asyncGet(base + "?action=templateDown&pdfId=0_wait", new AbsDataCallback<TemplateJsonEntity>() {
            @Override
            public void onSuccess(TemplateJsonEntity data) {
                results.add("success");
            }

            @Override
            public void onFailure(String reason, Throwable throwable) {
                // Records the reason, whether a throwable came with it, and whether the callback
                // ran on the main looper, as one line for a single equality check.
                results.add(reason + " " + (throwable != null) + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        // The request is asynchronous, so the test polls until some callback has recorded a
        // result.
        waitUntil("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        // The parse-failure reason, with a throwable, delivered on the main thread; a call to
        // onSuccess would have recorded "success" instead.
        assertEquals("数据解析失败 true true", results.get(0));
    }

}
