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
            info = new ProviderInfo();
            info.authority = name;
            info.name = StubExternalStorageProvider.class.getName();
            info.packageName = "com.android.externalstorage";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.exported = true;
            info.enabled = true;
            info.grantUriPermissions = true;
            info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
            info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        }
        if (info == null && StubSettingsProvider.AUTHORITY.equals(name)) {
            info = new ProviderInfo();
            info.authority = name;
            info.name = StubSettingsProvider.class.getName();
            info.packageName = "com.android.providers.settings";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.exported = true;
            info.enabled = true;
        }
        return info;
    }
}
