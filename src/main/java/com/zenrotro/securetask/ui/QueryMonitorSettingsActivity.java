/*
 * Edits which settings change satisfies the condition. The field is either empty, meaning any
 * change, or holds a table name and one setting name. The trimmed text is validated on save, then
 * goes into the bundle through SettingsMonitorVerifier, drives the blurb, and chooses which output
 * variables are offered. A saved name refills the field on a fresh launch.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.SettingsMonitorVerifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Condition edit screen: satisfied when a setting changes, any or the one named
 * "<global|secure|system> <setting>".
 */
public class QueryMonitorSettingsActivity extends AbstractPluginActivity {

    private EditText nameEdit;

    public QueryMonitorSettingsActivity() {
        super(SettingsMonitorVerifier.class);
    }

    private String getName() {
        // Trimming means "  system x  " is saved as "system x", and text made only of spaces
        // counts as empty.
        return nameEdit.getText().toString().trim();
    }

    @Override
    public boolean save() {
        // Empty watches every change; otherwise a table and one setting name, as QueryReceiver reads it.
        if (!getName().isEmpty() && !getName().matches("(?i)(global|secure|system) \\S+")) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected String getBlurb() {
        // The blurb follows the same empty-or-named split as the variables.
        return getName().isEmpty() ? getString(R.string.blurb_settings_any) : getString(R.string.blurb_settings_name, getName());
    }

    @Override
    protected Bundle getBundle() {
        return SettingsMonitorVerifier.buildSettingsMonitor(this, getName());
    }

    @Override
    protected List<String> getExtraVariableNames() {
        List<String> names = new ArrayList<>();
        // An any-change condition reports which category, names and values changed, while a single
        // named setting reports only its value.
        if (getName().isEmpty()) {
            names.add("%stcategory\n" + getString(R.string.stcategory_title) + "\n");
            names.add("%stnames\n" + getString(R.string.stnames_title) + "\n");
            names.add("%stvalues\n" + getString(R.string.stvalues_title) + "\n");
        } else {
            names.add("%stvalue\n" + getString(R.string.stvalue_title) + "\n");
        }
        return names;
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extras) {
        setContentView(R.layout.query_monitor_settings);
        nameEdit = findViewById(R.id.editTextSettingName);
        // If the saved bundle holds no name, setText receives null and the field ends up empty.
        if (state == null && isBundleValid(extras)) {
            nameEdit.setText(extras.getString(SettingsMonitorVerifier.EXTRA_NAME));
        }
    }
}
