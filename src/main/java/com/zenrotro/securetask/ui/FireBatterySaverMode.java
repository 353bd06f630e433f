/*
 * Edits a battery saver action of enable, disable or toggle. initPlugin fills the spinner and, on
 * a fresh start, restores the stored value from the TYPE extra. getBlurb returns the selected name
 * and getBundle hands the selected int to BatterySaverModeRequest.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.securetask.R;

import app.fire.args.BatterySaverModeRequest;

import java.util.ArrayList;
import java.util.List;

import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

public class FireBatterySaverMode extends AbstractPluginActivity  {

    private Spinner actionSpinner;


    @Override
    protected void initPlugin(Bundle inState, Bundle intentBundle) {
        setContentView(R.layout.fire_batterysaver);

        actionSpinner = findViewById(R.id.spinnerAction);

        // There is no get-status entry, and getExtraVariableNames is not overridden, so no status
        // variable is added.
        List<IntegerNamedValue> data = new ArrayList<>();
        data.add(new IntegerNamedValue(getString(R.string.enable), 0));
        data.add(new IntegerNamedValue(getString(R.string.disable), 1));
        data.add(new IntegerNamedValue(getString(R.string.toggle), 2));

        // The closed spinner uses the spinner item layout, while the drop-down uses the one-line
        // dropdown layout.
        ArrayAdapter<IntegerNamedValue> spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                data);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(spinnerArrayAdapter);

        // Skipped when inState is non-null, so a recreation does not reset the selection to the
        // stored value.
        if (inState == null && isBundleValid(intentBundle)) {
            actionSpinner.setSelection(NamedValue.indexOfValue(spinnerArrayAdapter,
                    intentBundle.getInt("com.zenrotro.securetask.extra.TYPE")));
        }
    }

    public FireBatterySaverMode() {
        super(BatterySaverModeRequest.class);
    }

    @Override
    public boolean save() {
        // Every choice is complete, so saving always succeeds.
        return true;
    }

    @Override
    protected String getBlurb() {
        return ((IntegerNamedValue)actionSpinner.getSelectedItem()).getName();
    }

    @Override
    protected Bundle getBundle() {
        return BatterySaverModeRequest.buildBatterySaverModeBundle(this,
                ((IntegerNamedValue)actionSpinner.getSelectedItem()).getValue());
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }
}
