/*
 * Builds the STATUS_BAR command Bundle holding version 120, the ordinal, a boolean flag under
 * STATUS_BAR and a salt, and it accepts Bundles that contain that flag.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

public class StatusBarRequest implements CommandRequest {
    public static Bundle buildStatusBarBundle(Context context, boolean statusBar) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.STATUS_BAR.ordinal());
        bundle.putBoolean("com.zenrotro.securetask.extra.STATUS_BAR", statusBar);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // The builder always puts the boolean, false included, so every Bundle it returns is
        // accepted.
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.STATUS_BAR");
    }

    @Override
    public Operation getOperation() {
        return Operation.STATUS_BAR;
    }
}
