/*
 * Contract for a connection manager. Event listeners, the session class, the encoder and the
 * decoder are set through its setters, and work and shutdown start and stop it. Data is sent, and
 * connections are checked or closed, by a key object, which genKey derives from a session.
 */
package com.evledex.dzfs.communication.io.server;

import com.evledex.dzfs.communication.io.server.codec.IDecoder;
import com.evledex.dzfs.communication.io.server.codec.IEncoder;
import com.evledex.dzfs.communication.io.server.event.IoEvent;
import com.evledex.dzfs.communication.io.server.session.IoSession;

/**
 * 连接管理：会话按 key 保存，数据 T 经编码器发出，事件交给 {@link IoEvent} 监听者
 */
public interface IoManager<T> {

    void addEventListener(IoEvent listener);

    void removeEventListener(IoEvent listener);

    /**
     * 设置session的实现类，每个连接用它的无参构造创建一个会话
     */
    void setIoSessionImpl(Class ioSessionImplClass);

    void setEncoder(IEncoder encoder);

    void setDecoder(IDecoder decoder);

    void send(Object key, T data);

    boolean connectIsActive(Object key);

    void closeConnection(Object key);

    void closeAllConnection();

    Object genKey(IoSession session);

    void work();

    void shutdown();
}
