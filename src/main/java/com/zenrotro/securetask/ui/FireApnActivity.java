/*
 * Settings screen for the APN plugin action: one spinner picks the action (enable, disable, toggle
 * or get status) and another the scope (global or a single named APN). A name field is shown only
 * for the single scope, is required by save() in that case, and goes into the bundle only then.
 * The chosen action and name also decide which output and local variable names are offered to the
 * base class. An earlier saved bundle restores all three inputs on first creation.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.ApnSettingsRequest;

import java.util.ArrayList;
import java.util.List;

import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

public class FireApnActivity extends AbstractPluginActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Action values: 0 enable, 1 disable, 2 toggle, 3 get status.
     */
    private Spinner actionSpinner;
    /**
     * Scope values: 0 global, 1 single. Value 1 drives the name field, validation and bundle
     * contents.
     */
    private Spinner typeSpinner;
    private EditText apnInput;
    /**
     * Container of the name field; it is visible only while the single scope is selected.
     */
    private LinearLayout apnLayout;

    public FireApnActivity() {
        super(ApnSettingsRequest.class);
    }

    @Override
    public boolean save() {
        if (((IntegerNamedValue) typeSpinner.getSelectedItem()).getValue() == 1) {
            if (apnInput.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (((IntegerNamedValue) typeSpinner.getSelectedItem()).getValue() == 1) {
            apnLayout.setVisibility(View.VISIBLE);
        } else {
            apnLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Nothing
    }

    @Override
    protected String getBlurb() {
        // Fills blurb_apn with the scope name first and the action name second.
        return getString(R.string.blurb_apn, ((IntegerNamedValue) typeSpinner.getSelectedItem()).getName(),
                ((IntegerNamedValue) actionSpinner.getSelectedItem()).getName());
    }

    @Override
    protected Bundle getBundle() {
        // The typed name goes into the bundle only for the single scope; for the global scope null
        // is passed, even if the hidden field still holds text.
        if (((IntegerNamedValue) typeSpinner.getSelectedItem()).getValue() == 1) {
            return ApnSettingsRequest.buildApnSettingsBundle(this,
                    ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue(),
                    ((IntegerNamedValue) typeSpinner.getSelectedItem()).getValue(),
                    apnInput.getText().toString());
        }
        return ApnSettingsRequest.buildApnSettingsBundle(this,
                ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue(),
                ((IntegerNamedValue) typeSpinner.getSelectedItem()).getValue(),
                null);
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    protected List<String> getExtraVariableNames() {
        // Only the get status action (3) offers an output variable. Each entry is the name, a
        // newline, a title and a newline, for example "%ststatus", then the ststatus_title text.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 3) {
            List<String> ret = new ArrayList<>();

            ret.add("%ststatus\n" + getString(R.string.ststatus_title) + "\n");

            return ret;
        }
        return super.getExtraVariableNames();
    }

    @Override
    protected List<String> getLocalVariableNames() {
        // A name for the single type is listed as the local APN_NAME replace key.
        if (((IntegerNamedValue) typeSpinner.getSelectedItem()).getValue() == 1 &&
                !apnInput.getText().toString().isEmpty()) {
            List<String> ret = new ArrayList<>();
            ret.add("com.zenrotro.securetask.extra.APN_NAME");
            return ret;
        }
        return super.getLocalVariableNames();
    }

    @Override
    protected void initPlugin(Bundle savedInstanceState, Bundle bundle) {
        setContentView(R.layout.fire_set_apn);

        actionSpinner = findViewById(R.id.spinnerAction);
        apnInput = findViewById(R.id.editTextApn);
        typeSpinner = findViewById(R.id.spinnerType);
        apnLayout = findViewById(R.id.apn_layout);

        List<IntegerNamedValue> actions = new ArrayList<>();
        actions.add(new IntegerNamedValue(getString(R.string.enable), 0));
        actions.add(new IntegerNamedValue(getString(R.string.disable), 1));
        actions.add(new IntegerNamedValue(getString(R.string.toggle), 2));
        actions.add(new IntegerNamedValue(getString(R.string.get_status), 3));
        ArrayAdapter<IntegerNamedValue> actionsArrayAdapter
                = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, actions);
        actionsArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(actionsArrayAdapter);

        List<IntegerNamedValue> types = new ArrayList<>();
        types.add(new IntegerNamedValue(getString(R.string.global_apn), 0));
        types.add(new IntegerNamedValue(getString(R.string.single_apn), 1));
        ArrayAdapter<IntegerNamedValue> typesArrayAdapter
                = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, types);
        typesArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        typeSpinner.setAdapter(typesArrayAdapter);
        // The listener is added after the adapter so that every selection, including the first one
        // and a restored one, updates the name field's visibility.
        typeSpinner.setOnItemSelectedListener(this);

        // Restores only on first creation and only from a bundle the base class accepts. The type
        // is looked up by value, and the listener then shows or hides the name field to match.
        if (savedInstanceState == null && isBundleValid(bundle)) {
            actionSpinner.setSelection(
                    NamedValue.indexOfValue(actionsArrayAdapter,
                            bundle.getInt("com.zenrotro.securetask.extra.APN_ACTION"))
            );
            typeSpinner.setSelection(
                    NamedValue.indexOfValue(typesArrayAdapter,
                            bundle.getInt("com.zenrotro.securetask.extra.APN_TYPE"))
            );
            // The name is restored whatever the type, so a global bundle with a name keeps it in
            // the hidden field.
            apnInput.setText(bundle.getString("com.zenrotro.securetask.extra.APN_NAME"));
        }

    }
}
