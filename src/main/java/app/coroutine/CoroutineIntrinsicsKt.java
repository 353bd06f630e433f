/*
 * Static forwarders: intercepted delegates to ContinuationKt, and getCoroutineSuspended delegates
 * to the CoroutineSingletons parent.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;

public final class CoroutineIntrinsicsKt extends CoroutineSingletons {
    public static Continuation intercepted(Continuation continuation) {
        return ContinuationKt.intercepted(continuation);
    }

    public static Object getCoroutineSuspended() {
        return CoroutineSingletons.getCoroutineSuspended();
    }
}
