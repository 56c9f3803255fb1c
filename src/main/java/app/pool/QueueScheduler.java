/*
 * Keeps at most one periodic drain task per queue name on a shared scheduled executor, plus a
 * status logger that starts after one second and repeats every 60 seconds. The name-to-future map
 * is the only record of what is scheduled; schedule, unschedule and getRunState all read it, and a
 * done or cancelled future counts as free, so that name can be scheduled again.
 */
package app.pool;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class QueueScheduler {

    /**
     * Static, so every caller of the single instance sees the same name-to-future entries.
     */
    private volatile static Map<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();

    private volatile static ScheduledThreadPoolExecutor scheduler;

    private static volatile QueueScheduler instance;

    private QueueScheduler(int workers) {
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("queue-thread-%d").build();
        // The worker count of the scheduler comes from whichever getInstance call creates the
        // instance first.
        this.scheduler = new LoggingScheduledExecutor(workers, namedThreadFactory);

        this.scheduler.scheduleAtFixedRate(new QueueStatusLogger(this.scheduler), 1, 60, TimeUnit.SECONDS);
    }

    /**
     * Double-checked locking on the volatile instance; the workers argument is ignored once an
     * instance exists.
     */
    public static QueueScheduler getInstance(int workers) {
        if (instance == null) {
            synchronized (QueueScheduler.class) {
                if (instance == null) {
                    instance = new QueueScheduler(workers);
                }
            }
        }
        return instance;
    }

    /**
     * Returns 1 while a live future is held for the name, and 0 when the name is absent, done or
     * cancelled.
     */
    public int getRunState(RequestKey queue) {
        if (this.futures.containsKey(queue.getName()) == false ||
                this.futures.get(queue.getName()).isDone() ||
                this.futures.get(queue.getName()).isCancelled()) {
            return 0;
        } else {
            return 1;
        }
    }

    public boolean schedule(RequestKey queue, TaskQueueStore queueStore) {
        if (this.futures.containsKey(queue.getName()) == false ||
                this.futures.get(queue.getName()).isDone() ||
                this.futures.get(queue.getName()).isCancelled()) {
            synchronized (this) {
                // The check is repeated under the lock so two concurrent callers cannot both
                // schedule the same name; the one that loses gets false.
                if (this.futures.containsKey(queue.getName()) == false ||
                        this.futures.get(queue.getName()).isDone() ||
                        this.futures.get(queue.getName()).isCancelled()) {
                    QueueDrainTask task = new QueueDrainTask(queue, queueStore);
                    // The first drain runs after one second, then every queue period in seconds.
                    ScheduledFuture<?> future = this.scheduler.scheduleAtFixedRate(task, 1, queue.getPeriod(), TimeUnit.SECONDS);
                    this.futures.put(queue.getName(), future);
                } else {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public void unschedule(String queueName) {
        if (this.futures.containsKey(queueName)) {
            synchronized (this) {
                if (this.futures.containsKey(queueName)) {
                    // cancel(true) also interrupts a drain that is running at that moment.
                    this.futures.get(queueName).cancel(true);
                    this.futures.remove(queueName);
                }
            }
        }
    }
}
