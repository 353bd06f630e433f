/*
 * Builds the WAKE_SCREEN command Bundle, which carries nothing beyond version 120, ordinal 11 and
 * a salt, and it accepts any non-null Bundle.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

public class WakeScreenRequest implements CommandRequest {
    public static Bundle buildWakeScreenBundle(Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.WAKE_SCREEN.ordinal());
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public Operation getOperation() {
        return Operation.WAKE_SCREEN;
    }

    @Override
    public boolean accepts(Bundle args) {
        // With no payload key to look for, being non-null is the only condition.
        return args != null;
    }
}
