package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

public class WorkProfileRequest implements CommandRequest {
    /**
     * PKG holds the int sub-action here, while AppsPermissionsRequest stores PKG as a String.
     * Readers must use the getter that matches the operation.
     */
    public static Bundle buildWorkProfileBundle(Context context, int type, int subAction) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.WORK_PROFILE.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", type);
        bundle.putInt("com.zenrotro.securetask.extra.PKG", subAction);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // Only TYPE is checked, not PKG, even though the builder always writes both.
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.TYPE");
    }

    @Override
    public Operation getOperation() {
        return Operation.WORK_PROFILE;
    }
}
