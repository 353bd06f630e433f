/*
 * Supplies the secure-settings specifics to SettingsJobService: preferences key "secure_settings",
 * type code 1 and Settings.Secure as trigger and query URI. Its task reads every table row, then
 * adds location_mode and lock_screen_lock_after_timeout through direct lookups. Each extra entry
 * is added only when the list does not already contain an equal pair.
 */
package com.zenrotro.securetask.services;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import app.settings.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class SecureUpdateService extends SettingsJobService {

    @Override
    protected ComponentName getComponentName() {
        return new ComponentName(this, SecureUpdateService.class);
    }

    @Override
    protected SettingsSyncTask createTask() {
        return new SecureSettingsTask();
    }

    @Override
    protected String getSettingsTable() {
        return "secure_settings";
    }

    @Override
    protected int getSettingsType() {
        // Also used as the job id on rescheduling, so it must stay distinct from the global (0)
        // and system (2) codes.
        return 1;
    }

    @Override
    protected Uri getContentUri() {
        return Settings.Secure.CONTENT_URI;
    }

    private class SecureSettingsTask extends SettingsSyncTask {

        @Override
        protected List<NameValuePair> readSettings(ContentResolver resolver) {

            List<NameValuePair> result = new ArrayList<>();
            Cursor cursor = null;

            try {
                // Null projection and selection return all columns of all rows.
                cursor = resolver.query(getContentUri(), null, null, null, null);
                if (cursor == null) {
                    return result;
                }

                while (cursor.moveToNext()) {
                    NameValuePair entry = new NameValuePair();
                    entry.setName(cursor.getString(cursor.getColumnIndex("name")));
                    entry.setValue(cursor.getString(cursor.getColumnIndex("value")));
                    result.add(entry);
                }
                // The finally block closes the cursor again so that an exception in the loop still
                // releases it.
                cursor.close();

                NameValuePair entry = new NameValuePair();
                entry.setName("location_mode");
                try {
                    // getInt parses the stored string and throws SettingNotFoundException when it
                    // is absent; a stored 3 ends up as the value "3".
                    int val = Settings.Secure.getInt(resolver, "location_mode");
                    entry.setValue(Integer.toString(val));
                } catch (Exception ex) {
                    // value stays unset
                }
                // contains relies on NameValuePair.equals, so a row already read from the table
                // with an equal pair is not added twice.
                if (!result.contains(entry)) {
                    result.add(entry);
                }

                // A fresh object is needed because the previous entry may already be in the list,
                // and reusing it would overwrite its name.
                entry = new NameValuePair();
                entry.setName("lock_screen_lock_after_timeout");
                // getString returns null for an unset setting, so an entry with a null value can
                // be added.
                entry.setValue(Settings.Secure.getString(resolver, "lock_screen_lock_after_timeout"));
                if (!result.contains(entry)) {
                    result.add(entry);
                }

            } catch (Exception ex) {
                // return what was read so far
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return result;
        }

    }

}
