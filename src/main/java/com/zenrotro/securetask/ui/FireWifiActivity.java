/*
 * Configures a Wi-Fi action chosen from one spinner: enable (0), disable (1) or toggle (2). The
 * selected entry's name is the blurb and its value goes into the WifiRequest bundle. On first
 * creation a valid saved TYPE extra is mapped back to its spinner position. save always passes,
 * since no choice needs further input.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.securetask.R;

import app.fire.args.WifiRequest;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

import java.util.ArrayList;

public class FireWifiActivity extends AbstractPluginActivity {
    private Spinner actionSpinner;

    public FireWifiActivity() {
        super(WifiRequest.class);
    }

    @Override
    public boolean save() {
        return true;
    }

    @Override
    protected String getBlurb() {
        return ((IntegerNamedValue) actionSpinner.getSelectedItem()).getName();
    }

    @Override
    protected Bundle getBundle() {
        return WifiRequest.buildWifiBundle(this,
                ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue());
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extra) {
        setContentView(R.layout.fire_wifi);

        actionSpinner = findViewById(R.id.spinnerAction);

        // List order happens to match the values, but the saved value is still looked up by value
        // rather than used as a position.
        ArrayList<IntegerNamedValue> actions = new ArrayList<IntegerNamedValue>();
        actions.add(new IntegerNamedValue(getString(R.string.enable), 0));
        actions.add(new IntegerNamedValue(getString(R.string.disable), 1));
        actions.add(new IntegerNamedValue(getString(R.string.toggle), 2));

        ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<IntegerNamedValue>(this,
                android.R.layout.simple_spinner_item, actions);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(adapter);

        // Only on first creation, so a recreated activity keeps its restored selection.
        if (state == null) {
            if (isBundleValid(extra)) {
                int action = extra.getInt("com.zenrotro.securetask.extra.TYPE");
                int index = NamedValue.indexOfValue(adapter, action);
                actionSpinner.setSelection(index);
            }
        }
    }
}
