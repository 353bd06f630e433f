/*
 * Base receiver that starts services while holding a partial wake lock and sets result codes on
 * ordered broadcasts. startWithWakeLock tags the service intent with an id, starts the service and
 * stores a one-minute wake lock under that id in a shared static map. releaseWakeLock, given that
 * intent, frees the lock.
 */
package wakelock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseArray;

import app.fire.args.VerifierRegistry;

import plugin.FeedbackHelper;

public abstract class WakefulReceiver extends BroadcastReceiver {

    /**
     * Every access synchronizes on this map. The put happens inside the same block as the start,
     * so a concurrent release waits for the entry.
     */
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();

    /**
     * Stays positive, so 0 can mean the intent has no id.
     */
    private static int nextWakeLockId = 1;
    protected VerifierRegistry verifierRegistry;

    public WakefulReceiver(boolean full) {
        verifierRegistry = new VerifierRegistry(full);
    }

    /**
     * Returns false only when the intent has no id. It returns true even when no lock is stored
     * under the id, since lookup and removal simply skip a missing entry.
     */
    public static boolean releaseWakeLock(Intent intent) {
        int code = intent.getIntExtra("com.example.wakelockid", 0);
        if (code == 0) return false;
        synchronized (wakeLocks) {
            PowerManager.WakeLock wl = wakeLocks.get(code);
            if (wl != null) {
                wl.release();
                wakeLocks.remove(code);
            }
        }
        return true;
    }

    public static ComponentName startWithWakeLock(Context context, Intent intent) {
        synchronized (wakeLocks) {
            // After Integer.MAX_VALUE is handed out, the increment wraps to a negative value and
            // resets to 1, so 0 is never issued.
            int code = nextWakeLockId;
            if (++nextWakeLockId <= 0)
                nextWakeLockId = 1;
            intent.putExtra("com.example.wakelockid", code);

            ComponentName name;
            // From API 26, an app exempt from battery optimizations starts a plain service;
            // otherwise it uses startForegroundService. From API 31 that second path throws
            // RuntimeException.
            if (Build.VERSION.SDK_INT >= 26) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(context.getPackageName()))
                    name = context.startService(intent);
                else {
                    if (Build.VERSION.SDK_INT >= 31)
                        throw new RuntimeException();
                    name = context.startForegroundService(intent);
                }
            }
            else
                name = context.startService(intent);

            // A null name means no service matched, so no lock is taken, though the id extra stays
            // on the intent.
            if (name == null) return null;
            PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + name.flattenToShortString());
            // Without reference counting, one release frees the lock however often it was
            // acquired, and the timeout frees it if no release comes.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(1000 * 60L /*1 minute*/);

            wakeLocks.put(code, wakeLock);
            return name;
        }
    }

    /**
     * Only ordered broadcasts carry a result. The code is RESULT_OK when success is true and 2
     * otherwise. Extras are merged only when the sender's extras pass isFeedbackRequested.
     */
    protected void setResultWithExtras(Intent intent, Bundle extras, boolean success) {
        if (isOrderedBroadcast()) {
            if (FeedbackHelper.FeedbackSender.isFeedbackRequested(intent.getExtras()))
                FeedbackHelper.putResultExtras(getResultExtras(true), extras);
            if (success)
                setResultCode(Activity.RESULT_OK);
            else
                setResultCode(2);
        }
    }

    protected void setResult(boolean success) {
        if (isOrderedBroadcast()) {
            if (success)
                setResultCode(Activity.RESULT_OK);
            else
                setResultCode(2);
        }
    }

    /**
     * Starts the service under the same API-level rules as startWithWakeLock, but with no id or
     * wake lock.
     */
    public void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(context.getPackageName()))
                context.startService(intent);
            else {
                if (Build.VERSION.SDK_INT >= 31)
                    throw new RuntimeException();
                context.startForegroundService(intent);
            }
        }
        else
            context.startService(intent);
    }
}
