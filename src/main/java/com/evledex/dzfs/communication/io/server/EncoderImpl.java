/*
 * Writes a Packet to the session's socket output: first a header of two little-endian ints, type
 * then packetSize, built in a Head.HEAD_SIZE buffer, then whatever the packet's writeToRemote
 * emits.
 */
package com.evledex.dzfs.communication.io.server;

import com.evledex.dzfs.communication.io.server.codec.IEncoder;
import com.evledex.dzfs.communication.io.server.session.AbsIoSession;
import com.evledex.dzfs.communication.protocol.Head;
import com.evledex.dzfs.communication.protocol.Packet;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EncoderImpl implements IEncoder<Packet> {

    @Override
    public void doEncode(AbsIoSession ioSession, Packet packet) throws Exception {
        // A null packet or head sends nothing and raises no error, so the sender still reports the
        // send as a success.
        if (packet == null) {
            return;
        }
        Head head = packet.getHead();
        if (head == null) {
            return;
        }
        ByteBuffer buf = ByteBuffer.allocate(Head.HEAD_SIZE);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(head.type);
        buf.putInt(head.packetSize);
        ((Buffer) buf).flip();
        byte[] headBytes = new byte[buf.limit()];
        buf.get(headBytes);
        try {
            OutputStream out = ioSession.getClient().getOutputStream();
            out.write(headBytes);
            out.flush();
            packet.writeToRemote(out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so the sender can report the failure to the session's listener.
            throw e;
        }
    }
}
