/*
 * Full-screen biometric prompt that can show over the lock screen and reports the outcome to a
 * host intent. A prompt callback and an optional timer started after authenticate() race to end
 * the activity. Each callback first clears the handler so that the timer cannot report a second
 * time, and each path sends at most one report and finishes. Only biometrics are accepted here, so
 * the prompt carries a cancel button.
 */
package com.zenrotro.securetask.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.zenrotro.securetask.R;

import plugin.FeedbackHelper;

public class FingerprintDialogActivity extends AppCompatActivity {

    /**
     * Created on the thread that creates the activity, so the timeout runs on the main thread, the
     * same thread as the prompt callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Timeout path: reports result 2 when a host intent exists, then finishes.
     */
    private void reportTimeoutAndFinish(Intent hostIntent) {
        if (hostIntent != null) {
            FeedbackHelper.FeedbackSender.report(
                    FingerprintDialogActivity.this,
                    hostIntent,
                    2,
                    null);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // The theme must be set before super.onCreate for it to apply to this activity's window.
        if (intent.getBooleanExtra("com.zenrotro.securetask.extra.BLACK", false))
            setTheme(R.style.Theme_AppCompat_NoActionBar);

        super.onCreate(savedInstanceState);

        // Flags and mask are the same set, so the screen turns on, the activity shows over the
        // keyguard and the display stays on while it is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without a host intent the prompt still runs, but no outcome is reported.
        final Intent hostIntent = intent.getParcelableExtra("com.zenrotro.securetask.extra.HOST");
        String title = intent.getStringExtra("com.zenrotro.securetask.extra.TITLE");
        String subtitle = intent.getStringExtra("com.zenrotro.securetask.extra.SUB_TITLE");
        String message = intent.getStringExtra("com.zenrotro.securetask.extra.MESSAGE");
        // The default of -1, like any value of 0 or less, starts no timer.
        int timeout = intent.getIntExtra("com.zenrotro.securetask.extra.TIME", -1);

        BiometricPrompt biometricPrompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancels a pending timeout so that the timer cannot send a second report after
                // this one.
                handler.removeCallbacksAndMessages(null);
                if (null != hostIntent)
                    FeedbackHelper.FeedbackSender.report(
                            FingerprintDialogActivity.this,
                            hostIntent,
                            2,
                            null);
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                handler.removeCallbacksAndMessages(null);
                if (null != hostIntent)
                    FeedbackHelper.FeedbackSender.report(
                            FingerprintDialogActivity.this,
                            hostIntent,
                            2,
                            null);
                finish();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                handler.removeCallbacksAndMessages(null);
                if (null != hostIntent) {
                    FeedbackHelper.FeedbackSender.report(
                            FingerprintDialogActivity.this,
                            hostIntent,
                            AppCompatActivity.RESULT_OK,
                            null);
                }
                finish();
            }
        });

        // With the device credential not allowed, the prompt needs negative button text. A tap on
        // cancel arrives through onAuthenticationError and so reports 2.
        final BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle((title == null) ? getString(R.string.app_name) : title)
                        .setSubtitle(subtitle)
                        .setDescription(message)
                        .setDeviceCredentialAllowed(false)
                        .setConfirmationRequired(false)
                        .setNegativeButtonText(getString(android.R.string.cancel))
                        .build();
        biometricPrompt.authenticate(promptInfo);

        // The timeout is in milliseconds: for example, 30000 reports 2 and finishes after 30
        // seconds unless a callback ends the activity first.
        if (timeout > 0)
            handler.postDelayed(() -> reportTimeoutAndFinish(hostIntent), timeout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the transition animation as the activity leaves the screen.
        overridePendingTransition(0, 0);
    }
}
