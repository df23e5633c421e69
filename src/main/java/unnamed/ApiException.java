/*
 * Exception with an error code and an optional fallback callback; the two-argument constructor
 * leaves the fallback null.
 */
package unnamed;

public final class ApiException extends Exception {
   public final String code;
   public final Callback fallback;

   public ApiException(String code, String message) {
      super(message);
      this.code = code;
      this.fallback = null;
   }

   public ApiException(String code, String message, MultiTask fallback) {
      super(message);
      this.code = code;
      this.fallback = fallback;
   }
}
