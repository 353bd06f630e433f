package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

/**
 * Verifier for NFC_ACTION.
 */
public class NfcActionVerifier implements CommandRequest {

    /**
     * nfcState goes under NFC_STATE, the single key accepts() requires.
     */
    public static Bundle buildNfcAction(Context ctx, int nfcState) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.NFC_ACTION.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.NFC_STATE", nfcState);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // Only presence is checked; any int, or any other type, passes.
        if (bundle == null || !bundle.containsKey("com.zenrotro.securetask.extra.NFC_STATE")) {
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.NFC_ACTION;
    }
}
