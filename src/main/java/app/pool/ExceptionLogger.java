/*
 * Static helper that logs any exception as an error, using its toString as the message.
 */
package app.pool;

public final class ExceptionLogger {

  private ExceptionLogger() {
  }


  public static void logException(Exception e) {
    Log.error(e.toString(), e);
  }
}
