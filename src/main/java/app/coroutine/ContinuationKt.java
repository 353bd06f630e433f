/*
 * Unwraps a continuation to the one the Kotlin coroutine runtime has intercepted for it. A
 * continuation that is not a ContinuationImpl, or has no intercepted form, comes back unchanged,
 * cast without a check to the caller's type.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

class ContinuationKt {
    // Returns the intercepted continuation when one is available, else the continuation itself.
    public static <T> Continuation<T> intercepted(Continuation<? super T> continuation) {
        ContinuationImpl continuationImpl = null;
        if (continuation instanceof ContinuationImpl) {
            continuationImpl = (ContinuationImpl) continuation;
        }
        if (continuationImpl != null) {
            Continuation<Object> intercepted = continuationImpl.intercepted();
            // A null result falls through to returning the argument itself.
            if (intercepted != null) {
                return (Continuation<T>) intercepted;
            }
        }
        return (Continuation<T>) continuation;
    }
}
