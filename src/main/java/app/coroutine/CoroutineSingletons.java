/*
 * Exposes Kotlin's suspension marker to Java callers so they can compare a suspending call's
 * result against it.
 */
package app.coroutine;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * The other half of the coroutine intrinsics: the marker a suspending call returns when it
 * suspends.
 */
public class CoroutineSingletons {
    public static Object getCoroutineSuspended() {
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }
}
