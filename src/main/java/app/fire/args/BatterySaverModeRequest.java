/*
 * Builds a battery-saver command Bundle with the app's current version code, the
 * BATTERY_SAVER_MODE ordinal, a salt and an int TYPE. accepts treats any Bundle holding TYPE as
 * valid.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;
import app.util.AppVersion;

public class BatterySaverModeRequest implements CommandRequest {
    public static Bundle buildBatterySaverModeBundle(Context context, int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        // Stores ordinal 38, the last constant in Operation, so appending new constants after it
        // keeps this value stable.
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.BATTERY_SAVER_MODE.ordinal());
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", type);
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.TYPE");
    }

    @Override
    public Operation getOperation() {
        return Operation.BATTERY_SAVER_MODE;
    }
}
