// Stands in for the activity manager that ActivityManagerNative.getDefault() answers: getConfiguration gives the system's configuration and updateConfiguration keeps the one it is given; every other call is Robolectric's null answer.
package stubs;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Registered for every run in src/test/resources/robolectric.properties (it takes the place of
 * Robolectric's ShadowActivityManagerNative). The configuration starts as the application's and
 * lasts one test (StubState); a test reads the applied one with {@link #getConfiguration()}.
 */
@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class StubActivityManagerNative {

    /** The system's configuration for the running test. */
    private static final class State {
        final Configuration configuration = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        final IActivityManager manager;

        State() {
            IActivityManager inert = ReflectionHelpers.createNullProxy(IActivityManager.class);
            InvocationHandler handler = (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getConfiguration":
                        return new Configuration(configuration);
                    case "updateConfiguration":
                        // Only stored and answered back: no running activity or resource sees the
                        // change and no permission is checked, unlike the platform.
                        configuration.setTo((Configuration) args[0]);
                        return true;
                    default:
                        return method.invoke(inert, args);
                }
            };
            manager = (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class}, handler);
        }
    }

    private static State s() {
        return StubState.of(State.class, State::new);
    }

    @Implementation
    protected static IActivityManager getDefault() {
        return s().manager;
    }

    /** A copy of the configuration the last updateConfiguration applied (at first the application's). */
    public static Configuration getConfiguration() {
        return new Configuration(s().configuration);
    }
}
