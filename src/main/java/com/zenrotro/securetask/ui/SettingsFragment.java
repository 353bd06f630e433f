/*
 * Builds the settings screen from R.xml.settings and routes each preference click to one of two
 * handlers. Informational and launcher entries are handled by this fragment's onPreferenceClick.
 * The uninstall, device admin, storage grant and work profile entries are handed to the host
 * activity, which must therefore implement Preference.OnPreferenceClickListener or the casts throw
 * ClassCastException. A shared-preference listener, registered in onCreate and removed in
 * onDestroy, keeps the password summary in step with the stored key. The device admin switch
 * reflects DevicePolicyManager state through updateAdminStatus, or is set directly by the host
 * through setAdminChecked.
 */
package com.zenrotro.securetask.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Browser;
import android.widget.Toast;

import com.zenrotro.securetask.R;
import com.zenrotro.securetask.receivers.AdminReceiver;
import com.zenrotro.securetask.ui.apn.ApnListActivity;

import java.util.List;

import app.fire.model.AdbCommandsDialog;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * These preferences are kept as fields so their activity listeners can be re-bound on attach
     * and cleared on detach.
     */
    private Preference grantPrimaryPreference;
    private Preference grantSdcardPreference;
    /**
     * Null when the settings XML has no device_admin_status entry; every use checks for that.
     */
    private SwitchPreference adminPreference;

    /**
     * The switch is checked when the app is an active device admin or the device owner, and
     * unchecked only when it is neither. If DevicePolicyManager or the switch is unavailable,
     * nothing changes.
     */
    public void updateAdminStatus()
    {
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager)getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null || adminPreference == null)
            return;

        final boolean isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(getActivity().getPackageName());
        if (!devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(getActivity())) && !isDeviceOwner)
            adminPreference.setChecked(false);
        else
            adminPreference.setChecked(true);

    }

    /**
     * Re-points the activity-handled preferences at the newly attached context. While the fields
     * are still null, those entries are skipped; onCreate binds them itself once they are found.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        final Preference uninstallPreference = findPreference("uninstall");
        if (uninstallPreference != null)
            uninstallPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);

        if (adminPreference != null)
            adminPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);

        if (grantSdcardPreference != null)
            grantSdcardPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);

        if (grantPrimaryPreference != null)
            grantPrimaryPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // Listening for changes lets the key summary update after the password dialog saves.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Unlike the later lookups, key and the five click entries below are not null-checked, so
        // settings.xml must define them.
        final EditTextPreference keyPreference = (EditTextPreference)findPreference("key");
        keyPreference.setDialogMessage(R.string.password_dialog);

        // A missing key reads as empty and counts as not set; the summary only says whether a
        // password exists and never shows it.
        final String storedKey = preferences.getString("key", "");
        if (!storedKey.isEmpty())
            keyPreference.setSummary(R.string.password_set_summary);
        else
            keyPreference.setSummary(R.string.password_not_set_summary);

        Preference sharePreference = findPreference("share");
        sharePreference.setOnPreferenceClickListener(this);

        Preference contactPreference = findPreference("contact");
        contactPreference.setOnPreferenceClickListener(this);

        Preference otherAppsPreference = findPreference("other_apps");
        otherAppsPreference.setOnPreferenceClickListener(this);

        Preference privacyPreference = findPreference("privacy");
        privacyPreference.setOnPreferenceClickListener(this);

        Preference taskerPreference = findPreference("tasker");
        taskerPreference.setOnPreferenceClickListener(this);

        // These entries may be absent from the layout, so each is checked before a listener is
        // set.
        final Preference apnPreference = findPreference("apns");
        if (apnPreference != null)
            apnPreference.setOnPreferenceClickListener(this);

        final Preference permissionsSettingsPreference = findPreference("permissions");
        if (permissionsSettingsPreference != null)
            permissionsSettingsPreference.setOnPreferenceClickListener(this);

        final Preference deviceOwnerPreference = findPreference("device_owner");
        if (deviceOwnerPreference != null)
            deviceOwnerPreference.setOnPreferenceClickListener(this);

        // From here on, clicks go to the host activity rather than this fragment;
        // onPreferenceClick handles none of these keys.
        adminPreference = (SwitchPreference)findPreference("device_admin_status");
        final Preference uninstallPreference = findPreference("uninstall");
        if (uninstallPreference != null)
            uninstallPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());

        if (adminPreference != null)
            adminPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());

        grantPrimaryPreference = findPreference("grant_primary");
        if (grantPrimaryPreference != null)
            grantPrimaryPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());

        grantSdcardPreference = findPreference("grant_sdcard");
        if (grantSdcardPreference != null)
            grantSdcardPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());

        final Preference createProfilePreference = findPreference("create_work_profile");
        if (createProfilePreference != null)
            createProfilePreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());

        // Sets the switch from the current admin and owner state once the preferences exist.
        updateAdminStatus();
    }

    @Override
    public void onDestroy()
    {
        // Paired with the registration in onCreate so the listener does not outlive the fragment.
        super.onDestroy();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Drops the two storage grant listeners that point at the detaching activity.
        if (grantPrimaryPreference != null) grantPrimaryPreference.setOnPreferenceClickListener(null);
        if (grantSdcardPreference != null) grantSdcardPreference.setOnPreferenceClickListener(null);
    }

    /**
     * Dispatches on the preference key. Cases that return true mark the click as handled; those
     * that break, and any unmatched key, fall through to return false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        switch (preference.getKey())
        {
            case "other_apps":
            {
                // The intent is started only if some activity resolves it; otherwise a toast
                // reports that no app was found. NO_HISTORY keeps the opened screen off the back
                // stack once the user leaves it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Example Developer"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                PackageManager pm = getActivity().getPackageManager();
                List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                if(list.size() > 0)
                    startActivity(intent);
                else
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                return true;
            }
            case "privacy":
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://developer.example/policy.html"));
                // A failure to start is swallowed, so the click simply does nothing.
                try
                {
                    startActivity(intent);
                } catch (Exception e)
                {
                    // no browser available, nothing to do
                }
                break;
            }
            case "contact":
            {
                // A mailto SENDTO intent, wrapped in a chooser, with the app name as subject; if
                // no handler exists, a toast is shown.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","support@developer.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try
                {
                    startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.send_with)));
                }
                catch(ActivityNotFoundException e)
                {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case "tasker":
            {
                PackageManager packageManager = getActivity().getPackageManager();

                try
                {
                    // Tries the first package name, then the second, and launches whichever is
                    // installed; NEW_TASK starts it in its own task. If neither is installed, or
                    // any exception occurs, the same toast is shown.
                    Intent launchIntent = packageManager.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
                    if(launchIntent == null)
                        launchIntent = packageManager.getLaunchIntentForPackage("net.dinglisch.android.tasker");

                    if(launchIntent != null)
                    {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception e)
                {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "share":
            {
                // A plain-text share whose subject joins the share title and the app name and
                // whose body is the store listing; the chooser is titled with the share title.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                String shareTitle = getActivity().getResources().getString(R.string.share_pref_title);
                intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle + " " +
                        getActivity().getResources().getString(R.string.app_name));

                intent.putExtra(Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=com.zenrotro.securetask");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

                try {
                    startActivity(Intent.createChooser(intent, shareTitle));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }

                return true;
            }
            case "apns":
            {
                // Opens ApnListActivity; a failure to start is ignored.
                Intent intent = new Intent(getActivity(), ApnListActivity.class);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // ignored
                }
                break;
            }
            case "device_owner":
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse("http://developer.example/deviceowner.html"));
                // NEW_TASK and CLEAR_TOP are added, and the extra tags the request with this
                // package name.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // no browser available, nothing to do
                }
                break;
            }
            case "permissions":
            {
                // Shows AdbCommandsDialog under its TAG; any exception from show is ignored.
                DialogFragment dlg = new AdbCommandsDialog();
                try {
                    dlg.show(getFragmentManager(), AdbCommandsDialog.TAG);
                } catch (Exception e) {
                    // ignored
                }
                break;
            }
        }

        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the password key affects this screen; the summary is recomputed the same way as in
        // onCreate.
        if("key".equals(key))
        {
            final EditTextPreference keyPreference = (EditTextPreference)findPreference("key");
            final String storedKey = sharedPreferences.getString("key", "");
            if (!storedKey.isEmpty())
                keyPreference.setSummary(R.string.password_set_summary);
            else
                keyPreference.setSummary(R.string.password_not_set_summary);
        }
    }

    /**
     * Activity form of onAttach, binding the same four preferences to the attaching activity.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        final Preference uninstallPreference = findPreference("uninstall");
        if (uninstallPreference != null)
            uninstallPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);

        if (adminPreference != null)
            adminPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);

        if (grantSdcardPreference != null)
            grantSdcardPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);

        if (grantPrimaryPreference != null)
            grantPrimaryPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
    }

    /**
     * Lets the host set the switch directly without querying DevicePolicyManager; ignored when the
     * switch is absent.
     */
    public void setAdminChecked(boolean enabled)
    {
        if (adminPreference != null)
            adminPreference.setChecked(enabled);
    }

}
