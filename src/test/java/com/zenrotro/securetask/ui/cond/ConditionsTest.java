/*
 * Drives each condition screen end to end under Robolectric. A screen is opened through Host, one
 * view is set and the saved bundle is kept. The test then raises the system event and reads the
 * REQUEST_QUERY broadcast the app sent, and Host queries the saved bundle with that request's
 * pass-through. The helpers share only Host's app context and its recorded broadcasts, so an event
 * must be raised before requested is called, and each query pairs the same saved bundle with the
 * latest request. Queries answer 16 when the event fits the saved setting and 17 when it does not.
 */
package com.zenrotro.securetask.ui.cond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.service.voice.VoiceInteractionSession;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;
import com.zenrotro.securetask.receivers.AdminReceiver;
import com.zenrotro.securetask.services.GlobalUpdateService;
import com.zenrotro.securetask.services.SettingsJobService;
import com.zenrotro.securetask.services.voice.VoiceService;
import com.zenrotro.securetask.ui.QueryAssistEvent;
import com.zenrotro.securetask.ui.QueryFailedLoginActivity;
import com.zenrotro.securetask.ui.QueryMonitorSettingsActivity;
import com.zenrotro.securetask.ui.QuerySecretCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubDevicePolicyManager;

import java.lang.reflect.Field;
import java.util.concurrent.Future;

/** Each condition end to end: edit screen saved as the host does, the system event, the host's query. */
@RunWith(RobolectricTestRunner.class)
public class ConditionsTest {

    /**
     * Every test starts from a prepared device with the EULA accepted, since each helper below
     * opens or queries screens on that state.
     */
    @Before
    public void setUp() {
        Host.prepareDevice();
        Host.acceptEula();
    }

    /** Saves the condition screen with one view set, returns the saved bundle. */
    private static Bundle saved(Class<? extends Activity> screen, int view, String value) {
        // The screen is opened fresh and one view is set from its string value, then saved as the
        // host saves it. Only the bundle under Host.EXTRA_BUNDLE is kept, because that is what
        // each later query is given.
        Activity activity = Host.edit(screen, null).get();
        Host.setView(activity, view, value);
        return Host.save(activity).getBundleExtra(Host.EXTRA_BUNDLE);
    }

    /** The pass-through of the last REQUEST_QUERY, checked to name the given screen. */
    private static Bundle requested(Class<? extends Activity> screen) {
        // Scans every broadcast recorded so far and keeps the last REQUEST_QUERY, so requests left
        // over from an earlier event in the same test are passed over. If none was sent, last
        // stays null and the next line throws instead of failing an assertion.
        Intent last = null;
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (Host.REQUEST_QUERY.equals(sent.getAction())) {
                last = sent;
            }
        }
        // The request names the condition screen by class in its ACTIVITY extra; the pass-through
        // bundle itself is taken from Host.lastRequestQuery.
        assertEquals(screen.getName(), last.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        return Host.lastRequestQuery();
    }

    /** The lock screen counts a failed unlock and the system tells the device admin. */
    private static void failedUnlock(int attempts) {
        // The stub count is set before the broadcast is handled, so it is already in place when
        // the receiver reacts to the failure.
        StubDevicePolicyManager.setCurrentFailedPasswordAttempts(attempts);
        Intent failed = new Intent("android.app.action.ACTION_PASSWORD_FAILED")
                .setClassName(Host.PKG, AdminReceiver.class.getName())
                .putExtra(Intent.EXTRA_USER, Process.myUserHandle());
        // The receiver is called directly with the action, component and user the system would
        // send. Idling afterwards lets anything it posted to the main looper run before the test
        // reads the broadcasts.
        new AdminReceiver().onReceive(Host.app(), failed);
        Host.idle();
    }

    @Test
    public void failedLoginMatchesFromThreshold() {
        // With a threshold of 2, one failed unlock makes the query answer 17 and the second makes
        // it answer 16, so the condition holds once the count reaches the saved number.
        Bundle condition = saved(QueryFailedLoginActivity.class, R.id.editTextFailed, "2");
        failedUnlock(1);
        assertEquals(17, Host.query(condition, requested(QueryFailedLoginActivity.class)).code);
        failedUnlock(2);
        assertEquals(16, Host.query(condition, requested(QueryFailedLoginActivity.class)).code);
    }

    /**
     * Runs one pass of the settings job synchronously. onStartJob is called with null parameters,
     * and the private pendingTask field is read by reflection so the test can block on its Future
     * until the pass has finished.
     */
    private static void runSettingsJob(SettingsJobService service) throws Exception {
        service.onStartJob(null);
        Field task = SettingsJobService.class.getDeclaredField("pendingTask");
        task.setAccessible(true);
        ((Future<?>) task.get(service)).get();
        // Idling runs what the finished task posted to the main thread, such as the request
        // broadcast, before the pending job is checked.
        Host.idle();
        // A content trigger fires once: the run arms it again.
        assertNotNull(((JobScheduler) Host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0));
    }

    @Test
    public void settingsChangeMatchesNamedTable() throws Exception {
        // Three conditions are saved from the same screen: the table then the key, the same key in
        // the system table, and an empty name.
        Bundle global = saved(QueryMonitorSettingsActivity.class, R.id.editTextSettingName, "global policy_control");
        Bundle system = saved(QueryMonitorSettingsActivity.class, R.id.editTextSettingName, "system policy_control");
        Bundle any = saved(QueryMonitorSettingsActivity.class, R.id.editTextSettingName, "");

        // The job runs once before the global write and once after it. The request read afterwards
        // is the last one sent, so it comes from the run that saw the change.
        GlobalUpdateService service = Robolectric.setupService(GlobalUpdateService.class);
        runSettingsJob(service);
        Settings.Global.putString(Host.app().getContentResolver(), "policy_control", "immersive.full=*");
        runSettingsJob(service);
        Bundle changed = requested(QueryMonitorSettingsActivity.class);

        // Against the change to global policy_control, the global condition matches with the new
        // value in %stvalue. The system condition answers 17, and the empty name matches any table
        // and reports global in %stcategory.
        Host.Result result = Host.query(global, changed);
        assertEquals(16, result.code);
        assertEquals("immersive.full=*", result.variable("%stvalue"));
        assertEquals(17, Host.query(system, changed).code);
        result = Host.query(any, changed);
        assertEquals(16, result.code);
        assertEquals("global", result.variable("%stcategory"));
    }

    @Test
    public void assistEventMatchesItsSource() {
        // The condition is saved with action spinner position 2, the source this test calls
        // lockScreen.
        Bundle lockScreen = saved(QueryAssistEvent.class, R.id.spinnerAction, "2");

        // A launch from the keyguard matches the saved source, and the query reports the
        // assist_event_hotword string in %stassist.
        Robolectric.setupService(VoiceService.class).onLaunchVoiceAssistFromKeyguard();
        Host.idle();
        Host.Result result = Host.query(lockScreen, requested(QueryAssistEvent.class));
        assertEquals(16, result.code);
        assertEquals(Host.app().getString(R.string.assist_event_hotword), result.variable("%stassist"));

        // The user asks for assist: the system shows a session of the voice service.
        Robolectric.setupService(VoiceService.class).showSession(new Bundle(), VoiceInteractionSession.SHOW_WITH_ASSIST);
        Host.idle();
        // The session shown with SHOW_WITH_ASSIST is another source, so a query against the newer
        // request answers 17.
        assertEquals(17, Host.query(lockScreen, requested(QueryAssistEvent.class)).code);
    }

    /** The dialer broadcasts *#*#code#*#*; Robolectric delivers no data intent to manifest receivers, so deliver it as the system resolves it. */
    private static void dial(String code) throws Exception {
        // The code travels in the authority of an android_secret_code URI. Every receiver the
        // package manager resolves for that intent is created by name through its no-argument
        // constructor and handed the intent directly.
        Intent dialed = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code));
        for (ResolveInfo receiver : Host.app().getPackageManager().queryBroadcastReceivers(dialed, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(Host.app(), dialed);
        }
        Host.idle();
    }

    @Test
    public void secretCodeMatchesOnlyItsCode() throws Exception {
        // Dialing the saved 4636 matches and returns 4636 in %stcode. Dialing 1234 sends a newer
        // request, and querying the same condition against it answers 17.
        Bundle condition = saved(QuerySecretCodeActivity.class, R.id.editTextSecretCode, "4636");

        dial("4636");
        Host.Result result = Host.query(condition, requested(QuerySecretCodeActivity.class));
        assertEquals(16, result.code);
        assertEquals("4636", result.variable("%stcode"));

        dial("1234");
        assertEquals(17, Host.query(condition, requested(QuerySecretCodeActivity.class)).code);
    }
}
