/*
 * Unchecked exception that the tests expect when borrowing an executor would exceed the thread
 * limit.
 */
package app.pool;

public class QueueLimitException extends RuntimeException {

  public QueueLimitException(String message) {
    super(message);
  }
}
