package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

/**
 * Verifier for MANAGE_SYNC; all four arguments are required keys.
 */
public class ManageSyncVerifier implements CommandRequest {

    /**
     * Every argument is written unconditionally, null strings included. A bundle from this builder
     * therefore always carries the four keys accepts() checks.
     */
    public static Bundle buildManageSync(Context ctx, int subAction, String accountName, String accountType, String authority) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.MANAGE_SYNC.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.SUB_ACTION", subAction);
        bundle.putString("com.zenrotro.securetask.extra.ACCOUNT_NAME", accountName);
        bundle.putString("com.zenrotro.securetask.extra.ACCOUNT_TYPE", accountType);
        bundle.putString("com.zenrotro.securetask.extra.AUTHORITY", authority);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // All four keys must be present; their values and types are not examined here.
        if (bundle == null || !bundle.containsKey("com.zenrotro.securetask.extra.SUB_ACTION") 
        		|| !bundle.containsKey("com.zenrotro.securetask.extra.ACCOUNT_TYPE")
        		|| !bundle.containsKey("com.zenrotro.securetask.extra.ACCOUNT_NAME")
        		|| !bundle.containsKey("com.zenrotro.securetask.extra.AUTHORITY") ) {
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.MANAGE_SYNC;
    }
}
