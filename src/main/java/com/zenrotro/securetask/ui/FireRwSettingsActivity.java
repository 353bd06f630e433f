/*
 * Configures a task action that reads or writes one Android setting, picked by a Read (0) / Write
 * (1) spinner. The selected spinner value drives nearly every method: it switches the
 * output-variable layout against the value layout, picks the blurb text, decides which fields go
 * into the request bundle and which variable lists are returned. On a fresh start a warning dialog
 * appears unless a shared preference silences it. A search dialog can fill the setting field with
 * a scoped name, and save() returns false with a toast on the first rule that fails.
 */
package com.zenrotro.securetask.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.RwSettingsRequest;
import app.fire.model.IntegerNamedValue;
import app.fire.model.NamedValue;
import app.search.SearchDialogFragment;
import app.settings.SettingEntry;
import plugin.FeedbackHelper;

import java.util.ArrayList;
import java.util.List;

public class FireRwSettingsActivity extends AbstractPluginActivity
        implements AdapterView.OnItemSelectedListener, View.OnClickListener, SearchDialogFragment.ItemChosenListener {

    /**
     * Holds IntegerNamedValue items with values 0 and 1. Every method below casts the selected
     * item, so the adapter set in initPlugin must be in place before any of them runs.
     */
    private Spinner actionSpinner;
    private EditText valueEdit, settingEdit, varEdit;
    /**
     * Kept so that a dialog still showing can be dismissed when a new one replaces it and when the
     * activity is destroyed.
     */
    private AlertDialog warningDialog;
    /**
     * writeLayout wraps the value field used by writes, and varLayout wraps the output-variable
     * name used by reads; onItemSelected keeps exactly one of them visible.
     */
    private LinearLayout writeLayout, varLayout;

    public FireRwSettingsActivity() {
        super(RwSettingsRequest.class);
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    /**
     * Shows the warning only while the "dont_show_again_rw_settings" preference is false;
     * initPlugin calls it only when savedInstanceState is null, so it does not reappear after
     * recreation.
     */
    private void showWarningDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("dont_show_again_rw_settings", false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because the dialog's setView supplies the container; the
            // same layout holds both the message text and the opt-out checkbox.
            final View dontShowAgainView = inflater.inflate(R.layout.dont_show_again, null);
            final CheckBox checkBox = dontShowAgainView.findViewById(R.id.checkBox);
            TextView message = dontShowAgainView.findViewById(R.id.message);
            message.setText(R.string.warning_settings);
            Drawable warningIcon = getDrawable(R.drawable.ic_report_problem);
            if (warningIcon != null) {
                warningIcon.setTint(Color.RED);
                builder.setIcon(warningIcon);
            }
            builder.setTitle(R.string.warning).setView(dontShowAgainView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The checkbox is read only when OK is pressed, so ticking it and
                            // dismissing the dialog another way stores nothing and the warning
                            // returns next time.
                            if (checkBox.isChecked()) {
                                PreferenceManager.getDefaultSharedPreferences(FireRwSettingsActivity.this)
                                        .edit().putBoolean("dont_show_again_rw_settings", true).apply();
                            }
                        }
                    });
            // Dismisses any dialog still open before the field is overwritten; otherwise the old
            // one would stay on screen with no reference left to close it.
            if (warningDialog != null && warningDialog.isShowing()) {
                warningDialog.dismiss();
            }
            warningDialog = builder.create();
            warningDialog.show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Read mode empties the value field because getBundle passes that field in both modes, and
        // a value left over from write mode would otherwise travel with a read request.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 0) {
            valueEdit.setText("");
            writeLayout.setVisibility(View.GONE);
            varLayout.setVisibility(View.VISIBLE);
        } else {
            varLayout.setVisibility(View.GONE);
            writeLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemChosen(SettingEntry setting) {
        // Scope 1 uses the global template, 2 the secure one and 3 the system one; any other scope
        // leaves the setting field unchanged.
        switch (setting.getScope()) {
            case 1:
                settingEdit.setText(getString(R.string.global_template, setting.getValue()));
                break;
            case 2:
                settingEdit.setText(getString(R.string.secure_template, setting.getValue()));
                break;
            case 3:
                settingEdit.setText(getString(R.string.system_template, setting.getValue()));
                break;
        }
    }

    /**
     * Search and help are handled here. Every other button registered with this listener,
     * including the two variable buttons, goes to showVariableDialog with its own id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSearch:
                SearchDialogFragment searchDialogFragment = new SearchDialogFragment();
                // Added by tag through a fragment transaction; the activity implements
                // SearchDialogFragment.ItemChosenListener, and its onItemChosen fills the setting
                // field.
                getFragmentManager().beginTransaction().add(searchDialogFragment, SearchDialogFragment.TAG).commit();
                break;
            case R.id.imageButtonHelp:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://help.example/securesettings.html"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                // Any exception from startActivity, for example when no app can handle the view
                // intent, is swallowed, so the help button then does nothing.
                try {
                    startActivity(intent);
                } catch (Exception ignore) {
                }
                break;
            default:
                showVariableDialog(v.getId());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a warning that is still open from outliving its activity window.
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
        }
    }

    @Override
    protected String getBlurb() {
        // Read gives a blurb with the setting name only; write adds the value as a second
        // argument.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 0) {
            return getString(R.string.blurb_rw_settings_read, settingEdit.getText().toString());
        } else {
            return getString(R.string.blurb_rw_settings_write, settingEdit.getText().toString(),
                    valueEdit.getText().toString());
        }
    }

    @Override
    protected Bundle getBundle() {
        // Both branches pass the spinner value, setting and value text; only read passes the
        // output-variable name, while write passes null for it.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 0) {
            return RwSettingsRequest.buildRwSettingsBundle(this, ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue(),
                    settingEdit.getText().toString(), valueEdit.getText().toString(), varEdit.getText().toString());
        } else {
            return RwSettingsRequest.buildRwSettingsBundle(this, ((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue(),
                    settingEdit.getText().toString(), valueEdit.getText().toString(), null);
        }
    }

    @Override
    protected List<String> getExtraVariableNames() {
        // For a read, one entry is built as name, title and description joined by newlines. An
        // empty varEdit gives "%stsettingvalue"; varEdit "level" gives "%level". Writes use the
        // base class list.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 0) {
            ArrayList<String> variableNames = new ArrayList<>();
            String nameVar = varEdit.getText().toString();
            if (nameVar.isEmpty()) {
                variableNames.add("%stsettingvalue" + "\n" +
                        getString(R.string.stsettingvalue_title) + "\n" + getString(R.string.stsettingvalue_desc));
            } else {
                variableNames.add("%" + nameVar + "\n" +
                        getString(R.string.stsettingvalue_title) + "\n" + getString(R.string.stsettingvalue_desc));
            }
            return variableNames;
        } else {
            return super.getExtraVariableNames();
        }
    }

    @Override
    protected List<String> getLocalVariableNames() {
        // NAME is always listed and VALUE only for writes; these are the same keys initPlugin
        // reads back from the intent bundle.
        ArrayList<String> savedLocalVariables = new ArrayList<>();
        savedLocalVariables.add("com.zenrotro.securetask.extra.NAME");
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 1) {
            savedLocalVariables.add("com.zenrotro.securetask.extra.VALUE");
        }
        return savedLocalVariables;
    }

    @Override
    protected void initPlugin(Bundle savedInstanceState, Bundle intentBundle) {
        // Every view is looked up before any listener is attached, because onItemSelected and the
        // other callbacks dereference these fields.
        setContentView(R.layout.fire_change_settings);
        actionSpinner = findViewById(R.id.spinnerAction);
        valueEdit = findViewById(R.id.editTextValue);
        settingEdit = findViewById(R.id.editTextSetting);
        writeLayout = findViewById(R.id.writeLayout);
        varLayout = findViewById(R.id.varLayout);
        varEdit = findViewById(R.id.editTextVar);
        ImageButton helpButton = findViewById(R.id.imageButtonHelp);
        helpButton.setOnClickListener(this);
        ImageButton buttonSearch = findViewById(R.id.buttonSearch);
        buttonSearch.setOnClickListener(this);
        ImageButton varButtonRead = findViewById(R.id.buttonVariableSettingRead);
        // Both variable buttons are registered with their target field and then routed through
        // onClick's default branch to showVariableDialog.
        registerVariableButton(varButtonRead,  settingEdit);
        varButtonRead.setOnClickListener(this);
        ImageButton varButtonWrite = findViewById(R.id.buttonVariableSettingWrite);
        registerVariableButton(varButtonWrite, valueEdit);
        varButtonWrite.setOnClickListener(this);
        ArrayList<IntegerNamedValue> values = new ArrayList<>();
        values.add(new IntegerNamedValue(getString(R.string.read), 0));
        values.add(new IntegerNamedValue(getString(R.string.write), 1));
        ArrayAdapter<IntegerNamedValue> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(adapter);
        // Setting the listener after the adapter lets the spinner's first selection event apply
        // the matching layout visibility.
        actionSpinner.setOnItemSelectedListener(this);
        // Only a fresh start shows the warning and copies the saved fields; after recreation the
        // current field contents are left alone.
        if (savedInstanceState == null) {
            showWarningDialog();
            if (isBundleValid(intentBundle)) {
                // The stored TYPE value is turned into a spinner position with
                // NamedValue.indexOfValue, so the selection follows the value rather than the list
                // index.
                actionSpinner.setSelection(NamedValue.indexOfValue(adapter, intentBundle.getInt("com.zenrotro.securetask.extra.TYPE")));
                valueEdit.setText(intentBundle.getString("com.zenrotro.securetask.extra.VALUE"));
                settingEdit.setText(intentBundle.getString("com.zenrotro.securetask.extra.NAME"));
                varEdit.setText(intentBundle.getString("com.zenrotro.securetask.extra.VAR_NAME"));
            }
        }
    }

    /**
     * Rules: write needs a value, and the setting field must be non-empty. For read, an output
     * variable name, if given, must be valid. The setting field must be either a single variable
     * token or exactly "scope name", with scope secure, system or global.
     */
    @Override
    public boolean save() {
        // The checks run in order and stop at the first failure, so only one toast appears; an
        // empty value is rejected only in write mode.
        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 1
                && valueEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (settingEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (((IntegerNamedValue) actionSpinner.getSelectedItem()).getValue() == 0
                && !varEdit.getText().toString().isEmpty()) {
            // The user types the name without the percent sign, which is added here before
            // validation, matching the "%" prefix added in getExtraVariableNames.
            String varName = "%" + varEdit.getText().toString();
            if (!FeedbackHelper.isValidVariableName(varName)) {
                Toast.makeText(this, R.string.var_name_not_valid, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Splits on single spaces, and Java drops trailing empty strings: "secure name " gives 2
        // fields, but "secure  name" gives 3 and " name" gives "" as the first field, so both of
        // those fail.
        final String[] fields = settingEdit.getText().toString().split(" ");
        // The pattern needs "%" and at least two word characters whose first and last are not "_",
        // optionally followed by "(digits)" or "(%var)": "%ab" and "%my_var(2)" pass, while "%a"
        // and "%_ab" fail.
        if (fields.length == 1) {
            // a single token must be a variable reference, optionally indexed
            if (!fields[0].matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (fields.length == 2) {
            // In the two-token form only the scope word is compared; the second token is accepted
            // as given.
            if (!fields[0].equals("secure") && !fields[0].equals("system")
                    && !fields[0].equals("global")) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // Three or more tokens never match either accepted form.
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
