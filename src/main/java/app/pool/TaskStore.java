/*
 * Keeps tasks outside the local entries in one unbounded blocking queue per name, created on first
 * use. Tasks are pushed singly or in bulk and fetched in batches that may wait for the first task.
 */
package app.pool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds tasks outside the local entries, per queue name, in memory.
 */
public class TaskStore {

  private Map<String, BlockingQueue<QueuedTask>> queues = new ConcurrentHashMap<String, BlockingQueue<QueuedTask>>();
  private boolean bypassCache;


  public TaskStore(boolean bypassCache) {
    this.bypassCache = bypassCache;
  }


  public void push(String name, int weight, QueuedTask task) {
    queueOf(name).add(task);
  }


  public void pushAll(String name, int weight, List<QueuedTask> tasks) {
    queueOf(name).addAll(tasks);
  }


  /**
   * Take up to batchSize tasks of name, waiting up to timeoutMillis for the first (-1: no wait).
   */
  public List<QueuedTask> fetch(String name, int weight, int batchSize, long timeoutMillis) {
    List<QueuedTask> tasks = new ArrayList<QueuedTask>();
    BlockingQueue<QueuedTask> queue = queueOf(name);
    try {
      // A negative timeout polls without waiting; zero or more waits up to that many milliseconds
      // for the first task.
      QueuedTask first = timeoutMillis < 0 ? queue.poll() : queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
      if (first != null) {
        tasks.add(first);
        // Takes up to batchSize - 1 more without waiting: batchSize 10 yields at most 10 tasks,
        // and batchSize 0 or 1 still yields the first one.
        queue.drainTo(tasks, batchSize - 1);
      }
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag and returns the empty list, since only the first poll can be
      // interrupted.
      Thread.currentThread().interrupt();
    }
    return tasks;
  }


  public boolean isPersisted(String name) {
    // Asking about an unknown name creates an empty queue for it.
    return !queueOf(name).isEmpty();
  }


  public void clear() {
    this.queues.clear();
  }


  public boolean isBypassCache() {
    return this.bypassCache;
  }


  private BlockingQueue<QueuedTask> queueOf(String name) {
    return this.queues.computeIfAbsent(name, n -> new LinkedBlockingQueue<QueuedTask>());
  }
}
