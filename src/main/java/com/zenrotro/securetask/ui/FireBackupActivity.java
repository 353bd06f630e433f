/*
 * Edits a backup action picked from a four-entry spinner. initPlugin builds the spinner and, on a
 * fresh start with a valid bundle, selects the stored action. getBlurb shows the selected entry's
 * name and getBundle passes its int value to AndroidBackupRequest.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.securetask.R;

import app.fire.args.AndroidBackupRequest;

import java.util.ArrayList;
import java.util.List;

import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;

public class FireBackupActivity extends AbstractPluginActivity {

    private Spinner actionSpinner;

    @Override
    public boolean save() {
        // There is no free-text input, so every configuration is accepted.
        return true;
    }

    @Override
    protected String getBlurb() {
        return ((IntegerNamedValue)actionSpinner.getSelectedItem()).getName();
    }

    @Override
    protected Bundle getBundle() {
        return AndroidBackupRequest.buildAndroidBackupBundle(this,
                ((IntegerNamedValue)actionSpinner.getSelectedItem()).getValue());
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    protected List<String> getExtraVariableNames() {
        // Returns an empty list for every action except get status (value 3). That action adds the
        // status variable as name, newline, title and newline, and the inherited list is never
        // consulted.
        List<String> list = new ArrayList<>();

        if (((IntegerNamedValue)(actionSpinner.getSelectedItem())).getValue() == 3) {
            list.add("%ststatus" + "\n" +
                    getString(R.string.ststatus_title) + "\n");
        }

        return list;
    }

    @Override
    protected void initPlugin(Bundle inState, Bundle intentBundle) {
        setContentView(R.layout.fire_android_backup);

        actionSpinner = findViewById(R.id.spinnerAction);

        // Here the values match the positions, 0 to 3.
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

        // The stored action is read from the BACKUP_ACTION extra and mapped back to a spinner
        // position by its value.
        if (inState == null && isBundleValid(intentBundle)) {
            actionSpinner.setSelection(NamedValue.indexOfValue(spinnerArrayAdapter,
                    intentBundle.getInt("com.zenrotro.securetask.extra.BACKUP_ACTION")));
        }
    }

    public FireBackupActivity() {
        super(AndroidBackupRequest.class);
    }
}
