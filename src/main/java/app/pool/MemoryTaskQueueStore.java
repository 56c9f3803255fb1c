/*
 * Holds queues by name, one TaskQueueManager per source id, task payloads, results, stats and
 * claimed ids, each in a concurrent map. The run queries scan the registered queues and match on
 * source and runTime. Managers are created on first request, share this store and one TaskStore,
 * and getNextSource cycles through them in turn.
 */
package app.pool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the task queues, their managers and their runs in memory. A queue's run is its runTime.
 */
public class MemoryTaskQueueStore implements TaskQueueStore {

  private Map<String, RequestKey> queues = new ConcurrentHashMap<String, RequestKey>();
  private Map<String, TaskQueueManager> sources = new ConcurrentHashMap<String, TaskQueueManager>();
  /**
   * TaskRecord declares no equals or hashCode, so payloads and results are found only with the
   * same record instance.
   */
  private Map<TaskRecord, byte[]> taskData = new ConcurrentHashMap<TaskRecord, byte[]>();
  private Map<TaskRecord, byte[]> taskResults = new ConcurrentHashMap<TaskRecord, byte[]>();
  private Map<String, List<Integer>> stats = new ConcurrentHashMap<String, List<Integer>>();
  /**
   * tryAcquire adds "type:recordId" here and nothing in this class removes it, so only the first
   * claim of a given pair returns true.
   */
  private Set<String> acquired = ConcurrentHashMap.newKeySet();
  private TaskStore taskStore;
  private TaskQueueState queueState;
  private TaskQueueManager currentSource;
  private Integer limit = 100;
  private int count;
  private int capacity;
  private int workers;


  public MemoryTaskQueueStore(TaskStore taskStore) {
    this.taskStore = taskStore;
  }


  @Override
  public void addTask(TaskRecord request) {
    // putIfAbsent keeps data already saved for the same record; only a new record gets the empty
    // array.
    this.taskData.putIfAbsent(request, new byte[0]);
  }


  @Override
  public void saveTaskData(TaskRecord request, byte[] data) {
    this.taskData.put(request, data);
  }


  @Override
  public void saveTaskResult(TaskRecord request, byte[] data, String serv) {
    this.taskResults.put(request, data);
  }


  @Override
  public void removeTask(TaskRecord request) {
    this.taskData.remove(request);
    this.taskResults.remove(request);
  }


  @Override
  public TaskQueueState getQueueState() {
    return this.queueState;
  }


  @Override
  public void setQueueState(TaskQueueState queueState) {
    this.queueState = queueState;
  }


  @Override
  public Map<String, RequestKey> getTaskQueues() {
    return this.queues;
  }


  @Override
  public void reset() {
    this.queues.clear();
  }


  @Override
  public void updateStats(String source, String name, Integer total, Integer success, Integer failed, Integer workers,
      Integer pending) {
    // One entry per "source:name", replaced on each call; the list keeps the order total, success,
    // failed, workers, pending, and Arrays.asList accepts null counts.
    this.stats.put(source + ":" + name, Arrays.asList(total, success, failed, workers, pending));
  }


  @Override
  public int countTasks(RequestKey queue) {
    return getTaskSource(queue.getSource()).queueSize(queue);
  }


  @Override
  public TaskQueueManager getTaskSource(String id) {
    // computeIfAbsent builds at most one manager per id, even under concurrent calls.
    return this.sources.computeIfAbsent(id, k -> new TaskQueueManager(this, this.taskStore));
  }


  @Override
  public synchronized TaskQueueManager getNextSource() {
    List<TaskQueueManager> list = new ArrayList<TaskQueueManager>(this.sources.values());
    if (list.isEmpty()) {
      return null;
    }
    // Round robin over a snapshot in the map's current iteration order. With three managers and
    // the current one at index 2, (2 + 1) % 3 picks index 0. A null or removed current gives
    // indexOf -1, so the first manager is picked.
    this.currentSource = list.get((list.indexOf(this.currentSource) + 1) % list.size());
    return this.currentSource;
  }


  @Override
  public TaskQueueManager getCurrentSource() {
    return this.currentSource;
  }


  @Override
  public boolean isEnabled(String id, Long rid) {
    return getRunCount(id, rid) > 0;
  }


  @Override
  public boolean isScheduled(String id, Long rid) {
    QueueScheduler scheduler = QueueScheduler.getInstance(size());
    // Matches queues of this source and run whose scheduler run state is 1. A null id or rid
    // throws NullPointerException, while a queue with a null runTime simply fails to match.
    return this.queues.values().stream().anyMatch(q -> id.equals(q.getSource()) && rid.equals(q.getRunTime())
        && scheduler.getRunState(q) == 1);
  }


  @Override
  public int getRunCount(String id, Long rid) {
    return (int) this.queues.values().stream().filter(q -> id.equals(q.getSource()) && rid.equals(q.getRunTime()))
        .count();
  }


  @Override
  public void deleteQueue(Long rid) {
    this.queues.values().removeIf(q -> rid.equals(q.getRunTime()));
  }


  @Override
  public Integer getLimit() {
    return this.limit;
  }


  @Override
  public void setLimit(Integer limit) {
    this.limit = limit;
  }


  @Override
  public int getCount() {
    return this.count;
  }


  @Override
  public void setCount(int count) {
    this.count = count;
  }


  @Override
  public boolean tryAcquire(String type, Long recordId) {
    return this.acquired.add(type + ":" + recordId);
  }


  /**
   * @return the latest lastRun, in milliseconds, of the queues of this run; 0 when none has run
   */
  @Override
  public long getLastRun(Long recordId) {
    // With two queues of the run last run at 1000 and 5000 ms, the result is 5000; queues with no
    // lastRun are skipped.
    return this.queues.values().stream().filter(q -> recordId.equals(q.getRunTime()) && q.getLastRun() != null)
        .mapToLong(q -> q.getLastRun().getTime()).max().orElse(0L);
  }


  @Override
  public boolean isExpired(Long recordId) {
    // recordId is read as a deadline in epoch milliseconds: null never expires, and a deadline
    // equal to now already counts as expired.
    return recordId != null && System.currentTimeMillis() >= recordId;
  }


  @Override
  public boolean isEmpty() {
    return this.queues.isEmpty();
  }


  @Override
  public int size() {
    return this.workers;
  }


  @Override
  public void setCapacity(int size) {
    this.capacity = size;
  }


  @Override
  public int getCapacity() {
    return this.capacity;
  }


  @Override
  public void setWorkers(int workers) {
    this.workers = workers;
  }
}
