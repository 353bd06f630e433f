/*
 * Builds ConfirmActivity, FingerprintDialogActivity and UnlockActivity through Robolectric with a
 * fire intent whose completion extra names a COMPLETE intent, then reads back the result codes the
 * screens broadcast with that action. A test picks the biometric prompt's answer with
 * StubBiometricPrompt.setAnswer before the screen is set up, because the stub answers inside
 * authenticate during setup. Timeouts are reached by advancing the main looper with idleFor rather
 * than by waiting. completions() gathers every matching broadcast in order, so a test can prove a
 * screen reported exactly once and not again on a timeout or teardown.
 */
package com.zenrotro.securetask.ui.main;

import static com.zenrotro.securetask.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.ui.ConfirmActivity;
import com.zenrotro.securetask.ui.FingerprintDialogActivity;
import com.zenrotro.securetask.ui.UnlockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StubBiometricPrompt;

/** The screens that finish a pending fire: each reports to the host through its completion intent. */
@RunWith(RobolectricTestRunner.class)
public class ReportingScreensTest {

    private static final String COMPLETE = "test.action.COMPLETE";

    @Before
    public void setUp() {
        Host.acceptEula();
    }

    /** The host's fire intent as FireReceiver hands it on. */
    private static Intent fire() {
        // The COMPLETE intent travels as an intent: URI string, so every report back can be picked
        // out by its action in completions().
        return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra(Host.COMPLETION_INTENT, new Intent(COMPLETE).toUri(Intent.URI_INTENT_SCHEME));
    }

    /** The first result code the host got; 0 when none came. */
    private static int completion() {
        List<Integer> codes = completions();
        // 0 means no report came; it cannot clash with RESULT_OK (-1) or the code 2 the failure
        // tests expect.
        return codes.isEmpty() ? 0 : codes.get(0);
    }

    /** Every result code the host got, in order. */
    private static List<Integer> completions() {
        // Host.idle() runs before the broadcast log is read.
        Host.idle();
        List<Integer> codes = new ArrayList<>();
        // getBroadcastIntents holds every broadcast sent since the test began, so a second call
        // sees the earlier reports again; tests compare whole lists for that reason.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (COMPLETE.equals(sent.getAction())) {
                // A report without a RESULT_CODE extra still counts, as 0.
                codes.add(sent.getIntExtra(Host.RESULT_CODE, 0));
            }
        }
        return codes;
    }

    private static ActivityController<ConfirmActivity> confirmation(int answer) {
        // Must come before setup(), since the stub answers the prompt as soon as the screen calls
        // authenticate.
        StubBiometricPrompt.setAnswer(answer);
        return Robolectric.buildActivity(ConfirmActivity.class, new Intent(app(), ConfirmActivity.class)
                .putExtra("com.zenrotro.securetask.extra.FEEDBACK", fire())
                .putExtra("com.zenrotro.securetask.extra.TITLE", "Confirm")).setup();
    }

    private static Activity confirm(int answer) {
        return confirmation(answer).get();
    }

    @Test
    public void confirmReportsSuccess() throws Exception {
        Activity screen = confirm(StubBiometricPrompt.ANSWER_SUCCESS);
        // RESULT_OK is -1, the code a successful answer reports.
        assertEquals(Activity.RESULT_OK, completion());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void confirmReportsFailure() throws Exception {
        confirm(StubBiometricPrompt.ANSWER_FAILURE);
        assertEquals(2, completion());
    }

    /** Recreated while the prompt is up (the device turned), the screen still reports the answer. */
    @Test
    public void confirmReportsAfterRecreation() throws Exception {
        // ANSWER_NONE leaves the first prompt unanswered, so recreate() tears the screen down and
        // rebuilds it as on rotation, and the success below arrives only afterwards.
        ActivityController<ConfirmActivity> screen = confirmation(StubBiometricPrompt.ANSWER_NONE).recreate();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(Activity.RESULT_OK, completion());
        assertTrue(screen.get().isFinishing());
    }

    private static Intent fingerprint(int timeout) {
        return new Intent(app(), FingerprintDialogActivity.class)
                .putExtra("com.zenrotro.securetask.extra.HOST", fire())
                .putExtra("com.zenrotro.securetask.extra.TIME", timeout);
    }

    @Test
    public void fingerprintReportsSuccess() throws Exception {
        // The default stub answer is success, so the report is there once setup() returns.
        Robolectric.buildActivity(FingerprintDialogActivity.class, fingerprint(-1)).setup();
        assertEquals(Activity.RESULT_OK, completion());
    }

    @Test
    public void fingerprintAnsweredBeforeTheTimeoutReportsOnce() throws Exception {
        Robolectric.buildActivity(FingerprintDialogActivity.class, fingerprint(5000)).setup();
        assertEquals(Activity.RESULT_OK, completion());
        // Advancing the full 5000 ms of the TIME extra lets any timeout run; the list must still
        // hold the single earlier RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(List.of(Activity.RESULT_OK), completions());
    }

    @Test
    public void fingerprintReportsCancel() throws Exception {
        StubBiometricPrompt.setAnswer(StubBiometricPrompt.ANSWER_ERROR);
        Robolectric.buildActivity(FingerprintDialogActivity.class, fingerprint(-1)).setup();
        assertEquals(2, completion());
    }

    @Test
    public void unansweredFingerprintTimesOut() throws Exception {
        StubBiometricPrompt.setAnswer(StubBiometricPrompt.ANSWER_NONE);
        Activity screen = Robolectric.buildActivity(FingerprintDialogActivity.class, fingerprint(5000)).setup().get();
        // 4000 ms of the 5000 ms timeout have passed, so no report yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(0, completion());
        // 4000 + 1000 = 5000 ms reaches the timeout, which reports 2 and finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, completion());
        assertTrue(screen.isFinishing());
    }

    private static Intent unlock() {
        return new Intent(app(), UnlockActivity.class).putExtra("com.zenrotro.securetask.extra.FEEDBACK", fire());
    }

    @Test
    public void unlockReportsScreenOn() throws Exception {
        ActivityController<UnlockActivity> screen = Robolectric.buildActivity(UnlockActivity.class, unlock()).setup();
        assertEquals(Activity.RESULT_OK, completion());
        assertTrue(screen.get().isFinishing());
        // Tearing down a screen that already reported must not send a second report.
        screen.pause().stop().destroy();
        assertEquals(List.of(Activity.RESULT_OK), completions());
    }

    @Test
    public void unlockGivesUpWhenTheScreenStaysOff() throws Exception {
        DisplayManager displays = (DisplayManager) app().getSystemService(Context.DISPLAY_SERVICE);
        // With the default display off, the screen waits for it to turn on.
        shadowOf(displays.getDisplay(Display.DEFAULT_DISPLAY)).setState(Display.STATE_OFF);
        ActivityController<UnlockActivity> screen = Robolectric.buildActivity(UnlockActivity.class, unlock()).setup();
        // Within 2500 ms the screen gives up and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Read after destroy, so a report sent while tearing down is counted too.
        assertEquals(2, completion());
    }
}
