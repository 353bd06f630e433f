/*
 * Screen for configuring a work profile request: two spinners pick an action and a sub-action,
 * each stored as an integer behind its display name. initPlugin fills both spinners and, on a
 * fresh start with a valid extras bundle, reselects the stored values. save rejects one
 * combination, getBundle hands both integers to WorkProfileRequest.buildWorkProfileBundle, and
 * getBlurb describes the choice by display names. The spinner fields are only set in initPlugin,
 * so every other method depends on it having run first.
 */
package com.zenrotro.securetask.ui;

import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.WorkProfileRequest;

import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

import java.util.ArrayList;
import java.util.List;

public class FireWorkProfile extends AbstractPluginActivity {

    public FireWorkProfile() {
        super(WorkProfileRequest.class);
    }

    private Spinner actionSpinner;
    private Spinner subActionSpinner;

    @Override
    public boolean save() {
        // The casts hold because both adapters are built only from IntegerNamedValue items.
        int actionType = ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();
        int subActionType = ((IntegerNamedValue) subActionSpinner.getSelectedItem()).getValue();

        // Intent forwarding cannot be toggled or queried for status
        if ((actionType == 4) &&
                ((subActionType == 2) ||
                        (subActionType == 3))) {
            // Action 4 is the intent forwarding entry and sub-actions 2 and 3 are toggle and get
            // status, so only enable and disable pass with it; the toast explains the refusal.
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_work, ((IntegerNamedValue) actionSpinner.getSelectedItem()).getName(), ((IntegerNamedValue) subActionSpinner.getSelectedItem()).getName());
    }

    @Override
    protected Bundle getBundle() {
        int actionType = ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();
        int subActionType = ((IntegerNamedValue) subActionSpinner.getSelectedItem()).getValue();

        return WorkProfileRequest.buildWorkProfileBundle(this, actionType, subActionType);
    }

    @Override
    protected List<String> getExtraVariableNames() {
        // Sub-action 3 is get status, the only choice that exposes a result variable.
        if (((IntegerNamedValue) subActionSpinner.getSelectedItem()).getValue() == 3) {
            ArrayList<String> list = new ArrayList<>();
            // Each entry joins the variable name, a newline, its localized title and a trailing
            // newline.
            list.add("%ststatus\n" + getString(R.string.ststatus_title) + "\n");
            return list;
        }
        return super.getExtraVariableNames();
    }

    @Override
    protected void initPlugin(Bundle savedInstanceState, Bundle extras) {
        setContentView(R.layout.fire_work_profile);

        actionSpinner = findViewById(R.id.spinnerAction);
        subActionSpinner = findViewById(R.id.spinnerSubAction);

        List<IntegerNamedValue> actions = new ArrayList<>();
        actions.add(new IntegerNamedValue(getString(R.string.caller_id), 1));
        actions.add(new IntegerNamedValue(getString(R.string.search_contacts), 3));
        // Cross-profile is listed only on Android 10 (Q) or later, and cross-profile notifications
        // only on Android 8.0 (O) or later, so the list differs by device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            actions.add(new IntegerNamedValue(getString(R.string.cross_profile), 2));
        // Action values are not in display order (1, 3, 2, 4, 5), which is why restoring looks
        // entries up by value rather than by position.
        actions.add(new IntegerNamedValue(getString(R.string.intent_forwarding), 4));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            actions.add(new IntegerNamedValue(getString(R.string.cross_notifications), 5));
        ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, actions);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(adapter);

		List<IntegerNamedValue> subActions = new ArrayList<>();
		subActions.add(new IntegerNamedValue(getString(R.string.enable), 0));
		subActions.add(new IntegerNamedValue(getString(R.string.disable), 1));
		subActions.add(new IntegerNamedValue(getString(R.string.toggle), 2));
		subActions.add(new IntegerNamedValue(getString(R.string.get_status), 3));
		ArrayAdapter<IntegerNamedValue> subActionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, subActions);
		subActionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		subActionSpinner.setAdapter(subActionAdapter);

        // A non-null saved state means the spinners keep their restored selections instead of
        // being reset from extras.
        if (savedInstanceState == null && isBundleValid(extras)) {
            actionSpinner.setSelection(NamedValue.indexOfValue(adapter, extras.getInt("com.zenrotro.securetask.extra.TYPE")));
            // The sub-action is read back from the extra stored under the PKG key.
            subActionSpinner.setSelection(NamedValue.indexOfValue(subActionAdapter, extras.getInt("com.zenrotro.securetask.extra.PKG")));
        }
    }

    @Override
    protected int getExtraInt() {
        return 10000;
    }
}
