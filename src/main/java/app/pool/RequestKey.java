package app.pool;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One queue's settings, set by the caller. Used as a pool and map key while lastRun changes,
 * so it keeps identity equals and hashCode.
 */
@Getter
@Setter
public class RequestKey {

  private String name;
  /** id of the TaskQueueManager that holds this queue's tasks */
  private String source;
  private int weight;
  private int batchSize;
  private int maxSize;
  private int threadCount;
  /** seconds between two drain rounds */
  private long period;
  /**
   * Run id; the store also reads it as an epoch-millisecond deadline in isExpired.
   */
  private Long runTime;
  private int runLimit;
  private boolean persistent;
  /**
   * Lombok is turned off here, so the accessors are isTransient and setTransient, not
   * isTransientQueue.
   */
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  private boolean transientQueue;
  private Date lastRun;

  /**
   * Returns the same value as getName.
   */
  public String getQueueName() {
    return this.name;
  }

  public boolean isTransient() {
    return this.transientQueue;
  }

  public void setTransient(boolean transientQueue) {
    this.transientQueue = transientQueue;
  }
}
