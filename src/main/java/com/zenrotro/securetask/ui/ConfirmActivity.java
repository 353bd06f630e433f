/*
 * Shows a confirmation prompt that accepts biometrics or the device credential, then reports the
 * outcome through a feedback intent supplied by the caller. The first intent starts the prompt.
 * Any later intent that arrives while it is running is turned down at once with result 2. Each
 * outcome of the prompt, whether error, rejection or success, sends one report and finishes the
 * activity, and the in-progress flag and feedback intent survive recreation through the saved
 * state.
 */
package com.zenrotro.securetask.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.zenrotro.securetask.R;

import plugin.FeedbackHelper;

public class ConfirmActivity extends AppCompatActivity {
    /**
     * Feedback intent of the request behind the running prompt. It may be null, in which case the
     * outcome is not reported.
     */
    private Intent feedbackIntent;
    /**
     * Set once a prompt has started. It is never cleared, because every outcome finishes the
     * activity.
     */
    private boolean ongoing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start opens a prompt. After recreation the flag and the feedback intent are
        // restored, and a running prompt gets this activity's callback again.
        if (null == savedInstanceState)
            startAuthentication(getIntent());
        else {
            ongoing = savedInstanceState.getBoolean("ongoing");
            feedbackIntent = savedInstanceState.getParcelable("feedback");
            if (ongoing)
                new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricCallback());
        }
    }

    private void startAuthentication(Intent intent) {
        // If a prompt is already running, a new intent gets result 2 at once, sent to its own
        // feedback intent.
        if (!ongoing) {
            // A missing title falls back to the app name. A missing description is passed on as
            // null.
            String title = intent.getStringExtra("com.zenrotro.securetask.extra.TITLE");
            String subtitle = intent.getStringExtra("com.zenrotro.securetask.extra.DESC");
            feedbackIntent = intent.getParcelableExtra("com.zenrotro.securetask.extra.FEEDBACK");
            final BiometricPrompt.PromptInfo promptInfo =
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle((title == null) ? getString(R.string.app_name) : title)
                            .setDescription(subtitle)
                            .setDeviceCredentialAllowed(true)
                            .setConfirmationRequired(true)
                            .build();
            BiometricPrompt biometricPrompt = new BiometricPrompt(this,
                    ContextCompat.getMainExecutor(this), new BiometricCallback());
            biometricPrompt.authenticate(promptInfo);
            // The flag is set only after authenticate() so that a second intent is turned down.
            ongoing = true;
        } else {
            // Only the new request is answered; the running prompt and its feedback intent are
            // left as they are.
            FeedbackHelper.FeedbackSender.report(this, intent.getParcelableExtra("com.zenrotro.securetask.extra.FEEDBACK"), 2, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity is reused, so later requests come here instead of onCreate and are turned
        // down while a prompt is running.
        startAuthentication(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values must survive recreation so the re-created callback still knows where to
        // report.
        outState.putBoolean("ongoing", ongoing);
        outState.putParcelable("feedback", feedbackIntent);
    }

    /**
     * Error and rejection both map to result 2 and success to RESULT_OK. Because
     * onAuthenticationFailed also finishes, a single rejected attempt ends the request.
     */
    private class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            if (feedbackIntent != null)
                FeedbackHelper.FeedbackSender.report(ConfirmActivity.this, feedbackIntent, 2, null);
            finish();
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            if (feedbackIntent != null)
                FeedbackHelper.FeedbackSender.report(ConfirmActivity.this, feedbackIntent, 2, null);
            finish();
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            if (feedbackIntent != null)
                FeedbackHelper.FeedbackSender.report(ConfirmActivity.this, feedbackIntent, AppCompatActivity.RESULT_OK, null);
            finish();
        }
    }
}
