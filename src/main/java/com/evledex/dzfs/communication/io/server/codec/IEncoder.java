/*
 * Writer contract: it puts one value of type T on the given session's socket, and failures come
 * back as exceptions.
 */
package com.evledex.dzfs.communication.io.server.codec;

import com.evledex.dzfs.communication.io.server.session.AbsIoSession;

/**
 * 把数据写到会话的 Socket
 */
public interface IEncoder<T> {

    void doEncode(AbsIoSession ioSession, T data) throws Exception;
}
