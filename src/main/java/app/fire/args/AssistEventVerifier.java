package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

/**
 * Verifier for QUERY_ASSIST_EVENT, registered only in the non-full registry.
 */
public class AssistEventVerifier implements CommandRequest {

    /**
     * The salt is read when the bundle is built and must still match the salt read later in
     * validate().
     */
    public static Bundle buildAssistEvent(Context ctx, int assist) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION",
                Operation.QUERY_ASSIST_EVENT.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.ASSIST", assist);
        bundle.putString("com.zenrotro.securetask.extra.SALT", 
        		SaltProvider.getSalt(ctx));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {

        // ASSIST is the only required key; only its presence is checked, not its type.
        if (bundle == null
                || !bundle.containsKey("com.zenrotro.securetask.extra.ASSIST")) {
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.QUERY_ASSIST_EVENT;
    }
}
