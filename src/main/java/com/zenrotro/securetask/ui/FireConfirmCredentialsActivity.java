/*
 * Edits a title and a message for ConfirmCredentialsVerifier. initPlugin binds each text field to
 * its variable button and, on a fresh start with a valid bundle, fills both fields from the TITLE
 * and MSG extras. save requires both to be non-empty. getBundle and getBlurb read the two fields
 * in the order title, then message.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.ConfirmCredentialsVerifier;

public class FireConfirmCredentialsActivity extends AbstractPluginActivity implements View.OnClickListener {
    private EditText titleInput;
    private EditText messageInput;

    @Override
    public boolean save() {
        // Either field empty fails the save with a toast.
        if (titleInput.getText().toString().isEmpty() || messageInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    protected String getBlurb() {
        // The title fills the blurb's first placeholder and the message the second.
        return getString(R.string.blurb_confirm, titleInput.getText().toString(),
                messageInput.getText().toString());
    }

    @Override
    protected Bundle getBundle() {
        return ConfirmCredentialsVerifier.buildConfirmCredentials(this,
                titleInput.getText().toString(), messageInput.getText().toString());
    }

    @Override
    protected void initPlugin(Bundle inState, Bundle intentBundle) {
        setContentView(R.layout.fire_confirm_credentials);

        titleInput = findViewById(R.id.editTextTitle);
        messageInput = findViewById(R.id.editTextMessage);

        // The text variable button edits the message field, and the title variable button edits
        // the title field.
        ImageButton varButton = findViewById(R.id.imageButtonTextVar);
        registerVariableButton(varButton, messageInput);
        varButton.setOnClickListener(this);

        varButton = findViewById(R.id.imageButtonTitleVar);
        registerVariableButton(varButton, titleInput);
        varButton.setOnClickListener(this);

        // Skipped on recreation so that edits in progress are not replaced by the stored values.
        if (inState == null && isBundleValid(intentBundle)) {
            titleInput.setText(intentBundle.getString("com.zenrotro.securetask.extra.TITLE"));
            messageInput.setText(intentBundle.getString("com.zenrotro.securetask.extra.MSG"));
        }
    }

    public FireConfirmCredentialsActivity() {
        super(ConfirmCredentialsVerifier.class);
    }

    @Override
    public void onClick(View v) {
        // Every click opens the variable dialog keyed by the clicked view's id.
        showVariableDialog(v.getId());
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }
}
