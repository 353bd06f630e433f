/*
 * Configures a screen-lock action with two modes selected by a spinner: value 0 gets lock
 * information, and value 1 sets a lock-screen message, which is offered only on Android N and
 * later. The selected value decides whether the message layout is shown, which blurb is produced,
 * whether the message goes into the request bundle, and which of the two variable lists is
 * returned. Saved TYPE and MSG extras are copied back into the spinner and the message field on a
 * fresh start.
 */
package com.zenrotro.securetask.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zenrotro.securetask.R;

import app.fire.args.ScreenLockInfoRequest;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

import java.util.ArrayList;
import java.util.List;

public class FireScreenLockActivity extends AbstractPluginActivity
        implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Every method casts this spinner's selected item to IntegerNamedValue, so initPlugin must set
     * its adapter first.
     */
    private Spinner actionSpinner;
    private LinearLayout lockLayout;
    private EditText messageEdit;

    public FireScreenLockActivity() {
        super(ScreenLockInfoRequest.class);
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The message layout is shown only for value 1, the set-message mode.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 1) {
            lockLayout.setVisibility(View.VISIBLE);
        } else {
            lockLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected String getBlurb() {
        // Any mode other than 1 gets the info blurb. In set mode an empty message yields the blurb
        // for deleting the message, and a non-empty one embeds the text.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() != 1) {
            return getString(R.string.blurb_screen_lock);
        } else if (messageEdit.getText().toString().isEmpty()) {
            return getString(R.string.blurb_screen_lock_msg_del);
        } else {
            return getString(R.string.blurb_screen_lock_msg_set, messageEdit.getText().toString());
        }
    }

    @Override
    protected Bundle getBundle() {
        // The message is sent only in set mode; the info mode passes null in its place.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 1) {
            return ScreenLockInfoRequest.buildScreenLockInfoBundle(this,
                    ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue(),
                    messageEdit.getText().toString());
        } else {
            return ScreenLockInfoRequest.buildScreenLockInfoBundle(this,
                    ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue(),
                    null);
        }
    }

    @Override
    protected List<String> getExtraVariableNames() {
        // Info mode lists three output variables, each as name, title and description separated by
        // newlines; set mode uses the base class list.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() != 1) {
            ArrayList<String> variableNames = new ArrayList<>();
            variableNames.add("%stscreenlocked" + "\n" +
                    getString(R.string.stscreenlocked_title) + "\n" + getString(R.string.stscreenlocked_desc));
            variableNames.add("%stkeyguardshown" + "\n" +
                    getString(R.string.stkeyguardshown_title) + "\n" + getString(R.string.stkeyguardshown_desc));
            variableNames.add("%stkeyguardsecure" + "\n" +
                    getString(R.string.stkeyguardsecure_title) + "\n" + getString(R.string.stkeyguardsecure_desc));
            return variableNames;
        } else {
            return super.getExtraVariableNames();
        }
    }

    @Override
    protected List<String> getLocalVariableNames() {
        // MSG is listed only when a message is being set and is non-empty; every other case falls
        // back to the base class list.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 1
                && !messageEdit.getText().toString().isEmpty()) {
            ArrayList<String> savedLocalVariables = new ArrayList<>();
            savedLocalVariables.add("com.zenrotro.securetask.extra.MSG");
            return savedLocalVariables;
        } else {
            return super.getLocalVariableNames();
        }
    }

    @Override
    protected void initPlugin(Bundle savedInstanceState, Bundle intentBundle) {
        setContentView(R.layout.fire_screen_lock_info);
        actionSpinner = findViewById(R.id.spinnerAction);
        lockLayout = findViewById(R.id.lockLayout);
        messageEdit = findViewById(R.id.editTextLockMsg);
        ImageButton varButton = findViewById(R.id.buttonVariable);
        registerVariableButton(varButton, messageEdit);
        varButton.setOnClickListener(this);
        ArrayList<IntegerNamedValue> values = new ArrayList<>();
        values.add(new IntegerNamedValue(getString(R.string.get_screen_lock_info), 0));
        // Option 1 is added only on Android N and later, so older devices see just the info
        // action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            values.add(new IntegerNamedValue(getString(R.string.set_screen_lock_message), 1));
        }
        ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, values);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(adapter);
        actionSpinner.setOnItemSelectedListener(this);
        // Restores only on a fresh start with a valid bundle; a missing TYPE defaults to 0, the
        // info action.
        if (savedInstanceState == null && isBundleValid(intentBundle)) {
            actionSpinner.setSelection(NamedValue.indexOfValue(adapter,
                    intentBundle.getInt("com.zenrotro.securetask.extra.TYPE", 0)));
            messageEdit.setText(intentBundle.getString("com.zenrotro.securetask.extra.MSG"));
        }
    }

    @Override
    public boolean save() {
        // No input is required: info needs none, and an empty message is accepted as a delete, as
        // getBlurb shows.
        return true;
    }

    @Override
    public void onClick(View v) {
        // The only button registered with this listener is the variable button for the message
        // field.
        showVariableDialog(v.getId());
    }
}
