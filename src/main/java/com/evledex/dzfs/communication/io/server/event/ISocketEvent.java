/*
 * Callbacks a session raises about its traffic and lifetime: the outcome of each send with its
 * data (and the cause on failure), each packet received, a client accepted, and a client closed.
 */
package com.evledex.dzfs.communication.io.server.event;

import com.evledex.dzfs.communication.io.server.session.IoSession;

/**
 * 会话层事件，在收发线程上回调
 */
public interface ISocketEvent<T> {

    void onSentSuccess(IoSession ioSession, T data);

    void onSentFailure(IoSession ioSession, T data, Throwable throwable);

    void onReceived(IoSession ioSession, T data);

    void onAcceptClient(IoSession ioSession);

    void onClientClose(IoSession ioSession);
}
