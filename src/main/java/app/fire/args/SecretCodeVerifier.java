package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

/**
 * Verifier for SECRET_CODE, registered only in the non-full registry.
 */
public class SecretCodeVerifier implements CommandRequest {

	/**
	 * This key is built without the ".extra" segment the other keys use, so it must be read
	 * through this constant.
	 */
	public static final String EXTRA_SECRET_CODE = "com.zenrotro.securetask" + ".SECRET_CODE";
	
	public static Bundle buildSecretCode(Context ctx, String code) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
		bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.SECRET_CODE.ordinal());
		bundle.putString(EXTRA_SECRET_CODE, code);
		bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
		return bundle;
	}

	@Override
	public Operation getOperation() {
		return Operation.SECRET_CODE;
	}

	/**
	 * The code is not a required key; any non-null bundle passes.
	 */
	@Override
	public boolean accepts(Bundle bundle) {
		if (bundle == null) {
			return false;
		}
		return true;
	}
}
