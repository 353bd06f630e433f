/*
 * Launches MainActivity under Robolectric and walks it as a user would: the agreement dialog, the
 * admin and overlay notices, the permission and battery requests of first setup, recreation from a
 * parcelled saved state, and each entry of its preference screen. Outcomes are read from what the
 * activity started, plainly or for a result with a request code, from the latest dialog and toast,
 * from the default shared preferences and from the shadowed DevicePolicyManager. Started intents
 * wait in queues that the helpers drain, so each read consumes what it returns and later reads see
 * only what came after. The before-step runs background tasks inline so dialogs have their content
 * when first shown.
 */
package com.zenrotro.securetask.ui.main;

import static com.zenrotro.securetask.Host.app;
import static com.zenrotro.securetask.Host.click;
import static com.zenrotro.securetask.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.biometrics.BiometricManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.app.KeyguardManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ScrollView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;
import com.zenrotro.securetask.receivers.AdminReceiver;
import com.zenrotro.securetask.ui.EulaFragment;
import com.zenrotro.securetask.ui.MainActivity;
import com.zenrotro.securetask.ui.apn.ApnListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.StubBiometricPrompt;
import stubs.StubExternalStorageProvider;

/** The launcher: its setup flow, its saved place in it, and the actions of its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Idles first so that a dialog shown by still-queued work is the one returned.
     */
    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The agreement's text loads in the background and races the dialog's first showing; loading it at once keeps the tests off that race. */
    @Before
    public void loadInTheForeground() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Reads the agreement to its end (Accept is off before that) and answers it. */
    private static void answerEula(boolean accept) {
        AlertDialog eula = dialog();
        // Accept starts disabled, so this check proves the scroll below is what turns it on.
        assertFalse(eula.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ScrollView text = eula.findViewById(R.id.eulaScrollableView);
        // A position far beyond any content height; ScrollView clamps it to the bottom, which
        // counts as reading to the end.
        text.scrollTo(0, Integer.MAX_VALUE / 2);
        idle();
        eula.getButton(accept ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** A fresh launch taken through the agreement, the admin notice, permissions and battery step up to the overlay notice. */
    private static MainActivity toOverlayNotice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerEula(true);
        assertTrue(EulaFragment.isEulaAccepted(main));
        // The next dialog is the device admin notice; ticking its checkbox before the positive
        // button stores the don't-show-again flag checked below.
        AlertDialog admin = dialog();
        ((CheckBox) admin.findViewById(R.id.checkBox)).setChecked(true);
        admin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("dont_show_again_device_admin", false));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The permission step asks with request code 9, which the answer below must repeat.
        assertEquals(9, request.requestCode);
        // A zero-filled array answers every requested permission as granted, since
        // PERMISSION_GRANTED is 0.
        main.onRequestPermissionsResult(9, request.requestedPermissions, new int[request.requestedPermissions.length]);
        ShadowActivity.IntentForResult battery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.getAction());
        // Answering the battery exemption with RESULT_OK lets the flow go on; the idle leaves the
        // overlay notice as the latest dialog.
        shadowOf(main).receiveResult(battery.intent, Activity.RESULT_OK, null);
        idle();
        return main;
    }

    /**
     * Drains the started-activity queue until it meets the overlay permission screen and returns
     * it, or null when the queue runs out; intents passed over are consumed.
     */
    private static Intent overlaySettings(MainActivity main) {
        Intent started;
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    /** Whether the battery exemption screen was asked for after toOverlayNotice took its answer. */
    private static boolean batteryScreenAskedAgain(MainActivity main) {
        // Drains the for-result queue in the same way; toOverlayNotice already took the first
        // battery request, so any match here is a second one.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(started.intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void acceptedAgreementLeadsToOverlaySettings() {
        MainActivity main = toOverlayNotice();
        // The latest dialog is the overlay notice; its positive button opens overlay settings
        // addressed to this package.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("package:" + Host.PKG, overlaySettings(main).getDataString());
        assertFalse(batteryScreenAskedAgain(main));
    }

    @Test
    public void declinedOverlayNoticeOpensNothing() {
        MainActivity main = toOverlayNotice();
        AlertDialog overlay = dialog();
        ((CheckBox) overlay.findViewById(R.id.checkBox)).setChecked(true);
        overlay.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(overlaySettings(main));
        assertFalse(batteryScreenAskedAgain(main));
        assertTrue(prefs().getBoolean("dont_show_again_overlay_msg", false));
    }

    @Test
    public void declinedAgreementClosesTheApp() {
        // A fresh launch shows the agreement; declining it finishes the activity and records no
        // acceptance.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerEula(false);
        assertTrue(main.isFinishing());
        assertFalse(EulaFragment.isEulaAccepted(main));
    }

    /** After the process is gone, the saved flow resumes where it was, with the how-to choice of the first launch. */
    @Test
    public void savedPlaceSurvivesRecreation() {
        // Only this first launch gets the how-to extra; the recreated one below gets none.
        Intent howTo = new Intent(app(), MainActivity.class).putExtra("com.zenrotro.securetask.extra.SHOW_HOWTO", true);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, howTo).setup();
        Bundle saved = new Bundle();
        // State is saved before teardown, as the system does when a process may be killed.
        first.saveInstanceState(saved).pause().stop().destroy();
        // Writing the bundle to a parcel and reading it back fails on any saved value that cannot
        // be parcelled, as a real process death would.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        saved = Bundle.CREATOR.createFromParcel(parcel);
        // The class loader lets parcelable values of the app's own classes be read back out of the
        // bundle.
        saved.setClassLoader(MainActivity.class.getClassLoader());

        // The first launch never answered the agreement, so it comes up again; once accepted, the
        // tagged fragment appears although this launch had no extra, so the choice came from the
        // saved state.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        answerEula(true);
        assertNotNull(again.getFragmentManager().findFragmentByTag("app.fire.model.AdbCommandsDialog"));
    }

    // The settings screen

    private static android.content.SharedPreferences prefs() {
        // Default shared preferences of the app, where the setup notices' don't-show-again flags
        // are read.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static MainActivity launcher() {
        // Runs a new MainActivity through the whole create-to-resume sequence.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent started(MainActivity main) {
        // Takes the next plainly started intent off the queue, or null when none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent chosen(MainActivity main) {
        // Fails unless the next started intent is a chooser, then returns the intent it wraps.
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static DevicePolicyManager dpm() {
        return (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Gives the shadow package manager a settings activity for the intent, so a query that
     * resolves it finds a handler.
     */
    private static void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "com.android.settings.Handler";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void passwordSummarySaysWhetherOneIsSet() {
        MainActivity main = launcher();
        EditTextPreference key = (EditTextPreference) click(main, "key");
        // Before any password is typed the summary says none is set; confirming the preference's
        // dialog with 1234 switches it.
        assertEquals(main.getString(R.string.password_not_set_summary), key.getSummary());
        key.getEditText().setText("1234");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.password_set_summary), key.getSummary());
    }

    @Test
    public void shareSendsTheStoreLink() {
        MainActivity main = launcher();
        click(main, "share");
        Intent send = chosen(main);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with this package's id parameter, the link to its store page.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + Host.PKG));
    }

    @Test
    public void contactWritesToSupport() {
        MainActivity main = launcher();
        click(main, "contact");
        Intent mail = chosen(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A SENDTO intent whose data carries the support address as its scheme-specific part.
        assertEquals("support@developer.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void otherAppsWithoutStoreSaysSo() {
        MainActivity main = launcher();
        click(main, "other_apps");
        // No store app is registered with the shadow package manager here, so nothing starts and a
        // toast says so.
        assertNull(started(main));
        assertEquals(main.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyAndDeviceOwnerHelpOpenTheirPages() {
        MainActivity main = launcher();
        // Each entry starts a view of its own page, checked through the data string of the next
        // started intent.
        click(main, "privacy");
        assertEquals("http://developer.example/policy.html", started(main).getDataString());
        click(main, "device_owner");
        assertEquals("http://developer.example/deviceowner.html", started(main).getDataString());
    }

    @Test
    public void hostOpensTasker() {
        // The launcher intent of that package is made resolvable before the activity exists, so
        // the click finds it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("net.dinglisch.android.taskerm");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "net.dinglisch.android.taskerm";
        info.activityInfo.name = "net.dinglisch.android.taskerm.Tasker";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launch, info);
        MainActivity main = launcher();
        click(main, "tasker");
        assertEquals("net.dinglisch.android.taskerm", started(main).getComponent().getPackageName());
    }

    @Test
    public void apnsOpenTheApnList() {
        MainActivity main = launcher();
        click(main, "apns");
        assertEquals(ApnListActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void adbHelpCopiesTheCommands() {
        MainActivity main = launcher();
        click(main, "permissions");
        // The neutral button of the permissions dialog copies the adb commands, which grant
        // permissions to this package through pm grant.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("pm grant " + Host.PKG));
    }

    @Test
    public void adminSwitchAddsAndRemovesTheAdminAndFollowsItsChanges() {
        MainActivity main = launcher();
        SwitchPreference admin = (SwitchPreference) click(main, "device_admin_status");
        // With the admin inactive, the first click asks the system to add it, using request code
        // 0.
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.intent.getAction());
        assertEquals(0, add.requestCode);

        ComponentName component = AdminReceiver.getAdminComponent(main);
        // The test activates the admin itself and sends the local ADMIN_CHANGE broadcast; the
        // switch turning on shows the activity follows that broadcast.
        shadowOf(dpm()).setActiveAdmin(component);
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.zenrotro.securetask.action.ADMIN_CHANGE"));
        assertTrue(admin.isChecked());

        // A second click on an active admin that is not device owner removes it at once, with no
        // confirmation step.
        click(main, "device_admin_status");
        assertFalse(dpm().isAdminActive(component));
        // Calling the receiver's onDisabled as the system would unchecks the switch.
        new AdminReceiver().onDisabled(app(), new Intent());
        assertFalse(admin.isChecked());
    }

    /** A device owner confirms with the screen lock (no usable biometrics here) before the uninstaller opens. */
    @Test
    public void deviceOwnerUninstallsOnlyAfterConfirming() {
        ComponentName component = AdminReceiver.getAdminComponent(app());
        shadowOf(dpm()).setDeviceOwner(component);
        // A secure keyguard and no usable biometrics send confirmation to the device credential
        // screen.
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        Intent uninstaller = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + Host.PKG));
        resolvable(uninstaller);
        MainActivity main = launcher();
        click(main, "uninstall");
        ShadowActivity.IntentForResult confirm = shadowOf(main).getNextStartedActivityForResult();
        // Confirmation uses request code 1; a cancelled answer must leave the device owner in
        // place.
        assertEquals(1, confirm.requestCode);
        shadowOf(main).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(dpm().isDeviceOwnerApp(Host.PKG));

        click(main, "uninstall");
        confirm = shadowOf(main).getNextStartedActivityForResult();
        // An OK answer clears the device owner and starts the uninstaller; filterEquals compares
        // action, data, type, class and categories but not extras.
        shadowOf(main).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(dpm().isDeviceOwnerApp(Host.PKG));
        assertTrue(uninstaller.filterEquals(started(main)));
    }

    /** With a fingerprint enrolled the system's biometric prompt confirms instead; its answer alone removes the admin. */
    @Test
    public void adminSwitchOfDeviceOwnerAsksForFingerprint() {
        ComponentName component = AdminReceiver.getAdminComponent(app());
        shadowOf(dpm()).setDeviceOwner(component);
        ((ShadowBiometricManager) Shadow.extract(app().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        MainActivity main = launcher();
        // The stub fails the first prompt, so the device owner stays.
        StubBiometricPrompt.setAnswer(StubBiometricPrompt.ANSWER_FAILURE);
        click(main, "device_admin_status");
        assertTrue(dpm().isDeviceOwnerApp(Host.PKG));
        StubBiometricPrompt.setAnswer(StubBiometricPrompt.ANSWER_SUCCESS);
        click(main, "device_admin_status");
        // Two prompts for two clicks: each attempt went through the prompt, and only the
        // successful one removed owner and admin.
        assertEquals(2, StubBiometricPrompt.getPromptCount());
        assertFalse(dpm().isDeviceOwnerApp(Host.PKG));
        assertFalse(dpm().isAdminActive(component));
    }

    private static MainActivity workProfileDialog() {
        // Prepares the device here, since this class has no before-step that does; the
        // managed-users feature and a handler for the provisioning intent are also set up before
        // the launcher opens.
        Host.prepareDevice();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        resolvable(new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE));
        MainActivity main = launcher();
        click(main, "create_work_profile");
        return main;
    }

    @Test
    public void workProfileIsProvisionedForThisAdmin() {
        MainActivity main = workProfileDialog();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult provision = shadowOf(main).getNextStartedActivityForResult();
        // The positive button starts provisioning with request code 6, naming this app's admin
        // component, and the launcher finishes.
        assertEquals(6, provision.requestCode);
        assertEquals(AdminReceiver.getAdminComponent(main),
                provision.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        assertTrue(main.isFinishing());
    }

    @Test
    public void workProfileTakesTheChosenAccount() {
        MainActivity main = workProfileDialog();
        // The neutral button first asks for an account to migrate, with request code 7.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowActivity.IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7, choose.requestCode);
        // The chooser answers with name and type extras, which the provisioning intent that
        // follows must carry as one Account.
        shadowOf(main).receiveResult(choose.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        idle();
        Intent provision = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(new Account("me@example.com", "com.google"),
                provision.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ACCOUNT_TO_MIGRATE));
    }

    @Test
    public void workProfileNeedsTheDeviceOwner() {
        // Without the preparation workProfileDialog makes, creating a work profile fails with a
        // toast.
        MainActivity main = launcher();
        click(main, "create_work_profile");
        assertEquals(main.getString(R.string.provisioning_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void primaryStorageIsGrantedOnce() {
        MainActivity main = launcher();
        click(main, "grant_primary");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The first click asks for a document tree with request code 4.
        assertEquals(4, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The tree URI from the stub provider comes back as the grant.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(StubExternalStorageProvider.treeUri()));
        idle();
        // With the grant held, a second click starts nothing and says it is already granted.
        click(main, "grant_primary");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(main.getString(R.string.already_granted), ShadowToast.getTextOfLatestToast());
    }
}
