/*
 * Forces a Bundle to unparcel before anything reads it. Any exception raised while unpacking is
 * logged, and then the data is thrown away, so later reads see an empty bundle instead of
 * crashing. A null intent or bundle is left alone.
 */
package args;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Guards against extras that cannot be read: a bundle holding a private or bad Serializable is
 * emptied.
 */
public final class ArgumentHelper {

    private ArgumentHelper() {
    }

    /**
     * Reads the intent's extras once; if they cannot be unparcelled they are dropped.
     */
    public static void scrubIntent(Intent intent) {
        if (intent == null)
            return;
        try {
            // getExtras() returns a copy, so touching it with containsKey is only a way to trigger
            // unparcelling; the intent's own extras are replaced only on failure.
            Bundle extras = intent.getExtras();
            if (extras != null)
                extras.containsKey(null);
        } catch (Exception e) {
            Log.e("SecureTask", "intent extras could not be read", e);
            // Dropping every extra means callers then get null or default values, not a partial
            // set.
            intent.replaceExtras((Bundle) null);
        }
    }

    /**
     * Reads the bundle once; if it cannot be unparcelled it is cleared.
     */
    public static void scrubBundle(Bundle bundle) {
        if (bundle == null)
            return;
        try {
            // Any key lookup makes the bundle unparcel its contents; the null key just avoids
            // depending on any real key.
            bundle.containsKey(null);
        } catch (Exception e) {
            Log.e("SecureTask", "bundle could not be read", e);
            bundle.clear();
        }
    }
}
