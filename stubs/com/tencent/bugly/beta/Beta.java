/*
 * A stand-in for the Bugly upgrade service (not served by a registry), with only the fields and
 * the call this project uses. There is no upgrade server here, so a check always finds that the
 * installed version is the newest and offers nothing.
 */
package com.tencent.bugly.beta;

import android.util.Log;

public final class Beta {

    private static final String TAG = "Beta";

    public static boolean autoCheckUpgrade = true;
    public static boolean showInterruptedStrategy = true;
    public static long upgradeCheckPeriod = 0;
    public static String strToastCheckingUpgrade = "";

    private Beta() {
    }

    /** Checks for a new version: none is ever found. */
    public static void checkUpgrade() {
        Log.d(TAG, "checkUpgrade: no upgrade available");
    }
}
