/*
 * Unchecked exception that carries only a message, with a fixed serial version of 1.
 */
package app.linkage;

public class AppException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public AppException(String message) {
      super(message);
   }
}
