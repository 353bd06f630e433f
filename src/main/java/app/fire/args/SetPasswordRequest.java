/*
 * Builds the set-password command Bundle with the runtime version code, the SET_PASSWORD ordinal,
 * an int TYPE, a boolean ONCE flag and a salt. accepts checks for TYPE only.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;
import app.util.AppVersion;

public class SetPasswordRequest implements CommandRequest {
    public static Bundle buildSetPasswordBundle(Context context, int type, boolean once) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.SET_PASSWORD.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", type);
        // ONCE is always written, false included, so its presence says nothing and only its value
        // carries the flag.
        bundle.putBoolean("com.zenrotro.securetask.extra.ONCE", once);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.TYPE");
    }

    @Override
    public Operation getOperation() {
        return Operation.SET_PASSWORD;
    }
}
