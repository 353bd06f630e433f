/*
 * Collects the name of every row in the Global, Secure and System settings tables as a
 * SettingEntry. Each entry gets a readable label derived from its key and a scope number, 1, 2 or
 * 3, for its table. loadInBackground also adds a few fixed entries that the tables may lack and
 * sorts the whole list. The other loader methods keep the last result cached between starts, as in
 * the other loaders.
 */
package app.loaders;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.settings.SettingEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SettingsListLoader extends AsyncTaskLoader<List<SettingEntry>> {
    public SettingsListLoader(Context context) {
        super(context);
    }

    private List<SettingEntry> settings;

    /**
     * Appends to the caller's list rather than returning a new one. Any exception, from the query
     * or from reading a row, ends the scan of that table, and the rows already added stay in the
     * list.
     */
    public static void addSettingsFromUri(List<SettingEntry> settings, Uri from, ContentResolver resolver, int scope) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(from, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    /**
                     * 读取设置名称
                     */
                    String rawName = cursor.getString(cursor.getColumnIndex("name"));
                    /**
                     * 转为小写，把下划线换成空格，首字母大写
                     */
                    String shortName = rawName.toLowerCase(Locale.ENGLISH).replace("_", " ");
                    // For example "screen_off_timeout" becomes "screen off timeout" and then
                    // "Screen off timeout". An empty name makes substring throw, which the catch
                    // turns into the end of that table.
                    String nameNormal = shortName.substring(0, 1).toUpperCase() + shortName.substring(1);
                    /**
                     * 封装设置信息对象
                     */
                    settings.add(new SettingEntry(nameNormal, rawName, scope));
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void deliverResult(List<SettingEntry> settings) {
        if (isReset())
            return;

        this.settings = settings;

        if (isStarted())
            super.deliverResult(settings);
    }

    @Override
    public List<SettingEntry> loadInBackground() {
        /**
         * 获取内容解析器
         */
        ContentResolver resolver = getContext().getContentResolver();
        List<SettingEntry> settings = new ArrayList<>();
        /**
         * 读取全局、安全和系统设置表
         */
        addSettingsFromUri(settings, android.provider.Settings.Global.CONTENT_URI, resolver, 1);
        addSettingsFromUri(settings, android.provider.Settings.Secure.CONTENT_URI, resolver, 2);
        addSettingsFromUri(settings, android.provider.Settings.System.CONTENT_URI, resolver, 3);
        /**
         * 补充可能未列出的设置项
         */
        final String location_mode = "location_mode";
        // Same label rule as addSettingsFromUri, giving "Location mode" with scope 2 for the
        // Secure table.
        String shortName = location_mode.toLowerCase(Locale.ENGLISH).replace("_", " ");
        String nameNormal = shortName.substring(0, 1).toUpperCase() + shortName.substring(1);
        SettingEntry locationMode = new SettingEntry(nameNormal, location_mode, 2);

        // contains relies on SettingEntry.equals to decide whether the setting is already listed.
        if (!settings.contains(locationMode))
            settings.add(locationMode);

        // This label is not the derived one ("Lock screen lock after timeout"). Whether contains
        // finds an existing Secure row for this key therefore depends on which fields
        // SettingEntry.equals compares.
        SettingEntry lockScreenTimeOut = new SettingEntry("Auto lock timeout",
                "lock_screen_lock_after_timeout", 2);
        if (!settings.contains(lockScreenTimeOut))
            settings.add(lockScreenTimeOut);

        // Unlike the two entries above, this one is added without a contains check, in scope 1 for
        // Global.
        settings.add(new SettingEntry("Immersive mode", "policy_control",
                1));

        // The order comes from SettingEntry's own compareTo.
        Collections.sort(settings);
        return settings;
    }

    @Override
    protected void onReset() {
        onStopLoading();

        if (settings != null)
            settings = null;
    }

    @Override
    protected void onStartLoading() {
        if (settings != null)
            deliverResult(settings);

        // Reloads when nothing is cached or when a change was flagged while the loader was
        // stopped.
        if (takeContentChanged() || settings == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
