package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

import java.util.concurrent.CountDownLatch;

/**
 * Both outcomes release the latch, so a waiter never blocks after the gesture ends.
 */
public final class GestureCallback extends AccessibilityService.GestureResultCallback {
   public final BooleanHolder owner;
   public final CountDownLatch latch;

   public GestureCallback(BooleanHolder owner, CountDownLatch latch) {
      this.owner = owner;
      this.latch = latch;
   }

   @Override
   public final void onCancelled(GestureDescription description) {
      // Cancellation leaves owner.value untouched. Only completion sets it to true.
      this.latch.countDown();
   }

   @Override
   public final void onCompleted(GestureDescription description) {
      this.owner.value = true;
      this.latch.countDown();
   }
}
