// Shared steps of the edit1 tests: a ready device, a screen filled in and saved, the saved parts.
package com.zenrotro.securetask.ui.edit1;

import static com.zenrotro.securetask.Host.*;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.zenrotro.securetask.Host;


import java.util.Arrays;
import java.util.List;

final class EditSteps {
    /**
     * Prefix of the plug-in's own extra keys, which the tests match against the replaceable-key
     * list.
     */
    static final String EXTRA_PREFIX = "com.zenrotro.securetask.extra.";

    private EditSteps() {
    }

    /**
     * Prepares the device and accepts the EULA, returning the admin component that prepareDevice
     * gives back for per-admin policy checks.
     */
    static ComponentName ready() {
        ComponentName admin = Host.prepareDevice();
        Host.acceptEula();
        return admin;
    }

    /**
     * views goes to save unchanged; the tests pass it as pairs of view id and value. A null save
     * result fails with the message not saved.
     */
    static Intent saved(Class<? extends Activity> screen, Object... views) {
        Intent result = save(open(screen), views);
        assertNotNull("not saved", result);
        return result;
    }

    static Bundle bundle(Intent saved) {
        return saved.getBundleExtra(Host.EXTRA_BUNDLE);
    }

    static String blurb(Intent saved) {
        return saved.getStringExtra(Host.EXTRA_BLURB);
    }

    /**
     * The replaceable keys are stored as one space-separated string. When the extra is absent an
     * empty list is returned, so a contains check simply fails.
     */
    static List<String> replaceKeys(Intent saved) {
        String keys = bundle(saved).getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS");
        return keys == null ? Arrays.<String>asList() : Arrays.asList(keys.split(" "));
    }

    /**
     * The entries are joined with |, so tests look for one as a substring; an absent extra gives
     * an empty string.
     */
    static String relevant(Intent saved) {
        String[] vars = saved.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES");
        return vars == null ? "" : String.join("|", vars);
    }

    /**
     * Returns 0 when the saved intent requests no timeout.
     */
    static int timeout(Intent saved) {
        return saved.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0);
    }

}
