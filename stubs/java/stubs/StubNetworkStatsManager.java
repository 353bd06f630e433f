// Stands in for NetworkStatsManager.querySummaryForDevice, which has no Robolectric shadow: answers with the usage a test set for the network type and records each query.
package stubs;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Registered for every run in src/test/resources/robolectric.properties. A test sets the device's
 * usage with {@link #setDeviceUsage(int, long, long)} (0 bytes otherwise) and reads the last query
 * with {@link #getLastQuery()}.
 */
@Implements(NetworkStatsManager.class)
public class StubNetworkStatsManager {

    /** One querySummaryForDevice call as the app made it. */
    public static final class Query {
        public final int networkType;
        public final String subscriberId;
        public final long startTime;
        public final long endTime;

        Query(int networkType, String subscriberId, long startTime, long endTime) {
            this.networkType = networkType;
            this.subscriberId = subscriberId;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /** The device's traffic for the running test. */
    private static final class State {
        final Map<Integer, long[]> usage = new HashMap<>();
        Query lastQuery;
    }

    private static State s() {
        return StubState.of(State.class, State::new);
    }

    /** The bytes received and sent on that network type (ConnectivityManager.TYPE_*) that later queries answer. */
    public static void setDeviceUsage(int networkType, long rxBytes, long txBytes) {
        s().usage.put(networkType, new long[] {rxBytes, txBytes});
    }

    /** The last querySummaryForDevice call, or null. */
    public static Query getLastQuery() {
        return s().lastQuery;
    }

    @Implementation
    protected NetworkStats.Bucket querySummaryForDevice(int networkType, String subscriberId, long startTime, long endTime) {
        s().lastQuery = new Query(networkType, subscriberId, startTime, endTime);
        // The subscriber id is only recorded, and the usage is picked by network type alone,
        // unlike the platform, which filters by subscriber; packet counts and the bucket's other
        // fields keep their defaults.
        long[] bytes = s().usage.containsKey(networkType) ? s().usage.get(networkType) : new long[2];
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        ReflectionHelpers.setField(bucket, "mBeginTimeStamp", startTime);
        ReflectionHelpers.setField(bucket, "mEndTimeStamp", endTime);
        ReflectionHelpers.setField(bucket, "mRxBytes", bytes[0]);
        ReflectionHelpers.setField(bucket, "mTxBytes", bytes[1]);
        return bucket;
    }
}
