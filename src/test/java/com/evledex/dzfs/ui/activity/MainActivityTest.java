/*
 * Drives MainActivity against a local WorkOrderService, started with the order intent the
 * OnlineOrder helpers build. One test loads the templates, checks the requests and pages, signs
 * and submits, then reads the activity's result intent. The other overwrites the shown document
 * with bytes that are not a PDF and checks the dialog that reports it. tearDown takes the activity
 * down before stopping the service, so no request outlives the server.
 */
package com.evledex.dzfs.ui.activity;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import peer.WorkOrderService;

import static com.evledex.dzfs.OnlineOrder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older online screen, started as the business app starts PDFActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started by each test and stopped in tearDown; it answers the activity's template queries and
     * downloads and records their actions.
     */
    private WorkOrderService service;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // pause, stop and destroy run the activity's teardown before the service goes away.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.stop();
    }

    @Test
    public void orderIsShownSignedAndSubmittedWithItsResult() throws Exception {
        File folder = templates("template_group.pdf", "workorder_accepted_fs.pdf");
        service = start(folder);
        // setup runs create, start and resume with the intent that carries the order and the
        // service port.
        controller = Robolectric.buildActivity(MainActivity.class, order(MainActivity.class, service.getPort())).setup();
        final MainActivity activity = controller.get();
        // Two templates give two shown pages.
        assertEquals(2, waitShown(activity));
        List<String> requests = service.getActions();
        // The downloads can finish in any order, so the actions are sorted before comparison.
        Collections.sort(requests);
        assertEquals("[templateDown:0_template_group, templateDown:1_workorder_accepted_fs, templateQuery]",
                requests.toString());
        // The assembled document must match the templates in the folder.
        assertPages(document(), folder);

        sign(activity);
        // the photos are PhotoTest's job
        MyApp.getInstance().gongDanBean.isPic = true;
        // isPic is set above so that submitting does not stop to ask for photos.
        activity.findViewById(R.id.tvSubmit).performClick();
        // Submitting opens the upload dialog, and its OK button starts the upload.
        waitDialog(activity, "上传对话框");
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("上传对话框")).getView()
                .findViewById(R.id.universal_dialog_btnOK).performClick();
        // The activity finishes once the upload result has been set.
        waitUntil("the result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(200, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("750140210149698340", result.getStringExtra("businessId"));
        // The result intent carries the order's business id and isSucceed "2".
        assertEquals("2", result.getStringExtra("isSucceed"));
        String pdfUrl = result.getStringExtra("PdfUrl");
        // The uploaded path is a date folder, 757, then the mobile number, @, a 32-character word
        // and _dzdg.pdf.
        assertTrue(pdfUrl, pdfUrl.matches("/\\d{4}-\\d\\d-\\d\\d/757/" + MOBILE + "@\\w{32}_dzdg\\.pdf"));
        // The image URL is the same path as the PDF URL.
        assertEquals(pdfUrl, result.getStringExtra("ImageUrl"));
    }

    @Test
    public void aDocumentThatCannotBeReopenedIsReported() throws Exception {
        service = start(templates("workorder_accepted.pdf"));
        controller = Robolectric.buildActivity(MainActivity.class, order(MainActivity.class, service.getPort())).setup();
        MainActivity activity = controller.get();
        waitShown(activity);
        // Overwritten after it was shown, so reopening it for saving has to fail.
        Files.write(document().toPath(), "not a pdf".getBytes());
        activity.findViewById(R.id.tvAnnotation).performClick();
        activity.findViewById(R.id.tvSave).performClick();
        // Saving after annotation shows the open_failed text in the dialog with that tag.
        assertEquals(activity.getString(R.string.open_failed), waitDialog(activity, "无法打开pdf"));
    }
}
