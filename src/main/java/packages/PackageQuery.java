/*
 * Walks all installed applications and keeps those the predicate accepts, in the order the package
 * manager returns them.
 */
package packages;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/** Lists the installed applications that pass a test. */
public final class PackageQuery {

    public interface Predicate {
        boolean test(ApplicationInfo appInfo);
    }

    private PackageQuery() {
    }

    public static List<ApplicationInfo> getApplications(PackageManager pm, Predicate predicate) {
        List<ApplicationInfo> result = new ArrayList<>();
        // GET_META_DATA fills each ApplicationInfo's metaData bundle, so the predicate can test
        // it.
        for (ApplicationInfo appInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (predicate.test(appInfo)) {
                result.add(appInfo);
            }
        }
        return result;
    }
}
