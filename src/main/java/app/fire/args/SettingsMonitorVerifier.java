package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.SaltProvider;
import app.util.AppVersion;

/**
 * Verifier for MONITOR_SETTINGS, registered only in the non-full registry.
 */
public class SettingsMonitorVerifier implements CommandRequest {

	public static final String EXTRA_NAME = "com.zenrotro.securetask.extra.NAME";
	
	public static Bundle buildSettingsMonitor(Context ctx, String name) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(ctx));
		bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.MONITOR_SETTINGS.ordinal());
		// A null or empty name leaves EXTRA_NAME absent. accepts() does not require it, so that
		// bundle still validates.
		if (!TextUtils.isEmpty(name)) {
			bundle.putString(EXTRA_NAME, name);
		}
		bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
		return bundle;
	}

	@Override
	public Operation getOperation() {
		return Operation.MONITOR_SETTINGS;
	}

	@Override
	public boolean accepts(Bundle bundle) {
		if (bundle == null ) {
			return false;
		}
		return true;
	}

}
