/*
 * Configures an action that sends one USSD request string typed into a single field. The text is
 * placed in the request bundle and the blurb. It is listed as a local variable under the same
 * USSD_REQ key that initPlugin reads back on a fresh start. A "%stussd" output variable is
 * advertised, and save() rejects an empty request.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.SendUssdRequest;

import java.util.ArrayList;
import java.util.List;

public class FireSendUssdActivity extends AbstractPluginActivity implements View.OnClickListener {

    private EditText ussdEdit;

    public FireSendUssdActivity() {
        super(SendUssdRequest.class);
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    public void onClick(View v) {
        showVariableDialog(v.getId());
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.ussd_request_blurb, ussdEdit.getText().toString());
    }

    @Override
    protected List<String> getExtraVariableNames() {
        ArrayList<String> variableNames = new ArrayList<>();
        // Entry format is name, newline, title, newline; the description part is left empty here.
        variableNames.add("%stussd" + "\n" +
                getString(R.string.stussd_title) + "\n");
        return variableNames;
    }

    @Override
    protected List<String> getLocalVariableNames() {
        ArrayList<String> savedLocalVariables = new ArrayList<>();
        savedLocalVariables.add("com.zenrotro.securetask.USSD_REQ");
        return savedLocalVariables;
    }

    @Override
    protected Bundle getBundle() {
        return SendUssdRequest.buildSendUssdBundle(this, ussdEdit.getText().toString());
    }

    @Override
    protected void initPlugin(Bundle savedInstanceState, Bundle intentBundle) {
        setContentView(R.layout.fire_send_ussd);
        ussdEdit = findViewById(R.id.editTextUssdMsg);
        ImageButton varButton = findViewById(R.id.buttonVariable);
        // The variable button is both the click target and registered with ussdEdit, so onClick's
        // showVariableDialog can relate its id to that field.
        varButton.setOnClickListener(this);
        registerVariableButton(varButton, ussdEdit);
        if (savedInstanceState == null && isBundleValid(intentBundle)) {
            ussdEdit.setText(intentBundle.getString("com.zenrotro.securetask.USSD_REQ"));
        }
    }

    @Override
    public boolean save() {
        // An empty request shows a toast and returns false; any non-empty text is accepted without
        // further checks.
        if (ussdEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
