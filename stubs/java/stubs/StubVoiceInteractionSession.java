// Stands in for the system side of VoiceInteractionSession.startVoiceActivity: it reaches the Settings voice activities (StubVoiceSystem); the rest is Robolectric's ShadowVoiceInteractionSession.
package stubs;

import android.content.Intent;
import android.service.voice.VoiceInteractionSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVoiceInteractionSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Registered for every run in src/test/resources/robolectric.properties; shadowOf(session).isFinishing() and getVoiceActivityIntents() read it. */
@Implements(VoiceInteractionSession.class)
public class StubVoiceInteractionSession extends ShadowVoiceInteractionSession {

    @RealObject
    private VoiceInteractionSession session;

    @Implementation
    protected void startVoiceActivity(Intent intent) {
        // There is no check that the session was created, unlike the platform, which throws
        // IllegalStateException before onCreate.
        List<Intent> started = ReflectionHelpers.getField(this, "voiceActivityIntents");
        started.add(intent);
        StubVoiceSystem.startVoiceActivity(session, intent);
    }
}
