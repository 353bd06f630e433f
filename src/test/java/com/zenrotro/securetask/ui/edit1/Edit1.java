// Shared steps of the edit1 tests: a ready device, a screen filled in and saved, the saved parts.
package com.zenrotro.securetask.ui.edit1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.R;

import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

final class Edit1 {
    static final String X = "com.zenrotro.securetask.extra.";

    private Edit1() {
    }

    static ComponentName ready() {
        ComponentName admin = Host.prepareDevice();
        Host.acceptEula();
        return admin;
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

    /** Sets views as "viewId", "value" pairs on an open screen and saves it. */
    static Intent save(Activity screen, Object... views) {
        for (int i = 0; i < views.length; i += 2) {
            Host.setView(screen, (Integer) views[i], String.valueOf(views[i + 1]));
        }
        return Host.save(screen);
    }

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

    static List<String> replaceKeys(Intent saved) {
        String keys = bundle(saved).getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS");
        return keys == null ? Arrays.<String>asList() : Arrays.asList(keys.split(" "));
    }

    static String relevant(Intent saved) {
        String[] vars = saved.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES");
        return vars == null ? "" : String.join("|", vars);
    }

    static int timeout(Intent saved) {
        return saved.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0);
    }

    /** The fire answered OK (the message shows the returned variables, %errmsg included). */
    static Host.Result ok(Host.Result result) {
        assertEquals(result.toString(), -1, result.code);
        return result;
    }

    /** The screen refused its input: no result, and its message shown. */
    static void refused(Activity screen, Object... views) {
        assertNull(save(screen, views));
        assertEquals(screen.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
    }
}
