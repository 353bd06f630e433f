/*
 * Saves a wake-screen action with no options: initPlugin closes the activity at once, save always
 * passes, and the bundle is built from the context alone.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;

import com.zenrotro.securetask.R;

import app.fire.args.WakeScreenRequest;

public class FireWakeScreenActivity extends AbstractPluginActivity {
    public FireWakeScreenActivity() {
        super(WakeScreenRequest.class);
    }

    @Override
    public boolean save() {
        return true;
    }

    @Override
    protected int getExtraInt() {
        // Smaller than the 30000 that the other screens here return.
        return 5000;
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_wake_screen);
    }

    @Override
    protected Bundle getBundle() {
        return WakeScreenRequest.buildWakeScreenBundle(this);
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extra) {
        finish();
    }
}
