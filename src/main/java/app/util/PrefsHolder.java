package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds the app's default SharedPreferences, into which js.Storage mirrors every script write;
 * V2 pages read that mirror back (V2PageRuntime.readStorage).
 */
public final class PrefsHolder {
    private static PrefsHolder instance;

    public final SharedPreferences prefs;

    private PrefsHolder(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized PrefsHolder holderOf(Context context) {
        if (instance == null) {
            instance = new PrefsHolder(context.getApplicationContext());
        }
        return instance;
    }
}
