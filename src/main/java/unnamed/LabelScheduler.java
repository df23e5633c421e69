/*
 * Queues package names for label lookup on one daemon, minimum-priority thread. A cache of
 * finished labels and a concurrent pending set keep a name that is already cached or queued from
 * being submitted again.
 */
package unnamed;

import app.pinky.companion.PinkyAccessibilityService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LabelScheduler {
   public final PinkyAccessibilityService service;
   public final ConcurrentHashMap labelCache;
   public final ConcurrentHashMap.KeySetView pending;
   public final ExecutorService executor;

   public LabelScheduler(PinkyAccessibilityService service) {
      this.service = service;
      this.labelCache = new ConcurrentHashMap<>();
      this.pending = ConcurrentHashMap.newKeySet();
      this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
   }

   public final void enqueue(String packageName) {
      // Skip ids that are already labelled or queued
      if (packageName.length() != 0 && !this.labelCache.containsKey(packageName) && this.pending.add(packageName)) {
         this.executor.execute(new UiActionRunnable(this, packageName, 1));
      }
   }
}
