/*
 * Keeps an in-memory KeyEntry buffer of QueuedTask items for each queue name in front of a
 * TaskStore. Tasks spill to the store when the buffer is over capacity, caching is bypassed, the
 * key is transient, or shutdown has begun. enqueue and enqueueAll add tasks and ask QueueScheduler
 * to schedule non-transient keys. pollTask serves tasks from the buffer and refills it from the
 * store in batches of batchSize. flushKey and shutdown push buffered tasks back to the store. Work
 * on one queue name is serialized by locking that name's interned String.
 */
package app.pool;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskQueueManager {

  private Map<String, KeyEntry> entries;
  private int maxQueueSize;
  private boolean bypassCache;
  private int batchSize;
  private TaskQueueStore queueStore;
  private TaskStore store;
  private boolean shutdown;
  /**
   * Weak interner that returns one canonical String per queue name for use as the per-name lock,
   * so equal names held in different String objects share the same monitor.
   */
  private Interner<String> keyInterner;


  public TaskQueueManager(TaskQueueStore taskQueueStore, TaskStore taskStore) {
    this.entries = new ConcurrentHashMap<String, KeyEntry>();
    this.maxQueueSize = 100;
    this.bypassCache = false;
    this.batchSize = 10;
    this.shutdown = false;
    this.keyInterner = Interners.newWeakInterner();
    this.queueStore = taskQueueStore;
    this.store = taskStore;

    // Buffer capacity comes from the queue store's limit, and a negative limit is clamped to 0. A
    // capacity of 0 sends every enqueued task straight to the store.
    this.maxQueueSize = this.queueStore.getLimit();
    if (this.maxQueueSize < 0) {
      this.maxQueueSize = 0;
    }

    // Should cache be bypassed
    this.bypassCache = taskStore.isBypassCache();
  }

  /**
   * Fetch a batch of items from store for every queue and push into correct named queue
   */
  public void refreshAll() {
    Map<String, RequestKey> map = this.queueStore.getTaskQueues();
    for (String queueName : map.keySet()) {
      RequestKey key = map.get(queueName);
      // Fetches up to batchSize (10) tasks per configured queue and hands any non-empty result to
      // the task source named by the key.
      List<QueuedTask> tasks = this.store.fetch(key.getQueueName(), key.getWeight(), this.batchSize, -1);
      if (tasks != null && !tasks.isEmpty()) {
        this.queueStore.getTaskSource(key.getSource()).enqueueAll(key, tasks);
      }
    }
  }

  /**
   * refresh single key
   * @param queueName Queue name to refresh
   * @return the scheduler's result, or false if nothing was fetched
   */
  public boolean refreshKey(String queueName) {
    // A queueName that is not among getTaskQueues yields a null key, and the fetch below then
    // throws a NullPointerException.
    RequestKey key = this.queueStore.getTaskQueues().get(queueName);

    boolean scheduled = false;
    List<QueuedTask> queuedTasks = this.store.fetch(key.getQueueName(), key.getWeight(), this.batchSize, -1);
    if (queuedTasks != null && !queuedTasks.isEmpty()) {
      scheduled = this.queueStore.getTaskSource(key.getSource()).enqueueAll(key, queuedTasks);
    }
    return scheduled;
  }

  /**
   * Put all items in local queue(s) back into store
   */
  public void shutdown() {
    // The flag is set before flushing so that concurrent enqueue calls already write to the store
    // and pollTask returns null during the flush.
    this.shutdown = true;
    Log.info("Shutting down task queue.");
    if (this.entries != null && !this.entries.isEmpty()) {
      for (String key : this.entries.keySet()) {
        flushKey(key);
      }
      this.store.clear();
    }
  }

  /**
   * Flush the local tasks for queueName back to store
   * @param queueName Queue name to flush
   */
  public void flushKey(String queueName) {
    RequestKey key = this.queueStore.getTaskQueues().get(queueName);
    if (key == null) {
      return;
    }

    // The queue is unscheduled and drained while its name lock is held, so enqueue and pollTask
    // for the same name cannot interleave with the drain.
    synchronized (this.keyInterner.intern(queueName)) {
      KeyEntry entry = this.entries.get(queueName);
      QueueScheduler.getInstance(this.queueStore.size()).unschedule(queueName);

      // Move locally queued tasks back to the store
      if (entry != null) {
        // For a non-transient key, the loop moves tasks one at a time from the buffer to the store
        // until poll returns null. For a transient key, nothing is moved.
        while (key == null || !key.isTransient()) {
          QueuedTask task = entry.poll();
          if (task == null) {
            break;
          }
          this.store.push(queueName, entry.getWeight(), task);
          entry.setFetched(true);
        }
      }
    }
  }

  public QueuedTask pollTask(RequestKey key) {
    // Returns null for transient keys, after shutdown, and for queue names that have no entry yet;
    // pollTask never creates an entry.
    if (this.shutdown || key.isTransient()) {
      return null;
    }

    String keyName = key.getQueueName();
    QueuedTask task = null;
    synchronized (this.keyInterner.intern(keyName)) {
      KeyEntry entry = this.entries.get(keyName);
      if (entry != null) {
        task = entry.poll();
        // The store is consulted only when the buffer is empty and either caching is bypassed or
        // the entry reports canFetch.
        if (task == null && (this.bypassCache || entry.canFetch())) {
          task = entry.poll();
          if (task == null) {
            // Refills the buffer with up to batchSize tasks. If the store returns nothing, the
            // entry's fetch state is set to false while keeping its existing last-fetch value.
            List<QueuedTask> items = this.store.fetch(keyName, key.getWeight(), this.batchSize, 1000);
            if (items != null && !items.isEmpty()) {
              entry.addAll(items);
              task = entry.poll();
            }
            else {
              entry.updateFetch(false, entry.getLastFetch());
            }
          }
        }
      }
    }
    return task;
  }

  public KeyEntry enqueue(RequestKey key, QueuedTask task) {
    String queueName = key.getQueueName();
    KeyEntry entry = entryFor(key);
    synchronized (this.keyInterner.intern(queueName)) {
      // With maxQueueSize 100, an entry holding 100 tasks still buffers, because 100 > 100 is
      // false, so it can reach 101 tasks. At 101, tasks go to the store.
      if (this.shutdown || key.isTransient() || this.bypassCache || this.maxQueueSize == 0
          || entry.size() > this.maxQueueSize) {
        this.store.push(key.getQueueName(), key.getWeight(), task);
        entry.setFetched(true);
      }
      else {
        entry.addTask(task);
      }
      if (!key.isTransient()) {
        // Scheduling happens for every non-transient key, whether the task was buffered or pushed
        // to the store.
        QueueScheduler.getInstance(this.queueStore.size()).schedule(key, this.queueStore);
      }
    }
    return entry;
  }

  /**
   * Batch form of enqueue that returns the scheduler's result. addAll can exceed capacity: 100
   * buffered plus a batch of 10 gives 110.
   */
  private boolean enqueueAll(RequestKey key, List<QueuedTask> tasks) {
    String queueName = key.getQueueName();
    KeyEntry entry = entryFor(key);
    boolean scheduled = false;
    synchronized (this.keyInterner.intern(queueName)) {
      if (this.shutdown || key.isTransient() || this.bypassCache || this.maxQueueSize == 0
          || entry.size() > this.maxQueueSize) {
        this.store.pushAll(key.getQueueName(), key.getWeight(), tasks);
        entry.setFetched(true);
      }
      else {
        entry.addAll(tasks);
      }
      if (!key.isTransient()) {
        scheduled = QueueScheduler.getInstance(this.queueStore.size()).schedule(key, this.queueStore);
      }
    }
    return scheduled;
  }

  public int queueSize(RequestKey key) {
    // entryFor creates the entry when it is missing, so the entry is never null here and calling
    // this registers the queue name.
    KeyEntry entry = entryFor(key);
    if (entry != null) {
      return entry.size();
    }
    return 0;
  }

  /**
   * Creates entries with double-checked locking on this manager. A new entry copies the key's
   * weight, and its fetched flag is set if the store already reports the queue as persisted.
   */
  private KeyEntry entryFor(RequestKey key) {
    if (!this.entries.containsKey(key.getQueueName())) {
      synchronized (this) {
        if (!this.entries.containsKey(key.getQueueName())) {
          KeyEntry entry = new KeyEntry();
          if (this.store.isPersisted(key.getQueueName())) {
            entry.setFetched(true);
          }
          entry.setWeight(key.getWeight());
          this.entries.put(key.getQueueName(), entry);
        }
      }
    }
    return this.entries.get(key.getQueueName());
  }

  public TaskStore getStore() {
    return this.store;
  }
}
