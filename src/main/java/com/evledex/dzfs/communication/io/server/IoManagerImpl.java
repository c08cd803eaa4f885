/*
 * Singleton server that listens on Constant.SERVER_PORT, serves one client at a time and sends
 * queued packets. work starts two threads once. The accept thread builds a session for each
 * connection from the configured class, encoder and decoder, then runs the decoder on itself until
 * the connection fails. The send thread drains the shared queue through each session's encoder.
 * Session callbacks arrive at socketEventImpl, which reposts them to the IoEvent listeners on the
 * handler thread. shutdown clears the work flag, wakes both threads and closes every session.
 */
package com.evledex.dzfs.communication.io.server;

import android.os.Process;

import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.communication.io.server.codec.IEncoder;
import com.evledex.dzfs.communication.io.server.event.ISocketEvent;
import com.evledex.dzfs.communication.io.server.event.IoEvent;
import com.evledex.dzfs.communication.io.server.session.AbsIoSession;
import com.evledex.dzfs.communication.io.server.session.IoSession;
import com.evledex.dzfs.communication.protocol.Packet;
import com.socks.library.L;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class IoManagerImpl extends AbsIoManager<Packet> {
    private static final String TAG = "IoManagerImpl";
    private ServerSocket serverSocket;

    private volatile boolean work = false;
    private SendWorkerThread sendWorkerThread;
    private SingleAcceptWorkerThread singleWorkerThread;
    private static IoManagerImpl instance;

    private IoManagerImpl() {
        L.f(TAG, "IoManagerImpl init");
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the handler binds to the
     * Looper of whichever thread calls first.
     */
    public static synchronized AbsIoManager<Packet> init() {
        if (instance == null) {
            instance = new IoManagerImpl();
        }
        return instance;
    }

    @Override
    public void connect2Server(String key, String host, int port) {

    }

    @Override
    public void connect2Server(String key, String host, int port, int connectTimeout) {

    }

    @Override
    public String genKey(IoSession session) {
        // Every session gets the same key, so each accepted client replaces the previous map
        // entry, and send or close with this key reaches the newest one.
        return "PC" + "_session";
    }

    @Override
    public void work() {
        synchronized (this) {
            // The flag makes repeated calls start the threads only once, until shutdown clears it.
            if (!work) {
                work = true;
                singleWorkerThread = new SingleAcceptWorkerThread();
                singleWorkerThread.start();
                sendWorkerThread = new SendWorkerThread();
                sendWorkerThread.start();
            }
        }
    }

    @Override
    public void shutdown() {
        synchronized (this) {
            if(work) {
                // Cleared before waking the threads, so their loops see false and exit.
                work = false;
                try {
                    // Interrupting alone does not unblock ServerSocket.accept; closing the socket
                    // below makes accept throw, and the loop then finds work false.
                    singleWorkerThread.interrupt();
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                    L.f(TAG, "关闭监听成功");
                } catch (IOException e) {
                    L.f(TAG, "关闭监听失败", e);
                }
                try {
                    // take() throws InterruptedException and the loop finds work false; messages
                    // still queued are then cleared without any onSent callback.
                    sendWorkerThread.interrupt();
                    L.f(TAG, "中断发送线程成功");
                } catch (Exception ex) {
                    L.f(TAG, "关闭发送线程失败", ex);
                }
                // Sessions are closed but stay in the map.
                for (AbsIoSession session : connectionInfoMap.values()) {
                    session.close();
                }
                L.f(TAG, "IoManagerImpl shutdown");
            }
        }
    }

    /**
     * Called on the send or accept thread; each callback is posted once per listener, so IoEvent
     * methods run on the handler's thread.
     */
    ISocketEvent socketEventImpl = new ISocketEvent<Packet>() {
        @Override
        public void onSentSuccess(IoSession ioSession, final Packet data) {
            L.f(TAG, "发送数据：" + data);
            for (final IoEvent event : mEvents) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        event.onSent(data, true);
                    }
                });
            }
        }

        @Override
        public void onSentFailure(IoSession ioSession, final Packet data, Throwable throwable) {
            L.f(TAG, "发送数据失败", throwable);
            for (final IoEvent event : mEvents) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        event.onSent(data, false);
                    }
                });
            }
        }

        @Override
        public void onReceived(IoSession ioSession, final Packet packet) {
            for (final IoEvent event : mEvents) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        event.onReceiveData(packet);
                    }
                });
            }
        }

        @Override
        public void onAcceptClient(IoSession ioSession) {
            L.f(TAG, "onAcceptClient " + ioSession.toString());
            for (final IoEvent event : mEvents) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        event.onAcceptClient();
                    }
                });
            }
        }

        @Override
        public void onClientClose(IoSession ioSession) {
            for (final IoEvent event : mEvents) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        event.onClientLostConnect();
                    }
                });
            }
        }
    };

    /**
     * 处理消息发送线程
     */
    private class SendWorkerThread extends Thread {
        @Override
        public void run() {
            MessageWrap wrap;
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (work) {
                wrap = null;
                try {
                    // Blocks until a message arrives; an interrupt leaves wrap null, so the loop
                    // rechecks work.
                    wrap = messageWraps.take();
                } catch (InterruptedException e) {
                    L.f(TAG, "取出数据失败，或发送线程中断了", e);
                }
                if (wrap != null) {
                    // Entries missing a session or data are dropped with no callback.
                    if (wrap.session != null && wrap.data != null) {
                        AbsIoSession ioSession = wrap.session;
                        try {
                            Socket client = ioSession.getClient();
                            IEncoder encoder = ioSession.getIEncoder();
                            if (encoder != null && client != null && client.isConnected() && !client.isClosed()) {
                                encoder.doEncode(ioSession, wrap.data);
                                ISocketEvent socketEvent = ioSession.getEventListener();
                                if (socketEvent != null) {
                                    socketEvent.onSentSuccess(ioSession, wrap.data);
                                }
                            } else {
                                // Sends the disconnected case down the same failure path as an
                                // encoding error.
                                throw new SocketException("连接已断开");
                            }
                        } catch (Exception e) {
                            L.f(TAG, "sent error", e);
                            ISocketEvent socketEvent = ioSession.getEventListener();
                            if (socketEvent != null) {
                                socketEvent.onSentFailure(ioSession, wrap.data, e);
                            }
                        }
                    }
                }
            }
            messageWraps.clear();
        }
    }

    /**
     * 等待异步连接
     */
    private class SingleAcceptWorkerThread extends Thread {
        @Override
        public void run() {
            Socket client;
            while (work) {
                // Creates the listener on the first pass, and again whenever it has been closed.
                if (serverSocket == null || serverSocket.isClosed()) {
                    try {
                        serverSocket = new ServerSocket(Constant.SERVER_PORT);
                    } catch (Exception e) {
                        L.f(TAG, "创建serverSocket失败", e);
                    }
                }
                if (serverSocket != null) {
                    L.f(TAG, "创建serverSocket成功");
                    AbsIoSession<Packet> session = null;
                    try {
                        client = serverSocket.accept();
                        // ioSessionImplClass needs a public no-argument constructor. It, the
                        // encoder and the decoder must be set before a client connects; otherwise
                        // the exception lands in the catch below and the loop accepts again.
                        session = (AbsIoSession) ioSessionImplClass.newInstance();
                        session.setClient(client);
                        // The one decoder instance is rebound to each new session; this holds up
                        // because the next accept happens only after decoding for the current
                        // session has ended.
                        decoder.setIoSession(session);
                        session.setDecoder(decoder);
                        session.setEncoder(encoder);
                        session.setEventListener(socketEventImpl);
                        connectionInfoMap.put(genKey(session), session);
                        session.getEventListener().onAcceptClient(session);
                        // Blocks this thread for the whole connection; DecoderImpl leaves only by
                        // throwing, so the catch below handles every disconnect.
                        session.getIDecoder().doDecode();
                    } catch (Exception e) {
                        L.f(TAG, "解码失败", e);
                        if (session != null) {
                            session.close();
                            // onClientClose is raised only when close actually left the session
                            // closed.
                            if (session.isClosed())
                                socketEventImpl.onClientClose(session);
                        }
                    } finally {
                        L.f(TAG, "客户端断开了");
                    }

                } else {
                    // If the server socket could not be created the thread stops while work stays
                    // true, so work() will not start it again until shutdown has run.
                    L.f(TAG, "创建serverSocket失败");
                    break;
                }
            }
        }
    }
}
