/*
 * Foreground service that shows a five-second countdown notification and then reboots the device
 * through DevicePolicyManager unless the user taps to abort. onStartCommand stores an optional
 * feedback intent, posts the notification and schedules RebootTimeoutTask on the handler. A tap
 * fires the ABORT broadcast, which AbortReceiver (registered in onCreate) handles by removing the
 * pending task. Outcomes go back through FeedbackSender when a feedback intent was given: code 2
 * for abort or failure, RESULT_OK once the reboot call returns, and both paths stop the service.
 */
package com.zenrotro.securetask.services;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.zenrotro.securetask.R;
import com.zenrotro.securetask.receivers.AdminReceiver;

import plugin.FeedbackHelper.FeedbackSender;
import app.settings.PermissionErrors;

public class RebootService extends Service {

    /**
     * Null when the start intent lacks the extra, which is why every report is guarded; each start
     * command overwrites it.
     */
    private Intent feedbackIntent;

    /**
     * Created in onCreate on the main thread, so the timeout task runs on the main looper.
     */
    private Handler handler;
    private RebootTimeoutTask timeoutTask;
    private AbortReceiver abortReceiver;

    private class RebootTimeoutTask implements Runnable {

        @Override
        public void run() {
            // Stops the service whether or not the reboot succeeded; failures have already been
            // reported inside rebootDevice.
            rebootDevice();
            RebootService.this.stopSelf();
        }

    }

    private class AbortReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (feedbackIntent != null) {
                // Code 2 with no extras tells the caller the reboot was aborted rather than failed
                // with a message.
                FeedbackSender.report(context, feedbackIntent, 2, null);
            }
            // Removing every pending post of the task before the five seconds pass is what
            // prevents the reboot; after it has run this does nothing.
            handler.removeCallbacks(timeoutTask);
            RebootService.this.stopSelf();
        }

    }

    /**
     * Checks device ownership, then that the admin component is active, then reboots; each failure
     * reports code 2 with an "%errmsg" extra and returns without rebooting.
     */
    private void rebootDevice() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

        // only a device owner may reboot
        if (!dpm.isDeviceOwnerApp(getPackageName())) {
            PermissionErrors.showDeviceOwnerError(this);
            Bundle extras = new Bundle();
            extras.putString("%errmsg", getString(R.string.no_device_owner));
            if (feedbackIntent != null) {
                FeedbackSender.report(this, feedbackIntent, 2, extras);
            }
            return;
        }

        // The same no-device-owner message is used for an inactive admin, so the feedback cannot
        // tell the two cases apart by text.
        if (!dpm.isAdminActive(AdminReceiver.getAdminComponent(this))) {
            PermissionErrors.showDeviceAdminError(this);
            Bundle extras = new Bundle();
            extras.putString("%errmsg", getString(R.string.no_device_owner));
            if (feedbackIntent != null) {
                FeedbackSender.report(this, feedbackIntent, 2, extras);
            }
            return;
        }

        ComponentName admin = AdminReceiver.getAdminComponent(this);
        try {
            dpm.reboot(admin);
        } catch (SecurityException ex) {
            Bundle extras = new Bundle();
            extras.putString("%errmsg", getString(R.string.no_device_owner));
            if (feedbackIntent != null) {
                FeedbackSender.report(this, feedbackIntent, 2, extras);
            }
            return;
        } catch (Exception ex) {
            // other failures report their message
            Bundle extras = new Bundle();
            extras.putString("%errmsg", ex.getMessage());
            if (feedbackIntent != null) {
                FeedbackSender.report(this, feedbackIntent, 2, extras);
            }
            return;
        }

        // Reached after the reboot call returns, which reports -1.
        if (feedbackIntent != null) {
            FeedbackSender.report(this, feedbackIntent, Activity.RESULT_OK, null);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        timeoutTask = new RebootTimeoutTask();
        abortReceiver = new AbortReceiver();
        IntentFilter filter = new IntentFilter("com.zenrotro.securetask.action.ABORT");
        // The action matches the one in the abort PendingIntent built in onStartCommand, which is
        // how a tap reaches AbortReceiver.
        registerReceiver(abortReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate; the stopForeground call after it removes the
        // countdown notification.
        unregisterReceiver(abortReceiver);
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        feedbackIntent = intent.getParcelableExtra("com.zenrotro.securetask.extra.FEEDBACK");
        PermissionErrors.ChannelType channelType = PermissionErrors.ChannelType.CHANNEL_REBOOT;
        PermissionErrors.createChannel(this, channelType);

        Notification.Builder builder;
        // The channel constructor exists only from API 26, so older releases use the channel-less
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, channelType.getId());
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setVibrate(new long[] { 0, 300 });
        builder.setColor(getColor(R.color.colorAccent));
        builder.setAutoCancel(false);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // With a countdown chronometer and the when time set below, the notification counts from
        // 0:05 down to 0:00.
        builder.setUsesChronometer(true);
        builder.setShowWhen(true);
        builder.setChronometerCountDown(true);
        
        Intent abortIntent = new Intent("com.zenrotro.securetask.action.ABORT");
        // FLAG_ONE_SHOT lets the abort fire once; request code 0 and the fixed action mean
        // repeated starts share one PendingIntent.
        PendingIntent pending = PendingIntent.getBroadcast(this,
                0, abortIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(pending);

        builder.setContentTitle(getString(R.string.activity_reboot));
        builder.setContentText(getString(R.string.tap_to_abort));
        Notification.BigTextStyle style =
                new Notification.BigTextStyle().bigText(getString(R.string.tap_to_abort));
        builder.setStyle(style);
        builder.setSmallIcon(R.drawable.ic_shield);

        // The 5000 ms here must match the 5000 ms delay below so the countdown reaches zero as the
        // reboot task runs.
        long when = System.currentTimeMillis() + 5000L;
        builder.setWhen(when);

        // Fixed id 50, so a repeated start replaces the existing countdown notification.
        startForeground(50, builder.build());

        // A second start command posts the same runnable again, so two reboot attempts can be
        // pending until an abort removes them all.
        handler.postDelayed(timeoutTask, 5000L);

        // With START_NOT_STICKY the system does not restart the service after killing it, so the
        // countdown is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}
