/*
 * A stand-in for the init entry of the Bugly upgrade SDK (not served by a registry), with only the
 * member this project calls. Crash reporting itself comes from the served crashreport package
 * (com.tencent.bugly.crashreport); the upgrade service it would set up is the stand-in
 * {@link com.tencent.bugly.beta.Beta}, which needs no setup.
 */
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public final class Bugly {

    private Bugly() {
    }

    public static void init(Context context, String appId, boolean isDebug) {
        Log.i("Bugly", "init " + appId + (isDebug ? " (debug)" : ""));
    }
}
