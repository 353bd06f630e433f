/*
 * Voice interaction service that turns start intents into voice sessions and sends a query
 * broadcast when the assistant is launched over the keyguard. A start intent carries the session
 * arguments as a Bundle under bundleExtraKey. Until onReady has run, the most recent such intent
 * is held and then replayed there, so the order of start command and readiness does not matter.
 * The static keys and type numbers are the ones MyVoiceInteractionSessionService reads back.
 */
package com.zenrotro.securetask.services.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.voice.VoiceInteractionService;

import com.zenrotro.securetask.ui.QueryAssistEvent;

import plugin.FeedbackHelper;

public class VoiceService extends VoiceInteractionService {

    /**
     * Key under which a start intent carries the Bundle passed to showSession as the session
     * arguments.
     */
    public static String bundleExtraKey = "com.zenrotro.securetask.extra.BUNDLE";
    public static String airplaneModeExtraKey = "com.zenrotro.securetask.extra.AIRPLANE_MODE";
    public static String batterySaverModeExtraKey = "com.zenrotro.securetask.extra.BATTERY_SAVER_MODE";
    /**
     * Key inside that Bundle whose int value selects the session type.
     */
    public static String voiceActionKey = "com.zenrotro.securetask.action.VOICE_ACTION";

    /**
     * The session types start at 1 because a missing key reads as 0 and must mean the default
     * session.
     */
    public static int airplaneModeSessionType = 1;
    public static int batterySaverSessionType = 2;

    private boolean ready = false;
    /**
     * Holds only one intent, so a second start before onReady replaces the first, and only the
     * later one is shown.
     */
    private Intent pendingIntent = null;

    /**
     * Query broadcast shared with the default session. The extra names QueryAssistEvent as the
     * activity that handles the query.
     */
    public static Intent createQueryIntent() {
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryAssistEvent.class.getName());
    }

    @Override
    public void onLaunchVoiceAssistFromKeyguard() {
        Bundle b = new Bundle();
        Intent i = createQueryIntent();
        // Source value 2 marks a keyguard launch, as opposed to 1 from the default session.
        b.putInt("com.zenrotro.securetask.extra.ASSIST_SOURCE", 2);
        FeedbackHelper.AssistSource.attachBundle(i, b);
        sendBroadcast(i);
    }

    @Override
    public void onReady() {
        super.onReady();
        ready = true;
        if (pendingIntent != null) {
            showSession(pendingIntent.getBundleExtra(bundleExtraKey), 0);
            pendingIntent = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without the bundle extra start no session, but are still passed to the
        // superclass.
        if (intent != null && intent.hasExtra(bundleExtraKey)) {
            if (ready) {
                showSession(intent.getBundleExtra(bundleExtraKey), 0);
            } else {
                pendingIntent = intent;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static boolean isActiveService(Context context) {
        // True only when this app's VoiceService is the service the system has made active.
        return VoiceInteractionService.isActiveService(context, new ComponentName(context, VoiceService.class));
    }

    /**
     * Empty, so state is not cleared here; ready and pendingIntent keep their values.
     */
    @Override
    public void onShutdown() {
        // Nothing
    }
}
