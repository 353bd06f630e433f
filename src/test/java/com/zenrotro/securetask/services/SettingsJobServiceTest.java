package com.zenrotro.securetask.services;

import static com.zenrotro.securetask.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.zenrotro.securetask.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The settings watchers as the boot schedules them and the job scheduler runs them: the first run takes a snapshot, a later change goes to the host. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobServiceTest {

    @Test
    public void changedGlobalSettingIsSentToTheHost() throws Exception {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertEquals(3, scheduler.getAllPendingJobs().size());
        assertEquals(Settings.System.CONTENT_URI, scheduler.getPendingJob(2).getTriggerContentUris()[0].getUri());
        GlobalUpdateService service = Robolectric.buildService(GlobalUpdateService.class).create().get();
        Settings.Global.putInt(app().getContentResolver(), "airplane_mode_on", 0);
        runJob(service, scheduler);
        assertNull(Host.lastRequestQuery());

        Settings.Global.putInt(app().getContentResolver(), "airplane_mode_on", 1);
        runJob(service, scheduler);
        Bundle data = Host.lastRequestQuery();
        assertEquals(0, data.getInt("com.zenrotro.securetask.extra.SETTINGS"));
        assertEquals(Collections.singletonList("airplane_mode_on"), data.getStringArrayList("com.zenrotro.securetask.extra.SETTING_NAMES"));
        assertEquals(Collections.singletonList("1"), data.getStringArrayList("com.zenrotro.securetask.extra.SETTING_VALUES"));
    }

    /** Starts the job and waits until it has armed its content trigger again. */
    private static void runJob(GlobalUpdateService service, JobScheduler scheduler) throws InterruptedException {
        scheduler.cancelAll();
        service.onStartJob(null);
        long end = System.currentTimeMillis() + 10000;
        while (scheduler.getPendingJob(0) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(Settings.Global.CONTENT_URI, job.getTriggerContentUris()[0].getUri());
        Host.idle();
    }
}
