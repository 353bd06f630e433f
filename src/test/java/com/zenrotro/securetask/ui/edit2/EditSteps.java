// Shared steps of the edit2 tests: a ready device, a screen filled in and saved, the answers.
package com.zenrotro.securetask.ui.edit2;

import static com.zenrotro.securetask.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.zenrotro.securetask.Host;


import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

final class EditSteps {
    /**
     * Prefix of the plug-in's own extra keys, as used by the edit2 tests.
     */
    static final String EXTRA_PREFIX = "com.zenrotro.securetask.extra.";

    private EditSteps() {
    }

    /** Saves the screen and returns its bundle. */
    static Bundle saved(Activity screen, Object... views) {
        // A null save fails with not saved. Otherwise only the bundle is returned, and the blurb
        // and other extras of the result are dropped.
        Intent result = save(screen, views);
        assertNotNull("not saved", result);
        return result.getBundleExtra(Host.EXTRA_BUNDLE);
    }

    /**
     * Opens the screen fresh and saves it with the given pairs of view id and value.
     */
    static Bundle saved(Class<? extends Activity> screen, Object... views) {
        return saved(open(screen), views);
    }

    /** Fires a bundle whose action the plug-in finishes later; returns the one completion. */
    static Host.Result pending(Bundle bundle) {
        // The fire must answer 3 at once. Then runServices runs the started services, and the main
        // looper is advanced six seconds, one more than the reboot's wait. Exactly one completion
        // must result, and a failure message lists what was collected.
        assertEquals(3, Host.fire(bundle).code);
        Host.runServices();
        // a reboot waits five seconds for the user to abort it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        List<Host.Result> later = Host.completions();
        assertEquals("one completion: " + later, 1, later.size());
        return later.get(0);
    }

    /** Lets background work (loaders, list filters) post to the main thread until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, sleeping 10 ms and idling the main looper each round, so about
        // ten seconds at most. The final assert fails with timed out if the condition still does
        // not hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

}
