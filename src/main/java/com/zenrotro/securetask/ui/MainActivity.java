/*
 * Runs a first-run setup sequence and handles the actions of a settings screen. The sequence
 * covers a EULA, an optional how-to dialog, a device-admin notice, runtime permissions, a
 * battery-optimization exemption, and an overlay notice followed by the overlay permission. Each
 * state handler either continues at once by calling handle on the next node, or shows a dialog or
 * system screen and returns. In the second case the flow resumes from a dialog callback,
 * onEulaAccepted, onActivityResult or onRequestPermissionsResult through flow.current().
 * Preference clicks drive uninstall, admin removal, work-profile provisioning and storage grants,
 * and device-owner actions are gated by biometric or device-credential confirmation. The flow, the
 * single dialog field and the settings fragment are shared by these paths, and setupFlow must run
 * before the flow is started or restored.
 */
package com.zenrotro.securetask.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;

import com.zenrotro.securetask.R;
import com.zenrotro.securetask.receivers.AdminReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.fire.model.AdbCommandsDialog;

import flow.FlowController;
import flow.FlowEvent;
import flow.FlowFactory;
import flow.FlowState;
import flow.FlowStep;

import storage.AccessCheck;
import storage.RootAccessHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.fire.permission.PermissionHelper;
import app.fire.permission.PermissionHost;

/**
 * Serves as the PermissionHost for permissionHelper, as the EULA fragment's listener that resumes
 * the flow after acceptance, and as the click listener for the settings preferences.
 */
public class MainActivity extends Activity implements PermissionHost, EulaFragment.EulaListener, Preference.OnPreferenceClickListener {

    /**
     * Looked up by id in onCreate. It is used to refresh or set the admin status shown after
     * credential prompts and admin-change broadcasts.
     */
    private SettingsFragment      settingsFragment;
    private DevicePolicyManager   devicePolicyManager;
    private AdminChangeReceiver   adminChangeReceiver;

    /**
     * Holds the one dialog this activity shows at a time. Every place that builds a new dialog
     * dismisses the showing one before replacing this reference, and onDestroy dismisses whatever
     * is left.
     */
    private AlertDialog          dialog;
    /**
     * Created in onCreate and used to look up, request and save the "defroot" and "defsdcard"
     * storage grants.
     */
    private RootAccessHelper storageAccess;
    /**
     * Built in setupFlow from the states and nodes below, then started or restored in onCreate and
     * saved in onSaveInstanceState.
     */
    private FlowController flow;
    /**
     * Each state gets its handler in setupFlow, except abortStep, which gets none there.
     */
    private final FlowState eulaStep = FlowFactory.createState("SHOW_EULA");
    private final FlowState abortStep = FlowFactory.createState("ABORT");
    private final FlowState howToStep = FlowFactory.createState("SHOW_HOWTO");
    private final FlowState deviceAdminStep = FlowFactory.createState("SHOW_DEVICE_ADMIN");
    private final FlowState dozeStep = FlowFactory.createState("ASK_DOZE");
    private final FlowState overlayMsgStep = FlowFactory.createState("SHOW_OVERLAY_MSG");
    private final FlowState overlayPermStep = FlowFactory.createState("ASK_OVERLAY_PERM");
    private final FlowState permsStep = FlowFactory.createState("ASK_PERMS");
    /**
     * Nodes are bound to states in setupFlow. A handler passes control on by calling handle on the
     * node bound to the state that should come next.
     */
    private final FlowStep howToNode = FlowFactory.createStep();
    private final FlowStep deviceAdminNode = FlowFactory.createStep();
    private final FlowStep permissionsNode = FlowFactory.createStep();
    private final FlowStep batteryNode = FlowFactory.createStep();
    private final FlowStep overlayPermNode = FlowFactory.createStep();
    private final FlowStep abortNode = FlowFactory.createStep();
    private final FlowStep dozeNode = FlowFactory.createStep();
    /**
     * Built with this activity as its host and exposed through getPermissionHelper.
     */
    private final PermissionHelper permissionHelper = new PermissionHelper(this);

    /**
     * Returns without advancing while the EULA is not yet accepted; onEulaAccepted later repeats
     * the same branch. Once it is accepted, the HowToState carried by the event picks either the
     * how-to branch or the device-admin chain.
     */
    private void dispatchEula(FlowState state, FlowEvent event) {
        if (ensureEulaShown()) {
            // The HowToState is the event created in onCreate from the SHOW_HOWTO intent extra, or
            // the one restored with the flow.
            HowToState ht = FlowEvent.get(event, HowToState.class);
            if (ht.isShowHowTo()) {
                howToNode.handle(event);
            } else {
                deviceAdminNode.handle(event);
            }
        }
    }

    /**
     * Advances at once only when the notice is suppressed by its saved flag. Otherwise the notice
     * dialog's dismiss listener moves on to permissionsNode.
     */
    private void dispatchDeviceAdmin(FlowState state, FlowEvent event) {
        if (ensureDeviceAdminNotice()) {
            permissionsNode.handle(event);
        }
    }

    /**
     * Handler for dozeStep. It continues to batteryNode when no exemption request was started;
     * otherwise it waits for request code 3 in onActivityResult.
     */
    private void dispatchBatteryOptimization(FlowState state, FlowEvent event) {
        if (requestBatteryOptimizationExemption()) {
            batteryNode.handle(event);
        }
    }

    /**
     * From API 33 it asks for the five permissions under request code 9. When
     * requestMissingPermissions returns true the flow continues at once; otherwise
     * onRequestPermissionsResult resumes it for code 9. Below API 33 this step passes straight on
     * to dozeNode.
     */
    private void dispatchPermissions(FlowState state, FlowEvent event) {
        Map<String, Integer> map = new HashMap<>();
        if (Build.VERSION.SDK_INT >= 33) {
            map.put(Manifest.permission.POST_NOTIFICATIONS, 0);
            map.put(Manifest.permission.READ_MEDIA_AUDIO, 0);
            map.put(Manifest.permission.READ_MEDIA_IMAGES, 0);
            map.put(Manifest.permission.READ_MEDIA_VIDEO, 0);
            map.put(Manifest.permission.BLUETOOTH_CONNECT, 0);
            if (permissionHelper.requestMissingPermissions(map, 9)) {
                dozeNode.handle(event);
            }
        } else {
            dozeNode.handle(event);
        }
    }

    /**
     * From API 29, when drawing over other apps is not yet allowed, it shows the overlay notice,
     * or skips straight to overlayPermNode if the notice is suppressed. The notice's buttons then
     * choose between overlayPermNode and abortNode. If the permission is already held, or the API
     * is below 29, it goes to abortNode.
     */
    private void dispatchOverlayPermission(FlowState state, FlowEvent event) {
        if (Build.VERSION.SDK_INT >= 29) {
            if (!Settings.canDrawOverlays(this)) {
                if (ensureOverlayNotice()) {
                    overlayPermNode.handle(event);
                }
            } else {
                abortNode.handle(event);
            }
        } else {
            abortNode.handle(event);
        }
    }

    /**
     * Opens the system overlay-permission screen for this package. Any failure to start it is
     * swallowed, and the flow is not advanced from here.
     */
    private void openOverlaySettings(FlowState state, FlowEvent event) {
        Intent intent = new Intent();
        String packageName = getPackageName();
        intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The "package:" URI makes the settings screen open on this app's own entry instead of the
        // full list.
        intent.setData(Uri.parse("package:" + packageName));
        try {
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Shows the ADB commands dialog fragment. This branch calls no further node.
     */
    private void showHowTo(FlowState state, FlowEvent event) {
        AdbCommandsDialog dialog = new AdbCommandsDialog();
        dialog.show(getFragmentManager(), AdbCommandsDialog.TAG);
    }

    /**
     * Persists the "don't show again" choice only when the box is ticked; ensureDeviceAdminNotice
     * reads the same key.
     */
    private static void saveDeviceAdminDismissal(CheckBox checkBox, SharedPreferences prefs, DialogInterface dialog, int which) {
        if (checkBox.isChecked()) {
            prefs.edit().putBoolean("dont_show_again_device_admin", true).apply();
        }
    }

    /**
     * The flag is stored before moving on, so a later ensureOverlayNotice skips the dialog and
     * returns true.
     */
    private void onOverlayConfirmed(CheckBox dontShowAgain, SharedPreferences prefs, DialogInterface dialog, int which) {
        if (dontShowAgain.isChecked()) {
            prefs.edit().putBoolean("dont_show_again_overlay_msg", true).apply();
        }
        // The event is fetched from flow.current() because the button callback has no event of its
        // own.
        overlayPermNode.handle(flow.current());
    }

    /**
     * Declining also honours the checkbox, then moves to abortNode instead of opening the overlay
     * settings.
     */
    private void onOverlayDeclined(CheckBox dontShowAgain, SharedPreferences prefs, DialogInterface dialog, int which) {
        if (dontShowAgain.isChecked()) {
            prefs.edit().putBoolean("dont_show_again_overlay_msg", true).apply();
        }
        abortNode.handle(flow.current());
    }

    /**
     * Builds a managed-profile provisioning intent naming this app's admin component. It can also
     * migrate a chosen account, and on API 26 and up it attaches a fresh affiliation id. It stops
     * with a toast when the device lacks the managed-users feature or no activity can handle the
     * intent.
     */
    private void startWorkProfileProvisioning(Account account) {
        final PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)) {
            Toast.makeText(this, R.string.android_work_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        final Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        ComponentName adminComponent = AdminReceiver.getAdminComponent(this);

        // Branding extras (black main colour and the launcher icon URI from getResourceUri) are
        // only added from API 24.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MAIN_COLOR, Color.BLACK);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LOGO_URI, getResourceUri(this, R.mipmap.ic_launcher));
        }
        
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, adminComponent);

        // The account is null when the user picked plain "yes", and comes from the account chooser
        // (request 7) otherwise. On API 26 and up the migrated account is also kept in the current
        // user.
        if (account != null) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ACCOUNT_TO_MIGRATE, account);
            if (Build.VERSION.SDK_INT >= 26) {
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_KEEP_ACCOUNT_ON_MIGRATION, true);
            }
        }

        // A new random id is made on every call.
        String affId = UUID.randomUUID().toString();
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        // The id is added to the admin's existing affiliation set and also passed in the admin
        // extras bundle under the AFF_ID key, so the new profile receives the same value.
        if (dpm != null && Build.VERSION.SDK_INT >= 26) {
            Set<String> affiliationIds = dpm.getAffiliationIds(adminComponent);
            affiliationIds.add(affId);
            dpm.setAffiliationIds(adminComponent, affiliationIds);

            PersistableBundle extras = new PersistableBundle();
            extras.putString("com.zenrotro.securetask.AFF_ID", affId);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        }

        // Starting for result uses request code 6, and the activity then finishes right away. Code
        // 6 has no branch in onActivityResult and would fall through to super.
        if (intent.resolveActivity(pm) != null) {
            startActivityForResult(intent, 6);
            finish();
        } else {
            Toast.makeText(this, R.string.provisioning_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request 1 clears device ownership and then either removes the active admin, after recording
     * "uninstall_req", or opens the uninstall screen when no admin is active. Request 2 clears
     * ownership and removes the admin without uninstalling. Any other value does nothing, and both
     * paths return early without a DevicePolicyManager.
     */
    private void removeAdminOrUninstall(int request) {
        final DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (request == 1) {
            ComponentName component = AdminReceiver.getAdminComponent(this);
            if (dpm == null)
                return;
            if (dpm.isDeviceOwnerApp(getPackageName())) {
                dpm.clearDeviceOwnerApp(getPackageName());
            }

            if (dpm.isAdminActive(component)) {
                // The flag is written before removeActiveAdmin, so it is already stored when the
                // removal happens. The uninstall screen is only opened directly when no admin is
                // active.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("uninstall_req", true).apply();
                dpm.removeActiveAdmin(component);
            } else {
                final Uri packageUri = Uri.parse("package:" + getPackageName());
                final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                if (uninstallIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(uninstallIntent);
                }
            }
        }

        if (request == 2) {
            ComponentName component = AdminReceiver.getAdminComponent(this);
            if (dpm == null)
                return;
            if (dpm.isDeviceOwnerApp(getPackageName())) {
                dpm.clearDeviceOwnerApp(getPackageName());
            }
            if (dpm.isAdminActive(component)) {
                dpm.removeActiveAdmin(component);
            }
        }
    }

    /**
     * Returns true to mean "continue now" and false to mean "wait for request 3". Below API 23,
     * with no PowerManager, when already exempt, or when starting the system request throws, it
     * returns true.
     */
    private boolean requestBatteryOptimizationExemption() {
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            boolean ok;
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager == null)
                return true;
            ok = powerManager.isIgnoringBatteryOptimizations(packageName);
            if (!ok) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivityForResult(intent, 3);
                    return false;
                } catch (Exception ignored) { }
            }
        }

        return true;
    }

    public static Uri getResourceUri(Context context, int resId) {
        try {
            Resources res = context.getResources();
            final String pkg = res.getResourcePackageName(resId);
            final String type = res.getResourceTypeName(resId);
            final String name = res.getResourceEntryName(resId);

            return Uri.parse("android.resource://" + pkg + "/" + type + "/" + name);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Limits the chooser to the "com.google" account type. API 23 and up uses the overload without
     * the always-prompt flag, while older versions pass true for it. The pick returns as request
     * code 7.
     */
    private void chooseGoogleAccount() {
        final Intent intent;
        if (Build.VERSION.SDK_INT >= 23) {
            intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
        } else {
            intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null);
        }

        try {
            startActivityForResult(intent, 7);
        } catch (Exception ignored) { }
    }

    /**
     * Returns true when the notice is suppressed, so the caller proceeds. It returns false after
     * showing the dialog, which then drives the flow itself.
     */
    private boolean ensureDeviceAdminNotice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String key = "dont_show_again_device_admin";
        final boolean shouldSkip = prefs.getBoolean(key, false);
        if (!shouldSkip) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View dontShowAgain = inflater.inflate(R.layout.dont_show_again, null);
            final CheckBox dontShowAgainCheck = dontShowAgain.findViewById(R.id.checkBox);
            TextView message = dontShowAgain.findViewById(R.id.message);
            message.setText(R.string.device_admin_disclosure);
            // The builder keeps only the last dismiss listener set, so dismissing this dialog
            // calls onDeviceAdminDismissed. The OK handler runs before dismissal, so the checkbox
            // choice is saved first.
            builder.setTitle(R.string.info)
                    .setView(dontShowAgain)
                    .setOnDismissListener(this::onEulaDismissed)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> saveDeviceAdminDismissal(dontShowAgainCheck, prefs, dialog, which))
                    .setOnDismissListener(this::onDeviceAdminDismissed);
            // Dismisses any dialog still showing before the field is overwritten, so it does not
            // stay on screen without a reference.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Runs on any dismissal, whether by OK or by back, so the flow always moves on to permissions.
     */
    private void onDeviceAdminDismissed(DialogInterface dialogInterface) {
        permissionsNode.handle(flow.current());
    }

    private boolean ensureOverlayNotice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String key = "dont_show_again_overlay_msg";
        final boolean shouldSkip = prefs.getBoolean(key, false);
        if (!shouldSkip) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View dontShowAgain = inflater.inflate(R.layout.dont_show_again, null);
            final CheckBox dontShowAgainCheck = dontShowAgain.findViewById(R.id.checkBox);
            TextView message = dontShowAgain.findViewById(R.id.message);
            message.setText(R.string.overlay_message);
            // Not cancelable, so the user must press a button, and one of the two button handlers
            // always resumes the flow.
            builder.setTitle(R.string.info)
                    .setView(dontShowAgain)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onOverlayConfirmed(dontShowAgainCheck, prefs, dialog, which))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> onOverlayDeclined(dontShowAgainCheck, prefs, dialog, which));
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the EULA is already accepted. The fragment is added under the "eula"
     * tag only if none with that tag exists yet, so repeated calls, for example after restore, do
     * not stack a second copy.
     */
    private boolean ensureEulaShown() {
        boolean accepted = EulaFragment.isEulaAccepted(this);
        if (getFragmentManager().findFragmentByTag("eula") == null) {
            if (!accepted) {
                EulaFragment eula = new EulaFragment();
                getFragmentManager().beginTransaction().add(eula, "eula").commit();
                accepted = false;
            }
        }
        return accepted;
    }

    /**
     * Starts the battery exemption request and ignores its boolean result.
     */
    private void onEulaDismissed(DialogInterface dialogInterface) {
        requestBatteryOptimizationExemption();
    }

    /**
     * Gates the destructive request (1 or 2) behind user confirmation. It throws
     * IllegalArgumentException when no KeyguardManager is available, which the preference handlers
     * catch. Below API 28, or without usable weak biometrics, it falls back to the
     * device-credential screen, and when that intent is null it performs the action directly.
     */
    private void confirmDeviceCredential(final int titleResource, final int explanationResource, final int request) {
        final BiometricManager manager = BiometricManager.from(this);
        final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null)
            throw new IllegalArgumentException();
        Intent authIntent;

        if (manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS || Build.VERSION.SDK_INT < 28) {
            authIntent = km.createConfirmDeviceCredentialIntent(getString(titleResource), getString(explanationResource));
            if (authIntent == null) {
                removeAdminOrUninstall(request);
            } else {
                startActivityForResult(authIntent, request);
            }
            return;
        }

        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this);
        // On API 29 and up, device credentials are offered as a fallback when the device is
        // secure; otherwise a cancel button is set. On API 28 only the cancel button is available.
        // BiometricPrompt needs one of the two to build.
        if (Build.VERSION.SDK_INT >= 29) {
            builder.setConfirmationRequired(true);
            if (km.isDeviceSecure()) {
                builder.setDeviceCredentialAllowed(true);
            } else {
                builder.setNegativeButton(getString(android.R.string.cancel), getMainExecutor(), MainActivity::cancelCredentialPrompt);
            }
        } else {
            builder.setNegativeButton(getString(android.R.string.cancel), getMainExecutor(), MainActivity::cancelBiometricPrompt);
        }
        builder.setDescription(getString(explanationResource));
        builder.setTitle(getString(titleResource));
        BiometricPrompt prompt = builder.build();
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Success runs the requested removal. A single non-matching attempt only refreshes the
        // admin status, and errors refresh it and may switch to the credential screen.
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                settingsFragment.updateAdminStatus();
                final Intent authIntent;
                switch (errorCode) {
                    case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    case BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
                    case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
                    case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
                    case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
                        // No usable biometrics: fall back to the device credential screen
                        authIntent = km.createConfirmDeviceCredentialIntent(getString(titleResource), getString(explanationResource));
                        if (authIntent == null) {
                            removeAdminOrUninstall(request);
                        } else {
                            startActivityForResult(authIntent, request);
                        }
                        break;
                    // Cancel, timeout and any other error end the attempt with nothing changed
                    // beyond the status refresh above.
                    case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                    case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAuthenticationFailed() {
                settingsFragment.updateAdminStatus();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                removeAdminOrUninstall(request);
            }
        };
        // Callbacks are delivered on the main thread through getMainExecutor, so they can touch
        // views and start activities.
        prompt.authenticate(cancellationSignal, getMainExecutor(), callback);
    }

    private void setupFlow() {
        // Steps chained in order; the how-to step is the second root branch
        flow = FlowFactory.create(eulaStep, "main")
                .root(deviceAdminNode.bind(deviceAdminStep)
                        .then(permissionsNode.bind(permsStep)
                        .then(dozeNode.bind(dozeStep)
                        .then(batteryNode.bind(overlayMsgStep)
                        .then(overlayPermNode.bindTo(overlayPermStep), abortNode.bindTo(abortStep))))),
                        howToNode.bindTo(howToStep))
                .build();
        // Handlers are attached after build. The tree links each node to its state, while the
        // handlers below decide when to call the next node.
        eulaStep.addHandler(this::dispatchEula);
        deviceAdminStep.addHandler(this::dispatchDeviceAdmin);
        dozeStep.addHandler(this::dispatchBatteryOptimization);
        permsStep.addHandler(this::dispatchPermissions);
        overlayMsgStep.addHandler(this::dispatchOverlayPermission);
        overlayPermStep.addHandler(this::openOverlaySettings);
        howToStep.addHandler(this::showHowTo);
    }

    /**
     * Resumes the flow after the EULA is accepted, using the same how-to branch as dispatchEula
     * but reading the event from flow.current().
     */
    @Override
    public void onEulaAccepted() {
        HowToState ht = FlowEvent.get(flow.current(), HowToState.class);
        if (ht.isShowHowTo()) {
            howToNode.handle(flow.current());
        } else {
            deviceAdminNode.handle(flow.current());
        }
    }

    /**
     * Routes results by request code. Codes 1 and 2 are credential confirmations, 3 is the battery
     * request, 4 and 5 are storage grants, and 7 is the account chooser. Any other code goes to
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            // The credential was confirmed, so the uninstall path runs.
            removeAdminOrUninstall(requestCode);
        } else if (resultCode == RESULT_OK && requestCode == 2) {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = AdminReceiver.getAdminComponent(this);

            if (dpm == null) {
                return;
            }

            if (dpm.isDeviceOwnerApp(getPackageName())) {
                removeAdminOrUninstall(requestCode);
            }

            // If an admin is still active it is removed. Otherwise the add-admin screen opens with
            // request code 0, which this method passes to super.
            if (dpm.isAdminActive(adminComponent)) {
                removeAdminOrUninstall(requestCode);
            } else {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_explanation));
                startActivityForResult(intent, 0);
            }
        } else if (resultCode != RESULT_OK && requestCode == 2) {
            // A cancelled or failed confirmation only refreshes the displayed admin status.
            settingsFragment.updateAdminStatus();
        } else if (requestCode == 3) {
            // Any result code advances the flow, so declining the exemption does not block setup.
            batteryNode.handle(flow.current());
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The returned data is saved as the "defroot" grant that onPreferenceClick
                    // later checks.
                    storageAccess.saveAccess(this, "defroot", data);
                }
            }
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    storageAccess.saveAccess(this, "defsdcard", data);
                }
            }
        } else if (requestCode == 7) {
            // Provisioning from a chosen account needs API 24. The Account is rebuilt from the
            // name and type extras that the chooser returns.
            if (Build.VERSION.SDK_INT >= 24 && resultCode == RESULT_OK && data != null) {
                String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                Account account = new Account(name, type);
                startWorkProfileProvisioning(account);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The handlers must be registered before start or restore. A fresh launch seeds the flow
        // with a HowToState from the intent extra; a recreated activity restores the saved flow.
        setupFlow();
        if (savedInstanceState == null) {
            boolean showHowTo = getIntent().getBooleanExtra("com.zenrotro.securetask.extra.SHOW_HOWTO", false);
            flow.start(new HowToState(showHowTo));
        } else {
            flow.restore(savedInstanceState);
        }
        // These fields are assigned only after the flow is started or restored.
        storageAccess = new RootAccessHelper(this);
        settingsFragment = ((SettingsFragment) getFragmentManager().findFragmentById(R.id.settings));
        adminChangeReceiver = new AdminChangeReceiver();
        // Listens on the local broadcast manager for admin changes, and devicePolicyManager is set
        // before registration because the receiver reads it.
        IntentFilter adminFilter = new IntentFilter("com.zenrotro.securetask.action.ADMIN_CHANGE");
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        LocalBroadcastManager.getInstance(this).registerReceiver(adminChangeReceiver, adminFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here so that it is not left attached to a destroyed activity.
        // Unregister errors are ignored.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(adminChangeReceiver);
        } catch (Exception ignored) {}
    }

    /**
     * Returns true for each handled key and false for unknown keys, so other listeners or defaults
     * can process them.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            // A device owner must confirm with request code 1; if confirmation cannot start,
            // ownership is cleared instead and nothing is uninstalled. Otherwise an active admin
            // is removed with "uninstall_req" recorded, or the uninstall screen opens.
            case "uninstall": {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName adminComponent = AdminReceiver.getAdminComponent(this);
                if (dpm == null)
                    return true;
                if (dpm.isDeviceOwnerApp(getPackageName())) {
                    try {
                        confirmDeviceCredential(R.string.uninstall, R.string.confirm_uninstall, 1);
                    } catch (Exception e) {
                        dpm.clearDeviceOwnerApp(getPackageName());
                    }
                    return true;
                }
                if (dpm.isAdminActive(adminComponent)) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("uninstall_req", true).apply();
                    dpm.removeActiveAdmin(adminComponent);
                } else {
                    final Uri packageUri = Uri.parse("package:" + getPackageName());
                    final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                    if (uninstallIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(uninstallIntent);
                    }
                }
                return true;
            }
            // Toggles admin state. A device owner confirms with request 2, an active admin is
            // removed directly, and an inactive one is sent to the add-admin screen, whose launch
            // errors are ignored.
            case "device_admin_status": {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (dpm == null)
                    return true;
                ComponentName adminComponent = AdminReceiver.getAdminComponent(this);
                if (dpm.isDeviceOwnerApp(getPackageName())) {
                    try {
                        confirmDeviceCredential(R.string.device_owner, R.string.confirm_remove_admin, 2);
                    } catch (Exception e) {
                        dpm.clearDeviceOwnerApp(getPackageName());
                    }
                    return true;
                }
                if (dpm.isAdminActive(adminComponent)) {
                    dpm.removeActiveAdmin(adminComponent);
                } else {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_explanation));
                    try {
                        startActivityForResult(intent, 0);
                    } catch (Exception ignored) {}
                }
                return true;
            }
            // Offered only to a device owner on API 24 and up. Yes provisions without an account,
            // the neutral button picks a Google account first, and No just dismisses. A device
            // owner below API 24 gets no dialog and no toast.
            case "create_work_profile": {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (dpm != null && dpm.isDeviceOwnerApp(getPackageName())) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.work_profile)
                                .setPositiveButton(android.R.string.yes, this::onWorkProfileCreate)
                                .setNeutralButton(R.string.use_same_account, this::onUseSameAccount)
                                .setNegativeButton(android.R.string.no, MainActivity::onWorkProfileCancel)
                                .setMessage(R.string.work_message);
                        dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    Toast.makeText(this, R.string.provisioning_error, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case "grant_primary": {
                // A grant is requested again when none is saved or the saved one no longer reports
                // as granted; the result comes back as request 4.
                AccessCheck check = storageAccess.findAccess("defroot");
                if (check == null || !check.isGranted(this)) {
                    Intent intent = storageAccess.createPrimaryIntent(this);
                    startActivityForResult(intent, 4);
                } else {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case "grant_sdcard": {
                AccessCheck check = storageAccess.findAccess("defsdcard");
                if (check == null || !check.isGranted(this)) {
                    Intent intent = storageAccess.createSdcardIntent(this);
                    // A null intent means no SD card volume was found, so a toast is shown instead
                    // of starting anything.
                    if (intent == null) {
                        Toast.makeText(this, R.string.sdcard_not_found, Toast.LENGTH_SHORT).show();
                    } else {
                        startActivityForResult(intent, 5);
                    }
                } else {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 9 resumes the flow whatever the grant results were, so denied permissions do not
        // stall setup.
        if (requestCode == 9) {
            dozeNode.handle(flow.current());
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Called after super so the flow's state goes into the same bundle that onCreate later
        // passes to flow.restore.
        flow.save(outState);
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    /**
     * Reads the live admin state on each ADMIN_CHANGE broadcast and mirrors it into the settings
     * checkbox.
     */
    private class AdminChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            settingsFragment.setAdminChecked(devicePolicyManager.isAdminActive(AdminReceiver.getAdminComponent(context)));
        }
    }

    /**
     * No-op cancel handlers. The prompt closes itself and nothing needs undoing.
     */
    private static void cancelCredentialPrompt(DialogInterface dialog, int which) {}

    private static void cancelBiometricPrompt(DialogInterface dialog, int which) {}

    private void onWorkProfileCreate(DialogInterface dialog, int which) {
        startWorkProfileProvisioning(null);
    }

    private void onUseSameAccount(DialogInterface dialog, int which) {
        chooseGoogleAccount();
    }

    private static void onWorkProfileCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Flow event carrying one flag that chooses between the how-to branch and the device-admin
     * chain. It is written as 1 or 0 after the superclass fields and read back in the same order
     * by the Parcel constructor, and CREATOR lets it be restored from the saved flow state.
     */
    private static class HowToState extends FlowEvent {
        public HowToState(boolean showHowTo) {
            this.showHowTo = showHowTo;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Must stay after super.writeToParcel and match the read order in the Parcel
            // constructor.
            dest.writeInt(showHowTo ? 1 : 0);
        }
        @Override
        public int describeContents() {
            return super.describeContents();
        }
        protected HowToState(Parcel in) {
            super(in);
            showHowTo = in.readInt() == 1;
        }
        public static final Parcelable.Creator<HowToState> CREATOR = new Parcelable.Creator<HowToState>() {
            @Override
            public HowToState createFromParcel(Parcel in) {
                return new HowToState(in);
            }

            @Override
            public HowToState[] newArray(int size) {
                return new HowToState[size];
            }
        };
        public boolean isShowHowTo() {
            return showHowTo;
        }
        private final boolean showHowTo;
    }
}
