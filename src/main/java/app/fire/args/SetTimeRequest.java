/*
 * Builds the SET_TIME command Bundle with version 120, its ordinal, a salt, and optional time and
 * time-zone strings, and it accepts any non-null Bundle.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.SaltProvider;

public class SetTimeRequest implements CommandRequest {

    public static Bundle buildSetTimeBundle(Context context, String requestedTime, String timeZone) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.SET_TIME.ordinal());
        // Each string is added independently and only when non-empty. A call with both values null
        // or "" yields a Bundle with neither key, and accepts still passes it.
        if (!TextUtils.isEmpty(requestedTime))
            bundle.putString("com.zenrotro.securetask.extra.TIME", requestedTime);
        if (!TextUtils.isEmpty(timeZone))
            bundle.putString("com.zenrotro.securetask.extra.TIME_ZONE", timeZone);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public Operation getOperation() {
        return Operation.SET_TIME;
    }

    @Override
    public boolean accepts(Bundle args) {
        return args != null;
    }
}
