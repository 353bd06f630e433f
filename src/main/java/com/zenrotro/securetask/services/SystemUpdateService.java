/*
 * Supplies the system-settings specifics to SettingsJobService: preferences key "system_settings",
 * type code 2 and Settings.System as trigger and query URI. Its task returns every row of that
 * table with no extra lookups.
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

public class SystemUpdateService extends SettingsJobService {

    @Override
    protected ComponentName getComponentName() {
        return new ComponentName(this, SystemUpdateService.class);
    }

    @Override
    protected SettingsSyncTask createTask() {
        return new SystemSettingsTask();
    }

    @Override
    protected String getSettingsTable() {
        return "system_settings";
    }

    @Override
    protected int getSettingsType() {
        // Doubles as the job id on rescheduling, distinct from the global (0) and secure (1)
        // codes, so the three jobs coexist.
        return 2;
    }

    @Override
    protected Uri getContentUri() {
        return Settings.System.CONTENT_URI;
    }

    private class SystemSettingsTask extends SettingsSyncTask {

        @Override
        protected List<NameValuePair> readSettings(ContentResolver resolver) {

            List<NameValuePair> result = new ArrayList<>();
            Cursor cursor = null;

            try {
                // Null projection and selection return every column of every row.
                cursor = resolver.query(getContentUri(), null, null, null, null);
                if (cursor == null) {
                    return result;
                }

                while (cursor.moveToNext()) {
                    NameValuePair entry = new NameValuePair();
                    // A missing column gives index -1, the read throws, and the catch returns only
                    // the rows read so far.
                    entry.setName(cursor.getString(cursor.getColumnIndex("name")));
                    entry.setValue(cursor.getString(cursor.getColumnIndex("value")));
                    result.add(entry);
                }
                // The finally block closes the cursor again, which also covers exceptions thrown
                // inside the loop.
                cursor.close();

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
