package app.random;

import java.util.Random;

import util.Checks;

public final class RandomProvider extends RandomBase {

    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getRandom() {
        Object implLocal = storage.get();
        Checks.expectNotNull(implLocal, "implStorage.get()");
        // The cast requires that the storage only ever holds Random instances.
        return (Random) implLocal;
    }
}
