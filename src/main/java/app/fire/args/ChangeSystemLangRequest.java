/*
 * Builds the Bundle that asks for a system language change, holding version 120, the operation
 * ordinal, the language string and a salt.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

public class ChangeSystemLangRequest implements CommandRequest {
    public static Bundle buildChangeSystemLangBundle(Context context, String lang) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.CHANGE_SYSTEM_LANG.ordinal());
        bundle.putString("com.zenrotro.securetask.extra.LANG", lang);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public Operation getOperation() {
        return Operation.CHANGE_SYSTEM_LANG;
    }

    @Override
    public boolean accepts(Bundle args) {
        // Any non-null Bundle passes, because LANG is neither required nor checked.
        return args != null;
    }
}
