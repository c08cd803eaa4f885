/*
 * Extends ISocketEvent with two per-session client callbacks, one when a socket session connects
 * and one when it closes. Each receives the AbsIoSession concerned.
 */
package com.evledex.dzfs.communication.io.client.event;

import com.evledex.dzfs.communication.io.server.event.ISocketEvent;
import com.evledex.dzfs.communication.io.server.session.AbsIoSession;

/**
 * 客户端会话的事件：连上与断开
 */
public interface ClientSocketEvent<T> extends ISocketEvent<T> {

    void onSocketConnected(AbsIoSession ioSession);

    void onSocketClose(AbsIoSession ioSession);
}
