package com.zenrotro.securetask.services;

import static com.zenrotro.securetask.Host.app;
import static org.junit.Assert.assertEquals;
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

/** The voice-interaction service as the system drives it: assist events to the host, sessions for the toggles. */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {

    @Test
    public void assistFromKeyguardRaisesTheAssistEvent() {
        VoiceService service = Robolectric.buildService(VoiceService.class).create().get();
        service.onLaunchVoiceAssistFromKeyguard();
        Bundle data = Host.lastRequestQuery();
        assertEquals(2, data.getInt("com.zenrotro.securetask.extra.ASSIST_SOURCE"));
    }

    @Test
    public void sessionRequestedBeforeReadyIsShownWhenReady() {
        Bundle session = new Bundle();
        session.putInt(VoiceService.voiceActionKey, VoiceService.batterySaverSessionType);
        session.putBoolean(VoiceService.batterySaverModeExtraKey, true);
        VoiceService service = Robolectric.buildService(VoiceService.class,
                new Intent(app(), VoiceService.class).putExtra(VoiceService.bundleExtraKey, session))
                .create().startCommand(0, 1).get();
        service.onReady();
        assertTrue(shadowOf(service).getLastSessionBundle().getBoolean(VoiceService.batterySaverModeExtraKey));
    }
}
