package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

/**
 * Verifier for MUTE_PHONE.
 */
public class MutePhoneVerifier implements CommandRequest {

    /**
     * action is stored under the BT key, which accepts() requires. Readers must use that key, not
     * one named after muting.
     */
    public static Bundle buildMutePhone(Context ctx, int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.MUTE_PHONE.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.BT", action);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // Only presence of BT is checked; its type and range are not.
        if (bundle == null || !bundle.containsKey("com.zenrotro.securetask.extra.BT")) {
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.MUTE_PHONE;
    }
}
