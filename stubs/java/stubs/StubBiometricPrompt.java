// Stands in for the user at the system's biometric prompt: each authenticate is answered at once with the answer a test chose (success unless set), through Robolectric's ShadowBiometricPrompt session.
package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.concurrent.Executor;

/**
 * Registered for every run in src/test/resources/robolectric.properties. A test chooses the answer
 * with {@link #setAnswer(int)} before the prompt opens; with {@link #ANSWER_NONE} the prompt stays
 * open for ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() and the like.
 * {@link #getPromptCount()} tells how many prompts were opened.
 */
@Implements(className = "android.hardware.biometrics.BiometricPrompt", minSdk = 28, isInAndroidSdk = false)
public class StubBiometricPrompt extends ShadowBiometricPrompt {

    /** The finger matches: onAuthenticationSucceeded. */
    public static final int ANSWER_SUCCESS = 0;
    /** The finger does not match: onAuthenticationFailed. */
    public static final int ANSWER_FAILURE = 1;
    /** The user cancels: onAuthenticationError(BIOMETRIC_ERROR_USER_CANCELED). */
    public static final int ANSWER_ERROR = 2;
    /** No answer: the prompt stays open. */
    public static final int ANSWER_NONE = 3;

    /** The user's side for the running test. */
    private static final class State {
        volatile int answer = ANSWER_SUCCESS;
        volatile int promptCount;
    }

    private static State s() {
        return StubState.of(State.class, State::new);
    }

    /** How the next prompts are answered. */
    public static void setAnswer(int next) {
        s().answer = next;
    }

    /** How many prompts were opened in this test. */
    public static int getPromptCount() {
        return s().promptCount;
    }

    @Implementation
    @Override
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        super.authenticate(cancel, executor, callback);
        answer();
    }

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        super.authenticate(crypto, cancel, executor, callback);
        answer();
    }

    private static void answer() {
        s().promptCount++;
        switch (s().answer) {
            case ANSWER_SUCCESS:
                // Succeeds even with no biometric enrolled, where the platform answers with an
                // error instead.
                authenticateCurrentSessionSuccessfully();
                break;
            case ANSWER_FAILURE:
                failCurrentSessionOnce();
                break;
            case ANSWER_ERROR:
                // A fixed message; the platform passes its own localized text with this error
                // code.
                authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
                break;
            default:
                break;
        }
    }
}
