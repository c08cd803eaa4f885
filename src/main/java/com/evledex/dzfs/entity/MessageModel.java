/*
 * Carries one text message over the EventBus; this class only reads msg.
 */
package com.evledex.dzfs.entity;

/**
 * EventBus 消息
 */
public class MessageModel {
    private String msg;

    public String getMsg() {
        return msg;
    }
}
