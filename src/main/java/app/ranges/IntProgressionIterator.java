/*
 * Steps through an int progression from first to last, adding step each time and ending with last
 * itself. hasRemaining is what hasNext reports. next holds the value that nextInt returns next.
 */
package app.ranges;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
   private final int end;
   private boolean hasRemaining;
   private int next;
   private final int step;

   public IntProgressionIterator(int first, int last, int step) {
      this.step = step;
      this.end = last;
      boolean nonEmpty = true;
      // Example: (1, 3, 1) is non-empty, (3, 1, 1) is empty, and (3, 1, -1) is non-empty.
      if (step > 0) {
         if (first > last) {
            nonEmpty = false;
         }
      } else if (first < last) {
         nonEmpty = false;
      }

      this.hasRemaining = nonEmpty;
      int start;
      if (this.hasRemaining) {
         start = first;
      } else {
         // For an empty progression next equals end while hasRemaining is false, so the first
         // nextInt throws.
         start = last;
      }

      this.next = start;
   }

   @Override
   public int nextInt() {
      int value = this.next;
      // Reaching the last element only clears the flag, so it is returned once more
      if (value == this.end) {
         if (this.hasRemaining) {
            this.hasRemaining = false;
         } else {
            throw new NoSuchElementException();
         }
      } else {
         // Example: with first 1, last 3 and step 1, the calls return 1, then 2, then 3. A fourth
         // call throws.
         this.next = this.step + value;
      }

      return value;
   }

   @Override
   public boolean hasNext() {
      return this.hasRemaining;
   }
}
