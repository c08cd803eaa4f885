package com.evledex.dzfs.ui.fragment;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.evledex.dzfs.R;
import com.evledex.dzfs.ui.activity.PDFActivity;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import peer.WorkOrderService;

import static com.evledex.dzfs.OnlineOrder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The online jobs of PdfFragment, PDFActivity started as the business app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfFragmentTest {
    private WorkOrderService service;
    private ActivityController<PDFActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.stop();
    }

    private PDFActivity open(Intent intent) {
        controller = Robolectric.buildActivity(PDFActivity.class, intent).setup();
        return controller.get();
    }

    /** The requests from the index on, other than the log records. */
    private List<String> requests(int from) {
        List<String> result = service.getActions();
        result = new ArrayList<>(result.subList(from, result.size()));
        result.removeAll(Collections.singleton("systemLog"));
        Collections.sort(result);
        return result;
    }

    @Test
    public void openOrderQueriesDownloadsFillsMergesAndShows() throws Exception {
        File folder = templates("workorder_accepted.pdf", "FStietongxieyi.pdf");
        service = start(folder);
        PDFActivity activity = open(order(PDFActivity.class, service.getPort()));
        assertEquals(2, waitShown(activity));
        assertEquals("[templateDown:0_workorder_accepted, templateDown:1_FStietongxieyi, templateQuery]",
                requests(0).toString());
        assertPages(document(), folder);
    }

    @Test
    public void secondOrderReusesDownloadedTemplates() throws Exception {
        File folder = templates("workorder_accepted.pdf", "FStietongxieyi.pdf");
        service = start(folder);
        waitShown(open(order(PDFActivity.class, service.getPort())));
        controller.pause().stop().destroy();
        int before = service.getActions().size();
        PDFActivity second = open(order(PDFActivity.class, service.getPort()));
        assertEquals(2, waitShown(second));
        assertEquals("[templateQuery]", requests(before).toString());
        assertPages(document(), folder);
    }

    @Test
    public void withoutBusinessTypeTheMissingParameterDialog() throws Exception {
        service = start(templates("workorder_accepted.pdf"));
        Intent intent = order(PDFActivity.class, service.getPort());
        intent.removeExtra("businessType");
        assertEquals("缺少以下参数:businessType", waitDialog(open(intent), "少参数"));
    }

    @Test
    public void serviceDownThenRetryOnceItIsUp() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        PDFActivity activity = open(order(PDFActivity.class, port));
        assertEquals("模板查询失败", waitDialog(activity, "模板查询失败"));
        // no page is shown yet: the annotation tools do nothing
        activity.findViewById(R.id.tvAnnotation).performClick();
        activity.findViewById(R.id.tvDelete).performClick();
        activity.findViewById(R.id.tvUndo).performClick();
        activity.findViewById(R.id.tvSave).performClick();
        service = new WorkOrderService(templates("workorder_accepted.pdf"));
        service.start(port);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("模板查询失败");
        dialog.getView().findViewById(R.id.universal_dialog_btnOK).performClick();
        assertEquals(1, waitShown(activity));
    }

    @Test
    public void emptyFolderOrATemplateThatCannotBeFilledIsReported() throws Exception {
        service = start(templates());
        String message = waitDialog(open(order(PDFActivity.class, service.getPort())), "服务端返回的模板数为0");
        assertEquals("服务端返回的模板数为0,请联系开发商", message);
        controller.pause().stop().destroy();
        service.stop();

        File folder = templates("workorder_accepted.pdf");
        Files.write(new File(folder, "1_broken.pdf").toPath(), "not a pdf".getBytes());
        service = start(folder);
        assertEquals("工单可能缺页，请重试", waitDialog(open(order(PDFActivity.class, service.getPort())), "缺页"));
        assertTrue(ShadowToast.showedToast("填充数据发生错误"));
    }

    @Test
    public void signatureIsDrawnAtCustomerSignAndShown() throws Exception {
        service = start(templates("workorder_accepted.pdf"));
        final PDFActivity activity = open(order(PDFActivity.class, service.getPort()));
        waitShown(activity);
        final FrameLayout container = (FrameLayout) activity.findViewById(R.id.pdf_reader_view_container);
        View shown = container.getChildAt(0);
        sign(activity);
        waitShown(activity);
        assertNotSame(shown, container.getChildAt(0));
        assertEquals("[120.0, 160.0]", imagesAt(document(), 1).toString());
    }

    @Test
    public void remarkIsAddedToTheDocument() throws Exception {
        service = start(templates("workorder_accepted.pdf"));
        final PDFActivity activity = open(order(PDFActivity.class, service.getPort()));
        waitShown(activity);
        activity.findViewById(R.id.tvAnnotation).performClick();
        activity.findViewById(R.id.btnRemark).performClick();
        waitUntil("the remark dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("备注");
                return d != null && d.getView() != null;
            }
        });
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("备注")).getView();
        ((EditText) dialog.findViewById(R.id.edtRemark)).setText("明天上午安装");
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals(2, waitShown(activity));
        assertEquals("备注:明天上午安装", pageText(document(), 2));

        // a document that can no longer be opened is reported when it is reloaded
        Files.write(document().toPath(), "not a pdf".getBytes());
        activity.findViewById(R.id.tvSave).performClick();
        assertEquals(activity.getString(R.string.open_failed), waitDialog(activity, "无法打开pdf"));
    }

    /** The lower-left corners of the images drawn on the page. */
    static List<Float> imagesAt(File pdf, int page) throws Exception {
        final List<Float> at = new ArrayList<>();
        PdfReader reader = read(pdf);
        new PdfReaderContentParser(reader).processContent(page, new RenderListener() {
            public void renderImage(ImageRenderInfo info) {
                at.add(info.getImageCTM().get(6));
                at.add(info.getImageCTM().get(7));
            }
            public void beginTextBlock() { }
            public void renderText(TextRenderInfo info) { }
            public void endTextBlock() { }
        });
        reader.close();
        return at;
    }
}
