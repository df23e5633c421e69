/*
 * Pairs a list of items with a long timestamp; both references are fixed at construction.
 */
package unnamed;

import java.util.ArrayList;

public final class TimedList {
   public final ArrayList items;
   public final long timestamp;

   public TimedList(ArrayList items, long timestamp) {
      this.items = items;
      this.timestamp = timestamp;
   }
}
