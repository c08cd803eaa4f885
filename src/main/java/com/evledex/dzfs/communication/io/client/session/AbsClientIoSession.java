/*
 * Base for client-side sessions: subclasses open the socket themselves in connect and start
 * decoding in doDecode, so the inherited setClient is ignored.
 */
package com.evledex.dzfs.communication.io.client.session;

import com.evledex.dzfs.communication.io.server.session.AbsIoSession;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class AbsClientIoSession<T> extends AbsIoSession<T> {

    public abstract AbsClientIoSession connect(InetSocketAddress inetSocketAddress, int connectTimeOut) throws IOException;

    public abstract void doDecode();

    @Override
    public void setClient(Socket client){
        //do nothing
    }
}
