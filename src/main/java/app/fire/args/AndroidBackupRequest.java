/*
 * Builds the Bundle for the Android backup operation, holding a fixed version code of 120, the
 * ANDROID_BACKUP ordinal, the int backup action and a salt. accepts recognizes a Bundle by its
 * BACKUP_ACTION key alone.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;

public class AndroidBackupRequest implements CommandRequest {

    public static Bundle buildAndroidBackupBundle(Context context, int backupAction) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", 120);
        // The stored ordinal is 20, taken from the constant's position in Operation, so reordering
        // that enum changes this value.
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.ANDROID_BACKUP.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.BACKUP_ACTION", backupAction);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.BACKUP_ACTION");
    }

    @Override
    public Operation getOperation() {
        return Operation.ANDROID_BACKUP;
    }
}
