/*
 * Configures a phone mute action from a single spinner whose codes are 0 enable, 1 disable, 2
 * toggle and 3 get status. The blurb is the selected label, getBundle stores the code through
 * MutePhoneVerifier, and only get status offers a result variable. The spinner is created in
 * initPlugin, so the other overrides rely on initPlugin having run.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.securetask.R;

import app.fire.args.MutePhoneVerifier;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

import java.util.ArrayList;
import java.util.List;

public class FireMutePhoneActivity extends AbstractPluginActivity {

    private Spinner actionSpinner;

    public FireMutePhoneActivity() {
        super(MutePhoneVerifier.class);
    }

    @Override
    public boolean save() {
        // There is no free-text input, so every spinner choice is accepted.
        return true;
    }

    @Override
    protected String getBlurb() {
        return ((IntegerNamedValue) actionSpinner.getSelectedItem()).getName();
    }

    @Override
    protected Bundle getBundle() {
        return MutePhoneVerifier.buildMutePhone(this, ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue());
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    protected List<String> getExtraVariableNames() {
        // Get status (3) exposes %ststatus, written as name, newline, label, newline; other codes
        // fall back to the base list.
        if(((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 3) {
            List<String> names = new ArrayList<>();
            names.add("%ststatus\n" + getString(R.string.ststatus_title) + "\n");
            return names;
        } else {
            return super.getExtraVariableNames();
        }
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extras) {
        setContentView(R.layout.fire_mute_phone);

        // get ui elements
        actionSpinner = findViewById(R.id.spinnerAction);

        ArrayList<IntegerNamedValue> items = new ArrayList<>();
        items.add(new IntegerNamedValue(getString(R.string.enable), 0));
        items.add(new IntegerNamedValue(getString(R.string.disable), 1));
        items.add(new IntegerNamedValue(getString(R.string.toggle), 2));
        items.add(new IntegerNamedValue(getString(R.string.get_status), 3));

        ArrayAdapter<IntegerNamedValue> spinnerAdapter =
                new ArrayAdapter(this,
                        android.R.layout.simple_list_item_1, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(spinnerAdapter);

        if (state == null && isBundleValid(extras)) {
            // On a fresh start with a valid bundle, the stored code is read from the
            // "com.zenrotro.securetask.extra.BT" key and mapped back to its spinner position.
            actionSpinner.setSelection(NamedValue.indexOfValue(spinnerAdapter, extras.getInt("com.zenrotro.securetask.extra.BT")));
        }
    }
}
