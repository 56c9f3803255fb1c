/*
 * Contract for the store that holds queue definitions, task records and their data, per-source
 * task managers and run bookkeeping. QueueDrainTask uses it to fetch a task source, check expiry,
 * last run and run count, and delete a queue; its capacity sizes the executor pool.
 */
package app.pool;

import java.util.Map;

public interface TaskQueueStore {

    public void addTask(TaskRecord request);

    public void saveTaskData(TaskRecord request, byte[] data);

    public void saveTaskResult(TaskRecord request, byte[] data, String serv);

    public void removeTask(TaskRecord request);

    TaskQueueState getQueueState();

    void setQueueState(TaskQueueState queueState);

    /**
     * Callers remove entries through the returned map by queue name, so it must accept removals.
     */
    Map<String, RequestKey> getTaskQueues();

    void reset();

    void updateStats(String source, String name, Integer total, Integer success, Integer failed, Integer workers, Integer pending);

    int countTasks(RequestKey queue);

    TaskQueueManager getTaskSource(String id);

    TaskQueueManager getNextSource();

    TaskQueueManager getCurrentSource();

    boolean isEnabled(String id, Long rid);

    boolean isScheduled(String id, Long rid);

    int getRunCount(String id, Long rid);

    void deleteQueue(Long rid);

    Integer getLimit();

    void setLimit(Integer limit);

    int getCount();

    void setCount(int count);

    boolean tryAcquire(String type, Long recordId);

    /**
     * QueueDrainTask treats 0 as a queue that has never run.
     */
    long getLastRun(Long recordId);

    boolean isExpired(Long recordId);

    boolean isEmpty();

    int size();

    void setCapacity(int size);

    /**
     * Passed to KeyedExecutorPool.getInstance when each drain task is built.
     */
    int getCapacity();

    void setWorkers(int workers);

}
