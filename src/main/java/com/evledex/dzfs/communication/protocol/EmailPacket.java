/*
 * Outgoing packet carrying one email address as GBK bytes: genHead sizes it, and writeToRemote
 * sends a 4-byte little-endian byte count followed by those bytes. It never reports completion and
 * ignores incoming data.
 */
package com.evledex.dzfs.communication.protocol;

import android.util.Log;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>描述：email</p>
 */
public class EmailPacket extends Packet {

    private static final String TAG = "EmailPacket";
    private ExtData extData;

    public EmailPacket() {
        this.extData = new ExtData();

        // Gives extData non-null content before setEmail, so writeToRemote and genHead do not fail
        // on a fresh packet.
        try {
            this.extData.setContent("".getBytes("gbk"));
        } catch (Exception e) {
            Log.e(TAG, "设置email失败", e);
        }
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int readToFile(byte[] data) throws Exception {
        return 0;
    }

    @Override
    public void writeToRemote(OutputStream outputStream) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(this.extData.getContent().length);
        buffer.flip();

        byte[] emailLen = new byte[4];
        buffer.get(emailLen);
        outputStream.write(emailLen);

        // 写入邮件地址
        outputStream.write(this.extData.getContent()); // email data
        outputStream.flush();
    }

    public void setEmail(String email) {
        // A null email or an encoding failure is caught and logged, and the previous content stays
        // in place.
        try {
            this.extData.setContent(email.getBytes("gbk"));
        } catch (Exception e) {
            Log.e(TAG, "设置email失败", e);
        }
    }

    /**
     * 生成包头
     */
    public static Head genHead(EmailPacket packet) {
        Head head = new Head();
        head.type = Head.EMAIL_TYPE;
        // 包头(8) + email长度(4) + email
        head.packetSize = packet.extData.getContent().length + 12;
        return head;
    }
}
