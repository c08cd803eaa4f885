/*
 * A stand-in for the KLog logging library (not served by a registry), with only the members this
 * project calls. d and e log through android.util.Log; file hands on to the project's own
 * FileLog.printFile.
 */
package com.socks.library;

import android.util.Log;

import com.socks.library.klog.FileLog;

import java.io.File;

public final class KLog {

    private KLog() {
    }

    public static void d(String msg) {
        Log.d(callerTag(), msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(callerTag(), msg);
    }

    public static void file(String tag, File targetDirectory, String fileName, String msg) {
        FileLog.printFile(tag, targetDirectory, fileName, "[" + callerTag() + "] ", msg);
    }

    /** The simple name of the class that called into KLog (or L), used where no tag is given. */
    private static String callerTag() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String name = element.getClassName();
            if (!name.equals(KLog.class.getName()) && !name.equals(L.class.getName())) {
                String simple = name.substring(name.lastIndexOf('.') + 1);
                int inner = simple.indexOf('$');
                return inner > 0 ? simple.substring(0, inner) : simple;
            }
        }
        return "KLog";
    }
}
