// Shared steps of the edit2 tests: a ready device, a screen filled in and saved, the answers.
package com.zenrotro.securetask.ui.edit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

final class E2 {
    static final String X = "com.zenrotro.securetask.extra.";

    private E2() {
    }

    static DevicePolicyManager dpm() {
        return (DevicePolicyManager) Host.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    static void grant(String... permissions) {
        shadowOf(Host.app()).grantPermissions(permissions);
    }

    static <A extends Activity> A open(Class<A> screen) {
        return Host.edit(screen, null).get();
    }

    /** Sets views as id, value pairs and saves; null when the screen refused. */
    static Intent save(Activity screen, Object... views) {
        for (int i = 0; i < views.length; i += 2) {
            Host.setView(screen, (Integer) views[i], String.valueOf(views[i + 1]));
        }
        return Host.save(screen);
    }

    /** Saves the screen and returns its bundle. */
    static Bundle saved(Activity screen, Object... views) {
        Intent result = save(screen, views);
        assertNotNull("not saved", result);
        return result.getBundleExtra(Host.EXTRA_BUNDLE);
    }

    static Bundle saved(Class<? extends Activity> screen, Object... views) {
        return saved(open(screen), views);
    }

    static Host.Result ok(Host.Result result) {
        assertEquals(result.toString(), -1, result.code);
        return result;
    }

    /** Fires a bundle whose action the plug-in finishes later; returns the one completion. */
    static Host.Result pending(Bundle bundle) {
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
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The screen refused its input: no result, and its message shown. */
    static void refused(Activity screen, Object... views) {
        assertNull(save(screen, views));
        assertEquals(screen.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
    }
}
