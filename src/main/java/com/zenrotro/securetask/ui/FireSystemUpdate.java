/*
 * Configures the system update policy action. A first spinner chooses get status (3), set (0) or
 * reset (1), and for set a second spinner chooses automatic (1), postponed (3) or windowed (2).
 * onItemSelected shows the policy row only for set and the time window row only for set with
 * windowed, and save, getBundle and getLocalVariableNames test the same pair, so window fields are
 * checked and sent only then. Window times are minutes since midnight, typed, picked from a
 * 24-hour TimePickerDialog or given as a variable. An open picker survives recreation through
 * onSaveInstanceState and initPlugin.
 */
package com.zenrotro.securetask.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.ChangeSystemUpdateRequest;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FireSystemUpdate extends AbstractPluginActivity implements
        AdapterView.OnItemSelectedListener, View.OnClickListener {
    private Spinner actionSpinner;
    private Spinner updatesSpinner;
    private EditText startEditText;
    private EditText endEditText;
    private LinearLayout setLayout;
    private LinearLayout windowLayout;
    /**
     * The time picker currently shown; onClick keeps at most one picker or help dialog open at a
     * time.
     */
    private TimePickerDialog timePickerDialog;
    /**
     * Listener of the current picker; its target field id is saved along with the dialog state.
     */
    private EditTextTimeSetListener timeSetListener;
    private AlertDialog helpDialog;

    public FireSystemUpdate() {
        super(ChangeSystemUpdateRequest.class);
    }

    @Override
    public boolean save() {
        Integer action =  ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();
        Integer policy = ((IntegerNamedValue) updatesSpinner.getSelectedItem()).getValue();

        // Window bounds are checked only for set with the windowed policy; every other combination
        // passes unchecked.
        if (action == 0 && policy == 2) {
            String startString = startEditText.getText().toString();
            String endString = endEditText.getText().toString();

            // An integer must lie in 0 to 1440 inclusive, e.g. 810 passes while -5 and 1500 fail.
            // Text that is not an integer, the empty string included, must instead look like a
            // variable reference: % and a name of at least two word characters that neither starts
            // nor ends with an underscore, optionally followed by a parenthesised number or
            // variable. So %start and %times(2) pass, while %a and %x_ fail.
            try {
                int start = Integer.parseInt(startString);
                if (start < 0 || start > 24 * 60) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (Exception e) {
                // Not a number
                if (!startString.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            // Same rules for the end of the window; start and end are validated independently and
            // are not compared with each other.
            try {
                int end = Integer.parseInt(endString);
                if (end < 0 || end > 24 * 60) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (Exception e) {
                // Not a number
                if (!endString.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    public void onClick(View view) {
        // Variable buttons pick a variable for their field. The other buttons first close any open
        // picker or help dialog, so only one is on screen.
        if (view.getId() == R.id.buttonVariableStart
                || view.getId() == R.id.buttonVariableEnd) {
            showVariableDialog(view.getId());
        } else if (view.getId() == R.id.buttonCreateStart) {
            // Any open picker or help dialog is closed before a new one replaces the field, so
            // none is left on screen unreferenced.
            if (timePickerDialog != null && timePickerDialog.isShowing()) {
                timePickerDialog.dismiss();
            }
            if (helpDialog != null && helpDialog.isShowing()) {
                helpDialog.dismiss();
            }
            timeSetListener = new EditTextTimeSetListener(startEditText);
            // Opens at 00:00 in 24-hour mode; the listener writes the chosen time into the start
            // field.
            timePickerDialog = new TimePickerDialog(this, timeSetListener, 0, 0, true);
            timePickerDialog.show();
        } else if (view.getId() == R.id.buttonCreateEnd) {
            if (timePickerDialog != null && timePickerDialog.isShowing()) {
                timePickerDialog.dismiss();
            }
            if (helpDialog != null && helpDialog.isShowing()) {
                helpDialog.dismiss();
            }
            timeSetListener = new EditTextTimeSetListener(endEditText);
            // Same as for the start button, but the listener targets the end field.
            timePickerDialog = new TimePickerDialog(this, timeSetListener, 0, 0, true);
            timePickerDialog.show();
        } else if (view.getId() == R.id.buttonHelp) {
            if (timePickerDialog != null && timePickerDialog.isShowing()) {
                timePickerDialog.dismiss();
            }
            if (helpDialog != null && helpDialog.isShowing()) {
                helpDialog.dismiss();
            }
            helpDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.info)
                    .setMessage(R.string.help_system_update_policy)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            helpDialog.show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing open dialogs here keeps their windows from outliving the activity.
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }
        if (helpDialog != null && helpDialog.isShowing()) {
            helpDialog.dismiss();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener, so the parent id tells which one changed.
        if (parent.getId() == R.id.spinnerAction) {
            if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 0) {
                setLayout.setVisibility(View.VISIBLE);
                // The window row depends on both spinners, e.g. switching the action to set while
                // windowed (2) is already selected shows it at once.
                if (((IntegerNamedValue) updatesSpinner.getSelectedItem()).getValue() == 2) {
                    windowLayout.setVisibility(View.VISIBLE);
                } else {
                    windowLayout.setVisibility(View.GONE);
                }
            } else {
                windowLayout.setVisibility(View.GONE);
                setLayout.setVisibility(View.GONE);
            }
        } else if (parent.getId() == R.id.spinnerUpdates) {
            if (((IntegerNamedValue) updatesSpinner.getSelectedItem()).getValue() == 2) {
                windowLayout.setVisibility(View.VISIBLE);
            } else {
                windowLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an open picker is saved; the target field id lets initPlugin send the restored time
        // back to the same field.
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            outState.putBundle("time_dialog_bundle", timePickerDialog.onSaveInstanceState());
            outState.putInt("dialog_target", timeSetListener.getTargetId());
        }
    }

    @Override
    protected String getBlurb() {
        Integer action =  ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();
        String policy = ((IntegerNamedValue) updatesSpinner.getSelectedItem()).getName();

        // Set puts the chosen policy name into a formatted string, reset shows the action name
        // itself, and get status (3) uses a fixed string.
        if (action == 0) {
            return getString(R.string.blurb_system_update_set,  policy);
        } else if (action == 1) {
            return ((IntegerNamedValue) actionSpinner.getSelectedItem()).getName();
        } else {
            return getString(R.string.blurb_system_update_get);
        }
    }

    @Override
    protected Bundle getBundle() {
        Integer action =  ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();
        Integer policy = ((IntegerNamedValue) updatesSpinner.getSelectedItem()).getValue();

        // Only set (0) carries a policy, and only the windowed policy carries the start and end
        // text; reset and get status send the action alone.
        if (action != 3 && action != 1) {
            if (policy == 2) {
                return ChangeSystemUpdateRequest.buildChangeSystemUpdateBundle(this,
                        action, policy, startEditText.getText().toString(),
                        endEditText.getText().toString());
            } else {
                return ChangeSystemUpdateRequest.buildChangeSystemUpdateBundle(this,
                        action, policy, null, null);
            }
        } else {
            return ChangeSystemUpdateRequest.buildChangeSystemUpdateBundle(this,
                    action, null, null, null);
        }
    }

    @Override
    protected List<String> getExtraVariableNames() {
        Integer action =  ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();

        // Get status offers the %ststatus result variable, given as name, title and a trailing
        // newline.
        if (action == 3) {
            List<String> variablesList =  new ArrayList<String>();
            variablesList.add("%ststatus\n" + getString(R.string.ststatus_title) + "\n");
            return variablesList;
        }

        return super.getExtraVariableNames();
    }

    @Override
    protected List<String> getLocalVariableNames() {
        // Unlike getExtraVariableNames, this never falls back to the base list: outside set with
        // windowed it returns an empty list.
        List<String> variablesList =  new ArrayList<String>();
        Integer action  =  ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue();
        Integer policy = ((IntegerNamedValue) updatesSpinner.getSelectedItem()).getValue();

        if (action == 0 && policy == 2) {
            variablesList.add("com.zenrotro.securetask.extra.START_UPDATE");
            variablesList.add("com.zenrotro.securetask.extra.END_UPDATE");
        }

        return variablesList;
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extra) {
        setContentView(R.layout.fire_system_update);
        windowLayout = findViewById(R.id.windowLayout);
        setLayout = findViewById(R.id.setLayout);

        actionSpinner = findViewById(R.id.spinnerAction);
        updatesSpinner = findViewById(R.id.spinnerUpdates);
        startEditText = findViewById(R.id.editTextStart);
        endEditText = findViewById(R.id.editTextEnd);

        ImageButton variableButton = findViewById(R.id.buttonVariableStart);
        variableButton.setOnClickListener(this);
        registerVariableButton(variableButton, startEditText);

        variableButton = findViewById(R.id.buttonVariableEnd);
        variableButton.setOnClickListener(this);
        registerVariableButton(variableButton, endEditText);

        variableButton = findViewById(R.id.buttonVariableEnd);
        variableButton.setOnClickListener(this);
        registerVariableButton(variableButton, endEditText);

        ImageButton options = findViewById(R.id.buttonCreateStart);
        options.setOnClickListener(this);

        options = findViewById(R.id.buttonCreateEnd);
        options.setOnClickListener(this);

        options = findViewById(R.id.buttonHelp);
        options.setOnClickListener(this);

        // Get status is first, so it is the default selection on a new configuration.
        ArrayList<IntegerNamedValue> actions = new ArrayList<IntegerNamedValue>();
        actions.add(new IntegerNamedValue(getString(R.string.get_status), 3));
        actions.add(new IntegerNamedValue(getString(R.string.set), 0));
        actions.add(new IntegerNamedValue(getString(R.string.reset), 1));

        ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<IntegerNamedValue>(this,
                android.R.layout.simple_list_item_1, actions);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(adapter);
        actionSpinner.setOnItemSelectedListener(this);

        ArrayList<IntegerNamedValue> policies = new ArrayList<IntegerNamedValue>();
        policies.add(new IntegerNamedValue(getString(R.string.system_update_auto), 1));
        policies.add(new IntegerNamedValue(getString(R.string.system_update_postponed), 3));
        policies.add(new IntegerNamedValue(getString(R.string.system_update_windowed), 2));
        ArrayAdapter<IntegerNamedValue> policiesAdapter = new ArrayAdapter<IntegerNamedValue>(this,
                android.R.layout.simple_list_item_1, policies);
        policiesAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        updatesSpinner.setAdapter(policiesAdapter);
        updatesSpinner.setOnItemSelectedListener(this);

        if (state == null) {
            if (isBundleValid(extra)) {

                Integer action = extra.getInt("com.zenrotro.securetask.extra.ACTION");
                // The saved numeric action is mapped back to its spinner position, because the
                // list order does not follow the values.
                int index = NamedValue.indexOfValue(adapter, action);
                actionSpinner.setSelection(index);
                if (action == 0) {
                    Integer policy = extra.getInt("com.zenrotro.securetask.extra.UPDATE_POLICY");
                    int updatePos = NamedValue.indexOfValue(policiesAdapter, policy);
                    updatesSpinner.setSelection(updatePos);
                    // The policy row and, for windowed, the time window fields are shown and
                    // filled to match the restored values.
                    setLayout.setVisibility(View.VISIBLE);
                    if (policy == 2) {
                        windowLayout.setVisibility(View.VISIBLE);
                        startEditText.setText(extra.getString("com.zenrotro.securetask.extra.START_UPDATE"));
                        endEditText.setText(extra.getString("com.zenrotro.securetask.extra.END_UPDATE"));
                    }
                }
            }
        } else {
            // A missing key gives 0, meaning no picker was open when the state was saved.
            int targetId = state.getInt("dialog_target", 0);
            if (targetId > 0) {
                timeSetListener = new EditTextTimeSetListener(findViewById(targetId));
                timePickerDialog = new TimePickerDialog(this, timeSetListener, 0, 0, true);
                Bundle dialogState = state.getBundle("time_dialog_bundle");
                // Falls back to the whole state bundle if the dialog's own bundle is absent.
                timePickerDialog.onRestoreInstanceState(dialogState != null ? dialogState : state);
                timePickerDialog.show();
            }
        }
    }

    /**
     * Picker callback bound to one EditText, which receives the picked time.
     */
    private static class EditTextTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        private EditText targetEdit;
        public EditTextTimeSetListener(EditText edit) {
            super();
            targetEdit = edit;
        }

        /**
         * This id is what onSaveInstanceState stores, so the field can be found again after
         * recreation.
         */
        public int getTargetId() {
            return  targetEdit.getId();
        }

        /**
         * e.g. 13:30 gives 13 * 60 + 30 = 810, which save accepts as lying within 0 to 1440.
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Stored as minutes since midnight
            targetEdit.setText(String.format(Locale.US, "%d", hourOfDay * 60 + minute));
        }
    }
}
