/*
 * Settings screen for the airplane mode plugin action: the user picks enable, disable or toggle,
 * and the chosen item gives both the blurb text and the integer stored in the request bundle. An
 * earlier saved bundle preselects its value on first creation only.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.securetask.R;

import app.fire.args.AirplaneModeRequest;

import java.util.ArrayList;
import java.util.List;

import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

public class FireAirplaneMode extends AbstractPluginActivity {

    private Spinner modeSpinner;

    public FireAirplaneMode() {
        // Passes the request class whose bundle this screen builds and checks.
        super(AirplaneModeRequest.class);
    }

    @Override
    public boolean save() {
        return true;
    }

    @Override
    protected String getBlurb() {
        return ((IntegerNamedValue) modeSpinner.getSelectedItem()).getName();
    }

    @Override
    protected Bundle getBundle() {
        // Stores the chosen item's value (0 enable, 1 disable, 2 toggle), not its spinner
        // position.
        return AirplaneModeRequest.buildAirplaneModeBundle(this,
                ((IntegerNamedValue) modeSpinner.getSelectedItem()).getValue());
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    protected void initPlugin(Bundle savedInstanceState, Bundle bundle) {
        setContentView(R.layout.fire_airplane);

        modeSpinner = findViewById(R.id.spinnerAction);

        // The values are what gets saved. The list order only happens to match them, so lookups go
        // through the value.
        List<IntegerNamedValue> modes = new ArrayList<>();

        modes.add(new IntegerNamedValue(getString(R.string.enable), 0));
        modes.add(new IntegerNamedValue(getString(R.string.disable), 1));
        modes.add(new IntegerNamedValue(getString(R.string.toggle), 2));
        ArrayAdapter<IntegerNamedValue> modeAdapter
                = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modes);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        modeSpinner.setAdapter(modeAdapter);

        // Only on first creation, and only for a bundle the base class accepts. After recreation
        // the spinner keeps its own restored state, and otherwise Enable stays selected.
        if (savedInstanceState == null && isBundleValid(bundle)) {
            modeSpinner.setSelection(
                    NamedValue.indexOfValue(modeAdapter,
                            bundle.getInt("com.zenrotro.securetask.extra.TYPE")));
        }

    }
}
