package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

/**
 * Verifier for SET_KEYGUARD; the KEYGUARD boolean written by the builder is its only required key.
 */
public class SetKeyguardVerifier implements CommandRequest {

	public static Bundle buildSetKeyguard(Context ctx, boolean status) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
		bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.SET_KEYGUARD.ordinal());
		bundle.putBoolean("com.zenrotro.securetask.extra.KEYGUARD", status);
		bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
		return bundle;
	}

	@Override
	public boolean accepts(Bundle bundle) {
		// Only presence is checked, so a KEYGUARD value of another type still passes.
		if (bundle == null || !bundle.containsKey("com.zenrotro.securetask.extra.KEYGUARD")) {
			return false;
		}
		return true;
	}

	@Override
	public Operation getOperation() {
		return Operation.SET_KEYGUARD;
	}

}
