/*
 * Configures a user restriction action: enable (0) or disable (1) a named restriction, or get
 * status (3). The restriction can be typed, inserted as a variable or picked from
 * RestrictionsDialog, whose choice comes back through onRestrictionSelected. The selected action
 * decides the rest. Get status hides the restriction row, skips the non-empty check in save, omits
 * the RESTRICTIONS local variable and adds a %ststatus() result variable, while enable and disable
 * require and list the restriction.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.UserRestrictionsRequest;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

import java.util.ArrayList;
import java.util.List;

import dialogs.RestrictionsDialog;

public class FireUserRestrictionsActivity extends AbstractPluginActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        RestrictionsDialog.RestrictionsListener {
    private Spinner actionSpinner;
    private EditText restrictionsEditText;
    private LinearLayout restrictionLayout;

    public FireUserRestrictionsActivity() {
        super(UserRestrictionsRequest.class);
    }

    @Override
    public boolean save() {
        Integer action =  ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();
        String restriction = restrictionsEditText.getText().toString();

        // Enable and disable need a restriction name and reject an empty field, while get status
        // passes with any text.
        if (action != 3 && restriction.isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }


    @Override
    public void onClick(View view) {
        // The restriction button opens the picker; the only other view wired to this listener is
        // the variable button.
        if (view.getId() == R.id.buttonRestriction) {
            RestrictionsDialog dialog = new RestrictionsDialog();
            dialog.show(getFragmentManager(), RestrictionsDialog.TAG);
        } else {
            showVariableDialog(view.getId());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Get status works without a restriction, so its input row is hidden.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 3) {
            restrictionLayout.setVisibility(View.GONE);
        } else {
            restrictionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getBlurb() {
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() != 3) {
            // Enable and disable put both the action name and the restriction text into the blurb;
            // get status shows only its action name.
            return getString(R.string.blurb_restrictions,
                    ((IntegerNamedValue) actionSpinner.getSelectedItem()).getName(),
                    restrictionsEditText.getText().toString());
        } else {
            return ((IntegerNamedValue) actionSpinner.getSelectedItem()).getName();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected Bundle getBundle() {
        // The restriction text is sent for every action, including get status, for which save does
        // not check it.
        return UserRestrictionsRequest.buildUserRestrictionsBundle(this,
                ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue(),
                restrictionsEditText.getText().toString());
    }

    @Override
    protected List<String> getExtraVariableNames() {
        Integer action  =  ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();

        if (action == 3) {
            List<String> variablesList =  new ArrayList<String>();
            // Get status offers the %ststatus() result variable, given as name, title and a
            // trailing newline.
            variablesList.add("%ststatus()\n" + getString(R.string.ststatus_title) + "\n");
            return variablesList;
        }

        return super.getExtraVariableNames();
    }

    @Override
    protected List<String> getLocalVariableNames() {
        Integer action  =  ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();

        // The RESTRICTIONS key is listed for enable and disable; get status falls back to the base
        // list.
        if (action != 3) {
            List<String> variablesList =  new ArrayList<String>();
            variablesList.add("com.zenrotro.securetask.extra.RESTRICTIONS");
            return variablesList;
        }

        return super.getLocalVariableNames();
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extra) {
        setContentView(R.layout.fire_user_restrictions);

        actionSpinner = findViewById(R.id.spinnerAction);
        restrictionsEditText = findViewById(R.id.editTextRestrictions);
        restrictionLayout = findViewById(R.id.restrictionLayout);

        ImageButton variableButton = findViewById(R.id.buttonVariable);
        variableButton.setOnClickListener(this);
        registerVariableButton(variableButton, restrictionsEditText);

        ImageButton options = findViewById(R.id.buttonRestriction);
        options.setOnClickListener(this);

        ArrayList<IntegerNamedValue> actions = new ArrayList<IntegerNamedValue>();
        actions.add(new IntegerNamedValue(getString(R.string.enable), 0));
        actions.add(new IntegerNamedValue(getString(R.string.disable), 1));
        actions.add(new IntegerNamedValue(getString(R.string.get_status), 3));

        ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<IntegerNamedValue>(this,
                android.R.layout.simple_list_item_1, actions);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(adapter);
        actionSpinner.setOnItemSelectedListener(this);

        if (state == null) {
            if (isBundleValid(extra)) {
                int action = extra.getInt("com.zenrotro.securetask.extra.ACTION");
                int index = NamedValue.indexOfValue(adapter, action);
                actionSpinner.setSelection(index);

                // Restored for every saved action, including get status, so switching to enable or
                // disable later shows the earlier restriction.
                restrictionsEditText.setText(extra.getString("com.zenrotro.securetask.extra.RESTRICTIONS"));
            }
        }
    }

    @Override
    public void onRestrictionSelected(String restriction) {
        // Replaces the whole field with the picked restriction rather than inserting it at the
        // cursor.
        restrictionsEditText.setText(restriction);
    }
}
