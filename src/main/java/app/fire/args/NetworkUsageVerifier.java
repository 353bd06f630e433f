package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.SaltProvider;

public class NetworkUsageVerifier implements CommandRequest {

    /**
     * TYPE, START and END are always written, with null start or end stored as is. PHONE_NUMBER is
     * written only when non-empty.
     */
    public static Bundle buildNetworkUsage(Context ctx, int type, String start, String end, String phoneNumber) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.NETWORK_USAGE.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", type);
        bundle.putString("com.zenrotro.securetask.extra.START", start);
        bundle.putString("com.zenrotro.securetask.extra.END", end);
        if (!TextUtils.isEmpty(phoneNumber)) {
            bundle.putString("com.zenrotro.securetask.extra.PHONE_NUMBER", phoneNumber);
        }
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // Only TYPE is required. START, END and PHONE_NUMBER may be missing from bundles not made
        // by this builder.
        if (bundle == null || !bundle.containsKey("com.zenrotro.securetask.extra.TYPE")) {
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.NETWORK_USAGE;
    }
}
