/*
 * Starts VoiceService with a nested bundle that names the session type and the wanted state, then
 * polls the subclass's isOn every 200 ms until it matches. Subclasses supply only the constructor
 * arguments and isOn. call returns only true; an interrupt ends the wait when Thread.sleep throws
 * InterruptedException out of call.
 */
package toggles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrotro.securetask.services.voice.VoiceService;

import java.util.concurrent.Callable;

/** Switches a state through a voice session of VoiceService and waits until the device follows. */
abstract class VoiceToggleTask implements Callable<Boolean> {

    protected final Context context;
    private final boolean on;
    private final int sessionType;
    private final String extraKey;

    VoiceToggleTask(Context context, boolean on, int sessionType, String extraKey) {
        this.context = context;
        this.on = on;
        this.sessionType = sessionType;
        this.extraKey = extraKey;
    }

    protected abstract boolean isOn();

    /** True once the state is the wanted one; the caller bounds the wait by interrupting. */
    @Override
    public Boolean call() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt(VoiceService.voiceActionKey, sessionType);
        bundle.putBoolean(extraKey, on);
        // The state goes under the subclass's own extraKey, next to the session type, inside the
        // bundle carried by bundleExtraKey.
        context.startService(new Intent(context, VoiceService.class).putExtra(VoiceService.bundleExtraKey, bundle));
        // If the device already has the wanted state, the loop is skipped and true comes back at
        // once.
        while (isOn() != on) {
            Thread.sleep(200);
        }
        return true;
    }
}
