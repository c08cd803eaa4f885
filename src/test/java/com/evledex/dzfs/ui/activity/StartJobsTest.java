/*
 * Drives the app's start-up screens under Robolectric and checks where each one leads. The splash
 * reads the mode saved through SPHelper and opens the mode choice, the Wi-Fi config or the local
 * PDF screen. The mode choice saves a mode and moves on. The Wi-Fi config shows the device IP and
 * checks and saves the PC address. `afterSplash` advances the main looper clock to get the
 * splash's next screen. The one test that opens PDFActivity stores its controller in `pdf`, so
 * that `tearDown` can shut it down after waiting for the accept thread's socket.
 */
package com.evledex.dzfs.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.R;
import com.evledex.dzfs.common.utils.SPHelper;
import com.evledex.dzfs.communication.io.server.IoManagerImpl;
import com.evledex.dzfs.ui.fragment.LocalPdfFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start jobs: the splash's choice, the link choice and the PC address.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Set only by the test that opens PDFActivity; it stays null otherwise, so `tearDown` skips
     * the socket wait.
     */
    private ActivityController<?> pdf;

    @After
    public void tearDown() throws Exception {
        // The local screen listens on the PC port: destroying it shuts the listener down. Its
        // shutdown needs the open listening socket, which the accept thread makes: wait for it.
        if (pdf != null) {
            // Reads the private `serverSocket` field by reflection, because the shown code has no
            // other way to see whether the accept thread has opened it.
            Field field = IoManagerImpl.class.getDeclaredField("serverSocket");
            field.setAccessible(true);
            Object manager = IoManagerImpl.init();
            // Polls up to 250 times, 20 ms apart, so it waits about 5 s at most; if the socket
            // never opens it still goes on to destroy the activity.
            for (int i = 0; i < 250; i++) {
                ServerSocket socket = (ServerSocket) field.get(manager);
                if (socket != null && !socket.isClosed()) {
                    break;
                }
                Thread.sleep(20);
            }
            // Walks the activity through the lifecycle in the order Android uses, so the teardown
            // code that destroy triggers runs.
            pdf.pause().stop().destroy();
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The screen the splash opens once its delay has passed. */
    private static Intent afterSplash() {
        // `setup` runs create, start and resume, which schedules the splash's delayed start on the
        // main looper.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The delay is bounded from both sides: nothing has started after 1900 ms, but after 200
        // ms more (2100 ms in all) a screen has started and the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        // `getNextStartedActivity` consumes the intent, so each splash yields it once.
        return shadowOf(splash).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> type, Intent intent) {
        assertNotNull(intent);
        // Compares class names rather than Class objects because the intent's component holds only
        // a name.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void freshInstallOpensModeChoice() {
        // With nothing saved the splash falls through to the mode choice.
        assertOpens(ModeActivity.class, afterSplash());
    }

    @Test
    public void wifiModeWithoutAddressOpensWifiConfig() {
        // Mode 2 is saved but no address is, so the splash sends the user to enter one.
        SPHelper.saveMode(app(), 2);
        assertOpens(WifiConfigActivity.class, afterSplash());
    }

    @Test
    public void usbModeOpensLocalScreenWaitingForUsb() {
        SPHelper.saveMode(app(), 1);
        Intent intent = afterSplash();
        assertOpens(PDFActivity.class, intent);
        assertTrue(intent.getBooleanExtra("from_splash", false));

        // Reuses the splash's own intent so that the `from_splash` extra reaches PDFActivity just
        // as it would after a real start.
        pdf = Robolectric.buildActivity(PDFActivity.class, intent).setup();
        // Lets the posted fragment transaction and view setup finish before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        PDFActivity activity = (PDFActivity) pdf.get();
        // The fragment is found by its class name used as the tag.
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag(LocalPdfFragment.class.getName());
        assertTrue(fragment instanceof LocalPdfFragment);
        View root = fragment.getView();
        TextView tip = (TextView) root.findViewById(R.id.tvConnectTip);
        assertEquals(View.VISIBLE, ((View) tip.getParent()).getVisibility());
        assertEquals("USB未连接", tip.getText().toString());
        // the Wi-Fi wait view stays a stub
        assertNotNull(root.findViewById(R.id.wifiWaitViewStub));
        assertNull(root.findViewById(R.id.usbWaitViewStub));
    }

    @Test
    public void usbChoiceSavesMode1AndOpensLocalScreen() {
        ModeActivity mode = Robolectric.buildActivity(ModeActivity.class).setup().get();
        mode.findViewById(R.id.usbMode).performClick();
        // The choice is read back through MyApp as well as through the started intent, so the
        // in-memory mode is checked too.
        assertEquals(1, MyApp.getInstance().getMode());
        Intent next = shadowOf(mode).getNextStartedActivity();
        assertOpens(PDFActivity.class, next);
        assertTrue(next.getBooleanExtra("from_splash", false));
        assertTrue(mode.isFinishing());
    }

    @Test
    public void wifiChoiceSavesMode2AndOpensWifiConfig() {
        ModeActivity mode = Robolectric.buildActivity(ModeActivity.class).setup().get();
        mode.findViewById(R.id.wifiMode).performClick();
        assertEquals(2, MyApp.getInstance().getMode());
        assertOpens(WifiConfigActivity.class, shadowOf(mode).getNextStartedActivity());
        assertTrue(mode.isFinishing());
    }

    @Test
    public void wifiConfigShowsDeviceIp() throws Exception {
        // Robolectric's WifiInfo carries no address until one is set; the shadow WifiManager then
        // hands it to the activity.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        WifiConfigActivity config = Robolectric.buildActivity(WifiConfigActivity.class).setup().get();
        assertEquals("本机IP: 192.168.1.23", ((TextView) config.findViewById(R.id.tvLocalIP)).getText().toString());
    }

    @Test
    public void wifiConfigWithoutIpSaysSo() {
        WifiConfigActivity config = Robolectric.buildActivity(WifiConfigActivity.class).setup().get();
        // Without a connection info set up, the activity shows the fallback text instead of an
        // address.
        assertEquals("本机IP：未能获取", ((TextView) config.findViewById(R.id.tvLocalIP)).getText().toString());
    }

    @Test
    public void wifiConfigRefusesEmptyAndWrongAddress() {
        WifiConfigActivity config = Robolectric.buildActivity(WifiConfigActivity.class).setup().get();
        EditText address = (EditText) config.findViewById(R.id.edtAddress);
        View save = config.findViewById(R.id.btnSave);

        // The empty field is refused first; 300 is above the 255 an IPv4 octet allows, so the
        // second try is refused as malformed.
        save.performClick();
        assertEquals("请填写IP地址", ShadowToast.getTextOfLatestToast());

        address.setText("300.1.2.3");
        save.performClick();
        assertEquals("请填写正确的IP地址", ShadowToast.getTextOfLatestToast());

        // Neither refusal saved anything: the stored address is still empty, no screen started and
        // the activity stays open.
        assertEquals("", SPHelper.getAddress(app()));
        assertNull(shadowOf(config).getNextStartedActivity());
        assertFalse(config.isFinishing());
    }

    @Test
    public void wifiConfigSavesAddressAndOpensPdf() {
        WifiConfigActivity config = Robolectric.buildActivity(WifiConfigActivity.class).setup().get();
        ((EditText) config.findViewById(R.id.edtAddress)).setText(" 127.0.0.1 ");
        config.findViewById(R.id.btnSave).performClick();

        assertEquals(2, SPHelper.getMode(app()));
        assertEquals("127.0.0.1", SPHelper.getAddress(app()));
        Intent next = shadowOf(config).getNextStartedActivity();
        assertOpens(PDFActivity.class, next);
        assertTrue(next.getBooleanExtra("from_splash", false));
        // Tests the CLEAR_TOP bit alone, since other flags may be set alongside it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(config.isFinishing());
    }
}
