/*
 * Commons Pool factory that builds one ThreadPoolExecutor per queue key. Across all executors it
 * creates, it tracks how many worker threads are reserved and how many executors exist. The
 * framework callbacks (makeObject, destroyObject, validateObject, activateObject, passivateObject)
 * route to the *Pooled methods, which mostly defer to the base class. The base makeObject calls
 * create and wrap, so creation ends in createExecutor, while destroyPooled shuts the executor down
 * and releases its reservation. The thread limit guards creation and can be changed at runtime, as
 * QueueDrainTask does after an OutOfMemoryError.
 */
package app.pool;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class QueueTaskFactory extends BaseKeyedPooledObjectFactory<RequestKey, ThreadPoolExecutor> {

    /**
     * Sum of the maximum pool sizes of the executors this factory has created and not destroyed;
     * it counts reserved threads, not running ones.
     */
    private AtomicInteger activeThreads = new AtomicInteger(0);
    private AtomicInteger createdCount = new AtomicInteger(0);
    /**
     * A value of zero or less disables the creation check.
     */
    private int threadLimit;

    public QueueTaskFactory(int threadLimit) {
        this.setThreadLimit(threadLimit);
    }


    public ThreadPoolExecutor createExecutor(RequestKey queue) {
        int workers = queue.getThreadCount();
        // Core size is half the maximum plus one: 8 workers gives 5, and 1 worker gives 1.
        int core = workers / 2 + 1;
        // For example, with a limit of 32, 28 threads reserved and 8 requested, 36 exceeds 32, so
        // a QueueLimitException is thrown and nothing is reserved or counted.
        if (threadLimit > 0 && activeThreads.get() + workers > threadLimit) {
            throw new QueueLimitException("queue thread limit out >> " + activeThreads.get() + "+" + workers + ">" + threadLimit);
        }
        activeThreads.addAndGet(workers);
        createdCount.incrementAndGet();
        String namePrefix = "queue-task-thread-" + queue.getSource();
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat( namePrefix + "-%d")
                .build();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(core, workers, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), namedThreadFactory);
        Log.info("create thread pool executor " + namePrefix);
        return executor;
    }

    public PooledObject<ThreadPoolExecutor> makePooled(RequestKey key) throws Exception {
        // The base makeObject wraps create(key), so this ends in createExecutor.
        return super.makeObject(key);
    }

    public boolean validatePooled(RequestKey key, PooledObject<ThreadPoolExecutor> pooledObject) {
        return super.validateObject(key, pooledObject);
    }

    public PooledObject<ThreadPoolExecutor> wrapExecutor(ThreadPoolExecutor executor) {
        return new DefaultPooledObject<ThreadPoolExecutor>(executor);
    }



    public void destroyPooled(RequestKey key, PooledObject<ThreadPoolExecutor> pooledObject) throws Exception {
        super.destroyObject(key, pooledObject);
        // shutdown stops new submissions but lets already queued tasks finish.
        pooledObject.getObject().shutdown();
        createdCount.decrementAndGet();
        int workers = key.getThreadCount();
        // Releases the reservation by the key's thread count, matching what createExecutor added
        // for the same key.
        activeThreads.addAndGet(-workers);
        String namePrefix = "queue-task-thread-" + key.getSource();
        Log.info("destroy thread pool executor " + namePrefix);

    }

    public void activatePooled(RequestKey key, PooledObject<ThreadPoolExecutor> pooledObject) throws Exception {
        super.activateObject(key, pooledObject);
    }

    public void passivatePooled(RequestKey key, PooledObject<ThreadPoolExecutor> pooledObject) throws Exception {
        super.passivateObject(key, pooledObject);
    }

    public int getActiveThreads() {
        return this.activeThreads.get();
    }

    public int getCreatedCount() {
        return this.createdCount.get();
    }

    public int getThreadLimit() {
        return threadLimit;
    }

    public void setThreadLimit(int threadLimit) {
        this.threadLimit = threadLimit;
        Log.info("set queue thread limit to " + threadLimit);
    }

    /**
     * These overrides send the pool's lifecycle callbacks through the *Pooled methods, which call
     * the base implementations.
     */
    @Override
    public void passivateObject(RequestKey key, PooledObject<ThreadPoolExecutor> pooledObject) throws Exception {
        this.passivatePooled(key, pooledObject);
    }

    @Override
    public void activateObject(RequestKey key, PooledObject<ThreadPoolExecutor> pooledObject) throws Exception {
        this.activatePooled(key, pooledObject);
    }

    @Override
    public boolean validateObject(RequestKey key, PooledObject<ThreadPoolExecutor> pooledObject) {
        return this.validatePooled(key, pooledObject);
    }

    @Override
    public void destroyObject(RequestKey key, PooledObject<ThreadPoolExecutor> pooledObject) throws Exception {
        this.destroyPooled(key, pooledObject);
    }

    @Override
    public PooledObject<ThreadPoolExecutor> makeObject(RequestKey key) throws Exception {
        return this.makePooled(key);
    }

    public PooledObject<ThreadPoolExecutor> wrap(ThreadPoolExecutor instance) {
        return this.wrapExecutor(instance);
    }

    /**
     * The base makeObject calls this hook to build the raw executor before wrapping it.
     */
    public ThreadPoolExecutor create(RequestKey key) {
        return this.createExecutor(key);
    }
}
