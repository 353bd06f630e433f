package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;
import app.util.AppVersion;

/**
 * Verifier for MONITOR_LOGIN, registered only in the non-full registry.
 */
public class LoginMonitorVerifier implements CommandRequest {

	public static final String EXTRA_FAILED = "com.zenrotro.securetask.extra.FAILED";
	
	/**
	 * failed is stored as an int under EXTRA_FAILED, the one key accepts() requires.
	 */
	public static Bundle buildLoginMonitor(Context ctx, int failed) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(ctx));
		bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.MONITOR_LOGIN.ordinal());
		bundle.putInt(EXTRA_FAILED, failed);
		bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
		return bundle;
	}

	@Override
	public boolean accepts(Bundle bundle) {
		// Only presence is checked; a non-int FAILED value still passes.
		if (bundle == null || !bundle.containsKey(EXTRA_FAILED)) {
			return false;
		}
		return true;
	}

	@Override
	public Operation getOperation() {
		return Operation.MONITOR_LOGIN;
	}

}
