/*
 * Builds the Bluetooth command Bundle from version 120, the BLUETOOTH ordinal, an int BT and a
 * salt, and it accepts Bundles by the presence of BT.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

public class BluetoothRequest implements CommandRequest {
    public static Bundle buildBluetoothBundle(Context context, int bt) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        // BLUETOOTH sits at ordinal 37. The same BT key with ordinal 16 marks a Bluetooth contacts
        // Bundle, so OPERATION is the only field that separates the two.
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.BLUETOOTH.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.BT", bt);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.BT");
    }

    @Override
    public Operation getOperation() {
        return Operation.BLUETOOTH;
    }
}
