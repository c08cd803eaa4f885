/*
 * Packet for a plain PDF: received chunks go straight to the PdfBody's file, and sending writes
 * the body, including any extension bytes it holds.
 */
package com.evledex.dzfs.communication.protocol;

import java.io.OutputStream;

/**
 * <p>描述：pdf包</p>
 */
public class PdfPacket extends Packet {

    private PdfBody pdfFile;

    public PdfBody getPdfFile() {
        return this.pdfFile;
    }

    public void setPdfFile(PdfBody pdfBody) {
        this.pdfFile = pdfBody;
    }

    @Override
    public boolean isComplete() {
        return pdfFile != null && pdfFile.isComplete();
    }

    @Override
    public int readToFile(byte[] data) throws Exception {
        // Throws NullPointerException if no PdfBody was set.
        return this.pdfFile.readToFile(data);
    }

    @Override
    public void writeToRemote(OutputStream outputStream) throws Exception {
        // 写入pdf
        this.pdfFile.writeTo(outputStream);
    }

    /**
     * 生成包头
     */
    public static Head genHead(PdfPacket pdfPacket) {
        Head head = new Head();
        head.type = Head.PDF_TYPE;
        // 包头(8) + pdf
        head.packetSize = (int) (Head.HEAD_SIZE + pdfPacket.getPdfFile().dataFile.length());
        return head;
    }
}
