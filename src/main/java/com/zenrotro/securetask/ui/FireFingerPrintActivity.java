/*
 * Edits a title, message, optional subtitle and a black-background switch for FingerprintVerifier.
 * initPlugin binds each text field to its variable button and, on a fresh start with a valid
 * bundle, fills every widget from the stored extras. The subtitle field is handled only when the
 * layout provides it, and it is null otherwise. getBundle passes all four values, getBlurb shows
 * title and message, and getLocalVariableNames offers only the extras of non-empty fields.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import com.zenrotro.securetask.R;

import app.fire.args.FingerprintVerifier;

import java.util.ArrayList;
import java.util.List;

public class FireFingerPrintActivity extends AbstractPluginActivity implements View.OnClickListener {
    private EditText titleInput;
    private EditText messageInput;
    private EditText subTitleInput;
    /**
     * Its state is stored under the BLACK_BACKGROUND extra and passed as the last argument to
     * buildFingerprint.
     */
    private Switch blackBackgroundSwitch;

    @Override
    public boolean save() {
        // Nothing is required, so an empty title or message still saves.
        return true;
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_fingerprint, titleInput.getText().toString(),
                messageInput.getText().toString());
    }

    @Override
    protected Bundle getBundle() {
        // findViewById returns null when the layout has no editTextSubTitle; in that case null is
        // passed as the subtitle.
        String sub = null;
        if (subTitleInput != null)
            sub = subTitleInput.getText().toString();
        return FingerprintVerifier.buildFingerprint(this, titleInput.getText().toString(),
                messageInput.getText().toString(), sub, blackBackgroundSwitch.isChecked());
    }

    @Override
    protected int getExtraInt() {
        return 30000;
    }

    @Override
    protected List<String> getLocalVariableNames() {
        // Only fields that hold text contribute their extra name; with both empty, the list is
        // empty.
        List<String> list = new ArrayList<>();

        if (!messageInput.getText().toString().isEmpty())
            list.add("com.zenrotro.securetask.extra.MSG");

        if (!titleInput.getText().toString().isEmpty())
            list.add("com.zenrotro.securetask.extra.TITLE");

        return list;
    }

    @Override
    protected void initPlugin(Bundle inState, Bundle intentBundle) {
        setContentView(R.layout.fire_show_fingerprint);

        titleInput = findViewById(R.id.editTextTitle);
        messageInput = findViewById(R.id.editTextMessage);
        subTitleInput = findViewById(R.id.editTextSubTitle);
        blackBackgroundSwitch = findViewById(R.id.switchNotVisibleBck);

        ImageButton varButton = findViewById(R.id.buttonVariableTitle);
        registerVariableButton(varButton, titleInput);
        varButton.setOnClickListener(this);

        varButton = findViewById(R.id.buttonVariableText);
        registerVariableButton(varButton, messageInput);
        varButton.setOnClickListener(this);

        // The subtitle's variable button is looked up only when the field exists.
        if (subTitleInput != null) {
            varButton = findViewById(R.id.buttonVariableSubTitle);
            registerVariableButton(varButton, subTitleInput);
            varButton.setOnClickListener(this);
        }

        // A fresh start copies all stored values; a recreation leaves the widgets as they are.
        if (inState == null && isBundleValid(intentBundle)) {
            titleInput.setText(intentBundle.getString("com.zenrotro.securetask.extra.TITLE"));
            messageInput.setText(intentBundle.getString("com.zenrotro.securetask.extra.MSG"));
            blackBackgroundSwitch.setChecked(intentBundle
                    .getBoolean("com.zenrotro.securetask.extra.BLACK_BACKGROUND"));
            if (subTitleInput != null)
                subTitleInput.setText(intentBundle.getString("com.zenrotro.securetask.extra.SUB_TITLE"));
        }
    }

    public FireFingerPrintActivity() {
        super(FingerprintVerifier.class);
    }

    @Override
    public void onClick(View v) {
        // Every click, including clicks on the variable buttons, goes to the variable dialog
        // with the view id.
        showVariableDialog(v.getId());
    }
}
