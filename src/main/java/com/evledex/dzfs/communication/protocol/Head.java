/*
 * Packet header made of a type code and the total packet size, where the size includes the 8-byte
 * header itself, as the genHead helpers compute it.
 */
package com.evledex.dzfs.communication.protocol;

/**
 * <p>描述：包头</p>
 */
public class Head {

    /**
     * Starts outside the valid range, so isValid is false until a type is assigned.
     */
    public int type = NON_COMMAND_TYPE;
    public int packetSize;

    public static final int HEAD_SIZE = 8;          // length(4) + flag(4)
    public static final int CONTROL_FLAG_SIZE = 4;  // flag(4)

    public static final int COMMAND_TYPE = 1000;    // 命令包
    public static final int DATA_TYPE = 1001;       // 照片包
    public static final int PDF_TYPE = 1002;        // pdf保存包
    public static final int PDF_EXT_TYPE = 1003;    // pdf扩展包
    public static final int REMARK_TYPE = 1004;     // 水印包
    public static final int EMAIL_TYPE = 1005; // email

    public static final int NON_COMMAND_TYPE = Integer.MIN_VALUE;

    public boolean isValid() {
        return type >= COMMAND_TYPE && type <= EMAIL_TYPE && packetSize > 0;
    }

    /**
     * 是否包含大数据
     */
    public boolean hasBigData() {
        // These three types carry file data after the header; CommandPacket treats a head of any
        // of them as not complete.
        return type == PDF_TYPE || type == DATA_TYPE || type == PDF_EXT_TYPE;
    }

    @Override
    public String toString() {
        return "Head{" +
                "type=" + type +
                ",packetSize=" + packetSize +
                '}';
    }
}
