/*
 * Edits the secret code that the dialer broadcast must carry. Empty input is rejected on save. The
 * raw text, untrimmed, goes into the blurb and into the bundle built by SecretCodeVerifier. One
 * output variable is offered, and a saved code refills the field only on a fresh launch.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.SecretCodeVerifier;

import java.util.ArrayList;
import java.util.List;

/** Condition edit screen: satisfied when the given secret code (*#*#code#*#*) is dialed. */
public class QuerySecretCodeActivity extends AbstractPluginActivity {

    private EditText codeEdit;

    public QuerySecretCodeActivity() {
        super(SecretCodeVerifier.class);
    }

    @Override
    public boolean save() {
        // Only empty text is refused; spaces or symbols pass as they are typed.
        if (codeEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_secret_code, codeEdit.getText().toString());
    }

    @Override
    protected Bundle getBundle() {
        // The code is stored exactly as typed, so it must match the URI host the receiver
        // extracts.
        return SecretCodeVerifier.buildSecretCode(this, codeEdit.getText().toString());
    }

    @Override
    protected List<String> getExtraVariableNames() {
        List<String> names = new ArrayList<>();
        // The variable is given as its name, its title, and a trailing newline.
        names.add("%stcode\n" + getString(R.string.stcode_title) + "\n");
        return names;
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extras) {
        setContentView(R.layout.query_secret_code);
        codeEdit = findViewById(R.id.editTextSecretCode);
        // A recreated screen keeps the current text instead of the saved code.
        if (state == null && isBundleValid(extras)) {
            codeEdit.setText(extras.getString(SecretCodeVerifier.EXTRA_SECRET_CODE));
        }
    }
}
