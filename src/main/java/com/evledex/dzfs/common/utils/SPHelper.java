/*
 * Stores and reads the connection mode and the PC address in a private preferences file. Each call
 * fetches the SharedPreferences by name.
 */
package com.evledex.dzfs.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evledex.dzfs.common.Constant;

/**
 * The connection mode and the PC address, kept in the app's preferences.
 */
public class SPHelper {
    private static final String NAME = "dzfs_config";
    private static final String KEY_MODE = "mode";
    private static final String KEY_ADDRESS = "address";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveMode(Context context, int mode) {
        // apply writes to disk in the background, but the new value is readable at once through
        // getMode.
        sp(context).edit().putInt(KEY_MODE, mode).apply();
    }

    /**
     * Constant.UNCONFIG_MODE until a mode is saved.
     */
    public static int getMode(Context context) {
        return sp(context).getInt(KEY_MODE, Constant.UNCONFIG_MODE);
    }

    public static void saveAddress(Context context, String address) {
        sp(context).edit().putString(KEY_ADDRESS, address).apply();
    }

    /**
     * "" until an address is saved.
     */
    public static String getAddress(Context context) {
        return sp(context).getString(KEY_ADDRESS, "");
    }
}
