/*
 * Immutable int progression from first toward last by a non-zero step. The constructor moves last
 * to the final term that stepping from first actually reaches. equals and hashCode therefore
 * compare normalised bounds, and iteration hands the same three values to IntRangeIterator.
 */
package unnamed;

import java.util.Iterator;

public final class IntProgression implements Iterable {
   /**
    * first 1 lies above last 0 with a positive step, so this progression is empty.
    */
   public static final IntProgression EMPTY = new IntProgression(1, 0, 1);
   public final int first;
   public final int last;
   public final int step;

   public IntProgression(int first, int last, int step) {
      if (step == 0) {
         throw new IllegalArgumentException("Step must be non-zero.");
      } else if (step == Integer.MIN_VALUE) {
         throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
      } else {
         this.first = first;
         // Move last back to the final value actually reached from first by step
         if (step > 0) {
            if (first < last) {
               // Remainders are shifted into 0..step-1 because Java's % keeps the dividend's sign.
               // Example: first 0, last 10, step 3 gives last remainder 1, first remainder 0 and
               // diff 1, so last becomes 9.
               int lastMod = last % step;
               int lastRem = lastMod < 0 ? lastMod + step : lastMod;
               int firstMod = first % step;
               int diff = (lastRem - (firstMod < 0 ? firstMod + step : firstMod)) % step;
               last -= diff < 0 ? diff + step : diff;
            }
         } else {
            if (step >= 0) {
               throw new IllegalArgumentException("Step is zero.");
            }

            if (first > last) {
               // Mirror case for descending steps: first 10, last 0, step -3 gives first remainder
               // 1, last remainder 0 and diff 1, so last becomes 1 (10, 7, 4, 1).
               int stride = -step;
               int firstMod = first % stride;
               int firstRem = firstMod < 0 ? firstMod + stride : firstMod;
               int lastMod = last % stride;
               int diff = (firstRem - (lastMod < 0 ? lastMod + stride : lastMod)) % stride;
               last += diff < 0 ? diff + stride : diff;
            }
         }

         this.last = last;
         this.step = step;
      }
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof IntProgression) {
         // Any two empty progressions compare equal. Otherwise first, last and step are compared.
         if (!this.isEmpty() || !((IntProgression) other).isEmpty()) {
            IntProgression progression = (IntProgression) other;
            if (this.first != progression.first || this.last != progression.last || this.step != progression.step) {
               return false;
            }
         }
         return true;
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // All empty progressions share one hash, which matches equals treating every empty pair as
      // equal.
      if (this.isEmpty()) {
         return -1;
      }

      return (this.first * 31 + this.last) * 31 + this.step;
   }

   public final boolean isEmpty() {
      // Empty when first already lies past last in the step's direction; first equal to last gives
      // one element.
      return this.step > 0 ? this.first > this.last : this.first < this.last;
   }

   @Override
   public final Iterator iterator() {
      return new IntRangeIterator(this.first, this.last, this.step);
   }

   @Override
   public final String toString() {
      // The step is not printed, so 0..9 by 1 and 0..9 by 3 read the same.
      return this.first + ".." + this.last;
   }
}
