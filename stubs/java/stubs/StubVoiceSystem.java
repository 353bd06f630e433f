// Stands in for the platform's voice-interaction system and the Settings app's voice activities: binds the active voice interaction service when it is started, runs the session its showSession asks for, and carries out the airplane-mode and battery-saver voice activities the session starts.
package stubs;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVoiceInteractionSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a shadow: the system's side, driven by StubContextImpl (startService of the active voice
 * interaction service), StubVoiceInteractionService (showSession) and StubVoiceInteractionSession
 * (startVoiceActivity). It works on its own
 * thread, so a job waiting for the state on another thread sees it change. Tests read
 * {@link #getSessionBundles()}, {@link #getVoiceActivityIntents()} and {@link #getLastSession()};
 * the state itself is Settings.Global.AIRPLANE_MODE_ON and PowerManager.isPowerSaveMode().
 */
public final class StubVoiceSystem {

    /** Settings.ACTION_VOICE_CONTROL_AIRPLANE_MODE and its extra. */
    public static final String ACTION_AIRPLANE = "android.settings.VOICE_CONTROL_AIRPLANE_MODE";
    public static final String EXTRA_AIRPLANE = "airplane_mode_enabled";
    /** Settings.ACTION_VOICE_CONTROL_BATTERY_SAVER_MODE and its extra. */
    public static final String ACTION_BATTERY_SAVER = "android.settings.VOICE_CONTROL_BATTERY_SAVER_MODE";
    public static final String EXTRA_BATTERY_SAVER = "android.settings.extra.battery_saver_mode_enabled";

    /** The system's side for the running test. */
    private static final class State {
        final Map<String, VoiceInteractionService> bound = new HashMap<>();
        final List<Bundle> sessionBundles = Collections.synchronizedList(new ArrayList<>());
        final List<Intent> voiceActivityIntents = Collections.synchronizedList(new ArrayList<>());
        volatile VoiceInteractionSession lastSession;
        Handler handler;
        int startId;
    }

    /** The system thread of the last test that used one; quit when the next test starts its own. */
    private static HandlerThread thread;

    private StubVoiceSystem() {
    }

    /** Every bundle a voice interaction service passed to showSession in this test. */
    public static List<Bundle> getSessionBundles() {
        return new ArrayList<>(s().sessionBundles);
    }

    /** Every intent a session passed to startVoiceActivity in this test. */
    public static List<Intent> getVoiceActivityIntents() {
        return new ArrayList<>(s().voiceActivityIntents);
    }

    /** The last session started; shadowOf(it).isFinishing() tells whether it finished. */
    public static VoiceInteractionSession getLastSession() {
        return s().lastSession;
    }

    private static State s() {
        return StubState.of(State.class, State::new);
    }

    private static synchronized Handler handler() {
        State state = s();
        if (state.handler == null) {
            if (thread != null) {
                thread.quit();
            }
            thread = new HandlerThread("StubVoiceSystem");
            thread.start();
            state.handler = new Handler(thread.getLooper());
        }
        return state.handler;
    }

    /** startService of the active voice interaction service (Settings.Secure voice_interaction_service): the system binds it (onCreate, onReady) once, then hands it the start. */
    static void serviceStarted(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        final Class<?> type;
        try {
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return;
        }
        if (!VoiceInteractionService.class.isAssignableFrom(type)
                || !VoiceInteractionService.isActiveService(RuntimeEnvironment.getApplication(), intent.getComponent())) {
            return;
        }
        final Intent start = new Intent(intent);
        final State state = s();
        // On the platform a service's onCreate and onStartCommand run on the app's main thread
        // after it is bound; here all of them run on the StubVoiceSystem thread, and onBind is
        // never called.
        handler().post(() -> {
            VoiceInteractionService service = state.bound.get(type.getName());
            if (service == null) {
                service = (VoiceInteractionService) create(type);
                state.bound.put(type.getName(), service);
                service.onReady();
            }
            // startId counts every start in the test across all services, where the platform
            // numbers each service's starts separately.
            service.onStartCommand(start, 0, ++state.startId);
        });
    }

    /** showSession: the system creates the session service named in the package, asks it for a session and shows it with assist data. */
    static void showSession(VoiceInteractionService service, Bundle args, int flags) {
        s().sessionBundles.add(args);
        // The session service is the first one in the package's manifest that extends
        // VoiceInteractionSessionService, where the platform takes the one named in the service's
        // voice_interaction metadata; it is made anew for every showSession, synchronously on the
        // caller's thread.
        VoiceInteractionSessionService sessionService = (VoiceInteractionSessionService) create(sessionServiceOf(service));
        VoiceInteractionSession session = sessionService.onNewSession(args);
        s().lastSession = session;
        ((ShadowVoiceInteractionSession) Shadow.extract(session)).create();
        session.onPrepareShow(args, flags);
        session.onShow(args, flags);
        Object activityId = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(VoiceInteractionSession.class.getClassLoader(), "android.service.voice.VoiceInteractionSession$ActivityId"),
                ClassParameter.from(int.class, 1), ClassParameter.from(IBinder.class, null));
        // The assist data is empty: no structure or content, index 0 of 1, and an activity id with
        // a null token, where the platform passes the top activity's data.
        VoiceInteractionSession.AssistState state = ReflectionHelpers.callConstructor(VoiceInteractionSession.AssistState.class,
                ClassParameter.from(activityId.getClass(), activityId),
                ClassParameter.from(Bundle.class, new Bundle()),
                ClassParameter.from(AssistStructure.class, null),
                ClassParameter.from(AssistContent.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 1));
        session.onHandleAssist(state);
    }

    /** startVoiceActivity: the Settings app's voice activity sets the state, then its task ends. */
    static void startVoiceActivity(final VoiceInteractionSession session, final Intent intent) {
        s().voiceActivityIntents.add(intent);
        Context context = RuntimeEnvironment.getApplication();
        if (ACTION_AIRPLANE.equals(intent.getAction()) && intent.hasExtra(EXTRA_AIRPLANE)) {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
                    intent.getBooleanExtra(EXTRA_AIRPLANE, false) ? 1 : 0);
        } else if (ACTION_BATTERY_SAVER.equals(intent.getAction()) && intent.hasExtra(EXTRA_BATTERY_SAVER)) {
            shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .setIsPowerSaveMode(intent.getBooleanExtra(EXTRA_BATTERY_SAVER, false));
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : handler().getLooper();
        // The task id is always 1, and the call comes on the caller's looper, or on the system
        // thread if the caller has none.
        new Handler(looper).post(() -> session.onTaskFinished(intent, 1));
    }

    private static Class<?> sessionServiceOf(VoiceInteractionService service) {
        try {
            PackageInfo info = service.getPackageManager().getPackageInfo(service.getPackageName(), PackageManager.GET_SERVICES);
            for (ServiceInfo s : info.services) {
                Class<?> type;
                try {
                    type = Class.forName(s.name);
                } catch (ClassNotFoundException e) {
                    continue;
                }
                if (VoiceInteractionSessionService.class.isAssignableFrom(type)) {
                    return type;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No VoiceInteractionSessionService in " + service.getPackageName());
    }

    /** A service as the system makes one: constructed, attached to the application, onCreate. */
    private static Service create(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = (Service) ReflectionHelpers.callConstructor(type);
        ReflectionHelpers.callInstanceMethod(Service.class, service, "attach",
                ClassParameter.from(Context.class, app.getBaseContext()),
                ClassParameter.from(ActivityThread.class, RuntimeEnvironment.getActivityThread()),
                ClassParameter.from(String.class, type.getName()),
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(Application.class, app),
                ClassParameter.from(Object.class, null));
        service.onCreate();
        return service;
    }
}
