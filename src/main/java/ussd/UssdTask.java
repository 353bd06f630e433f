/*
 * Sends one USSD request through TelephonyManager and blocks the calling thread on a latch until
 * either callback runs. The callbacks are given a Handler on a private HandlerThread, so they can
 * be delivered while the caller is parked. If they were given the caller's own looper, they could
 * never run. The thread is quit in finally, whether the wait ends normally or by interrupt.
 */
package ussd;

import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** Sends one USSD request and waits for the network's answer (null when it fails). */
public class UssdTask implements Callable<CharSequence> {

    private final String request;
    private final TelephonyManager telephonyManager;

    public UssdTask(String request, TelephonyManager telephonyManager) {
        this.request = request;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public CharSequence call() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The callback can capture only effectively final locals, so it hands the response back
        // through a one-element array. Because the write comes before countDown and the read comes
        // after await, the reader sees the write.
        final CharSequence[] answer = new CharSequence[1];
        HandlerThread thread = new HandlerThread("UssdTask");
        thread.start();
        try {
            telephonyManager.sendUssdRequest(request, new TelephonyManager.UssdResponseCallback() {
                @Override
                public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                    answer[0] = response;
                    done.countDown();
                }

                @Override
                public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                    // A failure leaves answer[0] null, which call then returns, and the failure
                    // code is dropped.
                    done.countDown();
                }
            }, new Handler(thread.getLooper()));
            done.await();
        } finally {
            thread.quitSafely();
        }
        return answer[0];
    }
}
