/*
 * Event holding one public flag, connected, which subscribers read directly.
 */
package com.evledex.dzfs.entity;

/**
 * USB 连接状态，由 USBDetectReceiver 经 EventBus 发出
 */
public class USBState {
    public boolean connected;
}
