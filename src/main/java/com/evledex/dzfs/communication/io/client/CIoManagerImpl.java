/*
 * Client-side connection manager that keeps one socket session to a server, sends queued packets
 * on a background thread, and relays socket events to the registered listeners. init returns one
 * shared instance, and connect2Server starts tryConnect on a new thread, which either reuses an
 * open session or builds, connects and registers a new one under the key from genKey. work must be
 * called to start the sender thread that drains messageWraps, and shutdown stops that thread and
 * closes every registered session. Session callbacks arrive through clientSocketEventImpl, which
 * updates connectionInfoMap and posts listener notifications through handler.
 */
package com.evledex.dzfs.communication.io.client;

import com.evledex.dzfs.communication.io.client.event.ClientIoEvent;
import com.evledex.dzfs.communication.io.client.event.ClientSocketEvent;
import com.evledex.dzfs.communication.io.client.session.AbsClientIoSession;
import com.evledex.dzfs.communication.io.server.AbsIoManager;
import com.evledex.dzfs.communication.io.server.codec.IEncoder;
import com.evledex.dzfs.communication.io.server.event.ISocketEvent;
import com.evledex.dzfs.communication.io.server.event.IoEvent;
import com.evledex.dzfs.communication.io.server.session.AbsIoSession;
import com.evledex.dzfs.communication.io.server.session.IoSession;
import com.evledex.dzfs.communication.protocol.Packet;
import com.socks.library.L;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 描述:两端中一方为server，另一方为client，client依赖于server的存在。<br/>
 */
public class CIoManagerImpl extends AbsIoManager<Packet> {
    private static final String TAG = "CIoManagerImpl";

    private static CIoManagerImpl instance;
    /**
     * Volatile because shutdown clears it on the caller's thread while SendWorkerThread reads it
     * as its loop condition.
     */
    private volatile boolean work = false;
    private SendWorkerThread sendWorkerThread;
    /**
     * Serializes connection attempts, so two tryConnect threads cannot both find no session and
     * each open one.
     */
    private final Lock connectLock = new ReentrantLock();


    private CIoManagerImpl() {
        L.f(TAG, "CIoManagerImpl init");
    }

    /**
     * Synchronized lazy creation, so every call returns the same manager.
     */
    public static synchronized AbsIoManager<Packet> init() {
        if (null == instance) {
            instance = new CIoManagerImpl();
        }
        return instance;
    }

    @Override
    public void connect2Server(String key, String host, int port) {
        // Uses 5000 as the default timeout passed through to the session's connect.
        connect2Server(key, host, port, 5000);
    }

    @Override
    public void connect2Server(String key, String host, int port, int connectTimeout) {
        tryConnect(key, host, port, connectTimeout);
    }

    @Override
    public String genKey(IoSession session) {
        // Every session maps to the same fixed key, so connectionInfoMap holds at most one client
        // session and a new connection replaces the previous entry.
        return "PC_session";
    }

    @Override
    public void work() {
        synchronized (this) {
            // Repeated calls while running start no second sender thread.
            if (!work) {
                work = true;
                sendWorkerThread = new SendWorkerThread();
                sendWorkerThread.start();
            }
        }
    }

    @Override
    public void shutdown() {
        synchronized (this) {
            if (work) {
                work = false;
                try {
                    // Interrupting wakes the sender if it is blocked on take; with work already
                    // false, its loop then ends and clears the queue.
                    sendWorkerThread.interrupt();
                    L.f(TAG, "中断发送线程成功");
                } catch (Exception e) {
                    L.f(TAG, "关闭发送线程失败", e);
                }
                Collection<AbsIoSession> ioSessions = connectionInfoMap.values();
                for (AbsIoSession ioSession : ioSessions) {
                    ioSession.close();
                }
                L.f(TAG, "CIoManagerImpl shutdown");
            }
        }
    }

    /**
     * Runs the whole attempt on a new thread, so connect2Server returns at once and the outcome is
     * reported only through onConnectSuccess or onConnectFail.
     */
    private void tryConnect(final String key, final String host, final int port, final int timeOut) {
        Thread thread = new Thread() {
            public void run() {
                connectLock.lock();
                boolean needConnect = true;
                // An existing session under the caller's key that is not closed counts as
                // connected, and listeners get onConnectSuccess without a new socket being opened.
                AbsClientIoSession session = (AbsClientIoSession) connectionInfoMap.get(key);
                if (session != null && !session.isClosed()) {
                    needConnect = false;
                }
                if (!needConnect) {
                    L.f(TAG, "connection is valid");
                    L.f(TAG, "tryConnect success");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (IoEvent e : mEvents) {
                                if (e instanceof ClientIoEvent) {
                                    ((ClientIoEvent) e).onConnectSuccess();
                                }
                            }
                        }
                    });
                    // The lock is released here because this path returns before the try block
                    // whose finally would release it.
                    connectLock.unlock();
                    return;
                }
                try {
                    // Each attempt creates a fresh instance of the configured session class;
                    // encoder, decoder and listener are set before connect so the session can
                    // report its events.
                    session = (AbsClientIoSession) ioSessionImplClass.newInstance();
                    session.setEncoder(encoder);
                    session.setDecoder(decoder);
                    session.setEventListener(clientSocketEventImpl);
                    session.connect(new InetSocketAddress(host, port), timeOut);
                    // Registered only after connect returns, so a failed connect leaves no entry
                    // under the generated key.
                    connectionInfoMap.put(genKey(session), session);
                    // The shared decoder is pointed at this session before decoding starts.
                    decoder.setIoSession(session);
                    L.f(TAG, "tryConnect success ");
                    session.doDecode();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (IoEvent e : mEvents) {
                                if (e instanceof ClientIoEvent) {
                                    ((ClientIoEvent) e).onConnectSuccess();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Clears whatever was stored under the caller's key, so a later attempt does
                    // not find a stale session.
                    connectionInfoMap.remove(key);
                    L.f(TAG, "tryConnect error ", e);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The message is appended to an empty string, so an exception without
                            // a message reaches listeners as the text "null".
                            for (IoEvent ioEvent : mEvents) {
                                if (ioEvent instanceof ClientIoEvent) {
                                    ((ClientIoEvent) ioEvent).onConnectFail("" + e.getMessage());
                                }
                            }
                        }
                    });
                } finally {
                    connectLock.unlock();
                }
            }
        };
        thread.start();
    }

    ClientSocketEvent clientSocketEventImpl = new ClientSocketEvent<Packet>() {

        @Override
        public void onClientClose(IoSession ioSession) {

        }

        @Override
        public void onSocketConnected(AbsIoSession ioSession) {
            return;
        }

        @Override
        public void onSocketClose(AbsIoSession ioSession) {
            // Removes the session under the generated key so the next connect attempt creates a
            // new one, then tells client listeners the link was lost.
            connectionInfoMap.remove(genKey(ioSession));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IoEvent e : mEvents) {
                        if (e instanceof ClientIoEvent) {
                            ((ClientIoEvent) e).onLostConnect();
                        }
                    }
                }
            });
        }

        @Override
        public void onAcceptClient(IoSession ioSession) {
        }

        @Override
        public void onSentSuccess(final IoSession ioSession, final Packet data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IoEvent e : mEvents) {
                        // Success notices go only to ClientIoEvent listeners, while send failures
                        // and received data below go to every listener.
                        if (e instanceof ClientIoEvent) {
                            e.onSent(data, true);
                        }
                    }
                }
            });
        }

        @Override
        public void onSentFailure(IoSession ioSession, final Packet data, Throwable error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IoEvent e : mEvents) {
                        e.onSent(data, false);
                    }
                }
            });
        }

        @Override
        public void onReceived(IoSession ioSession, final Packet data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IoEvent eventListener : mEvents) {
                        eventListener.onReceiveData(data);
                    }
                }
            });
        }

    };

    private class SendWorkerThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            MessageWrap messageWrap;
            // The loop checks work before each take, so after shutdown it exits once take returns
            // or is interrupted.
            while (work) {
                messageWrap = null;
                try {
                    messageWrap = messageWraps.take();
                } catch (InterruptedException e) {
                    L.f(TAG, "取出数据失败，或发送线程中断了", e);
                }
                // Wraps that lack a session or data are dropped without any callback.
                if (messageWrap != null && messageWrap.session != null && messageWrap.data != null) {
                    AbsIoSession ioSession = messageWrap.session;
                    try {
                        Socket client = ioSession.getClient();
                        IEncoder encoder = ioSession.getIEncoder();
                        // A session with no encoder or no connected, open socket fails the send.
                        if (encoder == null || client == null || !client.isConnected() || client.isClosed()) {
                            throw new SocketException("连接已断开");
                        }
                        // On success the session's own listener gets the success callback; any
                        // exception, including the SocketException above, goes to onSentFailure
                        // with the same packet.
                        encoder.doEncode(ioSession, messageWrap.data);
                        ISocketEvent eventListener = ioSession.getEventListener();
                        if (eventListener != null) {
                            eventListener.onSentSuccess(ioSession, messageWrap.data);
                        }
                    } catch (Exception e) {
                        L.f(TAG, "sent error", e);
                        ISocketEvent eventListener = ioSession.getEventListener();
                        if (eventListener != null) {
                            eventListener.onSentFailure(ioSession, messageWrap.data, e);
                        }
                    }
                }
            }
            // Messages still queued when the thread stops are discarded.
            messageWraps.clear();
        }
    }

}
