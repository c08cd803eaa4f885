/*
 * Turns received bytes in a ByteBuffer into protocol packets. parseHead reads the two header ints,
 * then parseBody dispatches on the header type and on whether it carries big data. Commands are
 * decoded in one call, while PDF transfers are built over repeated calls that pass back the
 * previous packet and stream bytes into a file under receiveDir. The size helpers and readData let
 * callers work with buffers holding only part of a packet, because readData never reads past the
 * buffer's limit.
 */
package com.evledex.dzfs.communication.utils;

import com.evledex.dzfs.communication.protocol.CommandPacket;
import com.evledex.dzfs.communication.protocol.DataBody;
import com.evledex.dzfs.communication.protocol.ExtData;
import com.evledex.dzfs.communication.protocol.ExtPdfPacket;
import com.evledex.dzfs.communication.protocol.Head;
import com.evledex.dzfs.communication.protocol.Packet;
import com.evledex.dzfs.communication.protocol.PdfBody;
import com.evledex.dzfs.communication.protocol.PdfPacket;
import com.socks.library.L;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

public class ParseHelper {
    private static final String TAG = "ParseHelper";

    /**
     * Target folder for received PDFs; it must be set before the first PDF packet is parsed, or
     * the path starts with the text "null".
     */
    public static String receiveDir;

    public static Head parseHead(ByteBuffer buffer) {
        Head head = null;
        try {
            head = new Head();
            // Type then size, each a 4-byte int; with too few bytes getInt throws, which is caught
            // below and turns into a null head.
            head.type = buffer.getInt();
            head.packetSize = buffer.getInt();
        } catch (Exception e) {
            L.f(TAG, "解析数据包包头失败", e);

            head = null;
        }

        return head;
    }

    private static int getControlType(ByteBuffer buffer) {
        return buffer.getInt();
    }


    /**
     * Returns null for DATA_TYPE and unknown types. lastPacket must be null at the start of a
     * transfer and the packet returned earlier for the same transfer afterwards, since it is cast
     * to the type the head names.
     */
    public static Packet parseBody(Packet lastPacket, Head head, ByteBuffer buffer) throws IOException {
        Packet packet = null;

        if(head.hasBigData()) {
            switch (head.type) {
                case Head.PDF_TYPE: {
                    PdfPacket pdfPacket;
                    if (lastPacket == null) {
                        pdfPacket = new PdfPacket();
                        pdfPacket.setHead(head);

                        PdfBody pdfBody = new PdfBody();
                        pdfBody.setFileType(DataBody.FileType.pdf);
                        // packetSize counts the header too, so the header size is subtracted to
                        // get the bytes the file still expects.
                        pdfBody.setLength(head.packetSize - Head.HEAD_SIZE);
                        pdfBody.setDataFile(new File(receiveDir + File.separator + UUID.randomUUID() + "_rec.pdf"));

                        pdfPacket.setPdfFile(pdfBody);
                    } else {
                        pdfPacket = (PdfPacket) lastPacket;
                    }

                    //如果剩余的字节数，小于还需要读取的字节数，则以剩余的为准
                    int remain = pdfPacket.getPdfFile().remain();
                    // At most what the file still needs and what the buffer holds, so a chunk
                    // never takes bytes of the next packet.
                    byte[] pdfBytes = readData(buffer, remain);

                    pdfPacket.getPdfFile().readToFile(pdfBytes);

                    packet = pdfPacket;
                }
                break;

                // Each call performs one step only: read the 4-byte ext length, copy ext content
                // until it is full, read the 4-byte PDF length, then copy PDF bytes, so the caller
                // keeps calling until the packet is complete.
                case Head.PDF_EXT_TYPE: {
                    ExtPdfPacket extPdfPacket;
                    if(lastPacket == null) {
                        extPdfPacket = new ExtPdfPacket();
                        extPdfPacket.setHead(head);

                        PdfBody pdfBody = new PdfBody();
                        pdfBody.setFileType(DataBody.FileType.pdf);
                        pdfBody.setDataFile(new File(receiveDir + File.separator + UUID.randomUUID() + "_rec.pdf"));
                        extPdfPacket.setPdfFile(pdfBody);

                        ExtData extData = new ExtData();
                        pdfBody.setExtData(extData);
                    } else {
                        extPdfPacket = (ExtPdfPacket) lastPacket;
                    }

                    ExtData extData = extPdfPacket.getPdfFile().getExtData();
                    if (extData.getLength() == ExtData.INVALID) {
                        // With fewer than 4 bytes left getInt throws, and nothing in this method
                        // catches it.
                        extData.setLength(buffer.getInt());
                    } else {
                        int remain = extData.remain();
                        if(remain > 0) {
                            byte[] extBody = readData(buffer, remain);
                            extData.writeContent(extBody);
                        } else {
                            PdfBody pdfBody = extPdfPacket.getPdfFile();
                            if (pdfBody.getLength() == DataBody.INVALID) {
                                pdfBody.setLength(buffer.getInt());
                            } else {
                                int pdfBodyRemain = pdfBody.remain();
                                if(pdfBodyRemain > 0) {
                                    byte[] pdfBytes = readData(buffer, pdfBodyRemain);
                                    pdfBody.readToFile(pdfBytes);
                                }
                            }
                        }
                    }

                    packet = extPdfPacket;
                }
                break;

                case Head.DATA_TYPE: {
                    L.f(TAG, "请求传输图片类型？");
                }
                break;

                default:
                    L.f(TAG, "未知的命令类型");
                    break;
            }
        } else {
            switch (head.type) {
                case Head.COMMAND_TYPE: {
                    // The whole command is decoded in this call, so the buffer must already hold
                    // the control int.
                    int controlType = getControlType(buffer);
                    CommandPacket commandPacket = new CommandPacket();
                    commandPacket.setHead(head);
                    commandPacket.setControlType(controlType);

                    packet = commandPacket;
                }
                break;

                default:
                    L.f(TAG, "未知的命令类型");
                    break;
            }
        }

        return packet;
    }

    public static boolean enoughHeadSize(ByteBuffer buffer) {
        return buffer.limit() - buffer.position() >= Head.HEAD_SIZE;
    }

    public static boolean enough4Bytes(ByteBuffer buffer) {
        return buffer.limit() - buffer.position() >= 4;
    }

    public static int canReadCount(ByteBuffer buffer) {
        return buffer.limit() - buffer.position();
    }

    /**
     * Copies min(length, bytes left): length 300 with 100 left returns 100 bytes and leaves the
     * buffer at its limit; with nothing left it returns an empty array.
     */
    public static byte[] readData(ByteBuffer buffer, int length) {
        byte[] data = new byte[length];
        int canReadLength = canReadCount(buffer);
        if (canReadLength > 0) {
            if (canReadLength < length) data = new byte[canReadLength];
            buffer.get(data);
        } else {
            data = new byte[0];
        }

        return data;
    }
}
