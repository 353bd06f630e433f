// Switches battery saver through a voice session of VoiceService and waits until the power manager follows.
package toggles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.zenrotro.securetask.services.voice.VoiceService;

import java.util.concurrent.Callable;

public class BatterySaverTask implements Callable<Boolean> {

    private final Context context;
    private final boolean on;

    public BatterySaverTask(Context context, boolean on) {
        this.context = context;
        this.on = on;
    }

    /** True once battery saver is in the wanted state; the caller bounds the wait by interrupting. */
    @Override
    public Boolean call() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt(VoiceService.voiceActionKey, VoiceService.batterySaverSessionType);
        bundle.putBoolean(VoiceService.batterySaverModeExtraKey, on);
        context.startService(new Intent(context, VoiceService.class).putExtra(VoiceService.bundleExtraKey, bundle));
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        while (pm.isPowerSaveMode() != on) {
            Thread.sleep(200);
        }
        return true;
    }
}
