package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

public final class RandomProvider extends AbstractPlatformRandom {

    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getImpl() {
        Object implLocal = storage.get();
        Intrinsics.checkNotNullExpressionValue(implLocal, "implStorage.get()");
        // The cast requires that the storage only ever holds Random instances.
        return (Random) implLocal;
    }
}
