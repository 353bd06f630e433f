// One java.util.Random per thread for RandomProvider.
package app.random;

import java.util.Random;

final class RandomStorage extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
