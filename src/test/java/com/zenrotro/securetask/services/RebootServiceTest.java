/*
 * Starts RebootService the way FireReceiver does, with the host fire intent in the FEEDBACK extra.
 * It then advances the main looper so the countdown runs out. One test taps the foreground
 * notification to abort. The other runs without a device owner so the reboot is refused. Both
 * expect exactly one answer with code 2.
 */
package com.zenrotro.securetask.services;

import static com.zenrotro.securetask.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

/** RebootService started as FireReceiver starts it: a countdown notification, then the reboot or the abort. */
@RunWith(RobolectricTestRunner.class)
public class RebootServiceTest {

    @Before
    public void setUp() {
        Host.acceptEula();
    }

    /**
     * create() followed by startCommand(0, 1) delivers the start intent with no flags and start id
     * 1. The returned controller gives access to the service.
     */
    private static ServiceController<RebootService> start() {
        Intent start = new Intent(app(), RebootService.class)
                .putExtra("com.zenrotro.securetask.extra.FEEDBACK", HelperServiceTest.host());
        return Robolectric.buildService(RebootService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void tapOnCountdownAbortsTheReboot() throws Exception {
        // prepareDevice() is called only in this test, so the other test runs with no device
        // owner.
        Host.prepareDevice();
        RebootService service = start().get();
        Notification countdown = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.tap_to_abort), shadowOf(countdown).getContentText());
        // Sends the notification's content intent, just as a tap on the countdown would.
        countdown.contentIntent.send();
        // Six seconds of main-looper time lets the pending countdown callbacks run before the
        // answers are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        List<Host.Result> results = Host.completions();
        assertEquals(1, results.size());
        assertEquals(2, results.get(0).code);
        // After an abort the service must stop itself as well as answer.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rebootNeedsDeviceOwner() {
        // Without prepareDevice() the countdown runs to its end, and the answer carries the
        // no_device_owner message.
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        List<Host.Result> results = Host.completions();
        assertEquals(1, results.size());
        assertEquals(2, results.get(0).code);
        assertEquals(app().getString(R.string.no_device_owner), results.get(0).variable("%errmsg"));
    }
}
