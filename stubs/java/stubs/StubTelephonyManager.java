// Stands in for TelephonyManager.sendUssdRequest, which Robolectric's ShadowTelephonyManager leaves inert: records the request and has the network answer on the caller's handler.
package stubs;

import android.os.Handler;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registered for every run in src/test/resources/robolectric.properties. A test reads the requests
 * sent with {@link #getUssdRequests()} / {@link #getLastUssdRequest()} and chooses the network's
 * answer with {@link #setUssdAnswer(CharSequence)} (null: the request fails).
 */
@Implements(TelephonyManager.class)
public class StubTelephonyManager extends ShadowTelephonyManager {

    /** The answer the network gives unless a test sets another. */
    public static final String DEFAULT_USSD_ANSWER = "Your balance is 10.00";

    /** The network's side for the running test. */
    private static final class State {
        final List<String> ussdRequests = Collections.synchronizedList(new ArrayList<>());
        volatile CharSequence ussdAnswer = DEFAULT_USSD_ANSWER;
    }

    private static State s() {
        return StubState.of(State.class, State::new);
    }

    @RealObject
    private TelephonyManager telephonyManager;

    @Implementation
    protected void sendUssdRequest(String ussdRequest, TelephonyManager.UssdResponseCallback callback, Handler handler) {
        // Unlike the platform, no CALL_PHONE check is made, the answer is posted at once rather
        // than after a network reply, and a failure always carries USSD_RETURN_FAILURE.
        s().ussdRequests.add(ussdRequest);
        final CharSequence answer = s().ussdAnswer;
        final TelephonyManager tm = telephonyManager;
        handler.post(() -> {
            if (answer != null) {
                callback.onReceiveUssdResponse(tm, ussdRequest, answer);
            } else {
                callback.onReceiveUssdResponseFailed(tm, ussdRequest, TelephonyManager.USSD_RETURN_FAILURE);
            }
        });
    }

    /** The network's answer to the next requests; null makes them fail. */
    public static void setUssdAnswer(CharSequence answer) {
        s().ussdAnswer = answer;
    }

    /** Every USSD request sent in this test, oldest first. */
    public static List<String> getUssdRequests() {
        return new ArrayList<>(s().ussdRequests);
    }

    /** The last USSD request sent, or null. */
    public static String getLastUssdRequest() {
        List<String> requests = getUssdRequests();
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }
}
