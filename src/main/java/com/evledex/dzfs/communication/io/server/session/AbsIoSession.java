/*
 * Base for a socket-backed session that holds its socket, decoder, encoder and event listener
 * through paired setters and getters, with subclasses keeping the state. A decoder bound to the
 * session reads from getClient's socket and calls onRead for each packet. An encoder receives the
 * session as an argument when it writes.
 */
package com.evledex.dzfs.communication.io.server.session;

import com.evledex.dzfs.communication.io.server.codec.IDecoder;
import com.evledex.dzfs.communication.io.server.codec.IEncoder;
import com.evledex.dzfs.communication.io.server.event.ISocketEvent;

import java.net.Socket;

/**
 * 基于 Socket 的会话：持有编码器、解码器和事件监听
 */
public abstract class AbsIoSession<T> implements IoSession<T> {

    /**
     * The decoder reads from this socket, so the socket must be set before decoding starts.
     */
    public abstract void setClient(Socket client);

    public abstract Socket getClient();

    /**
     * 解码器解出一个完整的数据包后调用
     */
    public abstract void onRead(Object message);

    public abstract void setDecoder(IDecoder decoder);

    public abstract IDecoder getIDecoder();

    public abstract void setEncoder(IEncoder encoder);

    public abstract IEncoder getIEncoder();

    public abstract void setEventListener(ISocketEvent socketEvent);

    public abstract ISocketEvent getEventListener();
}
