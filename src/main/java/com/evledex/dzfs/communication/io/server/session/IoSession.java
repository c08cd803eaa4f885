/*
 * The public face of one connection: a state check, close, and a write that can fail with
 * IOException.
 */
package com.evledex.dzfs.communication.io.server.session;

import java.io.IOException;

/**
 * 一个连接
 */
public interface IoSession<T> {

    boolean isClosed();

    void close();

    void write(T data) throws IOException;
}
