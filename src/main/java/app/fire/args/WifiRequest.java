/*
 * Builds the WIFI command Bundle and recognizes it by its int TYPE. The builder adds the operation
 * ordinal and a salt alongside the version code and TYPE.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;
import app.util.AppVersion;

public class WifiRequest implements CommandRequest {
    /**
     * The version code comes from AppVersion. TYPE is the single payload value.
     */
    public static Bundle buildWifiBundle(Context context, int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        // WIFI is ordinal 34 in Operation.
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.WIFI.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", type);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // Any Bundle with TYPE passes, including those built for airplane mode, camera block or
        // battery saver.
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.TYPE");
    }

    @Override
    public Operation getOperation() {
        return Operation.WIFI;
    }
}
