package com.evledex.dzfs.ui.activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;
import java.util.List;

import peer.WorkOrderService;

import static com.evledex.dzfs.OnlineOrder.*;
import static org.junit.Assert.assertEquals;

/**
 * The older online screen, started as the business app starts PDFActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private WorkOrderService service;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.stop();
    }

    @Test
    public void openOrderQueriesDownloadsFillsMergesAndShows() throws Exception {
        File folder = templates("template_group.pdf", "workorder_accepted_fs.pdf");
        service = start(folder);
        controller = Robolectric.buildActivity(MainActivity.class, order(MainActivity.class, service.getPort())).setup();
        assertEquals(2, waitShown(controller.get()));
        List<String> requests = service.getActions();
        Collections.sort(requests);
        assertEquals("[templateDown:0_template_group, templateDown:1_workorder_accepted_fs, templateQuery]",
                requests.toString());
        assertPages(document(), folder);
    }
}
