package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;
import app.util.AppVersion;

/**
 * Verifier for FACTORY_RESET, registered only in the full registry.
 */
public class FactoryResetVerifier implements CommandRequest {

	public static final String EXTRA_WIPE_SD = "com.bald.securetask.extra.WIPE_SD";
	
	public static Bundle buildFactoryReset(Context ctx, boolean wipeSD) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(ctx));
		bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.FACTORY_RESET.ordinal());
		bundle.putBoolean(EXTRA_WIPE_SD, wipeSD);
		bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
		return bundle;
	}
	
	@Override
	public Operation getOperation() {
		return Operation.FACTORY_RESET;
	}

	/**
	 * The wipe flag is not a required key, so any non-null bundle passes and readers must allow
	 * for its absence.
	 */
	@Override
	public boolean accepts(Bundle bundle) {
		if (bundle == null) {
			return false;
		}
		return true;
	}

}
