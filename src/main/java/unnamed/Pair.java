/*
 * Immutable two-value tuple with value equality. equals compares both slots with a null-safe
 * helper, and hashCode combines them as 31 times the first hash plus the second, with null counted
 * as 0.
 */
package unnamed;

import java.io.Serializable;

public final class Pair implements Serializable {
   public final Object first;
   public final Object second;

   public Pair(Object first, Object second) {
      this.first = first;
      this.second = second;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Pair)) {
         return false;
      } else {
         Pair pair = (Pair) other;
         if (!CompanionUtils.equalsNullSafe(this.first, pair.first)) {
            return false;
         } else {
            return CompanionUtils.equalsNullSafe(this.second, pair.second);
         }
      }
   }

   @Override
   public final int hashCode() {
      int result;
      if (this.first == null) {
         result = 0;
      } else {
         result = this.first.hashCode();
      }

      // Example: hashes 2 and 5 give 2*31+5 = 67, while swapped slots give 157, so order matters.
      result *= 31;
      Object second = this.second;
      int secondHash;
      if (second == null) {
         secondHash = 0;
      } else {
         secondHash = second.hashCode();
      }

      return result + secondHash;
   }

   @Override
   public final String toString() {
      // String concatenation prints a null slot as null, e.g. (a, null).
      return "(" + this.first + ", " + this.second + ")";
   }
}
