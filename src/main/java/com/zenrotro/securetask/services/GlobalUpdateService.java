/*
 * Supplies the global-settings specifics to SettingsJobService: its own component, the preferences
 * key "global_settings", type code 0 and Settings.Global as both trigger and query URI. Its task
 * reads every row of that table and then appends a direct lookup of policy_control.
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

public class GlobalUpdateService extends SettingsJobService {

    @Override
    protected ComponentName getComponentName() {
        return new ComponentName(this, GlobalUpdateService.class);
    }

    @Override
    protected SettingsSyncTask createTask() {
        return new GlobalSettingsTask();
    }

    @Override
    protected String getSettingsTable() {
        return "global_settings";
    }

    @Override
    protected int getSettingsType() {
        // The type code is also passed as the JobScheduler job id when the job is rescheduled, so
        // it must differ from the secure (1) and system (2) services or their jobs would replace
        // each other.
        return 0;
    }

    @Override
    protected Uri getContentUri() {
        return Settings.Global.CONTENT_URI;
    }

    private class GlobalSettingsTask extends SettingsSyncTask {

        @Override
        protected List<NameValuePair> readSettings(ContentResolver resolver) {

            List<NameValuePair> result = new ArrayList<>();
            Cursor cursor = null;

            try {
                // Null projection and selection fetch every column of every row in the table.
                cursor = resolver.query(getContentUri(), null, null, null, null);
                if (cursor == null) {
                    return result;
                }

                while (cursor.moveToNext()) {
                    NameValuePair entry = new NameValuePair();
                    // If a column were missing, getColumnIndex would give -1 and the read would
                    // throw, ending in the catch with only the rows read so far.
                    entry.setName(cursor.getString(cursor.getColumnIndex("name")));
                    entry.setValue(cursor.getString(cursor.getColumnIndex("value")));
                    result.add(entry);
                }
                // Closed before the extra lookup; the finally block closes it again to cover
                // exceptions thrown inside the loop.
                cursor.close();

                // Appended even when the table rows already held policy_control, so the list can
                // carry that name twice; its value is null when the setting is unset.
                NameValuePair entry = new NameValuePair();
                entry.setName("policy_control");
                entry.setValue(Settings.Global.getString(resolver, "policy_control"));
                result.add(entry);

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
