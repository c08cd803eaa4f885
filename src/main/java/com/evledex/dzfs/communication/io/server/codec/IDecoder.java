/*
 * Reader contract for one session: once bound to it with setIoSession, doDecode blocks on the
 * socket and passes each packet to the session's onRead.
 */
package com.evledex.dzfs.communication.io.server.codec;

import com.evledex.dzfs.communication.io.server.session.AbsIoSession;

/**
 * 从会话的 Socket 读数据，解出的数据包交给 {@link AbsIoSession#onRead(Object)}
 */
public interface IDecoder {

    void setIoSession(AbsIoSession ioSession);

    /**
     * 阻塞读取，直到连接断开或出错时抛出异常
     */
    void doDecode() throws Exception;

    void clean();
}
