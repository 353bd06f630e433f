/*
 * Builds the RW_SETTINGS command Bundle from the runtime version code, the ordinal, an int TYPE,
 * the setting NAME and a salt, adding VALUE and VAR_NAME only when they are non-empty. accepts
 * keys on NAME.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.SaltProvider;
import app.util.AppVersion;

public class RwSettingsRequest implements CommandRequest {
    public static Bundle buildRwSettingsBundle(Context context, int type, String name, String value, String varName) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.RW_SETTINGS.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", type);
        // NAME is put even when null, so accepts passes for every Bundle this builder returns.
        bundle.putString("com.zenrotro.securetask.extra.NAME", name);
        // VALUE and VAR_NAME are optional and independent of each other. For example, value "1"
        // with an empty varName stores only VALUE.
        if (!TextUtils.isEmpty(value))
            bundle.putString("com.zenrotro.securetask.extra.VALUE", value);
        if (!TextUtils.isEmpty(varName))
            bundle.putString("com.zenrotro.securetask.extra.VAR_NAME", varName);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.NAME");
    }

    @Override
    public Operation getOperation() {
        return Operation.RW_SETTINGS;
    }
}
