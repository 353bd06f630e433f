/*
 * Configures an action that either sets a password (value 0) or clears it (value 1), plus a "once"
 * switch that only applies to setting. The clear option is offered only before Android N or when
 * this app is the device owner. A dismissible info dialog is shown on a fresh start on Android N
 * and later when the app is not device owner. The selected value controls the switch's visibility,
 * the blurb and the bundle, where clearing always sends once as false.
 */
package com.zenrotro.securetask.ui;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrotro.securetask.R;

import app.fire.args.SetPasswordRequest;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

import java.util.ArrayList;

public class FireSetPasswordActivity extends AbstractPluginActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Every method reads this spinner's selected item as an IntegerNamedValue, so initPlugin must
     * set its adapter first.
     */
    private Spinner actionSpinner;
    private Switch onceSwitch;
    /**
     * Kept so a dialog still showing can be dismissed before replacement and when the activity is
     * destroyed.
     */
    private AlertDialog warningDialog;

    public FireSetPasswordActivity() {
        super(SetPasswordRequest.class);
    }

    @Override
    protected int getExtraInt() {
        return 15000;
    }

    private void showWarningDialog() {
        // Returns at once below Android N, so older devices never see this dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The "dont_show_again_set_password" preference, set from the checkbox when OK is pressed,
        // suppresses the dialog on later fresh starts.
        if (!prefs.getBoolean("dont_show_again_set_password", false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final LayoutInflater inflater = LayoutInflater.from(this);
            final View dontShowAgainView = inflater.inflate(R.layout.dont_show_again, null);
            final CheckBox checkBox = dontShowAgainView.findViewById(R.id.checkBox);
            TextView message = dontShowAgainView.findViewById(R.id.message);
            message.setText(R.string.set_password_nougat);
            builder.setTitle(R.string.info).setView(dontShowAgainView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (checkBox.isChecked()) {
                                PreferenceManager.getDefaultSharedPreferences(FireSetPasswordActivity.this)
                                        .edit().putBoolean("dont_show_again_set_password", true).apply();
                            }
                        }
                    });
            // Closes any earlier dialog before the reference is overwritten, so none stays open
            // unreachable.
            if (warningDialog != null && warningDialog.isShowing()) {
                warningDialog.dismiss();
            }
            warningDialog = builder.create();
            warningDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The once switch is hidden for clearing because getBundle ignores it in that mode.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 1) {
            onceSwitch.setVisibility(View.GONE);
        } else {
            onceSwitch.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected String getBlurb() {
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 1) {
            return getString(R.string.clear_password);
        } else {
            return getString(R.string.set_password);
        }
    }

    @Override
    protected Bundle getBundle() {
        // A hidden switch keeps its checked state, so clear mode forces once to false: switch on,
        // then Clear selected, gives once = false in the bundle.
        boolean once = onceSwitch.isChecked();
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 1) {
            once = false;
        }
        return SetPasswordRequest.buildSetPasswordBundle(this,
                ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue(),
                once);
    }

    @Override
    protected void initPlugin(Bundle savedInstanceState, Bundle intentBundle) {
        setContentView(R.layout.fire_set_password);
        actionSpinner = findViewById(R.id.spinnerAction);
        onceSwitch = findViewById(R.id.switchOnce);
        ArrayList<IntegerNamedValue> values = new ArrayList<>();
        values.add(new IntegerNamedValue(getString(R.string.set_password), 0));
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        final boolean isAppDeviceOwner = devicePolicyManager.isDeviceOwnerApp(getPackageName());
        // Clear (1) is offered on any device below Android N, and on N or later only when
        // isDeviceOwnerApp is true for this package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || isAppDeviceOwner) {
            values.add(new IntegerNamedValue(getString(R.string.clear_password), 1));
        }
        ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(adapter);
        actionSpinner.setOnItemSelectedListener(this);
        if (savedInstanceState == null) {
            // Device owners skip the info dialog, and showWarningDialog itself also skips devices
            // below N.
            if (!isAppDeviceOwner) {
                showWarningDialog();
            }
            if (isBundleValid(intentBundle)) {
                actionSpinner.setSelection(NamedValue.indexOfValue(adapter, intentBundle.getInt("com.zenrotro.securetask.extra.TYPE")));
                // The once switch is restored even when clear is selected; getBundle then
                // overrides it to false.
                onceSwitch.setChecked(intentBundle.getBoolean("com.zenrotro.securetask.extra.ONCE"));
            }
        }
    }

    @Override
    public boolean save() {
        return true;
    }
}
