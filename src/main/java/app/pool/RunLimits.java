package app.pool;

public final class RunLimits {

  private RunLimits() {
  }


  /**
   * @return true when a limit above 0 is reached by count; 0 means no limit
   */
  public static boolean isReached(int limit, int count) {
    // Example: limit 3 is reached at count 3 but not at 2; limit 0 never is.
    return limit > 0 && count >= limit;
  }
}
