/*
 * Builds the camera-block command Bundle with the app's runtime version code, the CAMERA_BLOCK
 * ordinal, an int TYPE and a salt. accepts requires only TYPE.
 */
package app.fire.args;

import android.content.Context;
import android.os.Bundle;

import app.settings.SaltProvider;
import app.util.AppVersion;

public class CameraBlockRequest implements CommandRequest {
    public static Bundle buildCameraBlockBundle(Context context, int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        // CAMERA_BLOCK is ordinal 1, second in Operation, so inserting a constant before it would
        // change what already-built Bundles refer to.
        bundle.putInt("com.zenrotro.securetask.extra.OPERATION", Operation.CAMERA_BLOCK.ordinal());
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", type);
        bundle.putString("com.zenrotro.securetask.extra.SALT", SaltProvider.getSalt(context));
        return bundle;
    }

    @Override
    public boolean accepts(Bundle bundle) {
        return bundle != null && bundle.containsKey("com.zenrotro.securetask.extra.TYPE");
    }

    @Override
    public Operation getOperation() {
        return Operation.CAMERA_BLOCK;
    }
}
