/*
 * Wraps a Service as a Context so it can build that service's ongoing notification and promote the
 * service to the foreground, on API 26 and later only. The caller supplies a NotificationConfig of
 * resource ids, and startForegroundNotification builds the notification from it.
 * stopForegroundNotification removes it again, but only when a flag shows that startForeground was
 * actually reached. The service is held weakly, so once it has been collected both paths skip the
 * foreground call without error.
 */
package com.zenrotro.securetask.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenrotro.securetask.R;
import com.zenrotro.securetask.ui.MainActivity;

import app.settings.PermissionErrors;

import java.lang.ref.WeakReference;

/**
 * Shows an ongoing foreground notification for a service on Android O and later,
 * unless the app is exempt from battery optimizations.
 */

public class ForegroundNotifier extends ContextWrapper {

    /**
     * Set only after startForeground has been called; no shown code clears it, so it stays true
     * after the first successful start.
     */
    private boolean foregroundShown;
    /**
     * Weak, so the notifier never keeps a destroyed service alive; every use must handle get()
     * returning null.
     */
    private WeakReference<Service> serviceRef;
    private NotificationConfig config;

    public ForegroundNotifier(Service service, NotificationConfig config) {

        // The service becomes the base context, so getSystemService, getPackageName, getResources
        // and the builder below all resolve through it.
        super(service);

        this.config = config;
        serviceRef = new WeakReference<>(service);
    }

    private void showNotification() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                // app is exempt from battery optimizations, no notification needed
                return;
            }

            // The channel must exist before the builder refers to its id, or on API 26+ the
            // notification would have no channel to post to.
            PermissionErrors.createChannel(this, PermissionErrors.ChannelType.CHANNEL_ONGOING);

            // The same text serves as the collapsed line and as the expanded big text, so long
            // messages stay readable when expanded.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    PermissionErrors.ChannelType.CHANNEL_ONGOING.getId())
                    .setSmallIcon(config.getIconRes())
                    .setContentTitle(config.getTitle(this))
                    .setContentText(config.getText(this))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(config.getText(this)))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(getResources().getColor(R.color.colorAccent, null));
            } else {
                builder.setColor(getResources().getColor(R.color.colorAccent));
            }

            // addParentStack reads MainActivity's declared parent chain, so Back from a tap walks
            // up through those parents.
            try {
                Intent resultIntent = new Intent(this, MainActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT means a later build reuses the same
                // PendingIntent and replaces its extras.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
            } catch (Exception e) {
                // notification is shown without a content intent
            }

            Service service = serviceRef.get();
            if (service != null) {
                // The config's id identifies the notification, so a second start with the same id
                // replaces it rather than adding another.
                service.startForeground(config.getNotificationId(), builder.build());
                foregroundShown = true;
            }

        }
    }

    public void stopForegroundNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Service service = serviceRef.get();
            if (service != null && foregroundShown) {
                // Passing true also removes the notification, not just the foreground state.
                service.stopForeground(true);
            }
        }
    }

    public void startForegroundNotification() {
        showNotification();
    }

    /**
     * Stores raw resource ids and resolves strings only when asked, against whatever context is
     * passed in at build time.
     */
    protected static class NotificationConfig {

        private int iconRes;
        private int titleRes;
        private int textRes;
        private int notificationId;

        public NotificationConfig(int iconRes, int titleRes, int textRes, int notificationId) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.notificationId = notificationId;
        }

        public int getIconRes() {
            return iconRes;
        }

        /**
         * getString throws Resources.NotFoundException when the id does not exist in that
         * context's resources.
         */
        public String getTitle(Context context) {
            return context.getString(titleRes);
        }

        public String getText(Context context) {
            return context.getString(textRes);
        }

        public int getNotificationId() {
            return notificationId;
        }

    }

}
