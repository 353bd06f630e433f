/*
 * Configures a log or dump action whose choices come from DumpServiceLoader. initPlugin builds an
 * empty spinner, asks for storage permission on older Android, remembers the saved action from the
 * extras and starts loader 0. onLoadFinished then fills the list and reselects that action once
 * the data arrives. Picking "dumpsettings" hides the parameter field, its hint and the variable
 * button, and the same value makes getBundle drop the parameters and getLocalVariableNames fall
 * back to the base list.
 */
package com.zenrotro.securetask.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.ShowLogRequest;
import app.fire.permission.PermissionHelper;
import app.fire.permission.PermissionHost;
import app.loaders.DumpServiceLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FireShowLogActivity extends AbstractPluginActivity
        implements LoaderManager.LoaderCallbacks<List<String>>,
        AdapterView.OnItemSelectedListener, View.OnClickListener,
        PermissionHost {
    private Spinner actionSpinner;
    private EditText paramsEditText;
    private TextView hintView;
    private ArrayAdapter<String> adapter;
    private ImageButton variableButton;
    /**
     * Action type read from the saved extras and held until the loader has filled the adapter; it
     * stays null on a new configuration or when the activity is recreated from state.
     */
    private String actionType = null;
    /**
     * Built with this activity at construction and handed out through getPermissionHelper, as the
     * PermissionHost contract requires.
     */
    private PermissionHelper permissionHelper = new PermissionHelper(this);

    public FireShowLogActivity() {
        super(ShowLogRequest.class);
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
        // The adapter starts empty, so the loaded names are its only entries, and the saved
        // selection can only be applied after this point.
        adapter.addAll(data);
        if (actionType != null) {
            // getPosition finds the name by equality, e.g. a saved "dumpsettings" selects whatever
            // position that name has in the loaded list.
            actionSpinner.setSelection(adapter.getPosition(actionType));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String action = (String) actionSpinner.getSelectedItem();

        // dumpsettings takes no parameters, so the parameter input and its helpers are hidden for
        // it and shown again for any other action.
        if (action.equals("dumpsettings")) {
            paramsEditText.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            variableButton.setVisibility(View.GONE);
        } else {
            paramsEditText.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
            variableButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean save() {
        // Nothing is selected until the loader has filled the spinner, or when it found nothing.
        if (actionSpinner.getSelectedItem() == null) {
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
    protected String getBlurb() {
        return (String) actionSpinner.getSelectedItem();
    }

    @Override
    protected Bundle getBundle() {
        // For dumpsettings the parameter text is not sent, even if the field still holds text
        // typed for another action.
        if (((String) actionSpinner.getSelectedItem()).equals("dumpsettings")) {
            return ShowLogRequest.buildShowLogBundle(this,
                    (String) actionSpinner.getSelectedItem(), null);
        } else {
            return ShowLogRequest.buildShowLogBundle(this,
                    (String) actionSpinner.getSelectedItem(), paramsEditText.getText().toString());
        }
    }

    @Override
    protected List<String> getExtraVariableNames() {
        List<String> variablesList =  new ArrayList<String>();
        variablesList.add("%stdumpfile\n" + getString(R.string.stdumpfile_title) + "\n");
        return variablesList;
    }

    @Override
    protected List<String> getLocalVariableNames() {
        String action = (String) actionSpinner.getSelectedItem();

        // The PARAMS key is listed only when it will carry a value: not for dumpsettings, and not
        // when the parameter field is empty.
        if (action.equals("dumpsettings") || paramsEditText.getText().toString().isEmpty()) {
            return super.getLocalVariableNames();
        } else {
            List<String> variablesList =  new ArrayList<String>();
            variablesList.add("com.zenrotro.securetask.extra.PARAMS");
            return variablesList;
        }
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extra) {
        setContentView(R.layout.fire_show_log);
        paramsEditText = findViewById(R.id.editTextParams);
        hintView = findViewById(R.id.textView2);

        actionSpinner = findViewById(R.id.spinnerAction);
        variableButton = findViewById(R.id.buttonVariable);
        registerVariableButton(variableButton, paramsEditText);
        variableButton.setOnClickListener(this);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(adapter);
        actionSpinner.setOnItemSelectedListener(this);

        HashMap<String, Integer> reasons = new HashMap<String, Integer>();
        reasons.put("android.permission.WRITE_EXTERNAL_STORAGE", R.string.reason_external_storage);
        // External storage permission is only requested below API 33
        if (Build.VERSION.SDK_INT < 33) {
            // Request code 1; the map pairs each permission with the string resource that explains
            // why it is needed.
            permissionHelper.requestMissingPermissions(reasons, 1);
        }

        // Extras are applied only on first creation; on recreation the fields keep their restored
        // state.
        if (state == null && isBundleValid(extra)) {
            actionType = extra.getString("com.zenrotro.securetask.extra.TYPE");
            paramsEditText.setText(extra.getString(
                    "com.zenrotro.securetask.extra.PARAMS", ""
            ));
        }

        // Loader id 0 with no arguments; onCreateLoader, onLoadFinished and onLoaderReset below
        // create, deliver and reset it.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    @Override
    public void onClick(View view) {
        showVariableDialog(view.getId());
    }

    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args) {
        return new DumpServiceLoader(this);
    }

    @Override
    public void onLoaderReset(Loader<List<String>> loader) {
        // Drops the loaded entries when the loader is reset, so the spinner no longer lists stale
        // actions.
        adapter.clear();
    }
}
