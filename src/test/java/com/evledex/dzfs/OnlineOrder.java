/*
 * Shared helpers for Robolectric tests of the online flow. They build a template folder from
 * assets and start a WorkOrderService on it, build the Intent that opens a screen with a full work
 * order, drive the UI by pumping the main looper, and open the produced PDF with iText to check
 * its pages and field text. A test calls templates and then start, passes the service's port to
 * order, waits with waitUntil or waitFor, and finally checks the file from document with
 * assertPages.
 */
package com.evledex.dzfs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.WorkDirHelper;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.FilteredTextRenderListener;
import com.itextpdf.text.pdf.parser.LocationTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RegionTextRenderFilter;
import com.itextpdf.text.pdf.parser.RenderFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import peer.WorkOrderService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support of the online jobs: a work-order service stand-in serving asset templates, the
 * work order the business app sends, and reading the documents back.
 */
public class OnlineOrder {
    /**
     * Values that order puts into the Intent and that assertPages expects to find in each page's
     * fields.
     */
    public static final String CUSTOMER = "张三丰";
    public static final String MOBILE = "13800138000";
    public static final String CONTENT = "业务类型：产品变更§实收费用：200.00";

    /**
     * A folder holding the asset templates, named so that name order is the given order. The
     * templates the app downloaded before are removed.
     */
    public static File templates(String... assets) throws Exception {
        // Clears the templates the app already has, so the test sees only the ones the service
        // offers.
        for (File old : WorkDirHelper.getInstance().getTemplatesDir().listFiles()) old.delete();
        // createTempFile reserves a unique name; deleting that file and creating a directory in
        // its place gives a fresh folder on every call.
        File dir = File.createTempFile("templates", "");
        dir.delete();
        dir.mkdirs();
        for (int i = 0; i < assets.length; i++) {
            InputStream in = RuntimeEnvironment.getApplication().getAssets().open(assets[i]);
            // The index prefix fixes the sort order: assets x.pdf and y.pdf become 0_x.pdf and
            // 1_y.pdf, which assertPages sorts back into the given order.
            FileOutputStream out = new FileOutputStream(new File(dir, i + "_" + assets[i]));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            out.close();
            in.close();
        }
        return dir;
    }

    /** The work order as the business app sends it, pointed at the stand-in on this machine. */
    public static Intent order(Class<? extends Activity> target, int port) {
        // Each extra is a work-order field the target screen reads; gongdanHttp points the app at
        // the local service on the given port.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), target);
        intent.putExtra("businessType", "ChangeProduct");
        intent.putExtra("areaCode", "757");
        intent.putExtra("businessId", "750140210149698340");
        intent.putExtra("customerName", CUSTOMER);
        intent.putExtra("mobile", MOBILE);
        intent.putExtra("businessContext", CONTENT);
        intent.putExtra("optCode", "ZF");
        intent.putExtra("brand", "BrandTD");
        intent.putExtra("gongdanHttp", "http://127.0.0.1:" + port + "/service/");
        return intent;
    }

    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The 20-second deadline is measured in wall-clock time, while each round also moves the
        // looper's clock by 50 ms so that delayed posts come due.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // fail throws AssertionError, which ends the loop with the name of the awaited thing
            // in its message.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // The real sleep gives background threads time to post their work before the looper
            // runs it.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs what the main looper has due now, without moving its clock. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for about ten seconds at most. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // 500 rounds of 20 ms give about ten seconds. Because idle never moves the clock, work
        // posted with a delay never runs here, unlike in waitUntil.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        // done is checked once more, so a timeout fails the test instead of returning quietly.
        assertTrue(done.call());
    }

    /** Waits until the reader view shows a document, and gives its page count. */
    public static int waitShown(final Activity activity) throws Exception {
        // The reader view places one AdapterView in this container, and its adapter has one item
        // per page.
        final FrameLayout container = (FrameLayout) activity.findViewById(R.id.pdf_reader_view_container);
        waitUntil("the document shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both checks are needed, because the child can be added before its adapter is
                // set.
                return container.getChildCount() > 0
                        && ((AdapterView<?>) container.getChildAt(0)).getAdapter() != null;
            }
        });
        return ((AdapterView<?>) container.getChildAt(0)).getAdapter().getCount();
    }

    /** Waits for the dialog shown under the tag, and gives its main message. */
    public static String waitDialog(final FragmentActivity activity, final String tag) throws Exception {
        waitUntil("dialog " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null;
            }
        });
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Expects the dialog's layout to contain the main-message TextView; any other dialog makes
        // this throw.
        return ((TextView) f.getView().findViewById(R.id.universal_dialog_tvMainMsg)).getText().toString();
    }

    /** Signs with two strokes in the sign dialog, and waits until the signed document is shown. */
    public static void sign(final FragmentActivity activity) throws Exception {
        activity.findViewById(R.id.tvSign).performClick();
        waitUntil("the sign dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("signDialog");
                // The fragment's view stays null until its dialog has been created, so this waits
                // for the layout and not only for the transaction.
                return d != null && d.getView() != null;
            }
        });
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("signDialog")).getView();
        // The drawing pad is the first child that the dialog places inside tablet_view.
        View pad = ((FrameLayout) dialog.findViewById(R.id.tablet_view)).getChildAt(0);
        stroke(pad, 20, 20, 120, 40, 60, 120);
        stroke(pad, 150, 30, 260, 60, 200, 140);
        // After OK, completion is detected by the success toast the app shows, not by the page
        // being redrawn.
        dialog.findViewById(R.id.tablet_ok).performClick();
        waitUntil("the signature", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("签名成功");
            }
        });
    }

    /**
     * xy holds x,y pairs: the first pair is the touch-down, the rest are moves, and the finger
     * lifts at the first point again; an odd count throws.
     */
    private static void stroke(View pad, float... xy) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            // Move times are t + i * 10 for i = 2, 4, and so on, so stroke(pad, 20,20, 120,40,
            // 60,120) moves at t+20 and t+40 and lifts at t+100.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
    }

    public static File document() {
        // The path where the app writes the document that the tests read back.
        return new File(WorkDirHelper.getInstance().getTmpDir(), "dzgd.pdf");
    }

    public static PdfReader read(File pdf) throws Exception {
        // The document is opened with the app's password so the protected output can be read;
        // getBytes uses the platform's default charset.
        return new PdfReader(pdf.getAbsolutePath(), Constant.PDF_PWD.getBytes());
    }

    public static String pageText(File pdf, int page) throws Exception {
        PdfReader reader = read(pdf);
        try {
            // Page numbers start at 1, as iText counts them.
            return PdfTextExtractor.getTextFromPage(reader, page);
        } finally {
            reader.close();
        }
    }

    /** The text inside the template field's rectangle on the page of the document. */
    public static String fieldText(File pdf, int page, File template, String field) throws Exception {
        PdfReader form = new PdfReader(template.getAbsolutePath());
        // Only the field's first widget rectangle is used, taken from the blank template; the
        // document page must place that field at the same spot.
        Rectangle at = form.getAcroFields().getFieldPositions(field).get(0).position;
        // The template reader is closed before the document is opened; only the rectangle is kept.
        form.close();
        PdfReader reader = read(pdf);
        try {
            // The region filter drops all text outside the field rectangle before the location
            // strategy joins the rest.
            FilteredTextRenderListener listener = new FilteredTextRenderListener(
                    new LocationTextExtractionStrategy(), new RenderFilter[]{new RegionTextRenderFilter(at)});
            return PdfTextExtractor.getTextFromPage(reader, page, listener).trim();
        } finally {
            reader.close();
        }
    }

    /** Each page of the document begins with the title of its template, in the given order. */
    public static void assertPages(File pdf, File folder) throws Exception {
        File[] templates = folder.listFiles();
        // Sorting by name restores the order given to templates; directories are skipped and do
        // not use up a page number.
        java.util.Arrays.sort(templates);
        int page = 0;
        for (File template : templates) {
            if (!template.isFile()) continue;
            page++;
            // The title is the first line of text on the template's first page.
            String title = PdfTextExtractor.getTextFromPage(new PdfReader(template.getAbsolutePath()), 1).split("\n")[0];
            assertTrue(title + " on page " + page, pageText(pdf, page).startsWith(title));
            assertEquals(CUSTOMER, fieldText(pdf, page, template, "customerName"));
            assertEquals(MOBILE, fieldText(pdf, page, template, "mobile"));
            // Newlines are removed because long content wraps onto several lines inside the field.
            assertEquals(CONTENT, fieldText(pdf, page, template, "businessContext").replace("\n", ""));
        }
    }

    public static WorkOrderService start(File folder) throws Exception {
        WorkOrderService service = new WorkOrderService(folder);
        // Started with 0, and tests read the port actually in use from getPort rather than
        // assuming one.
        service.start(0);
        return service;
    }
}
