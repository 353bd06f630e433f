/*
 * Creates the Bundle for the per-app permission operation. It carries a package name, an int
 * status under ENABLED and a permission string, alongside version 120, the operation ordinal and a
 * salt. accepts needs both PKG and ENABLED.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

public class AppsPermissionsRequest implements CommandRequest {
    public static Bundle buildAppsPermissionsBundle(Context context, String pkg, int status, String permission) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.APPS_PERMISSIONS.ordinal());
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        // PKG and PERMISSION are put unconditionally, even when their values are null, so every
        // Bundle from this builder has the PKG key that accepts looks for.
        bundle.putString("com.zenrotro.securetask.extra.PKG", pkg);
        bundle.putInt("com.zenrotro.securetask.extra.ENABLED", status);
        bundle.putString("com.zenrotro.securetask.extra.PERMISSION", permission);
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.PKG") && bundle.containsKey("com.zenrotro.securetask.extra.ENABLED");
    }

    @Override
    public Operation getOperation() {
        return Operation.APPS_PERMISSIONS;
    }
}
