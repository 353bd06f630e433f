/*
 * Packs an airplane-mode command into a Bundle and recognizes such Bundles. The builder writes the
 * version code, the operation ordinal, a salt and an int TYPE, and accepts needs only TYPE.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;
import app.util.AppVersion;

public class AirplaneModeRequest implements CommandRequest{
    public static Bundle buildAirplaneModeBundle(Context context, int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.AIRPLANE_MODE.ordinal());
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", type);
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // OPERATION is not checked, so any Bundle holding TYPE is accepted here too, including one
        // built for Wi-Fi or camera block.
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.TYPE");
    }

    @Override
    public Operation getOperation() {
        return Operation.AIRPLANE_MODE;
    }
}
