/*
 * Stores string values in one private preferences file, reached through static methods on a single
 * instance. beginInstance must run before getValue or updateValue, which read instance directly;
 * calling it again replaces the instance.
 */
package org.galrerio.commons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store on the app's SharedPreferences, shared through one instance that
 * beginInstance creates.
 */
public class PrefBus {

    private static final String PREF_NAME = "pref_bus";
    private static PrefBus instance;

    private final SharedPreferences preferences;

    private PrefBus(Context context) {
        // The application context is used so the instance does not hold on to an activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static PrefBus getInstance() {
        return instance;
    }

    public static void beginInstance(Context context) {
        instance = new PrefBus(context);
    }

    public static String getValue(String key) {
        // Null when the key was never written.
        return instance.preferences.getString(key, null);
    }

    public static void updateValue(String key, String value) {
        // apply writes to disk in the background, but the new value is visible to getValue at
        // once.
        instance.preferences.edit().putString(key, value).apply();
    }
}
