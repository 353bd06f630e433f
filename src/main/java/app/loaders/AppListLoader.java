/*
 * Builds a list of installed applications on a background thread, keeping only those whose icon
 * resource id is nonzero. Each one becomes an ApnConfig holding its icon id, label and package
 * name, and the list is sorted by label, ignoring case. The last result is cached, and there is no
 * observer here. A reload therefore happens only on a start with no cache, or after
 * onContentChanged has been called.
 */
package app.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.settings.ApnConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import packages.PackageQuery;

public class AppListLoader extends AsyncTaskLoader<List<ApnConfig>> {
    /**
     * Cached result; null until the first delivery and again after onReset.
     */
    private List<ApnConfig> apps;


    public AppListLoader(Context context) {
        super(context);
    }


    @Override
    public void deliverResult(List<ApnConfig> data) {
        if (isReset()) {
            return;
        }

        apps = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }


    @Override
    public List<ApnConfig> loadInBackground() {
        //获取包管理器
        PackageManager pm = getContext().getPackageManager();
        // 获取应用程序列表
        List<ApplicationInfo> applications = PackageQuery.getApplications(pm,
                        appInfo -> hasIcon(appInfo)
        );

        List<ApnConfig> entries = new ArrayList<>();

        for (ApplicationInfo appInfo : applications) {
            ApnConfig entry = new ApnConfig();
            entry.setIcon(appInfo.icon);
            entry.setName(pm.getApplicationLabel(appInfo));
            // The package name is the entry's key, while the label is only for display.
            entry.setKey(appInfo.packageName);

            entries.add(entry);
        }

        Collections.sort(entries, new Comparator<ApnConfig>() {
            @Override
            public int compare(ApnConfig lhs, ApnConfig rhs) {
                // Ignoring case gives "alpha", "Beta", "gamma" rather than putting capitalised
                // labels first.
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        return entries;
    }


    @Override
    protected void onReset() {
        onStopLoading();

        if (apps != null) {
            apps = null;
        }
    }


    @Override
    protected void onStartLoading() {
        if (apps != null) {
            deliverResult(apps);
        }

        // Loads when nothing is cached or a content change was flagged while the loader was
        // stopped.
        if (takeContentChanged() || apps == null) {
            forceLoad();
        }
    }


    @Override
    protected void onStopLoading() {
        cancelLoad();
    }


    private static boolean hasIcon(ApplicationInfo applicationInfo) {
        return applicationInfo.icon != 0;
    }
}
