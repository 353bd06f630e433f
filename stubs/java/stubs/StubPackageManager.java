// Stands in for the system's registration of the external-storage documents provider and the settings provider: PackageManager resolves their authorities to StubExternalStorageProvider and StubSettingsProvider, so Robolectric's ContentResolver creates and reaches them.
package stubs;

import android.Manifest;
import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Registered for every run in src/test/resources/robolectric.properties; all else is Robolectric's own. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class StubPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected ProviderInfo resolveContentProvider(String name, int flags) {
        ProviderInfo info = super.resolveContentProvider(name, flags);
        if (info == null && StubExternalStorageProvider.AUTHORITY.equals(name)) {
            info = provider(name, StubExternalStorageProvider.class, "com.android.externalstorage");
            info.grantUriPermissions = true;
            info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
            info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        }
        if (info == null && StubSettingsProvider.AUTHORITY.equals(name)) {
            info = provider(name, StubSettingsProvider.class, "com.android.providers.settings");
        }
        return info;
    }

    /** An exported, enabled provider of that class under the authority, in the given package. */
    private static ProviderInfo provider(String authority, Class<?> provider, String packageName) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = provider.getName();
        info.packageName = packageName;
        // Only the package name is set here, so the uid and flags stay at their defaults, unlike a
        // system package's.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.exported = true;
        info.enabled = true;
        return info;
    }
}
