/*
 * Drives FireReceiver, QueryReceiver and AdminReceiver the way a host does. Every test starts from
 * prepareDevice, and most accept the agreement first. Bundles come from the app's own builders, so
 * the tests check how the receivers answer, not how bundles are built. Answers are read from
 * ordered broadcast results, started activities, notifications, completion broadcasts and the
 * stubbed device policy manager.
 */
package com.zenrotro.securetask.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;
import com.zenrotro.securetask.ui.MainActivity;
import com.zenrotro.securetask.ui.UnlockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import app.fire.args.FingerprintVerifier;
import app.fire.args.LoginMonitorVerifier;
import app.fire.args.ScreenLockInfoRequest;
import app.fire.args.SetTimeRequest;
import app.fire.args.WakeScreenRequest;
import stubs.StubDevicePolicyManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The receivers' rules of the host protocol, with bundles made by the app's own builders. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Extra key that tests overwrite so that a bundle appears to come from another install.
     */
    private static final String SALT = "com.zenrotro.securetask.extra.SALT";
    private Context app;

    @Before
    public void setUp() {
        Host.prepareDevice();
        app = Host.app();
    }

    /** The host lists the plug-in's actions and conditions by their screens' labels: each names its own. */
    @Test
    public void eachEditScreenHasItsOwnLabel() {
        PackageManager pm = app.getPackageManager();
        Set<String> labels = new HashSet<>();
        int screens = 0;
        for (String action : new String[] {"com.twofortyfouram.locale.intent.action.EDIT_SETTING", "com.twofortyfouram.locale.intent.action.EDIT_CONDITION"}) {
            // Counts every activity in the package that answers either edit action.
            for (ResolveInfo screen : pm.queryIntentActivities(new Intent(action).setPackage(Host.PKG), 0)) {
                labels.add(screen.loadLabel(pm).toString());
                screens++;
            }
        }
        assertEquals(38, screens);
        // A repeated label would make the set smaller than the count of 38.
        assertEquals(screens, labels.size());
        assertTrue(labels.contains(app.getString(R.string.type_wifi)));
    }

    /** The pass-through data AdminReceiver sends after the given count of failed unlocks. */
    private static Bundle failedLogins(int count) {
        Bundle data = new Bundle();
        data.putInt("com.zenrotro.securetask.extra.LOGIN", count);
        return data;
    }

    /** Sends an ordered broadcast; returns {result code, result extras}. */
    private Object[] ordered(Intent intent) {
        final Object[] answer = new Object[2];
        // setPackage keeps the broadcast inside the app. Unlike Host.ordered, this returns the raw
        // extras, so a test can see that none came back.
        app.sendOrderedBroadcast(intent.setPackage(Host.PKG), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                answer[0] = getResultCode();
                answer[1] = getResultExtras(false);
            }
        }, null, 0, null, null);
        Host.idle();
        return answer;
    }

    /** The activity the plug-in started last. */
    private static Intent lastStarted() {
        Intent last = null;
        // Drains Robolectric's queue of started activities, so a later call sees only activities
        // started after this one.
        for (Intent next; (next = shadowOf(Host.app()).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    private static Intent fireIntent(Bundle bundle, int capabilities) {
        return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClassName(Host.PKG, FireReceiver.class.getName())
                .putExtra(Host.EXTRA_BUNDLE, bundle)
                .putExtra(Host.CAPABILITIES, capabilities);
    }

    @Test
    public void nothingRunsUntilTheEulaIsAccepted() {
        Bundle info = ScreenLockInfoRequest.buildScreenLockInfoBundle(app, 0, null);
        Bundle login = LoginMonitorVerifier.buildLoginMonitor(app, 1);

        // Before acceptance, a fire answers 0 and a query answers 17, and notification 2 carries
        // the not-accepted text. After acceptEula the same bundles answer -1 and 16.
        assertEquals(0, Host.fire(info).code);
        assertEquals(17, Host.query(login, failedLogins(3)).code);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.eula_not_accepted),
                shadowOf(nm).getNotification(2).extras.getString("android.text"));

        Host.acceptEula();
        assertEquals(-1, Host.fire(info).code);
        assertEquals(16, Host.query(login, failedLogins(3)).code);
    }

    @Test
    public void foreignOrIncompleteBundlesAreRejected() {
        Host.acceptEula();
        Bundle foreign = ScreenLockInfoRequest.buildScreenLockInfoBundle(app, 0, null);
        // A changed salt or a missing operation key makes the fire answer 0, the same as for a
        // bundle of the wrong kind.
        foreign.putString(SALT, "another install");
        assertEquals(0, Host.fire(foreign).code);
        Bundle noOperation = ScreenLockInfoRequest.buildScreenLockInfoBundle(app, 0, null);
        noOperation.remove("com.zenrotro.securetask.extra.OPERATION");
        assertEquals(0, Host.fire(noOperation).code);
        // A condition bundle is no setting, and the other way round.
        assertEquals(0, Host.fire(LoginMonitorVerifier.buildLoginMonitor(app, 1)).code);
        assertEquals(17, Host.query(ScreenLockInfoRequest.buildScreenLockInfoBundle(app, 0, null), failedLogins(3)).code);

        Bundle login = LoginMonitorVerifier.buildLoginMonitor(app, 1);
        // A login query answers 17 both without pass-through data and with a foreign salt.
        assertEquals(17, Host.query(login, null).code);
        login.putString(SALT, "another install");
        assertEquals(17, Host.query(login, failedLogins(3)).code);
    }

    @Test
    public void orderedFireAnswersWithCodeAndVariables() {
        Host.acceptEula();
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked and secure keyguard must come back as "true" in both returned variables.
        shadowOf(km).setKeyguardLocked(true);
        shadowOf(km).setIsKeyguardSecure(true);
        Bundle info = ScreenLockInfoRequest.buildScreenLockInfoBundle(app, 0, null);

        Host.Result result = Host.fire(info);
        assertEquals(-1, result.code);
        assertEquals("true", result.variable("%stscreenlocked"));
        assertEquals("true", result.variable("%stkeyguardsecure"));

        // A host that takes no variables back gets the code alone.
        Object[] plain = ordered(fireIntent(info, 0));
        assertEquals(-1, plain[0]);
        // With capability mask 0 the receiver sets no result extras, so the raw answer holds null.
        assertNull(plain[1]);
    }

    @Test
    public void setTimeWithAnUnresolvedVariableIsAnError() {
        Host.acceptEula();
        // The time is left as the literal "%time", as if the host had not replaced the variable,
        // and the fire answers 2.
        assertEquals(2, Host.fire(SetTimeRequest.buildSetTimeBundle(app, "%time", null)).code);
    }

    @Test
    public void pendingFireIsFinishedThroughTheCompletionIntent() {
        Host.acceptEula();
        Bundle wake = WakeScreenRequest.buildWakeScreenBundle(app);
        // With overlays denied the wake fire answers 2. Once they are allowed it answers 3 and
        // starts UnlockActivity, and the -1 arrives only as a completion after that activity runs.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(2, Host.fire(wake).code);

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(3, Host.fire(wake).code);
        Intent started = lastStarted();
        assertEquals(UnlockActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(UnlockActivity.class, started).setup();
        assertEquals(-1, Host.completions().get(0).code);
    }

    @Test
    public void pendingFireHandsOnTheHostsTimeoutHint() {
        Host.acceptEula();
        ShadowSettings.setCanDrawOverlays(true);
        Bundle fingerprint = FingerprintVerifier.buildFingerprint(app, "Title", "Touch the sensor", null, false);
        Bundle hints = new Bundle();
        // With a 5000 ms timeout hint, the started activity gets 5000 under TIME; without hints it
        // gets -1. The default given to getIntExtra is 0, so that -1 must come from the extra
        // itself.
        hints.putInt("net.dinglisch.android.tasker.extras.HINT_TIMEOUT", 5000);

        assertEquals(3, ordered(fireIntent(fingerprint, Host.ALL_CAPABILITIES)
                .putExtra("net.dinglisch.android.tasker.extras.HINTS", hints))[0]);
        assertEquals(5000, lastStarted().getIntExtra("com.zenrotro.securetask.extra.TIME", 0));
        ordered(fireIntent(fingerprint, Host.ALL_CAPABILITIES));
        assertEquals(-1, lastStarted().getIntExtra("com.zenrotro.securetask.extra.TIME", 0));
    }

    @Test
    public void provisionedWorkProfileIsSetUp() {
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // The admin is made profile owner, not device owner, before provisioning completes.
        shadowOf(Host.dpm()).setProfileOwner(admin);
        // The shared_calendar preference is set to false, and the cross-profile calendar list is
        // then expected to be empty.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shared_calendar", false).commit();
        PersistableBundle extras = new PersistableBundle();
        extras.putString("com.zenrotro.securetask.AFF_ID", "team");
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(admin).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        Host.idle();

        assertEquals(app.getString(R.string.work_profile_name), StubDevicePolicyManager.getProfileName());
        assertTrue(StubDevicePolicyManager.isProfileEnabled());
        assertEquals(Collections.singleton("team"), Host.dpm().getAffiliationIds(admin));
        assertTrue(Host.dpm().getCrossProfileCalendarPackages(admin).isEmpty());
        // After provisioning, MainActivity must be disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
    }

    @Test
    public void provisioningExtrasWithoutAffiliationIdStillSetUpTheProfile() {
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        shadowOf(Host.dpm()).setProfileOwner(admin);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(admin).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, new PersistableBundle()));
        Host.idle();

        assertTrue(StubDevicePolicyManager.isProfileEnabled());
        assertTrue(Host.dpm().getAffiliationIds(admin).isEmpty());
    }
}
