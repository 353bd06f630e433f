/*
 * Builds the SHOW_LOG command Bundle with the runtime version code, its ordinal, a String TYPE,
 * optional PARAMS and a salt. accepts looks only for TYPE.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.SaltProvider;
import app.util.AppVersion;

public class ShowLogRequest implements CommandRequest {
    public static Bundle buildShowLogBundle(Context context, String type, String params) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.SHOW_LOG.ordinal());
        // TYPE is a String here, while the other builders store it as an int. accepts only tests
        // whether the key is present, so both forms pass, but a reader needs getString for this
        // operation.
        bundle.putString("com.zenrotro.securetask.extra.TYPE", type);
        if (!TextUtils.isEmpty(params))
            bundle.putString("com.zenrotro.securetask.extra.PARAMS", params);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.TYPE");
    }

    @Override
    public Operation getOperation() {
        return Operation.SHOW_LOG;
    }
}
