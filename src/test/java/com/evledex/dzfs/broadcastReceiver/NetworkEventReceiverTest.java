/*
 * Checks that NetworkEventReceiver starts FileUploadSystemService only after it has seen a
 * Wi-Fi-enabled state broadcast while Wi-Fi is the active network. The test sends three intents to
 * one receiver instance, in order, and changes the shadowed active network between them.
 * getNextStartedService removes the intent it returns, so each null check sees only services
 * started since the previous check.
 */
package com.evledex.dzfs.broadcastReceiver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.evledex.dzfs.service.FileUploadSystemService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkEventReceiverTest {

    @Test
    public void startsTheUploadServiceOnlyOnceWifiIsOnAndActive() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkEventReceiver receiver = new NetworkEventReceiver();
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // Wi-Fi is active and connected, but no WIFI_STATE_CHANGED_ACTION has reached the receiver
        // yet.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connectivity change alone, with no Wi-Fi-enabled state seen, must not start the upload
        // service.
        receiver.onReceive(app, connectivity);
        assertNull(shadowOf(app).getNextStartedService());

        // The Wi-Fi-enabled broadcast, with Wi-Fi still the active network, is the one that starts
        // the service.
        receiver.onReceive(app, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(FileUploadSystemService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Mobile becomes the active network, so the same connectivity intent must start nothing
        // new.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, connectivity);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
