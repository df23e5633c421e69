/*
 * Creates daemon threads in one of two shapes chosen by kind. 0 gives a minimum-priority thread
 * named pinky-labels; any other kind gives a thread named pinky-a11y with a larger requested
 * stack.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
   public final int kind;

   public NamedThreadFactory(int kind) {
      this.kind = kind;
   }

   @Override
   public final Thread newThread(Runnable runnable) {
      switch (this.kind) {
      case 0: {
         Thread thread = new Thread(runnable, "pinky-labels");
         thread.setDaemon(true);
         thread.setPriority(Thread.MIN_PRIORITY);
         return thread;
      }
      default: {
         // 8 MB stack for deep accessibility tree walks
         Thread thread = new Thread(null, runnable, "pinky-a11y", 8388608L);
         thread.setDaemon(true);
         return thread;
      }
      }
   }
}
