package com.evledex.dzfs.communication.protocol;

import java.io.OutputStream;

public class ResponsePdfPacket extends Packet {
    @Override
    public boolean isComplete() {
        Head head = getHead();
        // getControlType is fixed at 201 here, so the packet is complete as soon as a head without
        // big data is set.
        if(head != null && !head.hasBigData() && getControlType() != Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    @Override
    public int readToFile(byte[] bytes) throws Exception {
        return 0;
    }

    @Override
    public void writeToRemote(OutputStream out) throws Exception {
        writeControlType(out);
    }

    @Override
    public int getControlType() {
        return 201;
    }

    /**
     * This uses the same type-1000 command head as other control packets; only the control type
     * differs.
     */
    public static Head genHead() {
        Head head = new Head();
        head.type = 1000;
        head.packetSize = 12;

        return head;
    }
}
