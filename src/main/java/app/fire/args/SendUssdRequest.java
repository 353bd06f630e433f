/*
 * Builds the Bundle for sending a USSD request string with version 120, the SEND_USSD ordinal and
 * a salt, and it accepts any non-null Bundle.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

public class SendUssdRequest implements CommandRequest {
    public static Bundle buildSendUssdBundle(Context context, String ussdReq) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.SEND_USSD.ordinal());
        // This key omits the extra segment that the other keys here carry, so a lookup using the
        // extra-style name would not find it.
        bundle.putString("com.zenrotro.securetask.USSD_REQ", ussdReq);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public Operation getOperation() {
        return Operation.SEND_USSD;
    }

    @Override
    public boolean accepts(Bundle args) {
        return args != null;
    }
}
