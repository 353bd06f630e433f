package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

/**
 * Verifier for GET_IDENTIFIERS. The operation takes no arguments, so the bundle carries only the
 * shared extras and any non-null bundle passes.
 */
public class GetIdentifiersVerifier implements CommandRequest {

	public static Bundle buildGetIdentifiers(Context ctx) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
		bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.GET_IDENTIFIERS.ordinal());
		bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
		return bundle;
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_IDENTIFIERS;
	}

	@Override
	public boolean accepts(Bundle bundle) {
		if (bundle == null) {
			return false;
		}
		return true;
	}
}
