/*
 * Holds one accepted client socket for a server connection together with its decoder, encoder and
 * event listener. setClient stores the socket and turns on TCP_NODELAY, onRead hands each decoded
 * message to the listener, and close shuts the socket and clears the field, which isClosed then
 * reports as closed. The codec fields are only stored and returned here.
 */
package com.evledex.dzfs.communication.io.server.session;

import com.evledex.dzfs.communication.io.server.codec.IDecoder;
import com.evledex.dzfs.communication.io.server.codec.IEncoder;
import com.evledex.dzfs.communication.io.server.event.ISocketEvent;
import com.socks.library.L;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public class Session<T> extends AbsIoSession<T> {

    private static final String TAG = "Session";
    private Socket socket;
    private IDecoder decoder;
    private IEncoder encoder;
    private ISocketEvent socketEvent;

    @Override
    public void setClient(Socket client) {
        this.socket = client;
        // A SocketException from enabling TCP_NODELAY is only printed; the socket is still stored
        // and used with the default setting.
        try {
            this.socket.setTcpNoDelay(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Socket getClient() {
        return socket;
    }

    @Override
    public boolean isClosed() {
        // Also true before setClient is called, and for a socket that was never connected.
        // One read of the field, since close on another thread sets it to null.
        Socket socket = this.socket;
        return (socket == null || !socket.isConnected() || socket.isClosed());
    }

    /**
     * Synchronized so two threads cannot both pass the check and close the same socket; clearing
     * the field afterwards makes a second call a no-op.
     */
    @Override
    public synchronized void close() {
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
                // Reached only when close succeeded; if it throws, the field keeps the socket so a
                // later close can try again, while the log in finally runs either way.
                socket = null;
            } catch (IOException e) {
                L.f(TAG, "close socket error", e);
            } finally {
                L.f(TAG, "socket closed");
            }
        }
    }

    @Override
    public void write(Object data) throws IOException {

    }

    @Override
    public void onRead(Object message) {
        // Messages that arrive before a listener is set are dropped silently.
        if (socketEvent != null) {
            socketEvent.onReceived(this, message);
        }
    }

    @Override
    public void setDecoder(IDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public IDecoder getIDecoder() {
        return decoder;
    }

    @Override
    public void setEncoder(IEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public IEncoder getIEncoder() {
        return encoder;
    }

    @Override
    public void setEventListener(ISocketEvent socketEvent) {
        // Null is rejected, so once a listener is set it can be replaced but not cleared.
        if (socketEvent == null) {
            throw new IllegalArgumentException("socketEvent must be not null");
        }
        this.socketEvent = socketEvent;
    }

    @Override
    public ISocketEvent getEventListener() {
        return this.socketEvent;
    }

    @Override
    public String toString() {
        return socket == null ? "error: client socket is null"
                : "client address: " + socket.getRemoteSocketAddress().toString();
    }

}
