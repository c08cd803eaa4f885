/*
 * Control-only packet with no body: it counts as received once a head without big data and a
 * control type are both set, and it sends just the 4-byte control code.
 */
package com.evledex.dzfs.communication.protocol;

import java.io.OutputStream;

/**
 * <p>描述：命令包</p>
 * 1,命令包长度固定，所以没有 body
 */
public class CommandPacket extends Packet {
    @Override
    public boolean isComplete() {
        Head head = getHead();
        return head != null && !head.hasBigData() && getControlType() != NON_CONTROL_TYPE;
    }

    @Override
    public int readToFile(byte[] data) throws Exception {
        return 0;
    }

    @Override
    public void writeToRemote(OutputStream outputStream) throws Exception {
        writeControlType(outputStream);
    }
}
