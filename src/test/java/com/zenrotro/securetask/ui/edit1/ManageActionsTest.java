/*
 * Tests app management, sync, the airplane and battery-saver toggles, and the credential and
 * fingerprint prompts. Before each test a fake package TARGET with one content provider is
 * installed in the package-manager shadow, giving the app screen and the sync picker something to
 * act on. Actions finished on the spot are checked through ok and the policy shadow. Actions
 * handed to a service answer 3 at fire time and leave a started-service intent, and after
 * Host.runServices their results appear in Host.completions in run order. Prompts answer 3 and
 * start an activity whose extras the test reads.
 */
package com.zenrotro.securetask.ui.edit1;

import static com.zenrotro.securetask.Host.*;
import static com.zenrotro.securetask.ui.edit1.EditSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.SyncAdapterType;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.PowerManager;
import android.provider.Settings;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;
import com.zenrotro.securetask.ui.ConfirmActivity;
import com.zenrotro.securetask.ui.FingerprintDialogActivity;
import com.zenrotro.securetask.ui.FireAirplaneMode;
import com.zenrotro.securetask.ui.FireBatterySaverMode;
import com.zenrotro.securetask.ui.FireConfirmCredentialsActivity;
import com.zenrotro.securetask.ui.FireFingerPrintActivity;
import com.zenrotro.securetask.ui.FireManageAppsActivity;
import com.zenrotro.securetask.ui.FireManageSyncActivity;

import org.junit.Before;
import org.junit.Test;

import stubs.StubDevicePolicyManager;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

/** App management, sync, the service-run toggles and the prompts shown by activities. */
@RunWith(RobolectricTestRunner.class)
public class ManageActionsTest {
    private static final String TARGET = "com.example.target";
    /**
     * Prefix of the action and extra names on the service intents the plug-in starts.
     */
    private static final String SVC = "com.zenrotro.securetask.services.";
    private ComponentName admin;

    @Before
    public void setUp() {
        admin = ready();
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TARGET;
        // The provider's authority, com.example.provider, is the one the sync test later registers
        // a sync adapter for.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.example.provider";
        provider.name = "com.example.target.Provider";
        provider.packageName = TARGET;
        provider.nonLocalizedLabel = "Example";
        provider.applicationInfo = info.applicationInfo;
        info.providers = new ProviderInfo[]{provider};
        shadowOf(Host.app().getPackageManager()).installPackage(info);
    }

    /** Saves the app screen with the action at the given spinner position (SDK 35 order) and fires it. */
    private Host.Result manage(int position, Object... views) {
        Activity screen = open(FireManageAppsActivity.class);
        // The action is set on its own, then the package field is put in front of the caller's
        // pairs so every save names TARGET. For example, views {spinnerEnable, 0} becomes
        // {editTextPkg, TARGET, spinnerEnable, 0}.
        Host.setView(screen, R.id.spinnerAction, String.valueOf(position));
        Object[] all = new Object[views.length + 2];
        all[0] = R.id.editTextPkg;
        all[1] = TARGET;
        System.arraycopy(views, 0, all, 2, views.length);
        Intent saved = save(screen, all);
        assertNotNull(saved);
        // PKG must be replaceable in every bundle this helper saves.
        assertTrue(replaceKeys(saved).contains(EXTRA_PREFIX + "PKG"));
        return Host.fire(bundle(saved));
    }

    @Test
    public void manageAppsRefusesAnEmptyPackage() {
        // With no package typed, the screen refuses to save.
        refused(open(FireManageAppsActivity.class));
    }

    @Test
    public void suspendBlockUninstallAndHide() throws Exception {
        // Positions 0, 6 and 7 with spinnerEnable 0 suspend the package, block its uninstall and
        // hide it. Position 7 with spinnerEnable 3 then reports true in %ststatus, which depends
        // on the hide just before.
        ok(manage(0, R.id.spinnerEnable, 0));
        assertTrue(dpm().isPackageSuspended(admin, TARGET));
        ok(manage(6, R.id.spinnerEnable, 0));
        assertTrue(dpm().isUninstallBlocked(admin, TARGET));
        ok(manage(7, R.id.spinnerEnable, 0));
        assertTrue(dpm().isApplicationHidden(admin, TARGET));
        assertEquals("true", manage(7, R.id.spinnerEnable, 3).variable("%ststatus"));
    }

    @Test
    public void softAndHardKillLeaveTheAppRunnable() throws Exception {
        // Position 1 must leave the package unsuspended. Position 8 must have hidden it at some
        // point yet leave it visible afterwards.
        ok(manage(1));
        assertFalse(dpm().isPackageSuspended(admin, TARGET));
        ok(manage(8));
        assertTrue(shadowOf(dpm()).wasPackageEverHidden(TARGET));
        assertFalse(dpm().isApplicationHidden(admin, TARGET));
    }

    @Test
    public void meteredDataIsBlocked() {
        // Position 5 with spinnerEnable 0 puts TARGET on the admin's list of packages with metered
        // data disabled.
        ok(manage(5, R.id.spinnerEnable, 0));
        assertTrue(dpm().getMeteredDataDisabledPackages(admin).contains(TARGET));
    }

    @Test
    public void installUninstallAndClearDataRunInTheService() {
        // Install (3), clear data (4) and uninstall (2) each answer 3 and start a service instead
        // of acting. The install intent is taken off the queue with getNextStartedService, so
        // runServices never runs it. The later intents are only peeked, so each runServices runs
        // one of them and completions holds clear data at 0 and uninstall at 1.
        assertEquals(3, manage(3, R.id.editTextPath, "content://docs/tree/primary%3Aapp.apk").code);
        Intent install = shadowOf(Host.app()).getNextStartedService();
        assertEquals(SVC + "action.INSTALL", install.getAction());
        assertEquals("content://docs/tree/primary%3Aapp.apk", install.getStringExtra(SVC + "extra.PATH"));
        assertEquals(TARGET, install.getStringExtra(SVC + "extra.PACKAGE_NAME"));

        assertEquals(3, manage(4).code);
        assertEquals(SVC + "action.CLEAR_DATA_CACHE", shadowOf(Host.app()).peekNextStartedService().getAction());
        Host.runServices();
        assertEquals(-1, Host.completions().get(0).code);
        assertTrue(StubDevicePolicyManager.getClearedPackages().contains(TARGET));

        assertEquals(3, manage(2).code);
        assertEquals(SVC + "action.UNINSTALL", shadowOf(Host.app()).peekNextStartedService().getAction());
        Host.runServices();
        assertEquals(-1, Host.completions().get(1).code);
    }

    @Test
    public void syncIsEnabledForTheChosenAccount() throws Exception {
        // The permission, an account with its authenticator, and a sync adapter for the provider
        // authority are set up so the authority picker has a row to offer.
        grant(Manifest.permission.GET_ACCOUNTS);
        Account account = new Account("me@example.com", "com.example.account");
        shadowOf(AccountManager.get(Host.app())).addAccount(account);
        shadowOf(AccountManager.get(Host.app())).addAuthenticator(
                new AuthenticatorDescription(account.type, Host.PKG, 0, 0, 0, 0));
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[]{
                new SyncAdapterType("com.example.provider", account.type, true, true)});
        Activity screen = open(FireManageSyncActivity.class);
        // The empty screen is refused. The picker list fills in the background, so the loop sleeps
        // 20 ms and idles up to 50 times, stopping once a dialog with at least one row is showing.
        // Its first row is then clicked.
        refused(screen);
        screen.findViewById(R.id.buttonAuthority).performClick();
        AlertDialog owners = null;
        for (int i = 0; i < 50 && (owners == null || owners.getListView().getCount() == 0); i++) {
            Thread.sleep(20);
            Host.idle();
            owners = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        owners.getListView().performItemClick(null, 0, 0);
        Host.idle();
        // Action 2 with the picked authority must turn automatic sync on for the account.
        Intent saved = save(screen, R.id.spinnerAction, 2);
        assertTrue(replaceKeys(saved).contains(EXTRA_PREFIX + "AUTHORITY"));
        Host.fire(bundle(saved));
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.example.provider"));

        // Saved with the authority typed and action 0, the screen requests a timeout of 10000.
        // Firing reports true in %stsync because the fire just before left sync on.
        saved = saved(FireManageSyncActivity.class, R.id.spinnerAction, 0, R.id.editTextAuthority, "com.example.provider");
        assertEquals(10000, timeout(saved));
        assertEquals("true", Host.fire(bundle(saved)).variable("%stsync"));
    }

    @Test
    public void airplaneModeAlreadyOnCompletes() {
        // Airplane mode is already on, yet action 0 still answers 3 at fire time and completes
        // with -1 only once the service runs.
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Intent saved = saved(FireAirplaneMode.class, R.id.spinnerAction, 0);
        assertEquals(3, Host.fire(bundle(saved)).code);
        Host.runServices();
        assertEquals(-1, Host.completions().get(0).code);
    }

    @Test
    public void batterySaverAlreadyOnCompletes() {
        // Same pattern as airplane mode: power-save is already on, the fire answers 3, and the
        // completion with -1 comes from the service run.
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        Intent saved = saved(FireBatterySaverMode.class, R.id.spinnerAction, 0);
        assertEquals(3, Host.fire(bundle(saved)).code);
        Host.runServices();
        assertEquals(-1, Host.completions().get(0).code);
    }

    @Test
    public void credentialsPromptOpens() {
        ShadowSettings.setCanDrawOverlays(true);
        Activity screen = open(FireConfirmCredentialsActivity.class);
        // The title alone is refused. With the message added, firing starts ConfirmActivity
        // carrying the title under TITLE and the message under DESC.
        refused(screen, R.id.editTextTitle, "Check");
        Intent saved = save(screen, R.id.editTextMessage, "Who is there?");
        assertEquals(3, Host.fire(bundle(saved)).code);
        Intent prompt = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("Check", prompt.getStringExtra(EXTRA_PREFIX + "TITLE"));
        assertEquals("Who is there?", prompt.getStringExtra(EXTRA_PREFIX + "DESC"));
    }

    @Test
    public void fingerprintPromptOpens() {
        ShadowSettings.setCanDrawOverlays(true);
        // Both MSG and TITLE must be replaceable. The started prompt receives the message under
        // MESSAGE, not MSG, and the switch value under BLACK.
        Intent saved = saved(FireFingerPrintActivity.class, R.id.editTextTitle, "Finger",
                R.id.editTextMessage, "Touch the sensor", R.id.switchNotVisibleBck, true);
        assertTrue(replaceKeys(saved).containsAll(List.of(EXTRA_PREFIX + "MSG", EXTRA_PREFIX + "TITLE")));
        assertEquals(3, Host.fire(bundle(saved)).code);
        Intent prompt = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(FingerprintDialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("Touch the sensor", prompt.getStringExtra(EXTRA_PREFIX + "MESSAGE"));
        assertTrue(prompt.getBooleanExtra(EXTRA_PREFIX + "BLACK", false));
    }
}
