/*
 * Edits a factory reset action with one option: whether to wipe the SD card as well. On a fresh
 * start, initPlugin shows a warning dialog that can only be left through its buttons, with Cancel
 * closing the editor without saving. The switch drives both the blurb choice and the flag passed
 * to FactoryResetVerifier.
 */
package com.zenrotro.securetask.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Switch;

import com.zenrotro.securetask.R;

import app.fire.args.FactoryResetVerifier;

public class FireFactoryResetActivity extends AbstractPluginActivity {
    /**
     * Kept as a field so that onDestroy can dismiss it.
     */
    private AlertDialog resetDialog;
    private Switch wipeSdSwitch;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing keeps its window from outliving the activity.
        if (resetDialog != null && resetDialog.isShowing())
            resetDialog.dismiss();
    }

    @Override
    public boolean save() {
        // The switch alone forms the setting, so any state is accepted.
        return true;
    }

    @Override
    protected String getBlurb() {
        if (wipeSdSwitch.isChecked())
            return getString(R.string.blurb_factory_reset_sd);
        return getString(R.string.blurb_factory_reset);
    }

    @Override
    protected Bundle getBundle() {
        return FactoryResetVerifier.buildFactoryReset(this, wipeSdSwitch.isChecked());
    }

    @Override
    protected void initPlugin(Bundle inState, Bundle intentBundle) {
        setContentView(R.layout.fire_factory_reset);

        wipeSdSwitch = findViewById(R.id.wipeSd);

        // The warning is built only on a fresh start, so a recreation does not show it again.
        if (inState == null) {
            // Non-cancelable, so back or an outside touch cannot close it. Cancel calls
            // finishWithoutSaving, and OK has no listener, so it only closes the dialog and leaves
            // the editor open.
            resetDialog = new AlertDialog.Builder(this, R.style.MyCustomDialog)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.factory_reset_warning)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishWithoutSaving();
                                }
                            })
                    .setPositiveButton(android.R.string.ok, null)
                    .create();

            resetDialog.show();

            // The stored wipe flag is applied after the dialog is shown, and only from a valid
            // bundle.
            if (isBundleValid(intentBundle))
                wipeSdSwitch.setChecked(intentBundle.getBoolean("com.bald.securetask.extra.WIPE_SD"));
        }
    }

    public FireFactoryResetActivity() {
        super(FactoryResetVerifier.class);
    }
}
