/*
 * Drains one queue per scheduled run. It borrows the queue's executor from the keyed pool, polls
 * up to the batch size of tasks from the queue's task source, submits them, and waits for each
 * future and then for the executor to go idle before returning it. After that, a queue that
 * yielded no task and whose run time the store reports expired may be deleted and unscheduled;
 * otherwise its last-run time is stamped. Catching every throwable keeps one failed run from
 * stopping the fixed-rate schedule that calls this task.
 */
package app.pool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Moves one batch of tasks from a queue into the queue's pooled executor and waits for them to finish.
 */

public final class QueueDrainTask implements Runnable {

    private TaskQueueStore store;
    private RequestKey queue;
    /**
     * Executor pool from KeyedExecutorPool.getInstance, sized by the store's capacity; executors
     * are borrowed and returned under this queue's key.
     */
    private ExecutorPool<ThreadPoolExecutor> pool;

    public QueueDrainTask(RequestKey queue, TaskQueueStore queueStore) {
        this.queue = queue;
        this.store = queueStore;
        this.pool = KeyedExecutorPool.getInstance(queueStore.getCapacity());
    }

    @Override
    public void run() {
        try {
            ThreadPoolExecutor executor = pool.borrowExecutor(queue);
            // skip this round while the executor's buffer is full
            if (executor.getQueue().size() >= queue.getMaxSize()) {
                // The executor goes back to the pool before the early return so later rounds can
                // borrow it again.
                pool.returnExecutor(queue, executor);
                return;
            }
            // Stays true only when the very first poll returns null, because any polled task
            // clears it.
            boolean empty = true;
            TaskQueueManager taskSource = store.getTaskSource(queue.getSource());

            List<Future<?>> futures = new ArrayList<>();

            int batchSize = queue.getBatchSize();
            // For example, with a batch size of 10 and 3 waiting tasks, 3 are submitted and the
            // fourth poll returns null and ends the loop.
            for (int i = 0; i < batchSize; i++) {
                QueuedTask task = taskSource.pollTask(queue);
                if (task != null) {
                    empty = false;
                    try {
                        futures.add(executor.submit(task));
                    } catch (OutOfMemoryError cause) {
                        Log.error("java.lang.OutOfMemoryError, Queue task thread total:" +
                                pool.getFactory().getActiveThreads() + ", Queue task thread executor total:" +
                                pool.getFactory().getCreatedCount() + ", Task queue '" + queue.getName() +  "', msg:" + cause.getMessage());
                        // The shared thread limit drops to the active reservations minus this
                        // queue's thread count (40 active and 8 per queue gives 32). The task is
                        // re-enqueued and the drain pauses two minutes before ending the batch.
                        int threadLimit = pool.getFactory().getActiveThreads() - queue.getThreadCount();
                        pool.getFactory().setThreadLimit(threadLimit);
                        pool.logStats();
                        taskSource.enqueue(queue, task);
                        try {
                            Thread.sleep (120000);
                        } catch (InterruptedException e) {}
                        break;
                    } catch (Exception e) {
                        // Other submit failures are only logged, and the loop moves on to the next
                        // poll without re-enqueuing that task.
                        ExceptionLogger.logException(e);
                    }

                } else {
                    break;
                }
            }

            for(Future<?> future: futures) {
                try {
                    // Each future gets up to five minutes. A timeout or failure is logged and the
                    // next future is awaited.
                    future.get(5, TimeUnit.MINUTES);
                } catch (InterruptedException | ExecutionException e) {
                    Log.error("future.get", e);
                } catch (TimeoutException e) {
                    Log.error("future.get timeout", e);
                }
            }

            // check active and queue count to ensure done
            while (true) {
                // Timed-out futures may still be running, so the executor is checked every 30
                // seconds and returned only once it has no active thread and an empty buffer.
                int activeCount = executor.getActiveCount();
                int queueSize = executor.getQueue().size();
                if (activeCount == 0 && queueSize == 0) {
                    break;
                }
                try {
                    Thread.sleep (30000);
                } catch (InterruptedException e) {}
            }

            pool.returnExecutor(queue, executor);

            boolean expired = store.isExpired(queue.getRunTime());
            if (empty && expired) {
                // A queue that has run before and whose run limit is not yet reached by the
                // store's count stays scheduled.
                if (store.getLastRun(queue.getRunTime()) != 0 && !RunLimits.isReached(queue.getRunLimit(), store.getCount())) {
                    return;
                }
                // Only non-persistent queues are dropped from the store's map and deleted;
                // persistent ones are still unscheduled below.
                if (queue.isPersistent() == false) {
                    store.getTaskQueues().remove(queue.getName());
                    try {
                        store.deleteQueue(queue.getRunTime());
                    } catch (Exception e) {
                        ExceptionLogger.logException(e);
                    }
                }
                // Unscheduling cancels this task's own future. The size argument matters only if
                // no scheduler exists yet.
                QueueScheduler.getInstance(store.size()).unschedule(queue.getName());
            } else {
                queue.setLastRun(new Date());
            }
        } catch (Throwable t) {
            Log.error(queue.getName() + " error", t);
        }
    }
}
