/*
 * Device admin receiver that reacts to admin, password and profile events. Enabling and disabling
 * the admin each send a local admin-change broadcast, and disabling can open the system uninstall
 * screen when a stored preference asks for it. A failed unlock becomes a query-request broadcast
 * that carries the failed-attempt count in a helper bundle. The UserHandle overload handles API 26
 * and up, the two-argument one handles older releases, and API 21 falls back to a counter kept in
 * preferences. Once profile provisioning completes, the profile is named and enabled,
 * cross-profile preferences are applied, the MainActivity component is disabled and system
 * packages are made visible.
 */
package com.zenrotro.securetask.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.securetask.R;
import com.zenrotro.securetask.ui.MainActivity;
import com.zenrotro.securetask.ui.QueryFailedLoginActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import plugin.FeedbackHelper;

public class AdminReceiver extends DeviceAdminReceiver {

    /**
     * Returns a new Intent that requests a query of the failed login condition.
     * @return  The initialized {@link Intent} object.
     */
    private Intent createQueryIntent() {
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                        QueryFailedLoginActivity.class.getName())
                ;
    }

    /**
     * Makes a package visible in the profile. Packages not installed for this user are
     * enabled, installed ones are unhidden.
     * @param manager   The device policy manager.
     * @param admin     The admin component.
     * @param info      The package info.
     */
    private void applyAppVisibility(
            final DevicePolicyManager manager,
            final ComponentName admin,
            final PackageInfo info) {

        // Any failure for a single package is swallowed so that one package cannot stop the loop
        // in onProfileProvisioningComplete.
        try {
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                manager.enableSystemApp(admin, info.packageName);

            } else {
                manager.setApplicationHidden(admin, info.packageName, false);
            }

        } catch (Exception ignore) {
        }
    }

    @Override
    public void onDisabled(final Context context, final Intent intent) {
        Intent adminChangeIntent = new Intent("com.zenrotro.securetask.action.ADMIN_CHANGE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(adminChangeIntent);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The flag defaults to false, so without a stored request disabling the admin only sends
        // the broadcast.
        if (prefs.getBoolean("uninstall_req", false)) {
            Uri uri = Uri.parse("package:" + context.getPackageName());
            Intent uninstall = new Intent(Intent.ACTION_DELETE, uri);
            // A receiver context is not an Activity, so starting an activity from it needs a new
            // task.
            uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Skipping the start when nothing handles ACTION_DELETE avoids an
            // ActivityNotFoundException.
            if (uninstall.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(uninstall);
            }
        }
    }

    @Override
    public void onEnabled(final Context context, final Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Resetting the flag here means a later onDisabled only uninstalls if something sets it
        // again after this point.
        prefs.edit().putBoolean("uninstall_req", false).apply();

        Intent adminChangeIntent = new Intent("com.zenrotro.securetask.action.ADMIN_CHANGE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(adminChangeIntent);
    }

    @Override
    public void onPasswordFailed(
            final Context context,
            final Intent intent,
            final UserHandle userHandle) {

        // This overload acts only on API 26 and up and the two-argument overload only below it, so
        // each failure is reported once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DevicePolicyManager manager = getManager(context);
            Bundle extras = new Bundle();
            // getManager comes from DeviceAdminReceiver; the value sent is the system's current
            // count of failed attempts.
            extras.putInt("com.zenrotro.securetask.extra.LOGIN", manager.getCurrentFailedPasswordAttempts());

            Intent queryIntent = createQueryIntent();
            // The count travels in a helper bundle attached to the query-request Intent, under the
            // same key that QueryReceiver reads as the failed-login value.
            FeedbackHelper.AssistSource.attachBundle(queryIntent, extras);
            context.sendBroadcast(queryIntent);
        }
    }

    @Override
    public void onPasswordSucceeded(final Context context, final Intent intent) {
        // Only API 21 keeps its own failure counter, so only there is it removed after a
        // successful unlock.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("login_failed").apply();
        }
    }

    @Override
    public void onProfileProvisioningComplete(
            final Context context,
            final Intent intent) {

        DevicePolicyManager manager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Without the device policy service nothing can be configured, so the method returns
        // before touching anything.
        if (manager == null) {
            return;
        }

        ComponentName admin = getAdminComponent(context);

        // The rest needs API 24 or newer and needs this package to be the profile owner; otherwise
        // nothing is changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || !manager.isProfileOwnerApp(context.getPackageName())) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PersistableBundle bundle =
                    intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

            // Affiliation ids come from the provisioning extras. Without them, or without the id
            // in them, no affiliation is set.
            String id = bundle == null ? null : bundle.getString("com.zenrotro.securetask.AFF_ID");
            if (id != null) {
                manager.setAffiliationIds(admin, Collections.singleton(id));
            }
        }

        manager.setProfileName(admin, context.getString(R.string.work_profile_name));
        manager.setProfileEnabled(admin);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // These preferences default to true; when true the matching cross-profile feature is
        // turned back on, and when false the setting is left as it is.
        if (prefs.getBoolean("contacts_search", true)) {
            manager.setCrossProfileContactsSearchDisabled(admin, false);
        }

        if (prefs.getBoolean("caller_id", true)) {
            manager.setCrossProfileCallerIdDisabled(admin, false);
        }

        // On API 29 and up a null package set is passed when the shared calendar preference is on
        // and an empty set when it is off; null allows every package and an empty set allows none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (prefs.getBoolean("shared_calendar", true)) {
                manager.setCrossProfileCalendarPackages(admin, null);

            } else {
                manager.setCrossProfileCalendarPackages(admin, new HashSet<>());
            }
        }

        PackageManager pm = context.getPackageManager();

        // Disabling the MainActivity component removes its launcher entry, and DONT_KILL_APP keeps
        // the running process alive.
        ComponentName launcher = new ComponentName(context, MainActivity.class);

        pm.setComponentEnabledSetting(
                launcher,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );

        // A failure while listing packages ends the step silently; packages already handled keep
        // their new visibility.
        try {
            // system packages, also those not installed for this user
            int flags = PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_UNINSTALLED_PACKAGES;

            List<PackageInfo> packages = pm.getInstalledPackages(flags);

            for (PackageInfo info : packages) {
                applyAppVisibility(manager, getAdminComponent(context), info);
            }

        } catch (Exception ignore) {
        }
    }

    @Override
    public void onPasswordFailed(final Context context, final Intent intent) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                DevicePolicyManager manager = getManager(context);
                Bundle extras = new Bundle();
                extras.putInt("com.zenrotro.securetask.extra.LOGIN", manager.getCurrentFailedPasswordAttempts());

                Intent queryIntent = createQueryIntent();
                FeedbackHelper.AssistSource.attachBundle(queryIntent, extras);
                context.sendBroadcast(queryIntent);
            }

        } catch (Exception ignore) {
            // When anything above throws on API 21, a counter kept in preferences is used instead:
            // it is incremented, stored and sent, so a stored 2 becomes 3 and 3 is broadcast;
            // onPasswordSucceeded clears it.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                SharedPreferences pref =
                        PreferenceManager.getDefaultSharedPreferences(context);

                int fail = pref.getInt("login_failed", 0);
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt("login_failed", ++fail).apply();

                Bundle extras = new Bundle();
                extras.putInt("com.zenrotro.securetask.extra.LOGIN", fail);

                Intent queryIntent = createQueryIntent();
                FeedbackHelper.AssistSource.attachBundle(queryIntent, extras);
                context.sendBroadcast(queryIntent);
            }
        }
    }

    /**
     * Helper method to retrieve the admin component.
     * @param context   The application context.
     * @return  The component representing the admin receiver.
     */
    public static ComponentName getAdminComponent(final Context context) {
        // Every call builds a new ComponentName for this receiver class in the context's package.
        return new ComponentName(context, AdminReceiver.class);
    }

    @Override
    public CharSequence onDisableRequested(final Context context, final Intent intent) {
        // The returned text is shown to the user when a request to disable the admin is made.
        return context.getString(R.string.disable_warning);
    }

}
