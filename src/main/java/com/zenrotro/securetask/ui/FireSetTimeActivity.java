/*
 * Configures an action that sets the clock time, the time zone, or both, each held as text in its
 * own field. The time can be typed, taken from a time picker, which writes epoch seconds, or
 * inserted as a variable; the zone can be typed, picked from a time-zone dialog or inserted as a
 * variable. Empty fields are shown as "no change" in the blurb and are left out of the local
 * variable list. save() requires at least one non-empty field.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.SetTimeRequest;
import app.fire.model.TimeZoneDialog;
import app.fire.model.TimeZoneListener;
import time.SummaryReceiver;
import time.TimeDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FireSetTimeActivity extends AbstractPluginActivity
        implements View.OnClickListener, SummaryReceiver, TimeZoneListener {

    private EditText timeEdit, timeZoneEdit;

    public FireSetTimeActivity() {
        super(SetTimeRequest.class);
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    public void onTimeZoneSelected(String timeZone) {
        // Called with the zone chosen in TimeZoneDialog; the text replaces whatever the field
        // held.
        timeZoneEdit.setText(timeZone);
    }

    @Override
    public void onTimeSet(boolean correctSelection, long timeInMills) {
        // Milliseconds are converted to whole seconds by integer division, and the US locale keeps
        // ASCII digits: 1700000000123 becomes "1700000000".
        timeEdit.setText(String.format(Locale.US, "%d", timeInMills / 1000));
    }

    @Override
    public void onClick(View v) {
        // The calendar and time-zone buttons open pickers. The variable buttons registered here
        // fall through to the variable dialog.
        if (v.getId() == R.id.buttonTime) {
            TimeDialogFragment dialog = TimeDialogFragment.newInstance(true);
            dialog.show(getFragmentManager(), TimeDialogFragment.TAG);
        } else if (v.getId() == R.id.buttonTimeZone) {
            new TimeZoneDialog().show(getFragmentManager(), TimeZoneDialog.TAG);
        } else {
            showVariableDialog(v.getId());
        }
    }

    @Override
    protected String getBlurb() {
        // Each empty field is replaced by the "no change" text, so a time-zone-only action reads
        // as no change for the time.
        final String value = getString(R.string.no_change);
        return getString(R.string.blurb_time,
                (timeEdit.getText().toString().isEmpty() ? value : timeEdit.getText().toString()),
                (timeZoneEdit.getText().toString().isEmpty() ? value : timeZoneEdit.getText().toString()));
    }

    @Override
    protected List<String> getLocalVariableNames() {
        ArrayList<String> savedLocalVariables = new ArrayList<>();
        // Only filled fields are listed, under the same keys that initPlugin reads back from the
        // intent bundle.
        if (!timeEdit.getText().toString().isEmpty()) {
            savedLocalVariables.add("com.zenrotro.securetask.extra.TIME");
        }
        if (!timeZoneEdit.getText().toString().isEmpty()) {
            savedLocalVariables.add("com.zenrotro.securetask.extra.TIME_ZONE");
        }
        return savedLocalVariables;
    }

    @Override
    protected void initPlugin(Bundle savedInstanceState, Bundle intentBundle) {
        setContentView(R.layout.fire_set_time);
        timeEdit = findViewById(R.id.editTextTime);
        timeZoneEdit = findViewById(R.id.editTextTimeZone);
        ImageButton timeVar = findViewById(R.id.buttonTimeVariable);
        registerVariableButton(timeVar, timeEdit);
        timeVar.setOnClickListener(this);
        ImageButton timeZoneVar = findViewById(R.id.buttonTimeZoneVariable);
        registerVariableButton(timeZoneVar, timeZoneEdit);
        timeZoneVar.setOnClickListener(this);
        ImageButton buttonTimeCal = findViewById(R.id.buttonTime);
        buttonTimeCal.setOnClickListener(this);
        ImageButton buttonTimeZone = findViewById(R.id.buttonTimeZone);
        buttonTimeZone.setOnClickListener(this);
        // Copies saved fields only on a fresh start with a valid bundle; after recreation the
        // current field contents are kept.
        if (savedInstanceState == null && isBundleValid(intentBundle)) {
            timeEdit.setText(intentBundle.getString("com.zenrotro.securetask.extra.TIME"));
            timeZoneEdit.setText(intentBundle.getString("com.zenrotro.securetask.extra.TIME_ZONE"));
        }
    }

    @Override
    public boolean save() {
        // Rejects only when both fields are empty; either one alone is enough, and its format is
        // not checked here.
        if (!timeZoneEdit.getText().toString().isEmpty() || !timeEdit.getText().toString().isEmpty()) {
            return true;
        } else {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    protected Bundle getBundle() {
        // Both strings go in as typed, so an empty field reaches the bundle as an empty string.
        return SetTimeRequest.buildSetTimeBundle(this,
                timeEdit.getText().toString(), timeZoneEdit.getText().toString());
    }
}
