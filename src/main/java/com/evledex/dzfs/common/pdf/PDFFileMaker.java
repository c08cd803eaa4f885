/*
 * Produces the work order PDF in steps, each writing through a PdfStamper or PdfCopy into a new
 * file. makeFile fills one template into a temp file, and templateMerge joins the filled files.
 * addSignature, addRemarks and addImagesInNewPage then stamp or append pages, and createNoPhotoPdf
 * copies out the leading pages. addSignature and addImagesInNewPage rename their output over the
 * input, while makeFile and addRemarks return a new file the caller must pass on.
 */
package com.evledex.dzfs.common.pdf;

import android.graphics.Bitmap;
import android.util.Log;

import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.WorkDirHelper;
import com.evledex.dzfs.common.utils.PictureUtils;
import com.evledex.dzfs.entity.PDFFileData;
import com.evledex.dzfs.entity.TemplateJsonEntity;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds and edits the work order PDF with iText: fills and merges the templates, draws the
 * signature, adds the remark and the photo pages, and cuts the copy for the e-mail. The documents
 * in tmp may carry Constant.PDF_PWD as owner password (see PictureUtils.encryptPdf), so they are opened
 * with it.
 */
public class PDFFileMaker {
    private static final String TAG = "PDFFileMaker";
    /**
     * Box the signature is scaled into, in PDF units, its lower-left corner at customerSign.
     */
    private static final float SIGN_WIDTH = 160;
    private static final float SIGN_HEIGHT = 60;
    /**
     * Blank border in PDF units, 72 to the inch, kept around remark text and photos. On a 595 x
     * 842 A4 page the usable area is 523 x 770.
     */
    private static final float MARGIN = 36;

    /**
     * Fills the template's form fields, each with the PDFFileData value of the same name, and
     * flattens them. The Chinese font is the form's substitution font so that Chinese values show.
     *
     * @return a new file in tmp holding the filled pages
     */
    public File makeFile(String templatePath, TemplateJsonEntity.Pdf pdf, PDFFileData data)
            throws IOException, DocumentException {
        // A unique name in tmp, so filling several templates, or one template twice, never
        // overwrites an earlier result.
        File out = File.createTempFile("fill_", ".pdf", WorkDirHelper.getInstance().getTmpDir());
        // The template is opened without a password, unlike the tmp documents below.
        PdfReader reader = new PdfReader(templatePath);
        FileOutputStream os = new FileOutputStream(out);
        try {
            PdfStamper stamper = new PdfStamper(reader, os);
            AcroFields form = stamper.getAcroFields();
            form.addSubstitutionFont(chineseFont());
            // A value that is null in PDFFileData leaves that field as the template has it.
            setField(form, "acceptDate", data.getAcceptDate());
            setField(form, "busId", data.getBusId());
            setField(form, "businessContext", data.getBusinessContext());
            setField(form, "customerName", data.getCustomerName());
            setField(form, "mobile", data.getMobile());
            setField(form, "imageId", data.getImageId());
            // Flattening turns the fields into fixed page content, so the merged document carries
            // no editable fields.
            stamper.setFormFlattening(true);
            // The stamper must be closed before the stream, because closing the stamper is what
            // writes the document.
            stamper.close();
        } finally {
            os.close();
            reader.close();
        }
        // pdf may be null, and the log then names the template path.
        Log.d(TAG, "填充模板 " + (pdf == null ? templatePath : pdf.getPdfName()) + " -> " + out);
        return out;
    }

    private static void setField(AcroFields form, String name, String value)
            throws IOException, DocumentException {
        if (value != null) {
            form.setField(name, value);
        }
    }

    /**
     * Writes the pages of every source, in order, into dest.
     */
    public void templateMerge(String[] src, String dest) throws IOException, DocumentException {
        // The Document's page size does not matter here, since PdfCopy keeps each copied page's
        // own size.
        Document document = new Document();
        FileOutputStream os = new FileOutputStream(dest);
        try {
            PdfCopy copy = new PdfCopy(document, os);
            document.open();
            for (String path : src) {
                PdfReader reader = new PdfReader(path);
                copy.addDocument(reader);
                // Frees the reader's data held by the copy once its pages are written, which keeps
                // memory from growing with the number of templates.
                copy.freeReader(reader);
                reader.close();
            }
            document.close();
        } finally {
            os.close();
        }
    }

    /**
     * Draws the signature on page 1 of tmp/dzgd.pdf, its lower-left corner at
     * gongDanBean.customerSign, scaled into SIGN_WIDTH x SIGN_HEIGHT.
     *
     * @return false on any error, the document then stays as it was
     */
    public static boolean addSignature(WorkDirHelper workDirHelper, Bitmap signature) {
        File pdf = new File(workDirHelper.getTmpDir(), Constant.outFileName);
        // The stamper cannot write into the file it is reading, so the result goes to a sibling
        // file that then replaces the original.
        File signed = new File(workDirHelper.getTmpDir(), "dzgd_sign_tmp.pdf");
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG keeps the bitmap's alpha, so the blank parts of the signature stay transparent
            // on the page. The quality of 100 has no effect for PNG.
            signature.compress(Bitmap.CompressFormat.PNG, 100, png);
            Image image = Image.getInstance(png.toByteArray());
            // scaleToFit keeps the aspect ratio; a 400 x 100 bitmap becomes 160 x 40, limited by
            // the width.
            image.scaleToFit(SIGN_WIDTH, SIGN_HEIGHT);
            int[] at = MyApp.getInstance().gongDanBean.customerSign;
            // customerSign needs at least two entries, x then y, measured from the page's
            // lower-left corner as PDF coordinates are.
            image.setAbsolutePosition(at[0], at[1]);
            // The owner password lets the stamper rewrite a document that encryptPdf has
            // protected.
            PdfReader reader = new PdfReader(pdf.getAbsolutePath(), Constant.PDF_PWD.getBytes());
            FileOutputStream os = new FileOutputStream(signed);
            try {
                PdfStamper stamper = new PdfStamper(reader, os);
                // Over-content is drawn above the page's existing content, so the form does not
                // cover the signature.
                stamper.getOverContent(1).addImage(image);
                stamper.close();
            } finally {
                os.close();
                reader.close();
            }
            // On Android a rename replaces an existing target, so the signed file takes the
            // original's place in one step.
            if (signed.renameTo(pdf)) {
                return true;
            }
            Log.e(TAG, "签名文件无法改名为 " + pdf);
        } catch (Exception e) {
            Log.e(TAG, "添加签名失败", e);
        }
        // Reached on every failure, a failed rename included, so no partial signed file stays in
        // tmp.
        signed.delete();
        return false;
    }

    /**
     * Writes the text on a new last page, on more pages when it is long.
     *
     * @return a new file beside pdfPath holding the document and the text
     */
    public File addRemarks(String pdfPath, String content) throws IOException, DocumentException {
        File src = new File(pdfPath);
        // The source is left unchanged, and the caller goes on with the returned remark_ file.
        File out = new File(src.getParentFile(), "remark_" + src.getName());
        PdfReader reader = new PdfReader(pdfPath, Constant.PDF_PWD.getBytes());
        FileOutputStream os = new FileOutputStream(out);
        try {
            PdfStamper stamper = new PdfStamper(reader, os);
            Rectangle size = reader.getPageSize(1);
            // Starting from the current page count makes the first insert land after the last
            // page.
            int page = reader.getNumberOfPages();
            // The column has no canvas yet; each pass of the loop points it at the page just
            // inserted.
            ColumnText column = new ColumnText(null);
            column.addElement(new Paragraph(content, new Font(chineseFont(), 14)));
            int status;
            // Each pass inserts a page, lays as much text as fits into the rectangle inside
            // MARGIN, and repeats while text is left over. On A4 the rectangle runs from (36, 36)
            // to (559, 806). Being a do-while, the loop adds one page even for empty text.
            do {
                page++;
                stamper.insertPage(page, size);
                column.setCanvas(stamper.getOverContent(page));
                column.setSimpleColumn(MARGIN, MARGIN, size.getWidth() - MARGIN, size.getHeight() - MARGIN);
                status = column.go();
            } while (ColumnText.hasMoreText(status));
            stamper.close();
        } finally {
            os.close();
            reader.close();
        }
        return out;
    }

    /**
     * Adds one new page a photo, the photo scaled into the page and centred. The photos are stored
     * masked: their first 500 bytes are XOR 0x88. The document is rewritten in place.
     *
     * @return the output path, pdfPath
     */
    public String addImagesInNewPage(String pdfPath, String[] maskedPhotos) throws IOException, DocumentException {
        File src = new File(pdfPath);
        // Written beside the source, then renamed over it below.
        File out = new File(src.getParentFile(), "photo_" + src.getName());
        PdfReader reader = new PdfReader(pdfPath, Constant.PDF_PWD.getBytes());
        FileOutputStream os = new FileOutputStream(out);
        try {
            PdfStamper stamper = new PdfStamper(reader, os);
            Rectangle size = reader.getPageSize(1);
            int page = reader.getNumberOfPages();
            for (String photo : maskedPhotos) {
                // Each photo is read whole into memory and unmasked in place before iText decodes
                // it; the masked bytes would not decode as an image.
                byte[] bytes = PictureUtils.fileToByteArray(photo);
                PictureUtils.xorMask(bytes);
                Image image = Image.getInstance(bytes);
                image.scaleToFit(size.getWidth() - 2 * MARGIN, size.getHeight() - 2 * MARGIN);
                // Centring example: a 4000 x 3000 photo on A4 fits to 523 x 392.25 and is placed
                // at x 36, y 224.875.
                image.setAbsolutePosition((size.getWidth() - image.getScaledWidth()) / 2,
                        (size.getHeight() - image.getScaledHeight()) / 2);
                // One page per photo, each appended after the last. An empty array adds no pages
                // but still rewrites the file.
                page++;
                stamper.insertPage(page, size);
                stamper.getOverContent(page).addImage(image);
            }
            stamper.close();
        } finally {
            os.close();
            reader.close();
        }
        if (!out.renameTo(src)) {
            throw new IOException("无法改名为 " + src);
        }
        return src.getAbsolutePath();
    }

    /**
     * Writes the first pageCount pages of src (the template pages, without photos) to dest.
     * Errors are logged.
     */
    public static void createNoPhotoPdf(String src, int pageCount, String dest) {
        try {
            PdfReader reader = new PdfReader(src, Constant.PDF_PWD.getBytes());
            // Keeps pages 1 to pageCount; for a pageCount of 3 the range is "1-3".
            reader.selectPages("1-" + pageCount);
            FileOutputStream os = new FileOutputStream(dest);
            try {
                // A stamper with no changes just writes the kept pages to dest.
                new PdfStamper(reader, os).close();
            } finally {
                os.close();
                reader.close();
            }
        } catch (Exception e) {
            // The failure is only logged, so the caller cannot tell whether dest was written.
            Log.e(TAG, "生成邮件工单失败", e);
        }
    }

    private static BaseFont chineseFont() throws IOException, DocumentException {
        // A CJK font supplied by iText's Asian font resources, using horizontal UCS-2 encoding. It
        // is not embedded, so the viewer provides the glyphs.
        return BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
    }
}
