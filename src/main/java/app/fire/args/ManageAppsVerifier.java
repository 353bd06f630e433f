package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.SaltProvider;

public class ManageAppsVerifier implements CommandRequest {
	
	/**
	 * TYPE and PKG are always written, as accepts() requires both. path is left out when null or
	 * empty, and enabled is left out when null, so both are optional for readers.
	 */
	public static Bundle buildManageApps(Context ctx, int type, String pkg, Integer enabled, String path) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
		bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.MANAGE_APPS.ordinal());
		bundle.putInt("com.zenrotro.securetask.extra.TYPE", type);
		bundle.putString("com.zenrotro.securetask.extra.PKG", pkg);
		if (!TextUtils.isEmpty(path)) {
			bundle.putString("com.zenrotro.securetask.extra.PATH", path);
		}
		if (enabled != null) {
			bundle.putInt("com.zenrotro.securetask.extra.ENABLED", enabled);
		}
		bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
		return bundle;
	}
	
	@Override
	public boolean accepts(Bundle bundle) {
		// TYPE and PKG must both be present; only presence is checked, not value or type.
		if (bundle == null || !bundle.containsKey("com.zenrotro.securetask.extra.TYPE") 
				|| !bundle.containsKey("com.zenrotro.securetask.extra.PKG")) {
			return false;
		}
		return true;
	}

	@Override
	public Operation getOperation() {
		return Operation.MANAGE_APPS;
	}

}
