/*
 * Reads and writes strings in the app's default shared preferences, the store that LanguageTest
 * reads the chosen language from.
 */
package myassets.abb.com.matrixcodescanner.commonUtils;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPrefsUtils {

    /**
     * Returns null when the key has no value.
     */
    public static String getStringPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static void setStringPreference(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
