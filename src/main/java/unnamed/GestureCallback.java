/*
 * Reports an accessibility gesture's outcome to a thread blocked on the latch. The holder is
 * written before the count drops, so the waiter sees the value once await returns.
 */
package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

import java.util.concurrent.CountDownLatch;

public final class GestureCallback extends AccessibilityService.GestureResultCallback {
   public final BooleanHolder completed;
   public final CountDownLatch latch;

   public GestureCallback(BooleanHolder completed, CountDownLatch latch) {
      this.completed = completed;
      this.latch = latch;
   }

   @Override
   public final void onCancelled(GestureDescription description) {
      // Cancellation leaves completed.value untouched. Only completion sets it to true.
      this.latch.countDown();
   }

   @Override
   public final void onCompleted(GestureDescription description) {
      this.completed.value = true;
      this.latch.countDown();
   }
}
