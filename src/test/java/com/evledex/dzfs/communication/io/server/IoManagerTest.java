/*
 * Tests the socket managers of the PC link, using the PcProgram peer on loopback ports. The client
 * manager must connect even when a dead session already sits under its key. The server manager
 * must shut down when it cannot bind its port, and a send after the PC has gone must reach
 * listeners as onSent(false). Each manager is configured with session class, decoder and encoder
 * before work(), and shut down in finally, so that no worker thread outlives its test.
 */
package com.evledex.dzfs.communication.io.server;

import android.os.Looper;

import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.communication.io.client.CIoManagerImpl;
import com.evledex.dzfs.communication.io.client.session.ClientSession;
import com.evledex.dzfs.communication.io.server.event.IoEvent;
import com.evledex.dzfs.communication.io.server.session.Session;
import com.evledex.dzfs.communication.protocol.Packet;
import com.evledex.dzfs.communication.protocol.SavePacket;
import com.evledex.dzfs.ui.fragment.LocalLinkTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import peer.PcProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IoManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void closedSessionUnderTheKeyIsNotTakenForALiveConnection() throws Exception {
        int port;
        // Binding to port 0 and closing finds a free port for the PC peer to listen on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PcProgram pc = new PcProgram(tmp.newFile("a.pdf"), tmp.newFolder("out"), -1);
        pc.listen(port);
        // The client manager, with the same session class, decoder and encoder the app gives it.
        AbsIoManager<Packet> manager = CIoManagerImpl.init();
        manager.setIoSessionImpl(ClientSession.class);
        manager.setDecoder(new DecoderImpl());
        manager.setEncoder(new EncoderImpl());
        manager.work();
        try {
            // a session left from a connection that has ended
            manager.connectionInfoMap.put("PC_session", new ClientSession<Packet>());
            // connect2Server has to find the stale session in connectionInfoMap and still make a
            // live connection under that key.
            manager.connect2Server("PC_session", "127.0.0.1", port);
            long end = System.currentTimeMillis() + 10000;
            // Polls every 20 ms for up to 10 s until both ends report the connection.
            while (!(pc.isConnected() && manager.connectIsActive("PC_session")) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(pc.isConnected());
            assertTrue(manager.connectIsActive("PC_session"));
        } finally {
            // Shutdown comes before pc.close so that the manager's threads stop even when an
            // assertion has failed.
            manager.shutdown();
            pc.close();
        }
    }

    /** A new server-side manager (USB mode), as LocalPdfFragment sets it up. */
    private static AbsIoManager<Packet> server() throws Exception {
        // init returns the object kept in the static instance field, so setting it to null through
        // reflection makes each test get a fresh manager instead of one a previous test shut down.
        Field instance = IoManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AbsIoManager<Packet> manager = IoManagerImpl.init();
        manager.setIoSessionImpl(Session.class);
        manager.setDecoder(new DecoderImpl());
        manager.setEncoder(new EncoderImpl());
        return manager;
    }

    @Test
    public void shutdownBeforeTheServerSocketExistsStillStops() throws Exception {
        AbsIoManager<Packet> manager = server();
        // Holding Constant.SERVER_PORT means the manager cannot bind its server socket.
        try (ServerSocket taken = new ServerSocket(Constant.SERVER_PORT)) {
            manager.work();
            // The test passes when shutdown returns after work() could not open the server socket.
            manager.shutdown();
        }
    }

    @Test
    public void aSendAfterThePcLeftIsReportedAsFailed() throws Exception {
        final AbsIoManager<Packet> manager = server();
        final List<Boolean> sent = new ArrayList<>();
        // Only onSent matters here; every result is collected in order.
        manager.addEventListener(new IoEvent<Packet>() {
            public void onAcceptClient() { }
            public void onClientLostConnect() { }
            public void onSent(Packet data, boolean success) { sent.add(success); }
            public void onReceiveData(Packet data) { }
        });
        manager.work();
        PcProgram pc = new PcProgram(tmp.newFile("a.pdf"), tmp.newFolder("out"), -1);
        try {
            LocalLinkTest.connectOverUsb(pc);
            // Waits up to 4 s (200 × 20 ms) for the USB-mode connection to become active.
            for (int i = 0; i < 200 && !manager.connectIsActive("PC_session"); i++) Thread.sleep(20);
            pc.close();
            // After the PC closes, the manager must mark the session inactive within the same 4 s.
            for (int i = 0; i < 200 && manager.connectIsActive("PC_session"); i++) Thread.sleep(20);
            assertFalse(manager.connectIsActive("PC_session"));
            SavePacket save = new SavePacket();
            // genHead gives the packet the header it needs before it can be encoded.
            save.setHead(SavePacket.genHead());
            manager.send("PC_session", save);
            for (int i = 0; i < 200 && sent.isEmpty(); i++) {
                Thread.sleep(20);
                // Idling the main looper runs the onSent callback, so the loop ends once a result
                // arrives.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Exactly one send outcome, and it is a failure.
            assertEquals("[false]", sent.toString());
        } finally {
            manager.shutdown();
            pc.close();
        }
    }
}
