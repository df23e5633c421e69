package unnamed;

import java.lang.reflect.Method;

/** Throwable.addSuppressed(Throwable), looked up once; null where it is missing. */
public abstract class SuppressedReflection {
    public static final Method addSuppressedMethod;

    static {
         Method add = null;
         // getMethods lists only public methods, inherited ones included.
         Method[] methods = Throwable.class.getMethods();
         int length = methods.length;
         for (int i = 0; i < length; i++) {
             Method m = methods[i];
             if (CompanionUtils.equalsNullSafe(m.getName(), "addSuppressed")) {
                 Class[] parameterTypes = m.getParameterTypes();
                 // Only the exact one-argument Throwable overload is accepted.
                 if (parameterTypes.length == 1 && CompanionUtils.equalsNullSafe(parameterTypes[0], Throwable.class)) {
                     add = m;
                     break;
                 }
             }
         }
         // Stays null when the runtime has no such method.
         addSuppressedMethod = add;
         for (Method m : methods) {
            if (CompanionUtils.equalsNullSafe(m.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
