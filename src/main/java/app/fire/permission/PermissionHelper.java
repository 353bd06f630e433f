/*
 * Checks and requests runtime permissions and usage-stats access. Static checks run from any
 * Context and post a red notification when a grant is missing; tapping it opens the matching
 * settings screen. Both notifications use id 8000, so a newer one replaces an older one. An
 * instance wraps an Activity. requestMissingPermissions takes a map from permission to rationale
 * string id (toPermissionMap builds one with no rationale). It either requests at once or first
 * shows PermissionDialog, whose OK button calls back into requestPermissions through
 * PermissionHost.
 */
package app.fire.permission;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenrotro.securetask.R;

import app.settings.PermissionErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionHelper {
    private Activity activity;
    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when the usage-stats app op for this package is MODE_ALLOWED. A default or
     * denied mode, or a failed package lookup, counts as not granted and leads to a notification
     * that opens usage access settings, with message as both its title and its text.
     */
    public static boolean checkUsageAccessOrNotify(Context context, int message)
    {
        boolean granted = false;

        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            int status = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, appinfo.uid, appinfo.packageName);
            granted = status == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
            //nothing
        }

        if (granted == false) {
            NotificationManager notificationManager = (NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));
            Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // The PendingIntent can be sent once, and its intent cannot be changed by whoever
            // sends it.
            PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "miscellaneous")
                            .setAutoCancel(true).setColor(Color.RED)
                            .setSmallIcon(R.drawable.ic_report_problem)
                            .setContentTitle(context.getString(message))
                            .setContentIntent(pi)
                            .setContentText(context.getString(message));

            NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
            // Nothing is posted when nmc.areNotificationsEnabled() is false, but false is still returned.
            if (nmc.areNotificationsEnabled())
                notificationManager.notify(8000, builder.build());
        }

        return granted;
    }

    /**
     * Maps every permission to 0, which requestMissingPermissions reads as no rationale text.
     * Duplicates collapse into one key, and an empty array throws IllegalArgumentException.
     */
    public static Map<String, Integer> toPermissionMap(String[] permissions) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        if (permissions.length == 0) throw new IllegalArgumentException();
        for (String p:permissions) result.put(p, 0);
        return result;
    }

    /**
     * Returns true below Android M or for a null or empty array. Otherwise the head-up channel is
     * created first so the notification has a channel. The loop breaks at the first permission not
     * granted, so at most one notification is posted, and it opens this app's details settings.
     */
    public static boolean checkPermissions(Context context, String[] permissions, int message) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null && permissions.length != 0) {
            PermissionErrors.createChannel(context, PermissionErrors.ChannelType.CHANNEL_HEADUP);
            for (String p:permissions) {
                if (context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) continue;
                result = false;
                NotificationManager notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, PermissionErrors.ChannelType.CHANNEL_HEADUP.getId())
                                .setAutoCancel(true).setColor(Color.RED)
                                .setSmallIcon(R.drawable.ic_report_problem)
                                .setContentTitle(context.getString(R.string.permission_error))
                                .setTicker(context.getString(message))
                                .setContentIntent(pi)
                                .setContentText(context.getString(message));

                NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
                if (nmc.areNotificationsEnabled())
                    notificationManager.notify(8000, builder.build());
                break;
            }
        }
        return result;
    }

    /**
     * Same usage-stats app-op check as checkUsageAccessOrNotify, run against the wrapped activity
     * and posting no notification.
     */
    public boolean hasUsageAccess()
    {
        boolean granted = false;

        try {
            ApplicationInfo appinfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
            int status = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, appinfo.uid, appinfo.packageName);
            granted = status == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
            //nothing
        }
        return granted;
    }

    /**
     * Returns true and requests nothing when every key is granted, below M, or when the map is
     * null or empty. Otherwise it returns false and starts a request whose outcome reaches the
     * activity with requestCode.
     */
    public boolean requestMissingPermissions(Map<String, Integer> permissions, int requestCode)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        if (permissions == null || permissions.isEmpty())
            return true;
        boolean result = true;
        ArrayList<String> requestPermissions = new ArrayList<>();

        ArrayList<Integer> infos = new ArrayList<>();
        // Example: CAMERA maps to a string id and another permission maps to 0, both are denied,
        // and the system wants a rationale for both. Both are requested, but only the camera text
        // reaches the dialog.
        for (String p: permissions.keySet())
            if (this.activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                requestPermissions.add(p);
                if (this.activity.shouldShowRequestPermissionRationale(p))
                    if (permissions.get(p) != 0)
                        infos.add(permissions.get(p));
            }

        if (!result)
        {
            // The dialog appears only when some rationale text was collected, and its OK button
            // requests every missing permission, not only those with text.
            if (infos.size() > 0) {
                PermissionDialog pd = PermissionDialog.newInstance(infos, requestPermissions, requestCode);
                pd.show(activity.getFragmentManager(), "PermissionDialog");
            } else
                requestPermissions(requestPermissions, requestCode);
        }
        return result;
    }

    public void requestPermissions(ArrayList<String> permissions, int requestCode) {
        activity.requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
    }
}
