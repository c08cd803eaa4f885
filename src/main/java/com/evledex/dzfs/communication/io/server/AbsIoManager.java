/*
 * Shared state and plumbing for a socket manager: sessions are kept in a concurrent map by key,
 * outgoing messages are queued as MessageWrap entries for a consumer thread to send, and IoEvent
 * listeners are called back on the Handler's thread. send only enqueues; if no session exists
 * under the key, listeners get onSent with false instead. Close requests run on fresh threads, so
 * callers return without waiting for sockets to shut.
 */
package com.evledex.dzfs.communication.io.server;

import android.os.Handler;
import android.os.Looper;

import com.evledex.dzfs.communication.io.server.codec.IDecoder;
import com.evledex.dzfs.communication.io.server.codec.IEncoder;
import com.evledex.dzfs.communication.io.server.event.IoEvent;
import com.evledex.dzfs.communication.io.server.session.AbsIoSession;
import com.evledex.dzfs.communication.io.server.session.IoSession;
import com.socks.library.L;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbsIoManager<T> implements IoManager<T> {
    private static final String TAG = "AbsIoManager";
    /**
     * Keyed by whatever key the subclass chooses; send, connectIsActive and closeConnection all
     * look sessions up here.
     */
    protected final Map<Object, AbsIoSession> connectionInfoMap = new ConcurrentHashMap<>();
    /**
     * Unbounded, so put never waits for space; the consumer takes entries in arrival order.
     */
    protected final LinkedBlockingQueue<MessageWrap> messageWraps = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write lets handler callbacks iterate while listeners are added or removed from other
     * threads.
     */
    protected final List<IoEvent> mEvents = new CopyOnWriteArrayList<IoEvent>();
    protected Class ioSessionImplClass;
    protected IEncoder encoder;
    protected IDecoder decoder;
    protected final Handler handler;

    public AbsIoManager() {
        // Binds the handler to the constructing thread's Looper, so that thread needs one, and
        // every listener callback posted here runs on it.
        handler = new Handler(Looper.myLooper());
    }


    @Override
    public void addEventListener(IoEvent listener) {
        // Duplicates are ignored, so a listener gets each event once.
        if (!mEvents.contains(listener)) {
            mEvents.add(listener);
        }
    }

    @Override
    public void removeEventListener(IoEvent listener) {
        mEvents.remove(listener);
    }

    /**
     * 设置session的实现类
     *
     * @param ioSessionImplClass
     */
    @Override
    public void setIoSessionImpl(Class ioSessionImplClass) {
        this.ioSessionImplClass = ioSessionImplClass;
    }

    @Override
    public void setEncoder(IEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void setDecoder(IDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public void send(Object key, final T data) {
        AbsIoSession ioSession = connectionInfoMap.get(key);
        if (ioSession != null) {
            MessageWrap<T> wrap = new MessageWrap<T>();
            wrap.data = data;
            wrap.session = ioSession;
            try {
                // put can only fail by interruption here; the message is then dropped with a log
                // entry and no onSent call.
                messageWraps.put(wrap);
            } catch (Exception e) {
                L.f(TAG, "放置消息失败", e);
            }
        } else {
            L.f(TAG, "没有连接");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IoEvent event : mEvents) {
                        event.onSent(data, false);
                    }
                }
            });
        }
    }

    @Override
    public boolean connectIsActive(Object key) {
        IoSession temp = connectionInfoMap.get(key);
        return temp != null && !temp.isClosed();
    }

    @Override
    public void closeConnection(Object key) {
        final IoSession client = connectionInfoMap.get(key);
        if (client == null || client.isClosed()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                client.close();
            }
        }.start();
    }

    @Override
    public void closeAllConnection() {
        // values() is a live view, so the thread closes whatever sessions the map holds when it
        // iterates; sessions stay in the map after closing.
        final Collection<AbsIoSession> clients = connectionInfoMap.values();
        if (clients.isEmpty()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                for (AbsIoSession ioSession : clients) {
                    ioSession.close();
                }
            }
        }.start();
    }

    /**
     * Pairs a payload with the session it must go out on, since one queue serves every session.
     */
    public static class MessageWrap<T> {
        public T data;
        public AbsIoSession session;
    }

    public abstract void connect2Server(String key, String host, int port);

    public abstract void connect2Server(String key, String host, int port, int connectTimeout);

}
