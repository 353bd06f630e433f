/*
 * Gives each thread its own Random, created lazily on first get().
 */
package app.random;

import java.util.Random;

/** One java.util.Random per thread for RandomProvider. */
final class RandomStorage extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
