/*
 * Outgoing command packet whose body is only the fixed control type COMMAND_CONTROL_RESPONSE,
 * written by writeControlType and framed by a COMMAND_TYPE header of fixed size 12.
 */
package com.evledex.dzfs.communication.protocol;

import java.io.OutputStream;

public class ResponsePdfPacket extends Packet {
    @Override
    public boolean isComplete() {
        Head head = getHead();
        // Complete as soon as a head without big data is attached, provided the fixed control type
        // differs from NON_CONTROL_TYPE.
        if(head != null && !head.hasBigData() && getControlType() != NON_CONTROL_TYPE) {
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
        return COMMAND_CONTROL_RESPONSE;
    }

    public static Head genHead() {
        Head head = new Head();
        head.type = Head.COMMAND_TYPE;
        head.packetSize = 12;

        return head;
    }
}
