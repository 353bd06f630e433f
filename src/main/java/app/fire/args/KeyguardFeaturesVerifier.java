package app.fire.args;

import android.os.Bundle;

/**
 * Verifier for KEYGUARD_FEATURES. ACTION is the only required key, checked for presence alone.
 */
public class KeyguardFeaturesVerifier implements CommandRequest {

    @Override
    public boolean accepts(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("com.zenrotro.securetask.extra.ACTION")) {
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.KEYGUARD_FEATURES;
    }
}
