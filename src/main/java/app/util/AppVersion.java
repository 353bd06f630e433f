/*
 * Looks up this app's own package info; if the package manager cannot find it, the result is 0.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

/** The installed package's version code. */
public final class AppVersion {

    private AppVersion() {
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 therefore means the version is unknown, never a real installed version.
            return 0;
        }
    }
}
