/*
 * Builds and recognizes Bundles for the APN settings operation. The builder always writes version
 * 120, the APN_SETTINGS ordinal, a salt, and the int action and type, and it adds the name only
 * when one is given.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.SaltProvider;

public class ApnSettingsRequest implements CommandRequest {

    public static Bundle buildApnSettingsBundle(Context context, int apnAction, int apnType, String apnName) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.APN_SETTINGS.ordinal());
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        bundle.putInt("com.zenrotro.securetask.extra.APN_ACTION", apnAction);
        bundle.putInt("com.zenrotro.securetask.extra.APN_TYPE", apnType);
        // TextUtils.isEmpty is true for both null and "", so either one leaves APN_NAME absent
        // rather than stored as null or empty.
        if (!TextUtils.isEmpty(apnName))
            bundle.putString("com.zenrotro.securetask.extra.APN_NAME", apnName);
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // Both ints must be present; APN_NAME is optional and is not checked.
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.APN_ACTION") && bundle.containsKey("com.zenrotro.securetask.extra.APN_TYPE");
    }

    @Override
    public Operation getOperation() {
        return Operation.APN_SETTINGS;
    }
}
