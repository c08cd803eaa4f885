/*
 * Runs the app's start-up in Robolectric as a single test that prints what it started. The launch
 * Intent comes from the package manager, and the activity it names is built through to resume.
 * Then two seconds of looper time pass, and whatever activity that first screen started is built
 * the same way.
 */
package com.evledex.dzfs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README: mvn exec:exec@start): Robolectric, the host here, starts the app as Android does,
 * MyApp and then the manifest's launcher activity, waits out the splash delay and opens the screen
 * that the splash starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity splash = start(launch);
        System.out.println("Started: " + splash.getClass().getSimpleName());
        // Moves the simulated clock forward so that a delayed start posted by the first screen
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Null when the first screen started nothing in that time; the test then passes after
        // printing so.
        if (next == null) {
            System.out.println("Opened: nothing");
            return;
        }
        System.out.println("Opened: " + start(next).getClass().getSimpleName());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class comes from the Intent's component; asSubclass throws if that class is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
