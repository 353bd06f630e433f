/*
 * Waits briefly for the screen to come on and reports the outcome through FeedbackHelper to the
 * intent passed in the FEEDBACK extra. If the display is already on, RESULT_OK is reported and the
 * activity finishes at once. Otherwise a 2.5 s timeout and a screen-on receiver race: the receiver
 * reports RESULT_OK, while the timeout leads to code 2 in onDestroy. On older releases, window
 * flags ask the system to wake the screen and show over the lock screen.
 */
package com.zenrotro.securetask.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

import plugin.FeedbackHelper;

public class UnlockActivity extends Activity
{
    private ScreenOnReceiver screenReceiver;
    private boolean receiverRegistered = false;
    /**
     * True only when the display state is STATE_ON; doze and other states count as off.
     */
    private boolean screenOn;
    private Intent feedbackIntent;
    private Handler handler;
    /**
     * Set by the timeout so that onDestroy can tell a timeout apart from other ways of finishing.
     */
    private boolean timedOut = false;
    private TimeoutRunnable timeoutTask;

    private void registerScreenReceiver()
    {
        screenReceiver = new ScreenOnReceiver();
        IntentFilter filter = new IntentFilter();
        // This method is only called from onCreate while the screen is off, so the filter always
        // holds SCREEN_ON.
        if(!screenOn)
            filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        feedbackIntent = getIntent().getParcelableExtra("com.zenrotro.securetask.extra.FEEDBACK");
        screenOn = isScreenOn();
        if(!screenOn)
        {
            handler = new Handler();
            timeoutTask = new TimeoutRunnable();
            // If 2500 ms pass without the screen turning on, TimeoutRunnable finishes the
            // activity.
            handler.postDelayed(timeoutTask, 2500);
            registerScreenReceiver();
        }
        else
        {
            if (feedbackIntent != null)
                FeedbackHelper.FeedbackSender.report(this, feedbackIntent, Activity.RESULT_OK, null);
            finish();
        }


        // Below API 27 (O_MR1), the window flags wake the screen and show over the keyguard; from
        // 27 on, only KEEP_SCREEN_ON is set.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A pending timeout is cancelled if one was scheduled and has not fired. Otherwise result
        // code 2 is sent unless the screen came on, which has already been reported.
        if(!timedOut && handler != null)
            handler.removeCallbacks(timeoutTask);
        else if (!screenOn && feedbackIntent != null)
            FeedbackHelper.FeedbackSender.report(this, feedbackIntent, 2, null);

        if(receiverRegistered)
            unregisterReceiver(screenReceiver);
    }

    private class ScreenOnReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The display state is re-read rather than trusting the broadcast, so a display not
            // yet in STATE_ON keeps the activity waiting.
            if(Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
                screenOn = isScreenOn();
            if(screenOn)
            {
                if (feedbackIntent != null)
                    FeedbackHelper.FeedbackSender.report(context, feedbackIntent, Activity.RESULT_OK, null);
                finish();
            }
        }
    }

    private boolean isScreenOn()
    {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        return display.getState() == Display.STATE_ON;
    }

    private class TimeoutRunnable implements Runnable
    {
        @Override
        public void run() {
            timedOut = true;
            finish();
        }
    }
}
