/*
 * Runnable that logs a snapshot of a ScheduledThreadPoolExecutor's activity, task counts, core
 * size and queue length each time it runs.
 */
package app.pool;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class QueueStatusLogger implements Runnable {

  private ScheduledThreadPoolExecutor executor;

  public QueueStatusLogger(ScheduledThreadPoolExecutor executor) {
    this.executor = executor;
  }


  @Override
  public void run() {
    // Queue size counts every task waiting in the executor's delay queue, including scheduled
    // tasks that are not yet due.
    Log.info("Queue status, ActiveCount:" + executor.getActiveCount() + ", CompletedTaskCount:"
        + executor.getCompletedTaskCount() + ", CorePoolSize:" + executor.getCorePoolSize() + ", TaskCount:"
        + executor.getTaskCount() + ", QueueSize:" + executor.getQueue().size());
  }
}
