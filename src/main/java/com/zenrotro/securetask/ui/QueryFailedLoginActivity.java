/*
 * Edits a failed-unlock threshold held in one text field. The text is parsed into an int, which
 * then feeds the save check, the blurb and the bundle built by LoginMonitorVerifier. An existing
 * condition's saved count is loaded into the field on a fresh launch.
 */
package com.zenrotro.securetask.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrotro.securetask.R;

import app.fire.args.LoginMonitorVerifier;

/** Condition edit screen: satisfied once the failed unlock attempts reach the given threshold. */
public class QueryFailedLoginActivity extends AbstractPluginActivity {

    private EditText failedEdit;

    public QueryFailedLoginActivity() {
        super(LoginMonitorVerifier.class);
    }

    /**
     * Empty text, non-digits, or a number beyond int range all parse to 0.
     */
    private int getFailed() {
        try {
            return Integer.parseInt(failedEdit.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean save() {
        // The threshold has to be a count of at least one attempt.
        if (getFailed() < 1) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_failed_login, getFailed());
    }

    @Override
    protected Bundle getBundle() {
        return LoginMonitorVerifier.buildLoginMonitor(this, getFailed());
    }

    @Override
    protected void initPlugin(Bundle state, Bundle extras) {
        setContentView(R.layout.query_failed_login);
        failedEdit = findViewById(R.id.editTextFailed);
        // A restored screen keeps whatever the user typed rather than the saved value.
        if (state == null && isBundleValid(extras)) {
            failedEdit.setText(String.valueOf(extras.getInt(LoginMonitorVerifier.EXTRA_FAILED)));
        }
    }
}
