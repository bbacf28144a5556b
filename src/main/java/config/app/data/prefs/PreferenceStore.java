/*
 * Reads and writes boolean flags in the private "theme_prefs" SharedPreferences, reopened through
 * the given context on each call.
 */
package config.app.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept in the app's SharedPreferences. A flag never stored reads as false.
 */
public final class PreferenceStore {
    private static final String PREFS_NAME = "theme_prefs";

    private PreferenceStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk later, so an immediate
        // getBoolean already sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
