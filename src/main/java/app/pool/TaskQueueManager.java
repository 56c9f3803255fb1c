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
  private TaskQueueStore source;
  private TaskStore store;
  private boolean shutdown;
  private Interner<String> keyInterner;


  public TaskQueueManager(TaskQueueStore taskQueueStore, TaskStore taskStore) {
    this.entries = new ConcurrentHashMap<String, KeyEntry>();
    this.maxQueueSize = 100;
    this.bypassCache = false;
    this.batchSize = 10;
    this.shutdown = false;
    this.keyInterner = Interners.newWeakInterner();
    this.source = taskQueueStore;
    this.store = taskStore;

    this.maxQueueSize = this.source.getLimit();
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
    Map<String, RequestKey> map = this.source.getTaskQueues();
    for (String queueName : map.keySet()) {
      RequestKey key = map.get(queueName);
      List<QueuedTask> tasks = this.store.fetch(key.getQueueName(), key.getWeight(), this.batchSize, -1);
      if (tasks != null && !tasks.isEmpty()) {
        this.source.getTaskSource(key.getSource()).enqueueAll(key, tasks);
      }
    }
  }

  /**
   * refresh single key
   * @param clazz Queue name to refresh
   * @return the scheduler's result, or false if nothing was fetched
   */
  public boolean refreshKey(String clazz) {
    RequestKey key = this.source.getTaskQueues().get(clazz);

    boolean reEnqueued = false;
    List<QueuedTask> queuedTasks = this.store.fetch(key.getQueueName(), key.getWeight(), this.batchSize, -1);
    if (queuedTasks != null && !queuedTasks.isEmpty()) {
      reEnqueued = this.source.getTaskSource(key.getSource()).enqueueAll(key, queuedTasks);
    }
    return reEnqueued;
  }

  /**
   * Put all items in local queue(s) back into store
   */
  public void shutdown() {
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
   * Flush the local tasks for clazz back to store
   * @param clazz Queue name to flush
   */
  public void flushKey(String clazz) {
    RequestKey key = this.source.getTaskQueues().get(clazz);
    if (key == null) {
      return;
    }

    synchronized (this.keyInterner.intern(clazz)) {
      KeyEntry entry = this.entries.get(clazz);
      QueueScheduler.getInstance(this.source.size()).unschedule(clazz);

      // Move locally queued tasks back to the store
      if (entry != null) {
        while (key == null || !key.isTransient()) {
          QueuedTask executor = entry.poll();
          if (executor == null) {
            break;
          }
          this.store.push(clazz, entry.getWeight(), executor);
          entry.setFetched(true);
        }
      }
    }
  }

  public QueuedTask pollTask(RequestKey key) {
    if (this.shutdown || key.isTransient()) {
      return null;
    }

    String keyName = key.getQueueName();
    QueuedTask task = null;
    synchronized (this.keyInterner.intern(keyName)) {
      KeyEntry entry = this.entries.get(keyName);
      if (entry != null) {
        task = entry.poll();
        if (task == null && (this.bypassCache || entry.canFetch())) {
          task = entry.poll();
          if (task == null) {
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

  public KeyEntry enqueue(RequestKey key, QueuedTask middleware) {
    String clazz = key.getQueueName();
    KeyEntry entry = entryFor(key);
    synchronized (this.keyInterner.intern(clazz)) {
      if (this.shutdown || key.isTransient() || this.bypassCache || this.maxQueueSize == 0
          || entry.size() > this.maxQueueSize) {
        this.store.push(key.getQueueName(), key.getWeight(), middleware);
        entry.setFetched(true);
      }
      else {
        entry.addTask(middleware);
      }
      if (!key.isTransient()) {
        QueueScheduler.getInstance(this.source.size()).schedule(key, this.source);
      }
    }
    return entry;
  }

  private boolean enqueueAll(RequestKey key, List<QueuedTask> middlewares) {
    String clazz = key.getQueueName();
    KeyEntry entry = entryFor(key);
    boolean exceeded = false;
    synchronized (this.keyInterner.intern(clazz)) {
      if (this.shutdown || key.isTransient() || this.bypassCache || this.maxQueueSize == 0
          || entry.size() > this.maxQueueSize) {
        this.store.pushAll(key.getQueueName(), key.getWeight(), middlewares);
        entry.setFetched(true);
      }
      else {
        entry.addAll(middlewares);
      }
      if (!key.isTransient()) {
        exceeded = QueueScheduler.getInstance(this.source.size()).schedule(key, this.source);
      }
    }
    return exceeded;
  }

  public int queueSize(RequestKey key) {
    KeyEntry entry = entryFor(key);
    if (entry != null) {
      return entry.size();
    }
    return 0;
  }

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
