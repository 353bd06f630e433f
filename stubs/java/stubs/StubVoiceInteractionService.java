// Stands in for the system side of VoiceInteractionService: onReady needs no system service, and showSession has StubVoiceSystem run the session.
package stubs;

import android.os.Bundle;
import android.service.voice.VoiceInteractionService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVoiceInteractionService;

/** Registered for every run in src/test/resources/robolectric.properties; what it did is read from StubVoiceSystem. */
@Implements(VoiceInteractionService.class)
public class StubVoiceInteractionService extends ShadowVoiceInteractionService {

    @RealObject
    private VoiceInteractionService service;

    /**
     * Does nothing, where the platform's onReady connects to the system voice interaction manager.
     */
    @Implementation
    protected void onReady() {
    }

    @Implementation
    @Override
    protected void showSession(Bundle args, int flags) {
        super.showSession(args, flags);
        StubVoiceSystem.showSession(service, args, flags);
    }
}
