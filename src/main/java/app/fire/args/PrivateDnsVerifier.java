package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.SaltProvider;

public class PrivateDnsVerifier implements CommandRequest {

    /**
     * ACTION is always written. HOSTNAME is written only when hostName is non-empty, so readers
     * must handle its absence.
     */
    public static Bundle buildPrivateDns(Context ctx, int action, String hostName) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.PRIVATE_DNS.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.ACTION", action);
        if (!TextUtils.isEmpty(hostName)) {
        	bundle.putString("com.zenrotro.securetask.extra.HOSTNAME", hostName);
        }
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // ACTION is the only required key, so a bundle without a host name still passes.
        if (bundle == null || !bundle.containsKey("com.zenrotro.securetask.extra.ACTION")) {
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.PRIVATE_DNS;
    }
}
