/*
 * Builds the USER_RESTRICTIONS command Bundle from an int action and an optional restrictions
 * string, plus version 120, the ordinal and a salt. accepts requires ACTION.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

public class UserRestrictionsRequest implements CommandRequest {
    public static Bundle buildUserRestrictionsBundle(Context context, int action, String restrictions) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.USER_RESTRICTIONS.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.ACTION", action);
        // Only null is left out here, not an empty value, so restrictions "" is still stored,
        // unlike the isEmpty checks in the other builders.
        if (restrictions != null)
            bundle.putString("com.zenrotro.securetask.extra.RESTRICTIONS", restrictions);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // ChangeSystemUpdateRequest uses the same ACTION key, so this check accepts its Bundles as
        // well.
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.ACTION");
    }

    @Override
    public Operation getOperation() {
        return Operation.USER_RESTRICTIONS;
    }
}
