package com.evledex.dzfs.ui.fragment;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.artifex.mupdfdemo.ReaderView;
import com.evledex.dzfs.R;
import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.WorkDirHelper;
import com.evledex.dzfs.common.utils.SPHelper;
import com.evledex.dzfs.ui.activity.ModeActivity;
import com.evledex.dzfs.ui.activity.PDFActivity;
import com.evledex.dzfs.ui.activity.PictureActivity;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import peer.PcProgram;

import static com.evledex.dzfs.OnlineOrder.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local mode's jobs: the app in Robolectric, the PC stand-in on 127.0.0.1:22201.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLinkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<PDFActivity> controller;
    private PcProgram pc;

    @After
    public void tearDown() {
        if (pc != null) {
            // The peer is closed before the activity is destroyed; both are null-checked, since
            // not every test creates both.
            pc.close();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the local screen in the mode and waits for its initialisation. */
    private void open(int mode) throws Exception {
        SPHelper.saveMode(RuntimeEnvironment.getApplication(), mode);
        SPHelper.saveAddress(RuntimeEnvironment.getApplication(), "127.0.0.1");
        // The `from_splash` extra marks the start as coming from the splash.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class).putExtra("from_splash", true);
        controller = Robolectric.buildActivity(PDFActivity.class, intent).setup();
        // Setup is done once the waiting PDF exists in the templates directory and the loading
        // dialog has closed.
        waitFor(() -> new File(WorkDirHelper.getInstance().getTemplatesDir(), "wait.pdf").exists()
                && dialog("通用加载") == null);
    }

    /** USB mode: the stand-in connects, is answered 201 and sends a 2-page PDF (as 1003 with a code). */
    private void openPdfOverUsb(int code) throws Exception {
        open(1);
        // The code is handed to PcProgram unchanged; the tests use -1 and 3.
        pc = new PcProgram(twoPages(), tmp.newFolder("pc"), code);
        connectOverUsb(pc);
        // Ready means the USB tip is shown, the peer has logged the app's `1000 201` line, and the
        // reader holds the PDF's 2 pages.
        waitFor(() -> "USB已连接".equals(text(R.id.tvConnectTip)) && pc.find("1000 201") != null
                && reader() != null && reader().getAdapter().getCount() == 2);
    }

    /** Connects the PC stand-in to the tablet's port once the tablet listens. */
    public static void connectOverUsb(PcProgram pc) throws Exception {
        // The tablet opens its listener asynchronously, so a refused connect is retried every 50
        // ms; the assert fails the test on the 101st failure, after about 5 s.
        for (int i = 0; ; i++) {
            try {
                pc.connect("127.0.0.1", Constant.SERVER_PORT);
                break;
            } catch (IOException notYetListening) {
                assertTrue(i < 100);
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void usbLinkAnswers200AndShowsTheTwoPagePdf() throws Exception {
        openPdfOverUsb(-1);
        assertEquals(View.GONE, waitView().getVisibility());
        assertEquals("1 / 2", text(R.id.pageNumber));
    }

    @Test
    public void wifiRetriesFiveTimesThenOffersSettingsOrRetry() throws Exception {
        // Wi-Fi mode with no peer listening, so every connect attempt fails.
        open(2);
        for (int i = 0; i < 5; i++) {
            // Each round waits for the retry toast and checks that the failure dialog has not come
            // early.
            waitFor(() -> ShadowToast.showedToast("5秒后自动重连"));
            assertNull(dialog("无法连接"));
            // Resets the toast record so the next round sees only a fresh toast.
            ShadowToast.reset();
            // Advances the main looper clock by the 5 s retry delay, which fires the next attempt
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        waitFor(() -> dialog("无法连接") != null);
        View offer = dialog("无法连接").getView();
        assertEquals("设置", ((TextView) offer.findViewById(R.id.universal_dialog_btnCancel)).getText().toString());
        TextView retry = (TextView) offer.findViewById(R.id.universal_dialog_btnOK);
        assertEquals("重试", retry.getText().toString());

        pc = new PcProgram(twoPages(), tmp.newFolder("pc"), -1);
        // The peer must listen before retry is pressed, or the new attempt would fail again.
        pc.listen(Constant.SERVER_PORT);
        retry.performClick();
        waitFor(() -> "已连接到PC".equals(text(R.id.tvConnectTip)) && pc.find("1000 201") != null
                && reader() != null && reader().getAdapter().getCount() == 2);
    }

    @Test
    public void remarkReachesThePcAs1004() throws Exception {
        openPdfOverUsb(-1);
        view(R.id.tvAnnotation).performClick();
        view(R.id.btnRemark).performClick();
        idle();
        ((EditText) dialog("备注").getView().findViewById(R.id.edtRemark)).setText("请尽快\n处理");
        dialog("备注").getView().findViewById(R.id.btnOK).performClick();
        waitFor(() -> ShadowToast.showedToast("处理备注信息成功"));
        // The newline typed in the remark is expected as `\r\n` in the line the peer logs.
        assertNotNull(pc.find("1004 请尽快\r\n处理"));
    }

    @Test
    public void emailReachesThePcAs1005() throws Exception {
        openPdfOverUsb(-1);
        view(R.id.btnEmail).performClick();
        idle();
        ((EditText) dialog("邮件提醒").getView().findViewById(R.id.edit_email_edtEmail)).setText("abc");
        dialog("邮件提醒").getView().findViewById(R.id.edit_mail_btnOK).performClick();
        waitFor(() -> ShadowToast.showedToast("处理邮件信息成功"));
        // Only the local part was typed; the peer receives it with the domain shown in the
        // assertion appended.
        assertNotNull(pc.find("1005 abc@139.com"));
    }

    @Test
    public void signatureReachesThePcAsPngAndAllowsSubmit() throws Exception {
        openPdfOverUsb(-1);
        view(R.id.tvSubmit).performClick();
        idle();
        assertNotNull(dialog("检查签名"));

        // a signature image that cannot be written is reported, and nothing is sent
        File blocked = new File(WorkDirHelper.getInstance().getTmpDir(), "sign.png");
        // A directory at the path of the signature file, with a child in it, keeps the image from
        // being written there.
        assertTrue(new File(blocked, "in the way").mkdirs());
        sign();
        waitFor(() -> ShadowToast.showedToast("保存签名图片失败") && dialog("通用加载") == null);
        // No `1001` line reached the peer, so a failed save sends nothing.
        assertNull(pc.find("1001 "));
        // Removes the child first, because a directory must be empty before it can be deleted.
        assertTrue(new File(blocked, "in the way").delete() && blocked.delete());

        sign();
        waitFor(() -> pc.find("1001 1 1:") != null && ShadowToast.showedToast("发送签名成功"));
        // The text after the `1001 1 1:` prefix is a file path, and ImageIO decoding it to a
        // non-null image shows that a real picture arrived.
        assertNotNull(ImageIO.read(new File(pc.find("1001 1 1:").substring("1001 1 1:".length()))));

        view(R.id.tvSubmit).performClick();
        // Once a signature has been sent, submit goes on to send `1000 300`.
        waitFor(() -> pc.find("1000 300") != null);
    }

    /** Signs with two strokes in the sign dialog. */
    private void sign() {
        view(R.id.tvSign).performClick();
        idle();
        // The drawing view is the first child of the `tablet_view` container in the dialog tagged
        // `signDialog`.
        View paint = ((ViewGroup) dialog("signDialog").getView().findViewById(R.id.tablet_view)).getChildAt(0);
        for (int stroke = 0; stroke < 2; stroke++) {
            // Two strokes start at x = 100 and x = 300, each a down, two moves and an up back at
            // its start, so both leave marks.
            float x = 100 + 200 * stroke;
            touch(paint, MotionEvent.ACTION_DOWN, x, 100);
            touch(paint, MotionEvent.ACTION_MOVE, x + 100, 100);
            touch(paint, MotionEvent.ACTION_MOVE, x + 50, 180);
            touch(paint, MotionEvent.ACTION_UP, x, 100);
        }
        dialog("signDialog").getView().findViewById(R.id.tablet_ok).performClick();
    }

    @Test
    public void noModeYetOpensTheModeChoice() throws Exception {
        // Mode -1 means no mode has been chosen, so PDFActivity hands over to the mode choice and
        // finishes.
        SPHelper.saveMode(RuntimeEnvironment.getApplication(), -1);
        controller = Robolectric.buildActivity(PDFActivity.class, new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class).putExtra("from_splash", true)).setup();
        assertEquals(ModeActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void submitOfAPdfThatNeedsNothingSends300AndReturnsToWaitOn301() throws Exception {
        // Code 3 is passed to the peer for this PDF; after submit sends `1000 300`, the wait
        // layout comes back with the tip asserted below.
        openPdfOverUsb(3);
        assertEquals(View.GONE, waitView().getVisibility());
        view(R.id.tvSubmit).performClick();
        waitFor(() -> pc.find("1000 300") != null && waitView().getVisibility() == View.VISIBLE);
        assertEquals("请在PC端完成业务工单保存并提交", text(R.id.tvWaitTip));
    }

    @Test
    public void pcCommandsReturnToWaitOpenPhotosAndEndTheLink() throws Exception {
        openPdfOverUsb(-1);
        // Command 305 brings the wait layout back and starts PDFActivity again, and that started
        // intent is consumed here.
        pc.sendCommand(305);
        waitFor(() -> waitView().getVisibility() == View.VISIBLE);
        assertEquals(PDFActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        pc.sendCommand(405);
        // Peeks without consuming, so the next line can still take the PictureActivity intent.
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals(PictureActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        pc.sendCommand(404);
        // After 404 the peer is disconnected and the screen shows the dropped-PC tip.
        waitFor(() -> !pc.isConnected() && "PC端已掉线".equals(text(R.id.tvConnectTip)));
    }

    @Test
    public void usbBroadcastReachesTheScreenAsUsbState() throws Exception {
        open(1);
        Intent usb = new Intent("android.hardware.usb.action.USB_STATE");
        // The same intent is sent twice; `putExtra` overwrites `connected`, so the second send
        // reports the cable as unplugged.
        RuntimeEnvironment.getApplication().sendBroadcast(usb.putExtra("connected", true));
        waitFor(() -> "USB已连接".equals(text(R.id.tvConnectTip)));
        RuntimeEnvironment.getApplication().sendBroadcast(usb.putExtra("connected", false));
        waitFor(() -> "USB未连接".equals(text(R.id.tvConnectTip)));
    }

    private File twoPages() throws Exception {
        File f = tmp.newFile("order.pdf");
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(f));
        doc.open();
        doc.add(new Paragraph("page 1"));
        // `newPage` ends page 1, so the file has exactly the 2 pages the reader is checked for.
        doc.newPage();
        doc.add(new Paragraph("page 2"));
        doc.close();
        return f;
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The wait layout the view stub inflated (the parent of its tips). */
    private View waitView() {
        // The tip's parent is the wait layout itself, so its visibility is the visibility of the
        // whole wait screen.
        return (View) view(R.id.tvConnectTip).getParent();
    }

    private ReaderView reader() {
        ViewGroup container = (ViewGroup) view(R.id.pdf_reader_view_container);
        // Null until the activity adds a ReaderView to the container, which lets `waitFor` poll
        // for it.
        return container.getChildCount() > 0 ? (ReaderView) container.getChildAt(0) : null;
    }

    private DialogFragment dialog(String tag) {
        // Dialogs are found by the tag they were shown with, and null means none is showing.
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta keys, so each event stands alone.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds of 20 ms, about 20 s, each starting with `idle` so posted work runs
        // before the check.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reaching here fails the test with a plain timeout message, without saying which
        // condition never held.
        throw new AssertionError("timed out");
    }
}
