/*
 * After boot on API 24 and up, schedules one job for each settings table (global, secure and
 * system), each with its own service component. Other actions and older releases do nothing.
 */
package com.zenrotro.securetask.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.zenrotro.securetask.services.GlobalUpdateService;
import com.zenrotro.securetask.services.SecureUpdateService;
import com.zenrotro.securetask.services.SettingsJobService;
import com.zenrotro.securetask.services.SystemUpdateService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The ids 0, 1 and 2 follow the same global, secure and system order as the
                // settings type codes that QueryReceiver reads.
                SettingsJobService.scheduleJob(
                        context,
                        Settings.Global.CONTENT_URI,
                        0,
                        new ComponentName(context, GlobalUpdateService.class)
                );

                SettingsJobService.scheduleJob(
                        context,
                        Settings.Secure.CONTENT_URI,
                        1,
                        new ComponentName(context, SecureUpdateService.class)
                );

                SettingsJobService.scheduleJob(
                        context,
                        Settings.System.CONTENT_URI,
                        2,
                        new ComponentName(context, SystemUpdateService.class)
                );
            }
        }
    }
}
