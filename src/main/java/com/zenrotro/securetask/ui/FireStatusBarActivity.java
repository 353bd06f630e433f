/*
 * Configures enabling or disabling the status bar with one switch, whose state becomes both the
 * blurb text and the boolean in the StatusBarRequest bundle. On a fresh start initPlugin shows a
 * warning dialog, unless the user earlier confirmed it with its "don't show again" box ticked, and
 * then restores the switch from valid extras. The dialog is kept in a field so it can be dismissed
 * when the activity is destroyed.
 */
package com.zenrotro.securetask.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrotro.securetask.R;

import app.fire.args.StatusBarRequest;

public class FireStatusBarActivity extends AbstractPluginActivity {
    private Switch statusSwitch;
    /**
     * The warning dialog last created, if any; kept so showWarningDialog and onDestroy can close
     * it.
     */
    private AlertDialog dialog;

    public FireStatusBarActivity() {
        super(StatusBarRequest.class);
    }

    @Override
    public boolean save() {
        return true;
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    protected String getBlurb() {
        if (statusSwitch.isChecked()) {
            return getString(R.string.status_bar_enable);
        } else {
            return getString(R.string.status_bar_disable);
        }
    }

    @Override
    protected Bundle getBundle() {
        return StatusBarRequest.buildStatusBarBundle(this, statusSwitch.isChecked());
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extra) {
        setContentView(R.layout.fire_status_bar);
        statusSwitch = findViewById(R.id.switchStatusBar);
        // Only on first creation: after recreation the switch keeps its restored state and the
        // warning is not shown again.
        if (state == null) {
            showWarningDialog();
            if (isBundleValid(extra)) {
                statusSwitch.setChecked(extra.getBoolean("com.zenrotro.securetask.extra.STATUS_BAR"));
            }
        }
    }

    private void showWarningDialog() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to false, so the warning keeps appearing until the user presses OK
        // with the box ticked.
        if (!defaultPrefs.getBoolean("dont_show_again_status_bar", false)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            final View dontShowAgainLayout = inflater.inflate(R.layout.dont_show_again, null);
            final CheckBox dontShowAgainCheckbox =
                    dontShowAgainLayout.findViewById(R.id.checkBox);
            TextView messageView = dontShowAgainLayout.findViewById(R.id.message);
            messageView.setText(R.string.warning_status_bar);
            dialogBuilder.setTitle(R.string.warning)
                    .setView(dontShowAgainLayout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK with the box ticked stores the flag; closing the dialog any
                            // other way leaves the warning active for next time.
                            if (dontShowAgainCheckbox.isChecked()) {
                                PreferenceManager.getDefaultSharedPreferences(
                                        FireStatusBarActivity.this)
                                        .edit()
                                        .putBoolean("dont_show_again_status_bar", true)
                                        .apply();
                            }
                        }
                    });
            // Closes an earlier instance first so two warnings never stack.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog window is not left attached to a destroyed activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
