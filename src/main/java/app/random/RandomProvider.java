/*
 * Supplies the Kotlin random API with a java.util.Random taken from a RandomStorage on each call.
 * Intrinsics throws a NullPointerException if the storage returns null.
 */
package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

public final class RandomProvider extends AbstractPlatformRandom {

    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getImpl() {
        Random impl = storage.get();
        Intrinsics.checkNotNullExpressionValue(impl, "implStorage.get()");
        return impl;
    }
}
