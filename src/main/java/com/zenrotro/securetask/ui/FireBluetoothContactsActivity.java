/*
 * Edits the action sent through BluetoothContactsRequest: enable, disable, toggle or get status.
 * initPlugin fills the spinner and, on a fresh start with a valid bundle, selects the stored
 * value. getBlurb shows the selected name and getBundle passes the selected int. Choosing get
 * status also offers the status variable through getExtraVariableNames.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.securetask.R;

import app.fire.args.BluetoothContactsRequest;

import java.util.ArrayList;
import java.util.List;

import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

public class FireBluetoothContactsActivity extends AbstractPluginActivity {

    private Spinner actionSpinner;

    @Override
    public boolean save() {
        // There is no text to check, so any selection saves.
        return true;
    }

    @Override
    protected String getBlurb() {
        return ((IntegerNamedValue)actionSpinner.getSelectedItem()).getName();
    }

    @Override
    protected Bundle getBundle() {
        return BluetoothContactsRequest.buildBluetoothContactsBundle(this,
                ((IntegerNamedValue)actionSpinner.getSelectedItem()).getValue());
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    protected List<String> getExtraVariableNames() {
        // Only get status (value 3) adds the status variable, written as name, newline, localized
        // title and newline. Every other action returns the inherited list.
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
        setContentView(R.layout.fire_bluetooth_contacts);

        actionSpinner = findViewById(R.id.spinnerAction);

        // Four entries whose values equal their positions, 0 to 3.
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

        // The stored value is read under the BT extra, the same key FireBluetoothActivity reads,
        // and is mapped to a position by value.
        if (inState == null && isBundleValid(intentBundle)) {
            actionSpinner.setSelection(NamedValue.indexOfValue(spinnerArrayAdapter,
                    intentBundle.getInt("com.zenrotro.securetask.extra.BT")));
        }
    }

    public FireBluetoothContactsActivity() {
        super(BluetoothContactsRequest.class);
    }
}
