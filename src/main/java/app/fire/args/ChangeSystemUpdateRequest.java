/*
 * Assembles the system-update command Bundle. Version 120, the operation ordinal, an int action
 * and a salt are always present, while an update policy and a start/end window are added only when
 * supplied. accepts requires ACTION.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.SaltProvider;

public class ChangeSystemUpdateRequest implements CommandRequest {

    public static Bundle buildChangeSystemUpdateBundle(Context context, int action, Integer policy, String start, String end) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.CHANGE_SYSTEM_UPDATE.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.ACTION", action);
        // policy is a boxed Integer so that null can stand for no policy, and putInt unboxes it
        // only after this check passes.
        if (policy != null)
            bundle.putInt("com.zenrotro.securetask.extra.UPDATE_POLICY", policy);
        // The window is written as a pair or not at all. For example, a non-empty start with a
        // null end writes neither START_UPDATE nor END_UPDATE.
        if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
            bundle.putString("com.zenrotro.securetask.extra.START_UPDATE", start);
            bundle.putString("com.zenrotro.securetask.extra.END_UPDATE", end);
        }
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.ACTION");
    }

    @Override
    public Operation getOperation() {
        return Operation.CHANGE_SYSTEM_UPDATE;
    }
}
