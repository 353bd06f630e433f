/*
 * An inclusive range of ints with step 1, built on Kotlin's IntProgression. Every range whose
 * first is greater than its last counts as empty. All empty ranges are equal to one another and
 * share one hash code.
 */
package app.ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;

/*
A range of values of type `Int`.

---

Int范围.
 */
public final class IntRange extends kotlin.ranges.IntProgression {
    public static final IntRange.Companion Companion = new IntRange.Companion(null);
    /**
     * 1..0 is empty because its first is greater than its last.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public boolean contains(int value) {
        // Both ends are inclusive, so 2..5 contains 2 and 5.
        return this.getFirst() <= value && value <= this.getLast();
    }

    @Override
    public boolean isEmpty() {
        return this.getFirst() > this.getLast();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Two empty ranges are equal even with different bounds, for example 1..0 and 5..3.
            if (this.isEmpty() && ((IntRange)other).isEmpty()) {
                return true;
            }

            IntRange range = (IntRange)other;
            if (this.getFirst() == range.getFirst() && this.getLast() == range.getLast()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Empty ranges all hash to -1 to match equals; otherwise, for example, 2..5 gives 2 * 31 +
        // 5 = 67.
        return this.isEmpty() ? -1 : this.getFirst() * 31 + this.getLast();
    }

    @Override
    public String toString() {
        // An empty range still prints its own bounds, such as "1..0".
        return this.getFirst() + ".." + this.getLast();
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Only this constructor takes the marker, and it is used once, to build the static
         * Companion instance.
         */
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }
}
