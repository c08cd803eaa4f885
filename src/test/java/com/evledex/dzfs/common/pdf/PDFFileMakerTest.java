/*
 * Exercises PDFFileMaker on documents built in the work directory's tmp folder. document copies
 * one one-page asset three times and merges the copies, so every test starts from a 3-page file.
 * The tests check page counts, the text of a remark page, and that failing calls neither throw
 * away the source document nor leave an output file behind.
 */
package com.evledex.dzfs.common.pdf;

import com.evledex.dzfs.common.WorkDirHelper;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static com.evledex.dzfs.OnlineOrder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PDFFileMakerTest {
    private final PDFFileMaker maker = new PDFFileMaker();

    /**
     * Reads a whole asset using available() as its size, and the equality check fails the test if
     * one read returns fewer bytes.
     */
    private static byte[] asset(String name) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
        byte[] bytes = new byte[in.available()];
        assertEquals(bytes.length, in.read(bytes));
        in.close();
        return bytes;
    }

    /**
     * Files go to the tmp directory of WorkDirHelper's shared instance, the directory PDFFileMaker
     * itself works in.
     */
    private static File write(String name, byte[] bytes) throws Exception {
        File file = new File(WorkDirHelper.getInstance().getTmpDir(), name);
        OutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    private static int pages(File pdf) throws Exception {
        PdfReader reader = read(pdf);
        int n = reader.getNumberOfPages();
        reader.close();
        return n;
    }

    /** Three one-page templates merged into one document. */
    private File document(String name) throws Exception {
        // Three copies of workorder_accepted.pdf, merged with templateMerge, give a 3-page
        // document under the given name.
        String[] src = new String[3];
        for (int i = 0; i < 3; i++) src[i] = write("t" + i + ".pdf", asset("workorder_accepted.pdf")).getPath();
        File doc = new File(WorkDirHelper.getInstance().getTmpDir(), name);
        maker.templateMerge(src, doc.getPath());
        return doc;
    }

    @Test
    public void signatureFailsWithoutADocument() throws Exception {
        // Deleted first so that a file left by another test cannot make addSignature succeed.
        new File(WorkDirHelper.getInstance().getTmpDir(), "dzgd.pdf").delete();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888);
        // addSignature reports false when there is no document to sign.
        assertFalse(PDFFileMaker.addSignature(WorkDirHelper.getInstance(), bitmap));
        // A failed signature does not leave behind a new dzgd.pdf.
        assertFalse(new File(WorkDirHelper.getInstance().getTmpDir(), "dzgd.pdf").exists());
    }

    @Test
    public void longRemarkFlowsOntoMorePagesOfANewFile() throws Exception {
        File doc = document("remark.pdf");
        // 2000 copies of one character after a short prefix are more than one page can hold.
        char[] text = new char[2000];
        Arrays.fill(text, '备');
        File out = maker.addRemarks(doc.getPath(), "备注:" + new String(text));
        // addRemarks writes a new file, and the source document keeps its 3 pages.
        assertEquals(3, pages(doc));
        // The remark text takes two pages after the three template pages.
        assertEquals(5, pages(out));
        // Page 4 is the first remark page, and it starts with the prefix and then the text.
        assertTrue(pageText(out, 4).startsWith("备注:备备"));
    }

    @Test
    public void photoStoredUnmaskedLeavesTheDocumentAsItWas() throws Exception {
        File doc = document("photo.pdf");
        // a photo stored unmasked is no image once un-masked
        File plain = write("photo2", asset("dg_stamp.png"));
        try {
            // The PNG was written as is, not masked as the app stores photos, so unmasking spoils
            // it and adding it must throw.
            maker.addImagesInNewPage(doc.getPath(), new String[]{plain.getPath()});
            fail();
        } catch (Exception expected) {
        }
        // After the failure the document still has its 3 pages.
        assertEquals(3, pages(doc));
    }

    @Test
    public void emailCopyOfAMissingDocumentIsNotMade() throws Exception {
        File mail = new File(WorkDirHelper.getInstance().getTmpDir(), "email.pdf");
        mail.delete();
        // The source path names a file that does not exist.
        PDFFileMaker.createNoPhotoPdf(new File(mail.getParent(), "missing.pdf").getPath(), 2, mail.getPath());
        // No output file is made when the source document is missing.
        assertFalse(mail.exists());
    }
}
