/*
 * Base JobService that runs when rows under a settings content URI change, compares the table with
 * the last snapshot in default SharedPreferences and broadcasts the changed entries as a plugin
 * query request. Subclasses supply the component, preferences key, type code (also the job id),
 * URI and a task that reads current settings. onStartJob submits that task to a single-thread
 * executor, and the task loads the old snapshot, reads and saves the new one, diffs them and
 * broadcasts. Its finally block reschedules the content-trigger job, because such a job fires only
 * once per schedule, and onStopJob cancels the task.
 */
package com.zenrotro.securetask.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zenrotro.securetask.ui.QueryMonitorSettingsActivity;

import plugin.FeedbackHelper.AssistSource;
import app.settings.NameValuePair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class SettingsJobService extends JobService {

    /**
     * Created in onCreate and shut down in onDestroy; the single thread keeps two sync tasks from
     * running at once.
     */
    private ExecutorService executor;
    /**
     * Only the most recently submitted task is tracked, so onStopJob can cancel that one alone.
     */
    private Future<?> pendingTask;

    /**
     * Builds the plugin host's request-query broadcast naming QueryMonitorSettingsActivity, so the
     * host re-queries the condition that activity configures.
     */
    public static Intent createQueryIntent() {
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                        QueryMonitorSettingsActivity.class.getName());
    }

    /**
     * FLAG_NOTIFY_FOR_DESCENDANTS makes a change to any row below the table URI trigger the job;
     * scheduling again with the same jobId replaces the existing job, and a null scheduler means
     * nothing is scheduled.
     */
    public static void scheduleJob(Context context, Uri contentUri, int jobId,
                                   ComponentName componentName) {
        JobInfo.TriggerContentUri trigger =
                new JobInfo.TriggerContentUri(contentUri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName)
                .addTriggerContentUri(trigger);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }

    }

    protected abstract ComponentName getComponentName();

    protected abstract SettingsSyncTask createTask();

    protected abstract String getSettingsTable();

    protected abstract int getSettingsType();

    protected abstract Uri getContentUri();

    protected abstract class SettingsSyncTask implements Callable<Void> {

        protected abstract List<NameValuePair> readSettings(ContentResolver resolver);

        /**
         * Entries are stored as JSON strings; any that fromJson cannot turn into a pair are
         * dropped, and a missing key yields an empty list.
         */
        private List<NameValuePair> loadPreviousSettings(SharedPreferences preferences) {

            Set<String> strings =
                    preferences.getStringSet(getSettingsTable(), new HashSet<String>());
            List<NameValuePair> result = new ArrayList<>();

            for (String string : strings) {
                NameValuePair nameValuePair = NameValuePair.fromJson(string);
                if (nameValuePair != null) {
                    result.add(nameValuePair);
                }
            }

            return result;
        }

        /**
         * A set collapses identical JSON strings and keeps no order; apply writes in the
         * background.
         */
        private void saveSettings(SharedPreferences preferences, List<NameValuePair> settings) {

            Set<String> strings = new HashSet<>();

            for (NameValuePair setting : settings) {
                String json = setting.toString();
                if (json != null) {
                    strings.add(json);
                }
            }

            preferences.edit().putStringSet(getSettingsTable(), strings).apply();
        }

        @Override
        public Void call() {

            try {

                // read previous settings
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SettingsJobService.this);
                List<NameValuePair> previousSettings = loadPreviousSettings(preferences);

                // read current settings
                ContentResolver resolver = getContentResolver();
                // A null result aborts before saving, so the old snapshot stays intact; an empty
                // list would still be saved.
                List<NameValuePair> currentSettings = readSettings(resolver);
                if (currentSettings == null) {
                    return null;
                }

                // save settings
                saveSettings(preferences, currentSettings);

                // check if there is any changes, first call does only init save
                if (previousSettings.isEmpty()) {
                    return null;
                }

                // check for settings changes
                currentSettings.removeAll(previousSettings);
                if (currentSettings.isEmpty()) {
                    return null;
                }

                // collect the changed settings
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                // The two lists are parallel: index i of each describes the same setting.
                for (NameValuePair setting : currentSettings) {
                    names.add(setting.getName());
                    values.add(setting.getValue());
                }

                // build query for plugin
                Intent query = createQueryIntent();

                Bundle bundle = new Bundle();
                // Tells the receiver which table changed: 0 global, 1 secure, 2 system, as the
                // subclasses define.
                bundle.putInt("com.zenrotro.securetask.extra.SETTINGS", getSettingsType());
                bundle.putStringArrayList("com.zenrotro.securetask.extra.SETTING_NAMES", names);
                bundle.putStringArrayList("com.zenrotro.securetask.extra.SETTING_VALUES", values);

                AssistSource.attachBundle(query, bundle);

                sendBroadcast(query);

            } catch (Exception ex) {
                // ignored, the job is rescheduled below
            } finally {
                // always reschedule the content trigger job
                SettingsJobService.scheduleJob(SettingsJobService.this,
                        getContentUri(),
                        getSettingsType(),
                        getComponentName());
            }

            return null;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // single background thread
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop the executor
        executor.shutdownNow();
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        try {
            // executing settings task function
            pendingTask = executor.submit(createTask());
        } catch (Exception ex) {
            // Returning false tells the scheduler no work is in progress for this job.
            return false;
        }

        // job is running
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // cancel pending task
        if (pendingTask != null) {
            // Interrupts the worker thread; if call was already running, its finally block still
            // reschedules the trigger.
            pendingTask.cancel(true);
        }

        // do not reschedule
        return false;
    }

}
