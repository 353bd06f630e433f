/*
 * Builds the SCREEN_LOCK_INFO command Bundle from an int TYPE, an optional message and a salt, and
 * it accepts any non-null Bundle.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.SaltProvider;

public class ScreenLockInfoRequest implements CommandRequest {

    /**
     * The version code is fixed at 120. The message is left out when null or empty.
     */
    public static Bundle buildScreenLockInfoBundle(Context context, int type, String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        // Stores ordinal 9, the position of SCREEN_LOCK_INFO in Operation.
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.SCREEN_LOCK_INFO.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", type);
        if (!TextUtils.isEmpty(msg))
            bundle.putString("com.zenrotro.securetask.extra.MSG", msg);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public Operation getOperation() {
        return Operation.SCREEN_LOCK_INFO;
    }

    @Override
    public boolean accepts(Bundle args) {
        // Unlike the TYPE-keyed requests, no key is required here, so even a Bundle without TYPE
        // is accepted.
        return args != null;
    }
}
