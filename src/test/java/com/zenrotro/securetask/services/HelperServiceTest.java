/*
 * Drives each HelperService action the way the host would: the test builds a start intent with the
 * HelperService factory, runs the service, and reads back the single answer through
 * Host.completions(). Every intent carries the host() fire intent. The service answers through the
 * completion intent that host() carries, and run() checks that exactly one answer came back. setUp
 * restores the same settings before each test. Failing cases expect code 2, usually with an
 * %errmsg variable, and passing cases expect -1. Storage, permissions, packages and system
 * services are set up through Robolectric shadows and the stub storage provider.
 */
package com.zenrotro.securetask.services;

import static com.zenrotro.securetask.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.PowerManager;
import android.os.Bundle;
import android.provider.Settings;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;
import com.zenrotro.securetask.services.voice.VoiceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import app.loaders.DumpServiceLoader;
import storage.RootAccessHelper;
import stubs.StubExternalStorageProvider;

import java.util.List;

/** HelperService's actions, started with the intents FireReceiver builds, answered through the host's completion intent. */
@RunWith(RobolectricTestRunner.class)
public class HelperServiceTest {

    /** The host's fire intent, which carries the completion intent the service answers through. */
    static Intent host() {
        // The completion intent is turned into an intent: URI string, so it travels as a string
        // extra inside the fire intent.
        return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra(Host.CAPABILITIES, Host.ALL_CAPABILITIES)
                .putExtra(Host.COMPLETION_INTENT, new Intent("host.action.PLUGIN_COMPLETE").toUri(Intent.URI_INTENT_SCHEME));
    }

    /** Runs the started service and returns its one answer to the host. */
    static Host.Result run(Intent start) {
        // Start the service first and then run the pending services; the answer is only available
        // to completions() after runServices().
        app().startService(start);
        Host.runServices();
        List<Host.Result> results = Host.completions();
        // The failure message lists every answer, so a service that answered twice or never shows
        // what it sent.
        assertEquals("one answer: " + results, 1, results.size());
        return results.get(0);
    }

    @Before
    public void setUp() {
        Host.acceptEula();
        // Both assistant settings point to a component outside the app, so the voice tests can
        // check that the user's choice is back in place after a toggle.
        Settings.Secure.putString(app().getContentResolver(), "assistant", "org.example/.Assistant");
        Settings.Secure.putString(app().getContentResolver(), "voice_interaction_service", "org.example/.Assistant");
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @Test
    public void clearPasswordNeedsDeviceOwner() {
        Host.Result result = run(HelperService.clearPasswordIntent(app(), host()));
        assertEquals(2, result.code);
        assertEquals(app().getString(R.string.no_device_owner), result.variable("%errmsg"));
    }

    @Test
    public void setPasswordWithoutOneIsAnError() {
        Host.prepareDevice();
        Host.Result result = run(HelperService.setPasswordIntent(app(), host(), true));
        assertEquals(2, result.code);
        assertEquals(app().getString(R.string.password_not_set_summary), result.variable("%errmsg"));
    }

    @Test
    public void setPasswordOnSecureDeviceAsksForTheLockOnce() {
        Host.prepareDevice();
        // With the keyguard reporting a secure device and a password stored, the run still answers
        // 2. It also starts ConfirmActivity, and getNextStartedActivity shows only the first
        // activity started.
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        Host.setPassword("4711");
        Host.Result result = run(HelperService.setPasswordIntent(app(), host(), false));
        assertEquals(2, result.code);
        Intent confirm = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.zenrotro.securetask.ui.ConfirmActivity", confirm.getComponent().getClassName());
    }

    /** Grants primary storage as MainActivity does with the picker's answer. */
    private static void grantStorage() {
        // Saves the stub provider's tree URI under "defroot", the same record a picker result
        // produces in MainActivity.
        new RootAccessHelper(app()).saveAccess(app(), "defroot", new Intent().setData(StubExternalStorageProvider.treeUri()));
    }

    /**
     * Shared body of the dump tests: it grants storage, DUMP and READ_LOGS, runs the dump and
     * expects -1. It then maps the %stdumpfile URI back to a real file through the stub provider
     * and returns the file's text decoded as UTF-8.
     */
    private static String dump(String logType) throws Exception {
        grantStorage();
        shadowOf(app()).grantPermissions(Manifest.permission.DUMP, Manifest.permission.READ_LOGS);
        Host.Result result = run(HelperService.dumpLogIntent(app(), host(), logType, null));
        assertEquals(result.toString(), -1, result.code);
        File file = StubExternalStorageProvider.fileOf(Uri.parse(result.variable("%stdumpfile")));
        // The dump must land in a folder named SecureTask inside the granted tree, not at its
        // root.
        assertEquals("SecureTask", file.getParentFile().getName());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void dumpSettingsWritesTheFileIntoGrantedStorage() throws Exception {
        // The settings dump must contain this exact text.
        assertTrue(dump("dumpsettings").contains("Immersive mode@@"));
    }

    @Test
    public void dumpsysEntryOfTheShowLogListRuns() throws Exception {
        DumpServiceLoader loader = new DumpServiceLoader(app());
        // Only entries that the log list loader offers are valid input, so the test first checks
        // that "dumpsys activity" is among them. It then passes that entry, space included, as the
        // log type.
        assertTrue(loader.loadInBackground().containsAll(Arrays.asList("dumpstate", "dumpsys activity")));
        assertTrue(dump("dumpsys activity").contains("DUMP OF SERVICE activity"));
    }

    @Test
    public void dumpLogWithoutStorageGrantIsAnError() {
        // The dump permissions are granted but grantStorage() is skipped, so the only missing
        // piece is the storage grant.
        shadowOf(app()).grantPermissions(Manifest.permission.DUMP, Manifest.permission.READ_LOGS);
        Host.Result result = run(HelperService.dumpLogIntent(app(), host(), "dumpsettings", null));
        assertEquals(2, result.code);
        assertEquals(app().getString(R.string.file_not_accessible), result.variable("%errmsg"));
    }

    @Test
    public void dumpLogWithoutDumpPermissionIsAnError() {
        // Neither permission nor storage is granted, and only the code is checked, so any refusal
        // message passes.
        Host.Result result = run(HelperService.dumpLogIntent(app(), host(), "logcat", null));
        assertEquals(2, result.code);
    }

    @Test
    public void uninstallRemovesAnAppButNoSystemApp() {
        // Two fake packages are installed, one with no flags and one marked FLAG_SYSTEM, which is
        // the only difference between them.
        install("org.example.app", 0);
        install("org.example.system", ApplicationInfo.FLAG_SYSTEM);
        assertEquals(-1, run(HelperService.uninstallIntent(app(), host(), "org.example.app")).code);
        // The uninstall goes through the PackageInstaller, and the shadow records a status
        // receiver for the package that was removed.
        assertNotNull(shadowOf(app().getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver("org.example.app"));
        // Clears what the first run sent, because run() requires exactly one answer in
        // Host.completions() for the second run.
        shadowOf(app()).clearBroadcastIntents();
        Host.Result result = run(HelperService.uninstallIntent(app(), host(), "org.example.system"));
        assertEquals(2, result.code);
        assertEquals(app().getString(R.string.system_app_error), result.variable("%errmsg"));
    }

    @Test
    public void installWritesTheApkFromGrantedStorageIntoASession() throws Exception {
        grantStorage();
        // The APK is placed under the stub provider's folder, so it is reachable through the
        // granted tree.
        File apk = new File(StubExternalStorageProvider.getFolder(), "Download/app.apk");
        apk.getParentFile().mkdirs();
        // The test checks only the package name of the session, so a few bytes are enough for the
        // file content.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        assertEquals(-1, run(HelperService.installIntent(app(), host(), apk.getPath(), "org.example.app")).code);
        // get(0) assumes that this run created the only session.
        assertEquals("org.example.app", app().getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
    }

    @Test
    public void installWithoutAccessibleFileIsAnError() {
        // No storage is granted and the path is never created, so the file can't be opened by any
        // route.
        Host.Result result = run(HelperService.installIntent(app(), host(), "/sdcard/Download/none.apk", "org.example.app"));
        assertEquals(2, result.code);
        assertEquals(app().getString(R.string.file_not_accessible), result.variable("%errmsg"));
    }

    @Test
    public void nfcNeedsSecureSettingsPermission() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // WRITE_SETTINGS alone is granted, without WRITE_SECURE_SETTINGS, and the adapter starts
        // disabled.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app());
        shadowOf(adapter).setEnabled(false);
        assertEquals(2, run(HelperService.nfcIntent(app(), host(), 2)).code);
        // The refusal must leave the adapter untouched, not just report code 2.
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void airplaneModeIsSwitchedThroughTheVoiceSession() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_SECURE_SETTINGS);
        Bundle bundle = new Bundle();
        // The TYPE extra in the bundle selects the toggle that the service carries out.
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", 0);
        assertEquals(-1, run(HelperService.airplaneIntent(app(), host(), bundle)).code);
        // The global airplane flag must now be 1, and the assistant setting must still hold the
        // value from setUp after the session.
        assertEquals(1, Settings.Global.getInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
        assertEquals("org.example/.Assistant", Settings.Secure.getString(app().getContentResolver(), "voice_interaction_service"));
    }

    @Test
    public void batterySaverIsToggledThroughTheVoiceSession() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_SECURE_SETTINGS);
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", 2);
        assertEquals(-1, run(HelperService.batterySaverIntent(app(), host(), bundle)).code);
        // The shadow PowerManager reports power-save mode once the service has switched it on.
        assertTrue(((PowerManager) app().getSystemService(Context.POWER_SERVICE)).isPowerSaveMode());
    }

    /** The user's assistant settings after airplane mode and battery saver are switched through the voice session. */
    private static void switchBoth(String assistant) {
        ContentResolver resolver = app().getContentResolver();
        Settings.Secure.putString(resolver, "assistant", assistant);
        Settings.Secure.putString(resolver, "voice_interaction_service", assistant);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_SECURE_SETTINGS);
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", 2);
        assertEquals(-1, run(HelperService.airplaneIntent(app(), host(), bundle)).code);
        // Without clearing, the airplane run's answer would count against run()'s one-answer check
        // for the battery saver run.
        shadowOf(app()).clearBroadcastIntents();
        assertEquals(-1, run(HelperService.batterySaverIntent(app(), host(), bundle)).code);
        assertEquals(assistant, Settings.Secure.getString(resolver, "assistant"));
        assertEquals(assistant, Settings.Secure.getString(resolver, "voice_interaction_service"));
    }

    @Test
    public void voiceToggleKeepsTheAppAsAssistantWhenItAlreadyIs() {
        // The app's own VoiceService is already the assistant, so the toggles must leave it as it
        // is.
        switchBoth(new ComponentName(app(), VoiceService.class).flattenToString());
    }

    @Test
    public void voiceToggleWorksWithoutAnAssistantSet() {
        // Writing null makes getString return null, so the final checks compare null with null.
        switchBoth(null);
    }

    @Test
    public void ussdNeedsPhonePermission() {
        // No phone permission is granted, so the USSD request is refused with 2.
        assertEquals(2, run(HelperService.sendUssdIntent(app(), host(), "*100#")).code);
    }

    @Test
    public void airplaneModeNeedsWriteSettings() {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.securetask.extra.TYPE", 0);
        // No permission is granted at all here, so the refusal must leave AIRPLANE_MODE_ON at its
        // default of 0.
        assertEquals(2, run(HelperService.airplaneIntent(app(), host(), bundle)).code);
        assertEquals(0, Settings.Global.getInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
    }

    /**
     * Builds the PackageInfo and its ApplicationInfo with the same package name. flags is the only
     * way the two test packages differ, for example FLAG_SYSTEM to mark a system app.
     */
    private static void install(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(info);
    }
}
