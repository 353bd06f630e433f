/*
 * Lets the user pick one assist-event source from a spinner of three named integer values. The
 * chosen value is written into the condition bundle through AssistEventVerifier, and the chosen
 * name is used in the blurb. When the screen is opened on an existing condition, the saved value
 * selects the matching spinner entry. The screen offers one output variable for the host.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.securetask.R;

import app.fire.args.AssistEventVerifier;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Condition edit screen: satisfied on an assist event from the chosen source (any, assist, lock
 * screen).
 */
public class QueryAssistEvent extends AbstractPluginActivity {

    private Spinner sourceSpinner;

    public QueryAssistEvent() {
        super(AssistEventVerifier.class);
    }

    @Override
    public boolean save() {
        // A spinner always has a valid selection, so there is nothing to reject.
        return true;
    }

    @Override
    protected String getBlurb() {
        // The blurb shows the label of the selection, while the bundle stores its integer value.
        return getString(R.string.blurb_assist_event, ((IntegerNamedValue) sourceSpinner.getSelectedItem()).getName());
    }

    @Override
    protected Bundle getBundle() {
        // Only the integer is saved, so reordering or renaming the spinner labels does not change
        // saved conditions.
        return AssistEventVerifier.buildAssistEvent(this, ((IntegerNamedValue) sourceSpinner.getSelectedItem()).getValue());
    }

    @Override
    protected List<String> getExtraVariableNames() {
        List<String> names = new ArrayList<>();
        // Each entry is the variable name, its title, and a trailing newline, separated by
        // newlines.
        names.add("%stassist\n" + getString(R.string.stassist_title) + "\n");
        return names;
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extras) {
        setContentView(R.layout.query_assist_event);
        sourceSpinner = findViewById(R.id.spinnerAction);

        // The values are the sources the voice services send: 1 an assist session, 2 a lock screen launch.
        ArrayList<IntegerNamedValue> items = new ArrayList<>();
        // Value 0 is the "any" choice, next to the two source values described above.
        items.add(new IntegerNamedValue(getString(R.string.assist_event_any), 0));
        items.add(new IntegerNamedValue(getString(R.string.assist_event_home), 1));
        items.add(new IntegerNamedValue(getString(R.string.assist_event_hotword), 2));

        ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sourceSpinner.setAdapter(adapter);

        // Only a fresh launch loads the saved value; after recreation the spinner keeps the user's
        // current pick.
        if (state == null && isBundleValid(extras)) {
            // The saved int is matched against the spinner's values, not used directly as a
            // position.
            sourceSpinner.setSelection(NamedValue.indexOfValue(adapter, extras.getInt("com.zenrotro.securetask.extra.ASSIST")));
        }
    }
}
