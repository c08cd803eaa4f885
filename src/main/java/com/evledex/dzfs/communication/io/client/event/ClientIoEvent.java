/*
 * Adds connection lifecycle callbacks for a client to the IoEvent events: connect success, connect
 * failure with a reason, and lost connection.
 */
package com.evledex.dzfs.communication.io.client.event;

import com.evledex.dzfs.communication.io.server.event.IoEvent;

/**
 * 客户端连接管理的事件
 */
public interface ClientIoEvent<T> extends IoEvent<T> {

    void onConnectSuccess();

    void onConnectFail(String reason);

    void onLostConnect();
}
