/*
 * Posts high-importance notifications telling the user that a required permission or setup step is
 * missing, and each one taps through to a screen where it can be fixed. ChannelType lists the
 * notification channels and their settings. createChannel registers one channel on API 26 and
 * above if it does not exist yet, and every show method calls it before posting on the heads-up
 * channel. Each error uses one number as both its request code and its notification id, so the
 * pending intents stay distinct and posting the same error again replaces the earlier notice.
 */
package app.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenrotro.securetask.R;
import com.zenrotro.securetask.ui.MainActivity;

public class PermissionErrors {
    /**
     * Each constant sets a channel id, string resources for the name and description, an
     * importance and a badge flag. A light colour of 0 and a null vibration pattern mean
     * createChannel leaves lights and vibration unset.
     */
    public enum ChannelType {
        CHANNEL_ONGOING("ongoing_channel", R.string.ongoing_channel,
                R.string.ongoing_channel_desc, NotificationManager.IMPORTANCE_MIN, false),
        CHANNEL_HEADUP("headup_channel", R.string.perm_channel,
                R.string.perm_channel_desc, NotificationManager.IMPORTANCE_HIGH, true),
        /**
         * The pattern alternates delay and on-time in milliseconds: start at once, then vibrate
         * for 300.
         */
        CHANNEL_REBOOT("reboot_channel", R.string.reboot_channel,
                R.string.reboot_channel_desc, NotificationManager.IMPORTANCE_HIGH, true,
                0, new long[] {0, 300});

        private String id;
        private int nameRes;
        private int descriptionRes;
        private int importance;
        private boolean showBadge;
        private int lightColor;
        private long[] vibrationPattern;

        ChannelType(String id, int name, int description, int importance, boolean showBadge) {
            this.id = id;
            this.nameRes = name;
            this.descriptionRes = description;
            this.importance = importance;
            this.showBadge = showBadge;
            this.lightColor = 0;
            this.vibrationPattern = null;
        }

        ChannelType(
                String id, int name, int description, int importance, boolean showBadge,
                int lightColor, long[] vibrationPattern) {
            this.id = id;
            this.nameRes = name;
            this.descriptionRes = description;
            this.importance = importance;
            this.showBadge = showBadge;
            this.lightColor = lightColor;
            this.vibrationPattern = vibrationPattern;
        }

        public int getLightColor() {
            return lightColor;
        }

        /**
         * Resolved on every call, so the text follows the given context's locale.
         */
        public String getDescription(Context context) {
            return context.getString(descriptionRes);
        }

        public String getId() {
            return id;
        }

        public String getName(Context context) {
            return context.getString(nameRes);
        }

        public int getImportance() {
            return importance;
        }

        public boolean isShowBadge() {
            return showBadge;
        }

        /**
         * Returns the constant's own array; changing it alters the pattern for every later caller.
         */
        public long[] getVibrationPattern() {
            return vibrationPattern;
        }
    }

    public static void createChannel(Context context, ChannelType type) {
        // Notification channels exist only from API 26; on older versions notifications are posted
        // without a channel, so there is nothing to do.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null)
            return;

        // Looked up by id. Once a channel exists, the app cannot change its importance or other
        // behaviour, so an existing channel is left untouched.
        NotificationChannel channel = nm.getNotificationChannel(type.getId());

        // Channel already exists.
        if (channel != null)
            return;

        channel = new NotificationChannel(
                type.getId(), type.getName(context), type.getImportance());
        channel.setDescription(type.getDescription(context));
        channel.setShowBadge(type.isShowBadge());

        // Vibration is switched on only when a pattern is given.
        if (type.getVibrationPattern() != null) {
            channel.setVibrationPattern(type.getVibrationPattern());
            channel.enableVibration(true);
        }

        // 0 also means no light, so a colour whose value is 0 cannot be requested.
        if (type.getLightColor() != 0) {
            channel.enableLights(true);
            channel.setLightColor(type.getLightColor());
        }

        nm.createNotificationChannel(channel);
    }

    /**
     * Opens the security settings screen; request code and notification id 1.
     */
    public static void showDeviceAdminError(Context context) {
        createChannel(context, ChannelType.CHANNEL_HEADUP);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null)
            return;

        Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_IMMUTABLE exists only from API 23; FLAG_ONE_SHOT lets the pending intent be sent
        // only once.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT;

        // A separate request code keeps this pending intent apart from the other errors' pending
        // intents, which could otherwise be matched and reused by the system.
        PendingIntent pending = PendingIntent.getActivity(context, 1, intent, flags);

        // NotificationCompat ignores the channel id below API 26.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelType.CHANNEL_HEADUP.getId())
                .setAutoCancel(true)
                .setColor(Color.RED)
                .setSmallIcon(R.drawable.ic_report_problem)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pending)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.device_admin_error)))
                .setContentText(context.getString(R.string.device_admin_error));

        // Posts only if the user has not turned off the app's notifications; the channel has
        // already been created either way.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled())
            nm.notify(1, builder.build());
    }

    /**
     * Opens a help page in a browser; request code and notification id 5.
     */
    public static void showDeviceOwnerError(Context context) {
        createChannel(context, ChannelType.CHANNEL_HEADUP);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null)
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://help.example/deviceowner.html"));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Gives the browser this app's package name, which browsers that honour the extra use to
        // reuse one tab for the app's links.
        intent.putExtra("com.android.browser.application_id", context.getPackageName());

        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT;

        PendingIntent pending = PendingIntent.getActivity(context, 5, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelType.CHANNEL_HEADUP.getId())
                .setAutoCancel(true)
                .setColor(Color.RED)
                .setSmallIcon(R.drawable.ic_report_problem)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pending)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.device_owner_error)))
                .setContentText(context.getString(R.string.device_owner_error));

        if (NotificationManagerCompat.from(context).areNotificationsEnabled())
            nm.notify(5, builder.build());
    }

    /**
     * Opens the app's main activity; request code and notification id 2.
     */
    public static void showEulaNotAcceptedError(Context context) {
        createChannel(context, ChannelType.CHANNEL_HEADUP);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null)
            return;

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT;

        PendingIntent pending = PendingIntent.getActivity(context, 2, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelType.CHANNEL_HEADUP.getId())
                .setAutoCancel(true)
                .setColor(Color.RED)
                .setSmallIcon(R.drawable.ic_report_problem)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pending)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.eula_not_accepted)))
                .setContentText(context.getString(R.string.eula_not_accepted));

        if (NotificationManagerCompat.from(context).areNotificationsEnabled())
            nm.notify(2, builder.build());
    }

    /**
     * Opens the main activity with the SHOW_HOWTO extra set to true; request code and notification
     * id 4.
     */
    public static void showSecureSettingsError(Context context) {
        createChannel(context, ChannelType.CHANNEL_HEADUP);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null)
            return;

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.zenrotro.securetask.extra.SHOW_HOWTO", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT;

        PendingIntent pending = PendingIntent.getActivity(context, 4, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelType.CHANNEL_HEADUP.getId())
                .setAutoCancel(true)
                .setColor(Color.RED)
                .setSmallIcon(R.drawable.ic_report_problem)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pending)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.secure_settings_error)))
                .setContentText(context.getString(R.string.secure_settings_error));

        if (NotificationManagerCompat.from(context).areNotificationsEnabled())
            nm.notify(4, builder.build());
    }

    /**
     * Opens the modify-system-settings permission screen; request code and notification id 3.
     * Unlike the other errors it sets no big-text style, so long text is shown only in the
     * collapsed view.
     */
    public static void showPermissionError(Context context) {
        createChannel(context, ChannelType.CHANNEL_HEADUP);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null)
            return;

        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package URI opens the screen for this app directly instead of the list of all apps.
        intent.setData(Uri.parse("package:" + context.getPackageName()));

        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT;

        PendingIntent pending = PendingIntent.getActivity(context, 3, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelType.CHANNEL_HEADUP.getId())
                .setAutoCancel(true)
                .setColor(Color.RED)
                .setSmallIcon(R.drawable.ic_report_problem)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pending)
                .setContentText(context.getString(R.string.permission_error));

        if (NotificationManagerCompat.from(context).areNotificationsEnabled())
            nm.notify(3, builder.build());
    }

    /**
     * Unlike createChannel, this also passes existing channels back to the system. New channels
     * get only their name, description and importance here.
     */
    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null)
            return;

        for (ChannelType type : ChannelType.values()) {
            NotificationChannel channel = nm.getNotificationChannel(type.getId());

            if (channel == null) {
                channel = new NotificationChannel(
                        type.getId(), type.getName(context), type.getImportance());
                channel.setDescription(type.getDescription(context));
                nm.createNotificationChannel(channel);
            } else {
                // Resubmitting an existing channel updates its name and description to the current
                // strings; the system keeps its other settings.
                channel.setName(type.getName(context));
                channel.setDescription(type.getDescription(context));
                nm.createNotificationChannel(channel);
            }
        }
    }
}
