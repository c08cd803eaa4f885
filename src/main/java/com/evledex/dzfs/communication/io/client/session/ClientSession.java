/*
 * Client session that opens its own TCP socket, tells a ClientSocketEvent listener about the
 * connection, and runs the session's decoder on a dedicated thread. connect must come first,
 * because isClosed reports a null socket as closed and the decode thread would stop at once;
 * doDecode then starts that thread a single time. Decoded messages come back through onRead and go
 * to the event listener. When decoding throws, the thread closes the session and reports
 * onSocketClose. close may be called from another thread, so it is synchronized and nulls the
 * socket only after a successful close.
 */
package com.evledex.dzfs.communication.io.client.session;

import com.evledex.dzfs.communication.io.client.event.ClientSocketEvent;
import com.evledex.dzfs.communication.io.server.codec.IDecoder;
import com.evledex.dzfs.communication.io.server.codec.IEncoder;
import com.evledex.dzfs.communication.io.server.event.ISocketEvent;
import com.socks.library.L;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClientSession<T> extends AbsClientIoSession<T> {
    private static final String TAG = "ClientSession";
    private Socket socket;
    private ISocketEvent socketEvent;
    private IEncoder encoder;
    private IDecoder decoder;

    @Override
    public AbsClientIoSession connect(InetSocketAddress inetSocketAddress, int connectTimeOut) throws IOException {
        socket = new Socket();
        // Blocks for up to connectTimeOut milliseconds; a failure throws before any listener is
        // told.
        socket.connect(inetSocketAddress, connectTimeOut);
        // A read that sees no data for 1,200,000 ms (twenty minutes) throws
        // SocketTimeoutException, which ends the decode thread through its catch.
        socket.setSoTimeout(1200000);
        socket.setTcpNoDelay(true);
        // Only a ClientSocketEvent listener hears of the connection, and it must be set before
        // connect to receive this call.
        if (socketEvent != null) {
            if (socketEvent instanceof ClientSocketEvent) {
                ((ClientSocketEvent) socketEvent).onSocketConnected(this);
            }
        }
        return this;
    }

    @Override
    public void doDecode() {
        // The null check makes repeated calls start just one thread.
        if (decodeThread == null) {
            decodeThread = new DecodeThread(this);
            decodeThread.start();
        }
    }

    @Override
    public void write(T data) throws IOException {

    }

    @Override
    public boolean isClosed() {
        // One read of the field, since close on another thread sets it to null.
        Socket socket = this.socket;
        return socket == null || !socket.isConnected() || (socket.isClosed());
    }

    @Override
    public synchronized void close() {
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                L.f(TAG, "close socket error", e);
            } finally {
                L.f(TAG, "socket closed");
            }
        }
    }


    @Override
    public void onRead(Object message) {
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
        // A null listener is refused; until one is set, the field is null and callbacks are
        // skipped.
        if (socketEvent == null) {
            throw new IllegalArgumentException("socketEvent must be not null");
        }
        this.socketEvent = socketEvent;
    }

    @Override
    public ISocketEvent getEventListener() {
        return socketEvent;
    }

    @Override
    public Socket getClient() {
        return socket;
    }

    private DecodeThread decodeThread;

    private class DecodeThread extends Thread {

        private AbsClientIoSession ioSession;

        public DecodeThread(AbsClientIoSession ioSession) {
            this.ioSession = ioSession;
        }

        @Override
        public void run() {
            try {
                // DecoderImpl.doDecode only returns by throwing, so with it this loop body runs
                // once; it repeats only if a decoder returns normally while the socket is still
                // open.
                while (ioSession != null && !ioSession.isClosed()) {
                    ioSession.getIDecoder().doDecode();
                }
            } catch (Exception ex) {
                L.f(TAG, "解码出错", ex);
                if (ioSession != null) {
                    // Closing first means isClosed is already true when the listener gets
                    // onSocketClose.
                    ioSession.close();
                    ISocketEvent eventListener = ioSession.getEventListener();
                    if (eventListener != null) {
                        if (eventListener instanceof ClientSocketEvent) {
                            ((ClientSocketEvent) eventListener).onSocketClose(ioSession);
                        }
                    }
                }
            } finally {
                L.f(TAG, "断开了连接");
            }
        }
    }
}
