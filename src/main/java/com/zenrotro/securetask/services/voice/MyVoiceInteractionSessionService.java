/*
 * Builds the session shown for each voice interaction request, choosing its kind from the
 * arguments that VoiceService passes to showSession. A request tagged with the airplane or battery
 * saver type starts a system voice settings activity with the on/off flag read from the same
 * arguments; any other request sends the query broadcast and closes at once. The two settings
 * sessions stay open until the started task finishes, or close at once if the activity cannot be
 * started.
 */
package com.zenrotro.securetask.services.voice;

import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import plugin.FeedbackHelper;

public class MyVoiceInteractionSessionService extends VoiceInteractionSessionService {

    /**
     * Called once per shown session. A null bundle or an unknown action value falls through to
     * DefaultSession.
     */
    public
    @Override
    VoiceInteractionSession onNewSession(Bundle args) {
        if (args != null) {
            // getInt returns 0 when the key is absent, and 0 matches neither session type, so such
            // a bundle also gets DefaultSession.
            int action = args.getInt(VoiceService.voiceActionKey);
            if (action == VoiceService.airplaneModeSessionType) {
                // A missing flag is read as false, so the activity is asked to turn airplane mode
                // off.
                return new AirplaneModeSession(this, args.getBoolean(VoiceService.airplaneModeExtraKey, false));
            }
            if (action == VoiceService.batterySaverSessionType) {
                return new BatterySaverSession(this, args.getBoolean(VoiceService.batterySaverModeExtraKey, false));
            }
        }
        return new DefaultSession(this);
    }

    /**
     * Session that does no voice work of its own: it hands the assist request on as a broadcast
     * and closes itself.
     */
    private static class DefaultSession extends VoiceInteractionSession {


        public DefaultSession(Context context) {
            super(context);
        }

        @Override
        public void onHandleAssist(Bundle data, AssistStructure structure, AssistContent content) {
            super.onHandleAssist(data, structure, content);

            // Source value 1 marks an assist that came through a session; VoiceService sends the
            // same query with value 2 when it is launched from the keyguard.
            Bundle bundle = new Bundle();
            Intent intent = VoiceService.createQueryIntent();
            bundle.putInt("com.zenrotro.securetask.extra.ASSIST_SOURCE", 1);
            FeedbackHelper.AssistSource.attachBundle(intent, bundle);
            getContext().sendBroadcast(intent);
            // Closing right after the broadcast keeps the session from staying on screen with no
            // content.
            finish();
        }

        /**
         * Ends the session once the task it started has finished.
         */
        @Override
        public void onTaskFinished(Intent intent, int taskId) {
            super.onTaskFinished(intent, taskId);
            finish();
        }
    }

    /**
     * Session that asks the system airplane mode voice activity to set the mode to the flag given
     * at creation.
     */
    private static class AirplaneModeSession extends VoiceInteractionSession {

        /**
         * True asks for airplane mode on, false for off, as written into the airplane_mode_enabled
         * extra.
         */
        private final boolean airplaneMode;


        public AirplaneModeSession(Context context, boolean airplaneMode) {
            super(context);
            this.airplaneMode = airplaneMode;
        }

        @Override
        public void onHandleAssist(AssistState state) {
            super.onHandleAssist(state);
            try {
                Intent intent = new Intent("android.settings.VOICE_CONTROL_AIRPLANE_MODE");
                intent.putExtra("airplane_mode_enabled", airplaneMode);
                // If the activity cannot be started, the session is closed, since no task will end
                // it.
                startVoiceActivity(intent);
            } catch (Exception e) {
                // Voice activity could not be started
                finish();
            }
        }

        @Override
        public void onTaskFinished(Intent intent, int taskId) {
            super.onTaskFinished(intent, taskId);
            finish();
        }
    }

    /**
     * Same flow as AirplaneModeSession, but for the battery saver voice activity and its own
     * extra.
     */
    private static class BatterySaverSession extends VoiceInteractionSession {

        private final boolean batterySaverMode;

        public BatterySaverSession(Context context, boolean batterySaverMode) {
            super(context);
            this.batterySaverMode = batterySaverMode;
        }

        @Override
        public void onHandleAssist(AssistState state) {
            super.onHandleAssist(state);
            try {
                Intent intent = new Intent("android.settings.VOICE_CONTROL_BATTERY_SAVER_MODE");
                intent.putExtra("android.settings.extra.battery_saver_mode_enabled", batterySaverMode);
                startVoiceActivity(intent);
            } catch (Exception e) {
                // Voice activity could not be started
                finish();
            }
        }

        @Override
        public void onTaskFinished(Intent intent, int taskId) {
            super.onTaskFinished(intent, taskId);
            // Without this the session would stay open after the battery saver task has ended.
            finish();
        }
    }
}
