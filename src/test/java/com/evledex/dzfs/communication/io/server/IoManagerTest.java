package com.evledex.dzfs.communication.io.server;

import com.evledex.dzfs.communication.io.client.CIoManagerImpl;
import com.evledex.dzfs.communication.io.client.session.ClientSession;
import com.evledex.dzfs.communication.protocol.Packet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import peer.PcProgram;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IoManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void closedSessionUnderTheKeyIsNotTakenForALiveConnection() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PcProgram pc = new PcProgram(tmp.newFile("a.pdf"), tmp.newFolder("out"), -1);
        pc.listen(port);
        AbsIoManager<Packet> manager = CIoManagerImpl.init();
        manager.setIoSessionImpl(ClientSession.class);
        manager.setDecoder(new DecoderImpl());
        manager.setEncoder(new EncoderImpl());
        manager.work();
        try {
            // a session left from a connection that has ended
            manager.connectionInfoMap.put("PC_session", new ClientSession<Packet>());
            manager.connect2Server("PC_session", "127.0.0.1", port);
            long end = System.currentTimeMillis() + 10000;
            while (!(pc.isConnected() && manager.connectIsActive("PC_session")) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(pc.isConnected());
            assertTrue(manager.connectIsActive("PC_session"));
        } finally {
            manager.shutdown();
            pc.close();
        }
    }
}
