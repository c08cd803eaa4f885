package com.evledex.dzfs.common.http;

import android.os.Looper;

import com.evledex.dzfs.entity.TemplateJsonEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import peer.WorkOrderService;

import static com.evledex.dzfs.OnlineOrder.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OKHttpUtilsTest {
    private WorkOrderService service;
    private String base;
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        service = start(templates("wait.pdf"));
        base = "http://127.0.0.1:" + service.getPort() + "/service/gongdanservice";
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void download(String pdfId, File dir) throws Exception {
        results.clear();
        String url = new ParamBuilder().addParam("action", "templateDown").addParam("pdfId", pdfId).buildGetUrl(base);
        OKHttpUtils.download(url, "t.pdf", dir.getPath(), new ProgressListener() {
            @Override
            public void onPublishProgress(long total, long current) {
            }

            @Override
            public void onComplete(boolean success, String pathOrReason) {
                results.add(success + " " + pathOrReason);
            }
        });
        waitUntil("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        Thread.sleep(200);
        assertEquals(1, results.size());
    }

    @Test
    public void downloadCompletesOnceAndKeepsNoFileUnlessWhole() throws Exception {
        File dir = templates();
        download("0_wait", dir);
        File saved = new File(dir, "t.pdf");
        assertEquals("true " + saved.getAbsolutePath(), results.get(0));
        assertTrue(saved.length() > 0);

        saved.delete();
        download("nothing", dir);
        assertTrue(results.get(0).startsWith("false HTTP 404"));
        assertArrayEquals(new String[0], dir.list());

        service.stop();
        download("0_wait", dir);
        assertTrue(results.get(0).startsWith("false "));
        assertArrayEquals(new String[0], dir.list());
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
                results.add(reason + " " + (throwable != null) + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        waitUntil("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        assertEquals("数据解析失败 true true", results.get(0));
    }

    @Test
    public void paramsAreEncodedAndNullIsEmpty() {
        String url = new ParamBuilder().addParam("brand", null).addParam("name", "张 三&").buildGetUrl("http://h/s?a=1");
        assertEquals("http://h/s?a=1&brand=&name=%E5%BC%A0+%E4%B8%89%26", url);
        assertFalse(new ParamBuilder().buildGetUrl("http://h/s").contains("?"));
    }
}
