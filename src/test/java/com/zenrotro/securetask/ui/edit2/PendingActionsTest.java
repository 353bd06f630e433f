/*
 * Tests actions the plug-in finishes after fire returns. Each test saves a screen, or lets a
 * screen close at once, and passes the bundle to pending, which runs the started services and
 * waits for exactly one completion. It then checks that completion and the stubs the action should
 * have changed. Several screens are first shown to refuse an incomplete save, and two tests fire
 * directly because their answer or prompt comes at fire time.
 */
package com.zenrotro.securetask.ui.edit2;

import static com.zenrotro.securetask.Host.*;
import static com.zenrotro.securetask.ui.edit2.EditSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;
import com.zenrotro.securetask.ui.FireNfcActivity;
import com.zenrotro.securetask.ui.FirePrivateDnsActivity;
import com.zenrotro.securetask.ui.FireRebootActivity;
import com.zenrotro.securetask.ui.FireSendUssdActivity;
import com.zenrotro.securetask.ui.FireSetPasswordActivity;
import com.zenrotro.securetask.ui.FireShowLogActivity;
import com.zenrotro.securetask.ui.FireWakeScreenActivity;
import com.zenrotro.securetask.ui.UnlockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;

import storage.RootAccessHelper;
import stubs.StubDevicePolicyManager;
import stubs.StubExternalStorageProvider;
import stubs.StubTelephonyManager;

/** Edit screens whose action a service or screen finishes later, answering through the completion intent. */
@RunWith(RobolectricTestRunner.class)
public class PendingActionsTest {

    @Before
    public void setUp() {
        Host.prepareDevice();
        Host.acceptEula();
    }

    /** A screen with nothing to edit closes at once with its bundle. */
    private static Bundle closedAtOnce(Class<? extends android.app.Activity> screen) {
        // The screen must already be finishing right after it opens, so its bundle is read from
        // the result intent instead of being saved.
        android.app.Activity activity = open(screen);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getBundleExtra(Host.EXTRA_BUNDLE);
    }

    @Test
    public void rebootIsCarriedOut() {
        // The completion must pass ok and the stub must count exactly one reboot; the six-second
        // idle in pending covers the delay before the reboot.
        ok(pending(closedAtOnce(FireRebootActivity.class)));
        assertEquals(1, StubDevicePolicyManager.getRebootCount());
    }

    @Test
    public void ussdAnswerIsReturned() {
        // The permission and the telephony feature are set first, and the empty screen is refused.
        // Sending *100# completes with the stub's default answer in %stussd, and the stub records
        // the code it was asked to send.
        grant(Manifest.permission.CALL_PHONE);
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        refused(open(FireSendUssdActivity.class));
        Host.Result result = ok(pending(saved(FireSendUssdActivity.class, R.id.editTextUssdMsg, "*100#")));
        assertEquals(StubTelephonyManager.DEFAULT_USSD_ANSWER, result.variable("%stussd"));
        assertEquals("*100#", StubTelephonyManager.getLastUssdRequest());
    }

    @Test
    public void nfcIsSwitchedOn() {
        // With the NFC feature present, the settings permissions granted and the adapter off,
        // action 0 must complete with the adapter on.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        grant(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_SECURE_SETTINGS);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(Host.app());
        shadowOf(adapter).setEnabled(false);
        ok(pending(saved(FireNfcActivity.class, R.id.spinnerAction, 0)));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void privateDnsHostIsSet() {
        FirePrivateDnsActivity screen = open(FirePrivateDnsActivity.class);
        // With spinnerEnable at 1 and no host typed, the screen refuses to save. Adding
        // dns.example.org completes through pending and sets the global host. A fresh screen at
        // spinnerEnable 2 answers at fire time with manual in %stmode.
        Host.setView(screen, R.id.spinnerEnable, "1");
        refused(screen);
        ok(pending(saved(screen, R.id.editTextHost, "dns.example.org")));
        assertEquals("dns.example.org", dpm().getGlobalPrivateDnsHost(null));
        assertEquals("manual", ok(Host.fire(saved(FirePrivateDnsActivity.class, R.id.spinnerEnable, 2))).variable("%stmode"));
    }

    @Test
    public void passwordOfTheSettingsIsSet() {
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The password given to Host.setPassword, 4711, is what action 0 must apply, and it is
        // read back as the shadow's last set password.
        Host.setPassword("4711");
        ok(pending(saved(FireSetPasswordActivity.class, R.id.spinnerAction, 0)));
        assertEquals("4711", shadowOf(dpm()).getLastSetPassword());
    }

    @Test
    public void logcatIsWrittenIntoGrantedStorage() throws Exception {
        // A storage tree grant under defroot points at the stub provider's tree. The action list
        // loads in the background, so until waits for more than three entries before logcat is
        // looked up by name. The completion names the written file in %stdumpfile, and its text
        // must contain -d followed by the typed -v brief.
        new RootAccessHelper(Host.app()).saveAccess(Host.app(), "defroot", new Intent().setData(StubExternalStorageProvider.treeUri()));
        grant(Manifest.permission.DUMP, Manifest.permission.READ_LOGS);
        FireShowLogActivity screen = open(FireShowLogActivity.class);
        Spinner actions = screen.findViewById(R.id.spinnerAction);
        until(() -> actions.getCount() > 3);
        int logcat = ((ArrayAdapter<String>) actions.getAdapter()).getPosition("logcat");
        Host.Result result = ok(pending(saved(screen, R.id.spinnerAction, logcat, R.id.editTextParams, "-v brief")));
        File file = StubExternalStorageProvider.fileOf(Uri.parse(result.variable("%stdumpfile")));
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("args: -d -v brief"));
    }

    @Test
    public void logActionIsRefusedBeforeTheListHasLoaded() {
        // An executor that drops every task keeps the action list from loading, so the screen must
        // refuse to save.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        refused(open(FireShowLogActivity.class));
    }

    @Test
    public void wakeScreenOpensTheUnlockScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        // The wake action answers 3 at fire time and starts UnlockActivity, so it is checked
        // without pending.
        assertEquals(3, Host.fire(closedAtOnce(FireWakeScreenActivity.class)).code);
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(UnlockActivity.class.getName(), started.getComponent().getClassName());
    }
}
