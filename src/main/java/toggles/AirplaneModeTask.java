/*
 * Passes the on flag and VoiceService's airplane-mode session type and extra key to
 * VoiceToggleTask, and reports the current state from the global setting.
 */
package toggles;

import android.content.Context;
import android.provider.Settings;

import com.zenrotro.securetask.services.voice.VoiceService;

/**
 * Switches airplane mode through a voice session of VoiceService and waits until the setting
 * follows.
 */
public class AirplaneModeTask extends VoiceToggleTask {

    public AirplaneModeTask(Context context, boolean on) {
        super(context, on, VoiceService.airplaneModeSessionType, VoiceService.airplaneModeExtraKey);
    }

    @Override
    protected boolean isOn() {
        // A missing setting reads as 0, meaning off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
