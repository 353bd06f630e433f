package app.fire.args;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.SaltProvider;
import app.util.AppVersion;

/**
 * Verifier for FINGERPRINT. It accepts any non-null bundle, so every text extra is optional.
 */
public class FingerprintVerifier implements CommandRequest {

	public static final String EXTRA_MSG = "com.zenrotro.securetask.extra.MSG";
	public static final String EXTRA_SUB_TITLE = "com.zenrotro.securetask.extra.SUB_TITLE";
	public static final String EXTRA_TITLE = "com.zenrotro.securetask.extra.TITLE";
	public static final String EXTRA_BLACK_BACKGROUND = "com.zenrotro.securetask.extra.BLACK_BACKGROUND";
	
	/**
	 * A null or empty title, msg or subtitle is left out of the bundle rather than stored empty,
	 * so readers must handle each key being absent. The black-background flag is always stored.
	 */
	public static Bundle buildFingerprint(Context ctx, String title, String msg, String subtitle, boolean blackBackground) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(ctx));
		bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.FINGERPRINT.ordinal());
		if (!TextUtils.isEmpty(msg)) {
			bundle.putString(EXTRA_MSG, msg);
		}
		if (!TextUtils.isEmpty(subtitle)) {
			bundle.putString(EXTRA_SUB_TITLE, subtitle);
		}
		if (!TextUtils.isEmpty(title)) {
			bundle.putString(EXTRA_TITLE, title);
		}
		bundle.putBoolean(EXTRA_BLACK_BACKGROUND, blackBackground);
		bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(ctx));
		return bundle;
	}

	@Override
	public Operation getOperation() {
		return Operation.FINGERPRINT;
	}

	@Override
	public boolean accepts(Bundle bundle) {
		if (bundle == null) {
			return false;
		}
		return true;
	}

}
