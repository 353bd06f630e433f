/*
 * Creates and stores one UUID string in the private preferences the first time it is asked for,
 * and then returns that same value on every later call.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random salt made once per install and kept in the preferences; bundles made on another install
 * do not match it.
 */
public final class SaltProvider {

    private static final String PREFS = "salt";
    private static final String KEY_SALT = "salt";

    private SaltProvider() {
    }

    /**
     * Synchronized so that two first calls cannot both find no salt and store two different
     * values.
     */
    public static synchronized String getSalt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String salt = prefs.getString(KEY_SALT, null);
        if (salt == null) {
            salt = UUID.randomUUID().toString();
            // commit() writes synchronously, so the salt is on disk before it is returned.
            prefs.edit().putString(KEY_SALT, salt).commit();
        }
        return salt;
    }
}
