/*
 * Handles photo masking and the protection of the work order PDF. Photos are stored with their
 * first bytes XOR-masked: xorMask applies and removes the mask, and decodeBitmap reads a stream,
 * unmasks it and decodes it. encryptPdf rewrites a PDF with an owner password through a temp file.
 */
package com.evledex.dzfs.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evledex.dzfs.common.Constant;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PictureUtils {
    private static final String TAG = "PictureUtils";

    /**
     * 解码保存的照片：照片前 500 字节与 0x88 异或保存，先还原再解码
     */
    public static Bitmap decodeBitmap(InputStream in) throws IOException {
        // The whole stream is read into memory, because the mask has to be removed before
        // decoding.
        byte[] data = readAll(in);
        xorMask(data);
        // BitmapFactory returns null when the bytes are not an image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * 照片前 500 字节与 0x88 异或：保存时加掩码，读取时还原（异或两次即原样）
     */
    public static void xorMask(byte[] data) {
        // The data.length bound handles files shorter than 500 bytes. Example: 0x12 ^ 0x88 is
        // 0x9A, and 0x9A ^ 0x88 is 0x12 again.
        for (int i = 0; i < 500 && i < data.length; i++) {
            data[i] ^= (byte) 0x88;
        }
    }

    public static byte[] fileToByteArray(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    /**
     * 加密显示过的pdf：用户密码为空，所有者密码为 Constant.PDF_PWD，后续步骤用所有者密码打开修改
     */
    public static void encryptPdf(String path) {
        File tmp = new File(path + ".enc");
        try {
            // The file is read into memory first, so the reader does not hold the path that gets
            // replaced at the end. The owner password opens it when it is already encrypted.
            PdfReader reader = new PdfReader(fileToByteArray(path), Constant.PDF_PWD.getBytes());
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                PdfStamper stamper = new PdfStamper(reader, out);
                // A null user password lets anyone open the file. Printing and annotation edits
                // are allowed; other changes need the owner password.
                stamper.setEncryption(null, Constant.PDF_PWD.getBytes(),
                        PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_MODIFY_ANNOTATIONS, PdfWriter.STANDARD_ENCRYPTION_128);
                stamper.close();
            } finally {
                out.close();
                reader.close();
            }
            // A failed rename is logged and leaves the .enc file in place.
            if (!tmp.renameTo(new File(path)))
                Log.e(TAG, "加密pdf失败: 无法替换 " + path);
        } catch (Exception e) {
            Log.e(TAG, "加密pdf失败", e);
            // On an error the temp file is removed and the original stays unchanged.
            tmp.delete();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
