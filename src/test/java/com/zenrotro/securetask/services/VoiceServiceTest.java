/*
 * Requests a battery saver voice session before the interaction service is ready, then calls
 * onReady(). The session shown must carry the bundle that came with the start intent.
 */
package com.zenrotro.securetask.services;

import static com.zenrotro.securetask.Host.app;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.zenrotro.securetask.Host;
import com.zenrotro.securetask.services.voice.VoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The voice-interaction service as the system drives it: sessions for the toggles. */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {

    @Test
    public void sessionRequestedBeforeReadyIsShownWhenReady() {
        Host.acceptEula();
        Bundle session = new Bundle();
        // The session bundle holds the action key and the battery saver flag, and it travels as
        // the bundleExtraKey extra of the start intent.
        session.putInt(VoiceService.voiceActionKey, VoiceService.batterySaverSessionType);
        session.putBoolean(VoiceService.batterySaverModeExtraKey, true);
        VoiceService service = Robolectric.buildService(VoiceService.class,
                new Intent(app(), VoiceService.class).putExtra(VoiceService.bundleExtraKey, session))
                .create().startCommand(0, 1).get();
        // onReady() is called only after startCommand, so the request is waiting when the service
        // becomes ready.
        service.onReady();
        // The shadow's last session bundle must still carry the flag, which shows the queued
        // request was passed through.
        assertTrue(shadowOf(service).getLastSessionBundle().getBoolean(VoiceService.batterySaverModeExtraKey));
    }
}
