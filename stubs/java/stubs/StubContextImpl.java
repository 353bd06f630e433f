// Stands in for two system parts a ContextImpl reaches: the start of a voice interaction service (startService still records the intent as Robolectric does, and StubVoiceSystem also binds and starts it) and the NetworkStatsManager service, which Robolectric does not publish.
package stubs;

import android.app.usage.NetworkStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.INetworkStatsService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/** Registered for every run in src/test/resources/robolectric.properties; all else is Robolectric's own. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class StubContextImpl extends ShadowContextImpl {

    @RealObject
    private Context context;

    private NetworkStatsManager networkStats;

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName started = super.startService(service);
        StubVoiceSystem.serviceStarted(service);
        return started;
    }

    /** NETWORK_STATS_SERVICE answers a NetworkStatsManager (its calls are StubNetworkStatsManager's). */
    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if (Context.NETWORK_STATS_SERVICE.equals(name) && networkStats == null) {
            // Built over a null service, where the platform's manager wraps the system's network
            // stats service.
            networkStats = new NetworkStatsManager(context, (INetworkStatsService) null);
            setSystemService(name, networkStats);
        }
        return super.getSystemService(name);
    }
}
