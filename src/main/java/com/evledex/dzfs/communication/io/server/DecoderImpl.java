/*
 * Reads a session's socket and turns the byte stream into Packet objects, passing each finished
 * one to the session's onRead. Bytes pass through a 1024-byte little-endian ByteBuffer:
 * ParseHelper reads the header first, then parseBody fills the body, possibly over several reads,
 * while head and packet hold the partial state between them. setIoSession must run after the
 * session has its socket, because the socket is cached at that point. doDecode loops until an
 * exception, which it logs and rethrows, and always clears the partial state so the next call
 * starts at a header.
 */
package com.evledex.dzfs.communication.io.server;

import android.util.Log;

import com.evledex.dzfs.communication.io.server.codec.IDecoder;
import com.evledex.dzfs.communication.io.server.session.AbsIoSession;
import com.evledex.dzfs.communication.protocol.DataBody;
import com.evledex.dzfs.communication.protocol.ExtData;
import com.evledex.dzfs.communication.protocol.ExtPdfPacket;
import com.evledex.dzfs.communication.protocol.Head;
import com.evledex.dzfs.communication.protocol.Packet;
import com.evledex.dzfs.communication.protocol.PdfBody;
import com.evledex.dzfs.communication.utils.ParseHelper;
import com.socks.library.L;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DecoderImpl implements IDecoder {
    private static final String TAG = "DecoderImpl";
    private AbsIoSession ioSession;
    private Socket client;
    private InputStream in;
    private Head head;
    private Packet packet;
    private static final int bufferSize = 1024;

    @Override
    public void setIoSession(AbsIoSession ioSession) {
        this.ioSession = ioSession;
        this.client = ioSession.getClient();
    }

    @Override
    public void doDecode() throws Exception {
        in = client.getInputStream();
        if (in == null) {
            throw new IOException("无法获取输入流");
        }
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byte[] buffer = new byte[bufferSize];
            // left counts the bytes from the last read that did not fit into byteBuffer, and
            // offset is where they start in buffer; they are fed in once parseBody frees space.
            int left = 0;
            int offset = 0;
            while (true) {
                int len = in.read(buffer);
                if (len < 0) {
                    throw new IOException("EOF");
                }
                // byteBuffer is in write mode here, so its position is the count of unparsed bytes
                // it holds.
                if (byteBuffer.position() + len <= bufferSize) {
                    //能放进去
                    byteBuffer.put(buffer, 0, len);
                } else {
                    // Only the free space is filled. Example: position 1000 and a 100-byte read
                    // give canWriteSize 24, left 76 and offset 24.
                    int canWriteSize = byteBuffer.limit();
                    if (byteBuffer.position() > 0) {
                        canWriteSize = byteBuffer.limit() - byteBuffer.position();
                    }
                    byteBuffer.put(buffer, 0, canWriteSize);
                    left = len - canWriteSize;
                    offset = canWriteSize;
                }
                ((Buffer) byteBuffer).flip();
                boolean hasRemaining = true;
                decode:
                while (byteBuffer.hasRemaining() && hasRemaining) {
                    if (head == null) {
                        //没有包头，需要获取包头
                        if (!ParseHelper.enoughHeadSize(byteBuffer)) {
                            //不够一个包头大小，等待下次填充
                            Log.e(TAG, "不够一个包头");
                            // compact moves the unread bytes to the front and returns to write
                            // mode, ready for the next read.
                            byteBuffer.compact();
                            break decode;
                        }
                        if (head == null) {
                            head = ParseHelper.parseHead(byteBuffer);
                        }
                    }

                    // Waits for more data when fewer than four bytes remain and readsInt says the
                    // next field is an int.
                    if (!ParseHelper.enough4Bytes(byteBuffer) && readsInt(head, packet)) {
                        //数据区不足4字节，不够解析长度
                        byteBuffer.compact();
                        break decode;
                    }
                    if (head != null) {
                        if (!head.isValid()) {
                            //包头数据非法，直接断开连接
                            L.f(TAG, "非法数据");
                            // Closing the socket makes the next read throw, which ends doDecode.
                            client.close();
                            break;
                        }
                        L.e(TAG, "正在解码");
                        //解析数据区
                        packet = ParseHelper.parseBody(packet, head, byteBuffer);
                        if (left > 0) {
                            // remaining is the unparsed data, and canWriteSize equals what
                            // parseBody consumed. Continuing the example, with 500 of 1024 bytes
                            // consumed canWriteSize is 500, so all 76 leftover bytes go in and 600
                            // are readable after flip.
                            int remaining = byteBuffer.limit() - byteBuffer.position();
                            int canWriteSize = byteBuffer.limit() - remaining;
                            byteBuffer.compact();
                            if (canWriteSize < left) {
                                byteBuffer.put(buffer, offset, canWriteSize);
                                offset += canWriteSize;
                                left -= canWriteSize;
                            } else {
                                byteBuffer.put(buffer, offset, left);
                                offset = 0;
                                left = 0;
                            }
                            ((Buffer) byteBuffer).flip();
                        } else {
                            // If everything was consumed, the buffer is left in write mode and the
                            // inner loop ends; otherwise compact then flip keeps the unread tail
                            // readable.
                            if (!byteBuffer.hasRemaining()) {
                                hasRemaining = false;
                            }
                            byteBuffer.compact();
                            if (hasRemaining)
                                ((Buffer) byteBuffer).flip();
                        }
                    }
                    if (packet != null) {
                        // After a complete packet, head and packet are reset so the following
                        // bytes are parsed as a new header.
                        if (packet.isComplete()) {
                            //解析完毕
                            if (ioSession != null) {
                                ioSession.onRead(packet);
                            }
                            L.e(TAG, "解码完成：" + packet);
                            head = null;
                            packet = null;
                        }
                    } else {
                        // A null result from parseBody drops the header state, and parsing resumes
                        // at the current buffer position as if a new header starts there.
                        L.f(TAG, "解码出错,未知的数据包");
                        head = null;
                        packet = null;
                    }
                }
            }
        } catch (Exception ex) {
            L.f(TAG, "解码过程出错", ex);
            throw ex;
        } finally {
            head = null;
            packet = null;
            L.f(TAG, "解码退出了");
        }
    }

    @Override
    public void clean() {

    }

    /**
     * 下一步是否读一个 int：命令包的控制码，1003 包的扩展数据长度和 pdf 长度；其余步骤读多少算多少
     */
    private static boolean readsInt(Head head, Packet packet) {
        // With no header, or a header without big data, every step waits for four bytes.
        // Otherwise, before any packet exists, only a PDF_EXT_TYPE header needs an int. Within an
        // ExtPdfPacket, an int is needed while the extra-data length still equals ExtData.INVALID,
        // or once the extra data is used up and the pdf length still equals DataBody.INVALID.
        if (head == null || !head.hasBigData()) {
            return true;
        }
        if (!(packet instanceof ExtPdfPacket)) {
            return packet == null && head.type == Head.PDF_EXT_TYPE;
        }
        PdfBody pdfBody = ((ExtPdfPacket) packet).getPdfFile();
        ExtData extData = pdfBody.getExtData();
        return extData.getLength() == ExtData.INVALID || (extData.remain() == 0 && pdfBody.getLength() == DataBody.INVALID);
    }

    private byte[] delByte(byte[] bs, int l) {
        int length = bs.length;
        byte[] br = new byte[length - l];
        System.arraycopy(bs, l, br, 0, length - l);
        return br;
    }
}
