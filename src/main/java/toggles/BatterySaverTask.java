/*
 * Passes the on flag and VoiceService's battery-saver session type and extra key to
 * VoiceToggleTask, and reports the current state from PowerManager.
 */
package toggles;

import android.content.Context;
import android.os.PowerManager;

import com.zenrotro.securetask.services.voice.VoiceService;

/**
 * Switches battery saver through a voice session of VoiceService and waits until the power manager
 * follows.
 */
public class BatterySaverTask extends VoiceToggleTask {

    public BatterySaverTask(Context context, boolean on) {
        super(context, on, VoiceService.batterySaverSessionType, VoiceService.batterySaverModeExtraKey);
    }

    @Override
    protected boolean isOn() {
        // The mode is read fresh on each call, so every check sees the current state.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }
}
