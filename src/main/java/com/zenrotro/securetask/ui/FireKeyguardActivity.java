/*
 * Edits a single on/off choice for the keyguard. initPlugin restores the switch from the sanitized
 * bundle, and getBlurb and getBundle both read that switch, so they depend on initPlugin having
 * run first.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.Switch;

import com.zenrotro.securetask.R;

import app.fire.args.SetKeyguardVerifier;

public class FireKeyguardActivity extends AbstractPluginActivity {

    private Switch keyguardSwitch;

    public FireKeyguardActivity() {
        super(SetKeyguardVerifier.class);
    }

    @Override
    public boolean save() {
        return true;
    }

    @Override
    protected String getBlurb() {
        if(keyguardSwitch.isChecked())
            return getString(R.string.blurb_keyguard_enable);
        else
            return getString(R.string.blurb_keyguard_disable);
    }

    @Override
    protected Bundle getBundle() {
        // The switch state is passed straight to SetKeyguardVerifier as the stored flag.
        return SetKeyguardVerifier.buildSetKeyguard(this, keyguardSwitch.isChecked());
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    protected void initPlugin(Bundle originalValues, Bundle sanitizedValues) {
        setContentView(R.layout.fire_set_keyguard);

        // get ui elements
        keyguardSwitch = findViewById(R.id.switchKeyguard);

        // Restores only on a fresh start with a valid saved bundle; otherwise the switch keeps its
        // layout default.
        if (originalValues == null && isBundleValid(sanitizedValues)) {
            keyguardSwitch.setChecked(sanitizedValues.getBoolean("com.zenrotro.securetask.extra.KEYGUARD"));
        }
    }
}
