/*
 * A boot broadcast, after the EULA is accepted, must schedule three pending jobs. Job ids 0, 1 and
 * 2 each watch the Global, Secure and System settings tables, in that order. Each job has its own
 * update service class.
 */
package com.zenrotro.securetask.services;

import static com.zenrotro.securetask.Host.app;
import static org.junit.Assert.assertEquals;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zenrotro.securetask.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings watchers as the boot schedules them: one content-triggered job per settings table. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobServiceTest {

    @Test
    public void bootSchedulesAWatcherPerSettingsTable() {
        Host.acceptEula();
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The broadcast reaches the boot receiver only after Host.idle(), which is why the job
        // count is read after that call.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertEquals(3, scheduler.getAllPendingJobs().size());
        Uri[] tables = {Settings.Global.CONTENT_URI, Settings.Secure.CONTENT_URI, Settings.System.CONTENT_URI};
        Class<?>[] watchers = {GlobalUpdateService.class, SecureUpdateService.class, SystemUpdateService.class};
        // The job id is used as the index into both arrays, which ties id 0 to Global, id 1 to
        // Secure and id 2 to System.
        for (int id = 0; id < 3; id++) {
            JobInfo job = scheduler.getPendingJob(id);
            // Only the first trigger URI of each job is checked.
            assertEquals(tables[id], job.getTriggerContentUris()[0].getUri());
            assertEquals(watchers[id].getName(), job.getService().getClassName());
        }
    }
}
