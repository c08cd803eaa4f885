/*
 * Packet for a PDF with an extension block. On receive, chunks go to the PdfBody's file, and the
 * packet counts as complete only when both the body's ExtData and the file are fully received; on
 * send, a fixed 4-byte flag precedes the body. The static helpers size the header and turn the
 * first 4 bytes of the extension data into a Result.
 */
package com.evledex.dzfs.communication.protocol;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>描述：pdf扩展体</p>
 */
public class ExtPdfPacket extends Packet {

    private PdfBody pdfFile;

    public PdfBody getPdfFile() {
        return this.pdfFile;
    }

    public void setPdfFile(PdfBody pdfBody) {
        this.pdfFile = pdfBody;
    }

    @Override
    public boolean isComplete() {
        return pdfFile != null
                && pdfFile.getExtData() != null
                && pdfFile.getExtData().isComplete()
                && pdfFile.isComplete();
    }

    @Override
    public int readToFile(byte[] data) throws Exception {
        return this.pdfFile.readToFile(data);
    }

    @Override
    public void writeToRemote(OutputStream outputStream) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The flag sent is always the int 4, encoded little-endian as a 4-byte array.
        int control = 4;
        buffer.putInt(control); // 标志
        buffer.flip();

        // 写入
        byte[] flag = new byte[4];
        buffer.get(flag);

        outputStream.write(flag);

        // 写入pdf
        this.pdfFile.writeTo(outputStream);
    }

    /**
     * 生成包头
     */
    public static Head genHead(ExtPdfPacket pdfPacket) {
        Head head = new Head();
        head.type = Head.PDF_EXT_TYPE;
        // 包头(8) + 标志(4) + pdf
        head.packetSize = (int) (12L + pdfPacket.getPdfFile().dataFile.length());
        return head;
    }

    /**
     * 是否需要拍照片
     */
    @Deprecated
    public static boolean needPhoto(ExtPdfPacket pdfPacket) {
        // 验证
        if (pdfPacket == null || pdfPacket.getPdfFile() == null) {
            return false;
        }

        PdfBody pdfBody = pdfPacket.getPdfFile();
        ExtData extData = pdfBody.getExtData();
        if (extData == null || extData.getContent() == null || extData.getContent().length < 4) {
            return false;
        }

        // Reads the first 4 bytes in ByteBuffer's default big-endian order; any nonzero value
        // returns true.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.put(extData.getContent(), 0, 4);
        byteBuffer.flip();
        int control = byteBuffer.getInt();

        return control != 0;
    }

    /**
     * 返回解析结果
     */
    public static Result getResult(ExtPdfPacket pdfPacket) {

        // Starts with needSign and needPhoto true and code INVALID, which is what callers get when
        // the packet, body or extension data is missing or shorter than 4 bytes.
        Result result = new Result();

        // 验证
        if (pdfPacket == null || pdfPacket.getPdfFile() == null) {
            return result;
        }

        PdfBody pdfBody = pdfPacket.getPdfFile();
        ExtData extData = pdfBody.getExtData();
        if (extData == null || extData.getContent() == null || extData.getContent().length < 4) {
            return result;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.put(extData.getContent(), 0, 4);
        byteBuffer.flip();
        // Example: extension bytes 02 00 00 00 decode little-endian to 2, giving needPhoto false,
        // needSign true and code 2.
        int control = byteBuffer.getInt();

        // Cases 0 and 1 leave needSign at its default true; codes outside 0 to 6 keep both
        // defaults but are still stored in code.
        switch (control) {
            case 0:
                result.needPhoto = false; // 不需要拍照片
                break;

            case 1:
                result.needPhoto = true; // 需要拍照片
                break;

            case 2:
                result.needPhoto = false;
                result.needSign = true;
                break;

            case 3:
                result.needPhoto = false;
                result.needSign = false;
                break;

            case 4:
                result.needPhoto = true;
                result.needSign = true;
                break;

            case 5:
                result.needPhoto = true;
                result.needSign = false;
                break;

            case 6:
                result.needPhoto = false;
                result.needSign = false;
                break;

        }

        result.code = control;
        return result;

    }

    public static class Result {
        public boolean needSign = true;
        public boolean needPhoto = true;
        public int code = DataBody.INVALID;

        /**
         * Private, so Result instances come only from getResult.
         */
        private Result() {

        }
    }


}
