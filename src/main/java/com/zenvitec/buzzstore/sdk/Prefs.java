/*
 * Wraps one process-wide SharedPreferences file behind static getters and setters. init opens it
 * on the first call only, and later calls are ignored even with another name or mode. Any get or
 * put before init throws a RuntimeException.
 */
package com.zenvitec.buzzstore.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

@SuppressWarnings("ALL")
class Prefs {
    private static SharedPreferences prefs = null;

    public static void init(Context context, String prefsName, boolean multiProcess) {
        if (prefs == null) {

            if (prefsName == null) {
                throw new NullPointerException("Prefs name may not be null");
            }

            // Multi-process mode is requested only when asked for and supported, from Honeycomb
            // on; otherwise the file is private.
            if (multiProcess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                prefs = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
            } else {
                prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            }
        }
    }

    public static SharedPreferences getPrefs() {
        if (prefs != null) {
            return prefs;
        }

        throw new RuntimeException("Prefs class not correctly instantiated please call Prefs.init(context, name) first");
    }

    public static int getInt(String key, int defaultVal) {
        return getPrefs().getInt(key, defaultVal);
    }

    public static String getString(String key, String defaultVal) {
        return getPrefs().getString(key, defaultVal);
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);

        // Before Gingerbread the write is committed synchronously; from Gingerbread on, apply
        // updates memory at once and writes to disk in the background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

}
