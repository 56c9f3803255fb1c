/*
 * Scheduled executor that wraps tasks passed to scheduleAtFixedRate and scheduleWithFixedDelay so
 * that a Throwable from one run is logged rather than thrown. ScheduledThreadPoolExecutor
 * suppresses all later runs of a periodic task once a run throws, so the wrapper keeps these tasks
 * repeating. One-shot schedule and execute calls are not wrapped.
 */
package app.pool;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class LoggingScheduledExecutor extends ScheduledThreadPoolExecutor {

  public LoggingScheduledExecutor(int corePoolSize) {
    super(corePoolSize);
  }


  public LoggingScheduledExecutor(int corePoolSize, ThreadFactory factory) {
    super(corePoolSize, factory);
  }


  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long delay, long period, TimeUnit unit) {
    return super.scheduleAtFixedRate(wrapTask(command), delay, period, unit);
  }


  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit delayUnit) {
    return super.scheduleWithFixedDelay(wrapTask(command), initialDelay, delay, delayUnit);
  }


  private Runnable wrapTask(Runnable command) {
    return new SafeRunnable(command);
  }


  private class SafeRunnable implements Runnable {
    private Runnable task;


    public SafeRunnable(Runnable task) {
      this.task = task;
    }


    @Override
    public void run() {
      try {
        this.task.run();
      }
      catch (Throwable e) {
        // Only the task's toString and the exception message are logged, not the stack trace.
        Log.error(this.task + ", " + e.getMessage());
      }
    }
  }
}
