/*
 * Manager-level callbacks: unlike ISocketEvent they carry no session, and a send's outcome is a
 * single flag.
 */
package com.evledex.dzfs.communication.io.server.event;

/**
 * 连接管理的事件，在创建管理者的线程上回调
 */
public interface IoEvent<T> {

    void onAcceptClient();

    void onClientLostConnect();

    void onSent(T data, boolean success);

    void onReceiveData(T data);
}
