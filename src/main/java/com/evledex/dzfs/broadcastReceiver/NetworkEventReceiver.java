/*
 * Watches Wi-Fi switch, Wi-Fi network and overall connectivity broadcasts, and keeps two flags. It
 * starts FileUploadSystemService whenever, after any broadcast, the Wi-Fi switch flag and the
 * Wi-Fi connected flag are both true. The flags live in the receiver instance, so they combine
 * events only when the same instance receives them.
 */
package com.evledex.dzfs.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.evledex.dzfs.common.DevicesUtil;
import com.evledex.dzfs.service.FileUploadSystemService;

/**
 * 网络连接监听
 */
public class NetworkEventReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkEventReceiver";
    private boolean isWifiConnected = false;
    /**
     * True for ENABLING or ENABLED and false for DISABLING or DISABLED. Other states leave it as
     * it is.
     */
    private boolean isWifiEnableEvent = false;/**wifi开关事件*/

    @Override
    public void onReceive(Context context, Intent intent) {
        //wifi开关状态修改
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // The default 0 equals WIFI_STATE_DISABLING, so a missing extra clears the switch
            // flag.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED:
                    Log.e(TAG, "WIFI_STATE_ENABLED wifi已经打开");
                    isWifiEnableEvent = true;
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    Log.e(TAG, "WIFI_STATE_DISABLED wifi已经关闭");
                    isWifiEnableEvent = false;
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    Log.e(TAG, "WIFI_STATE_ENABLING wifi正在开启");
                    isWifiEnableEvent = true;
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    Log.e(TAG, "WIFI_STATE_DISABLING wifi正在关闭");
                    isWifiEnableEvent = false;
                    break;
            }
        }
        //某个网络连接状态的改变
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                // CONNECTING already counts as connected. SUSPENDED and UNKNOWN leave the flag
                // unchanged.
                switch (state) {
                    case CONNECTING:
                        isWifiConnected = true;
                        break;
                    case CONNECTED:
                        isWifiConnected = true;
                        break;
                    case DISCONNECTING:
                        isWifiConnected = false;
                        Log.e(TAG, "DISCONNECTING");
                        break;
                    case DISCONNECTED:
                        isWifiConnected = false;
                        break;
                }
            }
        }
        //整个网络连接状态的改变
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectionManager.getActiveNetworkInfo();
            // With no usable active network the flag keeps its last value. Otherwise it is true
            // only when DevicesUtil reports Wi-Fi.
            if (netInfo != null && netInfo.isAvailable()) {
                isWifiConnected = DevicesUtil.isWifi(context);
            }
        }
        // Checked after every broadcast, whatever its action. While both flags stay true, each
        // broadcast calls startService again, which delivers another start request to a service
        // that is already running.
        if (isWifiEnableEvent && isWifiConnected == true) {
            //说明刚刚连接上wifi
            Log.e(TAG, "Wifi已连接");
            Intent startSer = new Intent(context, FileUploadSystemService.class);
            context.startService(startSer);
        }
    }
}
