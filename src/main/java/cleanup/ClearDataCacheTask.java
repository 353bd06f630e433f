/*
 * Turns the callback-based clearApplicationUserData into a blocking Callable. A latch waits for
 * the platform's result callback, which runs on the supplied executor. The success flag from that
 * callback becomes the return value. The admin must be an active device owner, or the platform
 * call throws instead of answering.
 */
package cleanup;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/** Clears an app's data through the device owner and waits for the platform's answer. */
public class ClearDataCacheTask implements Callable<Boolean> {

    private final ComponentName admin;
    private final DevicePolicyManager dpm;
    private final String pkg;
    private final Executor executor;

    public ClearDataCacheTask(ComponentName admin, DevicePolicyManager dpm, String pkg, Executor executor) {
        this.admin = admin;
        this.dpm = dpm;
        this.pkg = pkg;
        this.executor = executor;
    }

    /** True when the data was cleared; the caller bounds the wait. */
    @Override
    public Boolean call() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-slot array, because the lambda can only capture effectively final variables yet
        // must hand back a result.
        final boolean[] cleared = new boolean[1];
        dpm.clearApplicationUserData(admin, pkg, executor, (packageName, succeeded) -> {
            cleared[0] = succeeded;
            done.countDown();
        });
        // This blocks the calling thread until the callback has run on the executor, so call()
        // belongs on a worker thread distinct from that executor.
        done.await();
        // countDown happens-before await returns, so the flag written in the callback is visible
        // here.
        return cleared[0];
    }
}
