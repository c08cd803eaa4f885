/*
 * Base for protocol packets: a Head plus an optional control code, with subclasses defining
 * completion, how received bytes are stored and how the body is sent. writeControlType encodes the
 * control code as a 4-byte little-endian int, but only for codes inside the range that
 * hasControlType accepts.
 */
package com.evledex.dzfs.communication.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Packet {

    public static final int INVALID = -1;
    public static final int NON_CONTROL_TYPE = Integer.MIN_VALUE;

    public static final int COMMAND_CONTROL_WAIT = 200;
    public static final int COMMAND_CONTROL_RECEIVE_FINISH = 202; // 接收完成
    public static final int COMMAND_CONTROL_RECEIVE_FAILURE = 204; // 接收失败
    public static final int COMMAND_CONTROL_INVALID_DATA = 206; // 无效数据
    public static final int COMMAND_CONTROL_SAVE_PDF = 300; // 保存pdf
    public static final int COMMAND_CONTROL_RESPONSE = 201;
    public static final int COMMAND_CONTROL_RESPONSE_SAVE_PDF = 301;
    public static final int COMMAND_CONTROL_RESPONSE_EXT_PDF = 302;
    public static final int COMMAND_CONTROL_RESPONSE_REMARK = 303;
    public static final int COMMAND_CONTROL_RESPONSE_EMAIL = 304;
    public static final int COMMAND_CONTROL_RESPONSE_FINISH = 305;
    public static final int COMMAND_CONTROL_RESPONSE_REJECT = 404;
    public static final int COMMAND_CONTROL_TAKE_PHOTO = 405;

    private Head head;
    /**
     * NON_CONTROL_TYPE marks that no control code has been set; CommandPacket relies on it to tell
     * when a command is complete.
     */
    private int controlType = NON_CONTROL_TYPE; // 控制命令

    public void setHead(Head head) {
        this.head = head;
    }

    public Head getHead() {
        return head;
    }

    /**
     * 是否已经接收完成
     */
    public abstract boolean isComplete();

    /**
     * 处理读取的数据，并写到文件
     */
    public abstract int readToFile(byte[] data) throws Exception;

    /**
     * 发送数据
     */
    public abstract void writeToRemote(OutputStream outputStream) throws Exception;

    /**
     * 设置操作
     */
    public void setControlType(int controlType) {
        this.controlType = controlType;
    }

    /**
     * 获取操作
     */
    public int getControlType() {
        return controlType;
    }

    /**
     * 是否有操作码
     */
    public boolean hasControlType() {
        int ctrl = getControlType();
        // Only 200 to 304 pass, so 305, 404 and 405 are treated as having no control code.
        return ctrl != INVALID && ctrl >= COMMAND_CONTROL_WAIT && ctrl <= COMMAND_CONTROL_RESPONSE_EMAIL;
    }

    /**
     * 写入操作
     */
    protected void writeControlType(OutputStream outputStream) throws IOException {
        // Codes outside that range write nothing and leave the stream unchanged. Example: 202 is
        // written as the bytes CA 00 00 00.
        if (hasControlType()) {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(getControlType()); // 控制标志
            buffer.flip();

            // 写入
            byte[] flag = new byte[4];
            buffer.get(flag);

            outputStream.write(flag);
        }
    }

    @Override
    public String toString() {
        return "Packet{" +
                getClass().getSimpleName() +
                ", head=" + head +
                ", controlType=" + getControlType() +
                '}';
    }
}
