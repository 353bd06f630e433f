// Guards against extras that cannot be read: a bundle holding a private or bad Serializable is emptied.
package args;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class ArgumentHelper {

    private ArgumentHelper() {
    }

    /**
     * Reads the intent's extras once; if they cannot be unparcelled they are dropped. Returns true
     * when they were bad.
     */
    public static boolean scrubIntent(Intent intent) {
        if (intent == null)
            return false;
        try {
            Bundle extras = intent.getExtras();
            if (extras != null)
                extras.containsKey(null);
            return false;
        } catch (Exception e) {
            Log.e("SecureTask", "intent extras could not be read", e);
            intent.replaceExtras((Bundle) null);
            return true;
        }
    }

    /**
     * Reads the bundle once; if it cannot be unparcelled it is cleared. Returns true when it was
     * bad.
     */
    public static boolean scrubBundle(Bundle bundle) {
        if (bundle == null)
            return false;
        try {
            bundle.containsKey(null);
            return false;
        } catch (Exception e) {
            Log.e("SecureTask", "bundle could not be read", e);
            bundle.clear();
            return true;
        }
    }
}
