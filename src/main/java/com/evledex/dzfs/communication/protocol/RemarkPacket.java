/*
 * Builds an outgoing remark packet: the remark text is held GBK-encoded in an ExtData, genHead
 * sizes a REMARK_TYPE header from that encoded length, and writeToRemote sends a 4-byte
 * little-endian length followed by the same bytes.
 */
package com.evledex.dzfs.communication.protocol;

import android.util.Log;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RemarkPacket extends Packet {
    private static final String TAG = "EmailPacket";

    private ExtData extData;

    public RemarkPacket() {
        extData = new ExtData();

        try {
            // Starts with empty content so that genHead and writeToRemote see a length of 0 if
            // setRemark is never called.
            extData.setContent("".getBytes("gbk"));
        } catch (Exception e) {
            Log.e(TAG, "设置备注失败", e);
        }
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int readToFile(byte[] bytes) throws Exception {
        return 0;
    }

    @Override
    public void writeToRemote(OutputStream out) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The length goes out little-endian, and flip moves the position back to 0 so get copies
        // the four bytes just put; a remark "中文" is 4 GBK bytes, so 04 00 00 00 is sent first.
        buffer.putInt(extData.getContent().length);
        ((Buffer) buffer).flip();
        byte[] bs = new byte[4];
        buffer.get(bs);

        out.write(bs);

        out.write(extData.getContent());
        out.flush();
    }

    public void setRemark(String remark) {
        try {
            // If encoding throws, including for a null remark, the error is logged and the
            // previous content stays.
            extData.setContent(remark.getBytes("gbk"));
            Log.e(TAG, "content:-->" + extData.getContent());
        } catch (Exception e) {
            Log.e(TAG, "设置备注失败", e);
        }
    }

    public static Head genHead(RemarkPacket packet) {
        Head head = new Head();
        head.type = Head.REMARK_TYPE;
        // The fixed 12 plus the encoded content length, so the 4-byte "中文" remark gives 16.
        head.packetSize = 12 + packet.extData.getContent().length;

        return head;
    }
}
