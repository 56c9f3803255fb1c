package app.pool;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import lombok.Getter;
import lombok.Setter;

/**
 * The local queue of one queue name. Calls come under TaskQueueManager's lock for that name.
 */
public class KeyEntry {

  /**
   * ArrayDeque rejects null, so adding a null task throws NullPointerException.
   */
  private Queue<QueuedTask> tasks = new ArrayDeque<QueuedTask>();
  @Getter
  @Setter
  private int weight;
  /** whether the store holds tasks for this name */
  @Setter
  private boolean fetched;
  @Getter
  private long lastFetch;


  public QueuedTask poll() {
    return this.tasks.poll();
  }


  public void addTask(QueuedTask task) {
    this.tasks.add(task);
  }


  public void addAll(List<QueuedTask> items) {
    this.tasks.addAll(items);
  }


  public int size() {
    return this.tasks.size();
  }


  public boolean canFetch() {
    return this.fetched;
  }


  /**
   * Sets both fields together, so fetched and lastFetch always describe the same fetch.
   */
  public void updateFetch(boolean fetched, long lastFetch) {
    this.fetched = fetched;
    this.lastFetch = lastFetch;
  }
}
