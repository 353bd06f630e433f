package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

/**
 * Verifier for REBOOT. The operation takes no arguments: the bundle holds only the shared extras,
 * and any non-null bundle passes accepts().
 */
public class RebootVerifier implements CommandRequest {

	public static Bundle buildReboot(Context ctx) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
		bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.REBOOT.ordinal());
		bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
		return bundle;
	}
	
	@Override
	public Operation getOperation() {
		return Operation.REBOOT;
	}

	@Override
	public boolean accepts(Bundle bundle) {
		if (bundle == null) {
			return false;
		}
		return true;
	}
	
}
