/*
 * Builds the Bundle for the Bluetooth contacts operation with version 120, its ordinal, an int BT
 * value and a salt, and it accepts any Bundle that contains BT.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

public class BluetoothContactsRequest implements CommandRequest {
    public static Bundle buildBluetoothContactsBundle(Context context, int bt) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.BLUETOOTH_CONTACTS.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.BT", bt);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        // BluetoothRequest uses the same BT key, so this check alone cannot tell the two apart.
        // Only their OPERATION values differ: 16 here and 37 there.
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.BT");
    }

    @Override
    public Operation getOperation() {
        return Operation.BLUETOOTH_CONTACTS;
    }
}
