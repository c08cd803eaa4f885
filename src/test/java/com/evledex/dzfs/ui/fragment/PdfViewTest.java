package com.evledex.dzfs.ui.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evledex.dzfs.R;
import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.utils.SPHelper;
import com.evledex.dzfs.ui.activity.PDFActivity;
import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import peer.PcProgram;

import static com.evledex.dzfs.OnlineOrder.idle;
import static com.evledex.dzfs.OnlineOrder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The view and annotate jobs of the local screen: the PC stand-in sends the PDF as 1002, the
 * page views show it, touches draw on it and the saved PDF goes back to the PC.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PcProgram pc;
    private ActivityController<PDFActivity> controller;
    private View root;

    @After
    public void tearDown() {
        try {
            if (controller != null)
                controller.pause().stop().destroy();
        } finally {
            if (pc != null)
                pc.close();
        }
    }

    /** Starts the local screen in Wi-Fi mode; the PC stand-in hands it the file as 1002. */
    private void open(File pdf) throws Exception {
        pc = new PcProgram(pdf, tmp.newFolder("pc"), -1);
        pc.listen(Constant.SERVER_PORT);
        SPHelper.saveMode(RuntimeEnvironment.getApplication(), 2);
        SPHelper.saveAddress(RuntimeEnvironment.getApplication(), "127.0.0.1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class);
        intent.putExtra("from_splash", true);
        controller = Robolectric.buildActivity(PDFActivity.class, intent).setup();
        root = controller.get().findViewById(R.id.pdf_reader_view_container).getRootView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pc.find("1000 201") != null && (reader() != null || dialog("无法打开pdf") != null);
            }
        });
    }

    private File threePages() throws Exception {
        File f = tmp.newFile("three.pdf");
        Document d = new Document(PageSize.A4);
        PdfWriter.getInstance(d, new FileOutputStream(f));
        d.open();
        for (int i = 1; i <= 3; i++) {
            d.newPage();
            d.add(new Paragraph("page " + i));
        }
        d.close();
        return f;
    }

    private ViewGroup reader() {
        ViewGroup c = (ViewGroup) root.findViewById(R.id.pdf_reader_view_container);
        return c.getChildCount() > 0 && ((ViewGroup) c.getChildAt(0)).getChildCount() > 0 ? (ViewGroup) c.getChildAt(0) : null;
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The file the local screen shows. */
    private String shown() throws Exception {
        Field path = LocalPdfFragment.class.getDeclaredField("pdfDocPath");
        path.setAccessible(true);
        return (String) path.get(controller.get().getSupportFragmentManager().findFragmentByTag(LocalPdfFragment.class.getName()));
    }

    private String pageNumber() {
        return ((TextView) root.findViewById(R.id.pageNumber)).getText().toString();
    }

    /** A touch from page point (x0, y0) to (x1, y1) of the A4 page, in PDF units, y up. */
    private void drag(float x0, float y0, float x1, float y1) {
        View v = reader();
        float s = Math.min(v.getWidth() / 595f, v.getHeight() / 842f);
        float left = (v.getWidth() - 595 * s) / 2, top = (v.getHeight() - 842 * s) / 2;
        long t = SystemClock.uptimeMillis();
        float[][] points = {{x0, y0}, {(x0 + x1) / 2, (y0 + y1) / 2}, {x1, y1}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i],
                    left + points[i][0] * s, top + (842 - points[i][1]) * s, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** A horizontal swipe across the middle of the reader view. */
    private void swipe(float dx) {
        View v = reader();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The numbers of every "x y m x y l" and "x y w h re" in page 1 of the file. */
    private static List<float[]> shapes(String path, String op) throws Exception {
        PdfReader r = new PdfReader(path, Constant.PDF_PWD.getBytes());
        String content = new String(r.getPageContent(1), "ISO-8859-1");
        r.close();
        String n = "(-?[\\d.]+)";
        Pattern p = op.equals("l") ? Pattern.compile(n + " " + n + " m\\s+" + n + " " + n + " l")
                : Pattern.compile(n + " " + n + " " + n + " " + n + " re");
        List<float[]> out = new ArrayList<>();
        Matcher m = p.matcher(content);
        while (m.find()) {
            out.add(new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)),
                    Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))});
        }
        return out;
    }

    private static void assertShape(float[] expected, float[] actual) {
        for (int i = 0; i < 4; i++)
            assertEquals(expected[i], actual[i], 1f);
    }

    @Test
    public void viewsThreePagesAndSwipes() throws Exception {
        open(threePages());
        assertEquals(View.VISIBLE, root.findViewById(R.id.pageNumber).getVisibility());
        assertEquals("1 / 3", pageNumber());
        swipe(200);
        assertEquals("1 / 3", pageNumber());
        swipe(-200);
        assertEquals("2 / 3", pageNumber());
        swipe(-200);
        swipe(-200);
        assertEquals("3 / 3", pageNumber());
        swipe(200);
        assertEquals("2 / 3", pageNumber());
        // the shown file is left encrypted, for the steps that open it with the owner password
        PdfReader shown = new PdfReader(shown());
        assertTrue(shown.isEncrypted() && !shown.isOpenedWithFullPermissions());
        shown.close();
        assertTrue(new PdfReader(shown(), Constant.PDF_PWD.getBytes()).isOpenedWithFullPermissions());
    }

    private int sentPdfs() {
        int n = 0;
        for (String line : pc.received())
            if (line.startsWith("1002 "))
                n++;
        return n;
    }

    @Test
    public void annotatesPageOneSavesAndSendsToPc() throws Exception {
        open(threePages());
        click(R.id.tvAnnotation);
        assertEquals(View.VISIBLE, root.findViewById(R.id.item_annotation_view_root).getVisibility());
        click(R.id.tvLine);
        drag(100, 700, 400, 700);
        click(R.id.tvRectangle);
        drag(100, 300, 300, 500);
        click(R.id.tvUndo);
        drag(450, 250, 150, 100);
        click(R.id.tvSave);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sentPdfs() == 1;
            }
        });
        String shown = shown();
        for (String path : new String[]{shown, pc.find("1002 ").substring(5)}) {
            List<float[]> lines = shapes(path, "l"), rects = shapes(path, "re");
            assertEquals(1, lines.size());
            assertShape(new float[]{100, 700, 400, 700}, lines.get(0));
            assertEquals(1, rects.size());
            assertShape(new float[]{150, 100, 300, 150}, rects.get(0));
        }
        assertEquals("1 / 3", pageNumber());

        // what is deleted before a save never reaches the file
        click(R.id.tvRectangle);
        drag(50, 50, 80, 80);
        drag(60, 60, 90, 90);
        click(R.id.tvDelete);
        click(R.id.tvSave);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sentPdfs() == 2;
            }
        });
        assertEquals(1, shapes(shown, "re").size());

        // a document that can no longer be opened is reported when it is reloaded
        Files.write(new File(shown).toPath(), "not a pdf".getBytes());
        click(R.id.tvSave);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog("无法打开pdf") != null;
            }
        });
    }

    @Test
    public void landscapeHidesTheBarsAndPortraitShowsThem() throws Exception {
        open(threePages());
        View toolbar = root.findViewById(R.id.action_toolbar), bottom = root.findViewById(R.id.bottom_bar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        assertEquals("1 / 3", pageNumber());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }

    @Test
    public void fileThatIsNotAPdfShowsOpenFailed() throws Exception {
        File notPdf = tmp.newFile("order.pdf");
        Files.write(notPdf.toPath(), "not a pdf".getBytes());
        open(notPdf);
        DialogFragment dialog = dialog("无法打开pdf");
        assertNotNull(dialog);
        TextView message = (TextView) dialog.getDialog().findViewById(R.id.universal_dialog_tvMainMsg);
        assertEquals(controller.get().getString(R.string.open_failed), message.getText().toString());
    }
}
