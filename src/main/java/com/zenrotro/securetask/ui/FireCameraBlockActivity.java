/*
 * Edits a camera block action of enable, disable or toggle. initPlugin fills the spinner and, on a
 * fresh start, restores the value stored under the TYPE extra. getBlurb returns the selected name
 * and getBundle passes the selected int to CameraBlockRequest.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.securetask.R;

import app.fire.args.CameraBlockRequest;

import java.util.ArrayList;
import java.util.List;

import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

public class FireCameraBlockActivity extends AbstractPluginActivity {

    private Spinner actionSpinner;

    @Override
    public boolean save() {
        // With a single spinner, every configuration is accepted.
        return true;
    }

    @Override
    protected String getBlurb() {
        return ((IntegerNamedValue)actionSpinner.getSelectedItem()).getName();
    }

    @Override
    protected Bundle getBundle() {
        return CameraBlockRequest.buildCameraBlockBundle(this,
                ((IntegerNamedValue)actionSpinner.getSelectedItem()).getValue());
    }

    @Override
    protected void initPlugin(Bundle inState, Bundle intentBundle) {
        setContentView(R.layout.fire_camera_block);

        actionSpinner = findViewById(R.id.spinnerAction);

        // There is no get-status entry, and getExtraVariableNames is not overridden here.
        List<IntegerNamedValue> data = new ArrayList<>();
        data.add(new IntegerNamedValue(getString(R.string.enable), 0));
        data.add(new IntegerNamedValue(getString(R.string.disable), 1));
        data.add(new IntegerNamedValue(getString(R.string.toggle), 2));

        ArrayAdapter<IntegerNamedValue> spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                data);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(spinnerArrayAdapter);

        // Runs only on first creation, so a recreated screen keeps its current selection.
        if (inState == null && isBundleValid(intentBundle)) {
            actionSpinner.setSelection(NamedValue.indexOfValue(spinnerArrayAdapter,
                    intentBundle.getInt("com.zenrotro.securetask.extra.TYPE")));
        }
    }

    public FireCameraBlockActivity() {
        super(CameraBlockRequest.class);
    }
}
