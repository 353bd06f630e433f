package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;
import app.util.AppVersion;

/**
 * Verifier for CONFIRM_CREDENTIALS. It accepts any non-null bundle, because neither title nor
 * message is a required key.
 */
public class ConfirmCredentialsVerifier implements CommandRequest {

	public static final String EXTRA_MSG = "com.zenrotro.securetask.extra.MSG";
	public static final String EXTRA_TITLE = "com.zenrotro.securetask.extra.TITLE";
	
	/**
	 * Builds a bundle that passes the shared checks in VerifierRegistry.validate(). title and msg
	 * are stored as given, null included.
	 */
	public static Bundle buildConfirmCredentials(Context ctx, String title, String msg) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(ctx));
		bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.CONFIRM_CREDENTIALS.ordinal());
		bundle.putString(EXTRA_MSG, msg);
		bundle.putString(EXTRA_TITLE, title);
		bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
		return bundle;
	}

	@Override
	public Operation getOperation() {
		return Operation.CONFIRM_CREDENTIALS;
	}

	@Override
	public boolean accepts(Bundle bundle) {
		if (bundle == null) {
			return false;
		}
		return true;
	}
}
