// Keeps the stand-ins' state for one test only: Robolectric calls no @Resetter of shadows registered by configuration, so the state is tied to the test's Application and starts afresh with a new one.
package stubs;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

final class StubState {

    private static final Map<Class<?>, Object[]> states = new HashMap<>();

    private StubState() {
    }

    /** The state of type {@code type} for the running test, made with {@code fresh} on its first use in that test. */
    static synchronized <T> T of(Class<T> type, Supplier<T> fresh) {
        Application app = RuntimeEnvironment.getApplication();
        Object[] held = states.get(type);
        if (held == null || held[0] != app) {
            held = new Object[] {app, fresh.get()};
            states.put(type, held);
        }
        return type.cast(held[1]);
    }
}
