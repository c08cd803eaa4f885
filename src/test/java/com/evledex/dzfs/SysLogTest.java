/*
 * Checks that a single system-log call on the app object reaches the local service with the work
 * order's fields and a 24-hour timestamp. The test sets the default time zone so that the local
 * hour is 15, points a work order at the service, logs once, and reads the first record the
 * service received. tearDown restores the zone and stops the service.
 */
package com.evledex.dzfs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evledex.dzfs.entity.GongDanBean;
import com.evledex.dzfs.ui.activity.PDFActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import peer.WorkOrderService;

import static com.evledex.dzfs.OnlineOrder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * MyApp.postSysLog's record reaches the work-order service.
 */
@RunWith(RobolectricTestRunner.class)
public class SysLogTest {
    private WorkOrderService service;
    /**
     * Saved so that tearDown can restore the zone for later tests in the same JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        service.stop();
    }

    @Test
    public void logRecordReachesTheService() throws Exception {
        // a zone where it is now 15 o'clock, which a 12-hour clock would log as 03
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset always falls in -12..11. For utcHour 20: (15 - 20) % 24 = -5, plus 36 is 31,
        // 31 % 24 = 7, minus 12 gives -5, so the zone is GMT-5 and the local hour is 20 - 5 = 15.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((15 - utcHour) % 24 + 36) % 24 - 12)));
        service = start(templates());
        // The log takes its order fields from the app's work order, so the order must be set
        // before postSysLog runs.
        MyApp.getInstance().gongDanBean = new GongDanBean(order(PDFActivity.class, service.getPort()));
        MyApp.getInstance().postSysLog(false, "下载模板", "0", "部份模板文件下载失败");
        // The wait covers a record that arrives only after postSysLog has returned.
        waitUntil("the log record", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !service.getSystemLogs().isEmpty();
            }
        });
        JSONObject log = JSON.parseObject(service.getSystemLogs().get(0)).getJSONObject("logInfo");
        // Compares only up to the hour, which reads 15 only when the app formats hours on a
        // 24-hour clock.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH").format(new Date()), log.getString("optDate").substring(0, 13));
        // The test expects a false first argument to give logType 2.
        assertEquals("2", log.getString("logType"));
        assertEquals("下载模板", log.getString("method"));
        assertEquals("ZF", log.getString("optCode"));
        assertEquals(MOBILE, log.getString("mobile"));
        assertEquals("750140210149698340", log.getString("orderId"));
        // Accepts any version text without spaces, even an empty one, before the message.
        assertTrue(log.getString("remark").matches("ver:\\S* 部份模板文件下载失败"));
    }
}
