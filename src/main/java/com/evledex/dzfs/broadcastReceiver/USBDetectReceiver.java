/*
 * Turns a USB broadcast's boolean "connected" extra into a USBState event on the default EventBus.
 * Missing extras count as disconnected.
 */
package com.evledex.dzfs.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evledex.dzfs.entity.USBState;

import de.greenrobot.event.EventBus;

/**
 * 监测USB广播接收者
 *
 */
public class USBDetectReceiver extends BroadcastReceiver {
    private static final String TAG = "usb";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extra = intent.getExtras();
        boolean isConnected = false;
        if (null != extra) {
            isConnected = extra.getBoolean("connected");
        }
        USBState usb = new USBState();
        usb.connected = isConnected;
        // Posted on every broadcast, even when the state has not changed.
        EventBus.getDefault().post(usb);
        Log.d(TAG, "usb是否连接：" + isConnected);
    }
}
