/*
 * Runs the photo flows of PictureActivity end to end under Robolectric. takePhoto taps a tile or
 * the add button, picks a type in the dialog when asked, and builds CameraActivity from the intent
 * PictureActivity started for request 110. JpegCamera hands the camera a generated JPEG, and the
 * camera's result intent is passed back to PictureActivity. Stored photos are masked by XOR with
 * 0x88 over the first 500 bytes, and unmask reverses it, since XOR undoes itself. The tests share
 * MyApp state that setUp resets, and only sendPhotosToPc sets up the PC peer that tearDown closes.
 */
package com.evledex.dzfs.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.R;
import com.evledex.dzfs.common.WorkDirHelper;
import com.evledex.dzfs.communication.io.client.CIoManagerImpl;
import com.evledex.dzfs.communication.io.client.session.ClientSession;
import com.evledex.dzfs.communication.io.server.AbsIoManager;
import com.evledex.dzfs.communication.io.server.DecoderImpl;
import com.evledex.dzfs.communication.io.server.EncoderImpl;
import com.evledex.dzfs.entity.GongDanBean;
import com.evledex.dzfs.ui.adatper.ImageAdapter;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import peer.PcProgram;

import static com.evledex.dzfs.OnlineOrder.idle;
import static com.evledex.dzfs.OnlineOrder.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo jobs through PictureActivity, CameraActivity/CameraFragment and CropImageActivity.
 * Robolectric's camera hands an empty picture, so JpegCamera hands the fragment's callback a real
 * JPEG, as a device camera does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoTest.JpegCamera.class)
public class PhotoTest {

    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Set by takePhoto just before the shutter is pressed; each picture hands the callback a
         * clone, so the callback cannot change the array for later photos.
         */
        static byte[] next;
        /**
         * The real Camera is what the picture callback receives as its camera argument.
         */
        @RealObject
        Camera real;

        /**
         * Only the JPEG callback is called; shutter and raw are ignored.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(next.clone(), real);
        }
    }

    private PictureActivity activity;
    /**
     * Set only by sendPhotosToPc, and tearDown uses it to tell whether a link must be closed.
     */
    private PcProgram pc;

    @Before
    public void setUp() {
        // Online mode with a fresh GongDanBean, so values a previous test set do not carry over.
        MyApp.getInstance().isLocal = false;
        MyApp.getInstance().gongDanBean = new GongDanBean();
    }

    @After
    public void tearDown() {
        if (pc != null) {
            pc.close();
            // CIoManagerImpl.init returns the manager sendPhotosToPc set working, and shutting it
            // down stops its threads.
            CIoManagerImpl.init().shutdown();
        }
    }

    private void open(boolean showFace) {
        Intent intent = new Intent(MyApp.getInstance(), PictureActivity.class);
        // Whether the face photo type is offered depends on this extra.
        intent.putExtra(PictureActivity.IS_SHOW_TACK_FACE, showFace);
        // setup runs create, start and resume; idle then runs the work they posted to the loopers.
        activity = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
        idle();
    }

    private static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // A solid background plus a diagonal line of coloured circles every 8 px, so the picture
        // has real content for JPEG to encode.
        c.drawColor(Color.rgb(40, 90, 160));
        Paint p = new Paint();
        for (int i = 0; i < w; i += 8) {
            p.setColor(Color.rgb(i % 256, 255 - i % 256, 60));
            c.drawCircle(i, i * h / w, 6, p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 gives a real JPEG that starts with the FF D8 marker which the masking checks
        // look for.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Taps the camera tile, picks the type in the dialog (0: none shown), takes a w x h photo.
     * R.id.tvAdd takes it with the add button instead, in the type chosen last.
     */
    private String takePhoto(int typeButton, int w, int h) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rvPhotoThumb);
        // The add button skips the type dialog and reuses the last chosen type.
        if (typeButton == R.id.tvAdd) {
            activity.findViewById(R.id.tvAdd).performClick();
        } else {
            // The camera tile is always the adapter's last item, after the photos.
            rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1).itemView.performClick();
        }
        idle();
        // 0 means the page shows no type dialog.
        if (typeButton != 0 && typeButton != R.id.tvAdd) {
            // The type dialog is found by its fragment tag.
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("\u9009\u62e9\u7c7b\u578b");
            dialog.getDialog().findViewById(typeButton).performClick();
            idle();
        }
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 110 is the request code PictureActivity uses for the camera.
        assertEquals(110, started.requestCode);
        Activity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        // Set before the click, because the shutter takes this array at once.
        JpegCamera.next = jpeg(w, h);
        camera.findViewById(R.id.btnTakePhoto).performClick();
        // A taken picture ends the camera activity at once.
        assertTrue(camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        // Passes the camera's result code and intent back to PictureActivity as onActivityResult
        // would.
        shadowOf(activity).receiveResult(started.intent, shadowOf(camera).getResultCode(), result);
        idle();
        return result.getStringExtra("path");
    }

    private static byte[] unmask(File f) throws Exception {
        byte[] data = Files.readAllBytes(f.toPath());
        // Only the first 500 bytes are masked; files shorter than that are unmasked up to their
        // end.
        for (int i = 0; i < 500 && i < data.length; i++) {
            data[i] ^= (byte) 0x88;
        }
        return data;
    }

    private Bitmap preview() {
        Drawable d = ((ImageView) activity.findViewById(R.id.ivPreview)).getDrawable();
        // null while the preview holds no bitmap, so the polling checks can wait for it.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private ImageAdapter adapter() {
        return (ImageAdapter) ((RecyclerView) activity.findViewById(R.id.rvPhotoThumb)).getAdapter();
    }

    @Test
    public void takePhotosOfThreeTypes() throws Exception {
        open(true);
        String[] paths = {
                takePhoto(R.id.btnTake_idCared_photo, 100, 80),
                takePhoto(R.id.btnTake_idCardR_photo, 120, 90),
                takePhoto(R.id.btnTake_face_photo, 140, 100)};
        // Three photos plus the camera tile.
        assertEquals(4, adapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(paths[i], adapter().getItem(i).path);
            // The three type buttons give types 1, 2 and 3 in the order used.
            assertEquals(i + 1, adapter().getItem(i).type);
            byte[] raw = Files.readAllBytes(new File(paths[i]).toPath());
            // A stored file must not start with the JPEG marker FF D8.
            assertFalse("masked", raw[0] == (byte) 0xFF && raw[1] == (byte) 0xD8);
            byte[] plain = unmask(new File(paths[i]));
            // Unmasked, the bytes decode to an image again.
            assertNotNull(BitmapFactory.decodeByteArray(plain, 0, plain.length));
        }
        // The preview has to show the last photo, 140 × 100; it is polled because the preview may
        // be set later.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return preview() != null && preview().getWidth() == 140 && preview().getHeight() == 100;
            }
        });
    }

    @Test
    public void saveRules() throws Exception {
        open(true);
        // Saving with no photos shows a toast instead of going on.
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("\u8fd8\u6ca1\u62cd\u7167\u54e6", ShadowToast.getTextOfLatestToast());

        // Local mode enforces the required photo types on save.
        MyApp.getInstance().isLocal = true;
        open(true);
        // before any choice the add button's photo has no type, and counts for none
        takePhoto(R.id.tvAdd, 100, 80);
        // With an untyped photo, type 1 and type 2 twice, no face photo is present, so saving is
        // refused.
        takePhoto(R.id.btnTake_idCared_photo, 100, 80);
        takePhoto(R.id.btnTake_idCardR_photo, 100, 80);
        takePhoto(R.id.btnTake_idCardR_photo, 100, 80);
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("\u5fc5\u987b\u6709\uff1a\u4eba\u8bc1\u3001\u8bc1\u4ef6\u7684\u6b63\u53cd\u9762\u7167\u7247", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteSelectedPhoto() throws Exception {
        open(true);
        final String first = takePhoto(R.id.btnTake_idCared_photo, 100, 80);
        final String second = takePhoto(R.id.btnTake_face_photo, 100, 80);
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rvPhotoThumb);
        // Tapping a thumbnail selects it for btnDelete.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.btnDelete).performClick();
        // One photo left plus the camera tile.
        assertEquals(2, adapter().getItemCount());
        assertEquals(second, adapter().getItem(0).path);
        // The file of the deleted photo is removed, possibly later, so it is polled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !new File(first).exists();
            }
        });
        assertTrue(new File(second).exists());
    }

    @Test
    public void cropRewritesThePhotoMasked() throws Exception {
        open(false);
        // Opened without the face type, takePhoto gets no type dialog.
        final String path = takePhoto(0, 200, 160);
        long before = new File(path).length();
        activity.findViewById(R.id.btnEdit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 203 is the request code PictureActivity uses for the crop screen.
        assertEquals(203, started.requestCode);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        final CropImageView view = (CropImageView) crop.findViewById(R.id.cropImageView);
        // Dragging needs the cropped image loaded and the view laid out.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getCroppedImage() != null && view.getWidth() > 0;
            }
        });
        // drag from the top-left corner to the middle: the top-left quarter of the photo
        long t = SystemClock.uptimeMillis();
        // Down at the top-left corner, then move and up at the middle, shrink the crop window to
        // the top-left quarter.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, view.getWidth() / 4f, view.getHeight() / 4f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        crop.findViewById(R.id.btnCrop).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // The cropped photo is written back to the same path and is smaller.
        assertTrue(new File(path).length() < before);
        byte[] raw = Files.readAllBytes(new File(path).toPath());
        // The rewritten file is masked again.
        assertFalse("masked", raw[0] == (byte) 0xFF && raw[1] == (byte) 0xD8);
        byte[] plain = unmask(new File(path));
        Bitmap cropped = BitmapFactory.decodeByteArray(plain, 0, plain.length);
        // A quarter of 200 × 160 is 100 × 80.
        assertEquals(100, cropped.getWidth());
        assertEquals(80, cropped.getHeight());

        // Telling PictureActivity that the crop succeeded makes it reload the photo.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rvPhotoThumb);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both the large preview and the first thumbnail must show the cropped 100 px wide
                // bitmap.
                RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
                Drawable d = h == null ? null : ((ImageView) h.itemView.findViewById(R.id.ivPhoto)).getDrawable();
                return preview() != null && preview().getWidth() == 100 && preview().getHeight() == 80
                        && d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 100;
            }
        });
    }

    @Test
    public void sendPhotosToPc() throws Exception {
        // The PC peer writes the files it receives under the rec directory.
        File out = new File(WorkDirHelper.getInstance().getRecDir(), "pc");
        pc = new PcProgram(new File("unused.pdf"), out, -1);
        // Binding to port 0 and closing finds a free port for the peer.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        pc.listen(port);
        MyApp.getInstance().isLocal = true;
        // Local mode with mode 2 is the setup in which saving sends the photos to the PC.
        MyApp.getInstance().setMode(2);
        // The client manager connects under PC_session, the key PictureActivity sends on.
        AbsIoManager manager = CIoManagerImpl.init();
        manager.setIoSessionImpl(ClientSession.class);
        manager.setDecoder(new DecoderImpl());
        manager.setEncoder(new EncoderImpl());
        manager.work();
        manager.connect2Server("PC_session", "127.0.0.1", port);
        // The page is opened only once the link is up, so saving can send at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pc.isConnected();
            }
        });

        // the signing step's photo button opens the page without the face photo
        open(false);
        // With no type dialog, the photo is taken from the camera tile.
        String path = takePhoto(0, 120, 90);
        activity.findViewById(R.id.btnSave).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The toast shows that the PC confirmed the photos.
                return ShadowToast.showedToast("PC\u63a5\u6536\u7167\u7247\u6210\u529f");
            }
        });
        // The peer logs each packet it receives as a line; the 1001 line has fields split by
        // spaces.
        String line = pc.find("1001 ");
        String[] parts = line.split(" ");
        // The second field is 1, and the third holds the received file's path after a colon.
        assertEquals("1", parts[1]);
        File received = new File(parts[2].substring(parts[2].indexOf(':') + 1));
        // The PC receives the unmasked bytes of the stored photo.
        assertArrayEquals(unmask(new File(path)), Files.readAllBytes(received.toPath()));
        // 201 with extra_send_photo_success true is the result of a send to the PC.
        assertEquals(201, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("extra_send_photo_success", false));
    }

    @Test
    public void addPhotosToPdf() throws Exception {
        // A one-page PDF at dzgd.pdf, made with iText, stands for the work-order document that the
        // photos are added to.
        File pdf = new File(WorkDirHelper.getInstance().getTmpDir(), "dzgd.pdf");
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        doc.open();
        doc.add(new Paragraph("work order"));
        doc.close();
        // PictureActivity adds the photos to the document named by pdfTmpName.
        MyApp.getInstance().pdfTmpName = pdf.getAbsolutePath();

        open(true);
        takePhoto(R.id.btnTake_idCared_photo, 100, 80);
        takePhoto(R.id.btnTake_face_photo, 80, 100);
        // In online mode, saving puts the photos into the PDF and finishes the activity.
        activity.findViewById(R.id.btnSave).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(200, shadowOf(activity).getResultCode());
        String outPath = shadowOf(activity).getResultIntent().getStringExtra("extra_pdf_output_path");
        // The one-page document gains two pages for the two photos.
        assertEquals(3, new PdfReader(outPath).getNumberOfPages());
        // A successful save with photos sets isPic on the shared GongDanBean.
        assertTrue(MyApp.getInstance().gongDanBean.isPic);
    }
}
