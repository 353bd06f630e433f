/*
 * Edits a Bluetooth action: enable, disable, toggle or get status. initPlugin fills the spinner
 * and, on a fresh start with a valid bundle, selects the value stored under the BT extra. getBlurb
 * and getBundle read the selected item's name and int value. getExtraVariableNames adds the status
 * variable only for the get-status choice.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.securetask.R;

import app.fire.args.BluetoothRequest;

import java.util.ArrayList;
import java.util.List;

import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

public class FireBluetoothActivity extends AbstractPluginActivity {

    private Spinner actionSpinner;

    @Override
    public boolean save() {
        // Nothing to validate; every spinner choice is complete.
        return true;
    }

    @Override
    protected String getBlurb() {
        return ((IntegerNamedValue)actionSpinner.getSelectedItem()).getName();
    }

    @Override
    protected Bundle getBundle() {
        // The bundle stores the int value of the selection, not its position.
        return BluetoothRequest.buildBluetoothBundle(this,
                ((IntegerNamedValue)actionSpinner.getSelectedItem()).getValue());
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    protected List<String> getExtraVariableNames() {
        // Value 3 is get status, and its entry is the variable name, a newline, the localized
        // title and a closing newline. Other actions use the inherited list.
        if (((IntegerNamedValue)(actionSpinner.getSelectedItem())).getValue() == 3) {
            List<String> list = new ArrayList<>();
            list.add("%ststatus" + "\n" +
                    getString(R.string.ststatus_title) + "\n");

            return list;
        }
        return super.getExtraVariableNames();
    }

    @Override
    protected void initPlugin(Bundle inState, Bundle intentBundle) {
        setContentView(R.layout.fire_bluetooth);

        actionSpinner = findViewById(R.id.spinnerAction);

        // Values equal positions 0 to 3, yet restoring still passes the stored value through
        // indexOfValue.
        List<IntegerNamedValue> data = new ArrayList<>();
        data.add(new IntegerNamedValue(getString(R.string.enable), 0));
        data.add(new IntegerNamedValue(getString(R.string.disable), 1));
        data.add(new IntegerNamedValue(getString(R.string.toggle), 2));
        data.add(new IntegerNamedValue(getString(R.string.get_status), 3));

        ArrayAdapter<IntegerNamedValue> spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                data);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(spinnerArrayAdapter);

        // A recreation keeps the current selection instead of reapplying the bundle.
        if (inState == null && isBundleValid(intentBundle)) {
            actionSpinner.setSelection(NamedValue.indexOfValue(spinnerArrayAdapter,
                    intentBundle.getInt("com.zenrotro.securetask.extra.BT")));
        }
    }

    public FireBluetoothActivity() {
        super(BluetoothRequest.class);
    }
}
