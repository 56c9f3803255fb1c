/*
 * Static facade over the java.util.logging logger named app.pool: info logs at INFO, both error
 * forms log at SEVERE, and the second also records the cause.
 */
package app.pool;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {

  private static final Logger LOGGER = Logger.getLogger("app.pool");

  private Log() {
  }


  public static void info(String message) {
    LOGGER.info(message);
  }


  public static void error(String message) {
    LOGGER.severe(message);
  }


  public static void error(String message, Throwable cause) {
    LOGGER.log(Level.SEVERE, message, cause);
  }
}
