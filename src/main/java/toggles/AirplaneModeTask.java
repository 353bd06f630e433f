// Switches airplane mode through a voice session of VoiceService and waits until the setting follows.
package toggles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.zenrotro.securetask.services.voice.VoiceService;

import java.util.concurrent.Callable;

public class AirplaneModeTask implements Callable<Boolean> {

    private final Context context;
    private final boolean on;

    public AirplaneModeTask(Context context, boolean on) {
        this.context = context;
        this.on = on;
    }

    /** True once airplane mode is in the wanted state; the caller bounds the wait by interrupting. */
    @Override
    public Boolean call() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt(VoiceService.voiceActionKey, VoiceService.airplaneModeSessionType);
        bundle.putBoolean(VoiceService.airplaneModeExtraKey, on);
        context.startService(new Intent(context, VoiceService.class).putExtra(VoiceService.bundleExtraKey, bundle));
        while ((Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) != on) {
            Thread.sleep(200);
        }
        return true;
    }
}
