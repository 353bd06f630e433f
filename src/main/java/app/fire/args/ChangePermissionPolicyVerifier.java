package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

public class ChangePermissionPolicyVerifier implements CommandRequest {

    /**
     * ACTION is always written. PERM_POLICY is written only when permPolicy is non-null, so an
     * unset policy shows up as a missing key rather than a default int.
     */
    public static Bundle buildChangePermissionPolicy(Context ctx, int action, Integer permPolicy) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.CHANGE_PERMISSION_POLICY.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.ACTION", action);
        if (permPolicy != null) {
        	bundle.putInt("com.zenrotro.securetask.extra.PERM_POLICY", permPolicy);
        }
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // ACTION is required; PERM_POLICY is optional and not checked.
        if (bundle == null || !bundle.containsKey("com.zenrotro.securetask.extra.ACTION")) {
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.CHANGE_PERMISSION_POLICY;
    }
}
