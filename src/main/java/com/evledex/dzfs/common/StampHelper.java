/*
 * Puts the branch stamp image onto the current work-order PDF. stamp() reads the PDF named by
 * MyApp's pdfTmpName with the password from Constant and writes a copy carrying fs_stamp.png on
 * page 1 to dzgd_sign.pdf in the tmp directory. It calls DesUtils.encryptFile with that file and
 * dzgd.pdf, closes the stamper, stream and reader, and ends by renaming dzgd_sign.pdf to dzgd.pdf.
 * It returns true only when no step failed and the rename succeeded.
 */
package com.evledex.dzfs.common;

import android.util.Log;

import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.common.utils.DesUtils;
import com.evledex.dzfs.common.utils.PictureUtils;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StampHelper {

    private static final String TAG = "StampHelper";

    public static boolean stamp() {
        boolean isSuccess = true;

        WorkDirHelper workDirHelper = WorkDirHelper.getInstance();

        File out = new File(workDirHelper.getTmpDir(), Constant.outFileName);
        File desPdfFile = new File(workDirHelper.getTmpDir(), "dzgd_sign.pdf");

        PdfReader reader = null;
        FileOutputStream fileOutputStream = null;
        PdfStamper stamper = null;
        try {
            // The whole source PDF is read into memory; the password bytes use the platform
            // default charset.
            reader = new PdfReader(PictureUtils.fileToByteArray(MyApp.getInstance().pdfTmpName), Constant.PDF_PWD.getBytes());
            fileOutputStream = new FileOutputStream(desPdfFile.getAbsoluteFile());
            stamper = new PdfStamper(reader, fileOutputStream);
            // iText numbers pages from 1, and over-content is drawn above the existing page
            // content, so the stamp is not hidden by the form.
            PdfContentByte over = stamper.getOverContent(1);
            //添加分公司盖章
            File dgStampFile = new File(workDirHelper.getTemplatesDir(), "fs_stamp.png");
            Image gdMImg = Image.getInstance(dgStampFile.getAbsolutePath());
            // Coordinates are PDF points from the page's bottom-left corner; dgStamp needs at
            // least two entries (x, y).
            gdMImg.setAbsolutePosition(MyApp.getInstance().gongDanBean.dgStamp[0], MyApp.getInstance().gongDanBean.dgStamp[1]);
            over.addImage(gdMImg);
            DesUtils.getInstance().encryptFile(desPdfFile, out);
        } catch (Exception e) {
            Log.e(TAG, "添加印章图片失败", e);
            isSuccess = false;
        } finally {
            // The stamper is closed before the file stream because closing it writes the finished
            // PDF through that stream; a failure here also marks the result as failed.
            if (stamper != null) {
                try {
                    stamper.close();
                } catch (DocumentException e) {
                    Log.e(TAG, "DocumentException", e);
                    isSuccess = false;
                } catch (Exception e) {
                    Log.e(TAG, "close PdfStamper fail", e);
                    isSuccess = false;
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    Log.e(TAG, "close FileOutStream fail", ex);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    Log.e(TAG, "close reader fail", ex);
                }
            }
        }

        // renameTo is the left operand, so the rename is attempted even when an earlier step
        // failed.
        return desPdfFile.renameTo(out) && isSuccess;
    }

}
