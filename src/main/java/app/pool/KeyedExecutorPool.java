/*
 * Hands out ThreadPoolExecutor instances grouped by RequestKey from one process-wide Apache
 * Commons keyed object pool. The executors are created by a QueueTaskFactory built with the thread
 * limit passed on first use. Callers borrow an executor for a key and must return it under the
 * same key. The untyped borrowObject and returnObject overloads cast and delegate to the typed
 * methods.
 */
package app.pool;

import java.util.concurrent.ThreadPoolExecutor;

import lombok.SneakyThrows;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;

public class KeyedExecutorPool implements ExecutorPool<ThreadPoolExecutor> {

  private GenericKeyedObjectPool<RequestKey, ThreadPoolExecutor> pool;
  /**
   * Volatile so that double-checked locking in getInstance publishes a fully constructed pool to
   * other threads without locking on every call.
   */
  private static volatile ExecutorPool<ThreadPoolExecutor> instance;
  private QueueTaskFactory factory;

  private KeyedExecutorPool(int threadLimit) {
    // Set default configuration
    GenericKeyedObjectPoolConfig config = new GenericKeyedObjectPoolConfig();
    // Allows up to 2000 executors across all keys and 500 per key. When either limit is reached,
    // borrowers block for up to 30 seconds before borrowObject fails.
    config.setMaxTotal(2000);
    config.setMaxTotalPerKey(500);
    config.setBlockWhenExhausted(true);
    config.setMinIdlePerKey(2);
    config.setMaxWaitMillis(30000L);
    // Integer.MAX_VALUE tests per run means each eviction run (every 5 minutes) examines every
    // idle executor. Executors idle longer than 10 minutes become evictable, and 2 idle executors
    // per key are kept.
    config.setNumTestsPerEvictionRun(Integer.MAX_VALUE);
    config.setTestOnBorrow(true);
    config.setTestOnReturn(false);
    config.setTestWhileIdle(false);
    config.setTimeBetweenEvictionRunsMillis(300000L);
    config.setMinEvictableIdleTimeMillis(10*60*1000L);
    config.setTestWhileIdle(false);

    // Create executor factory
    factory = new QueueTaskFactory(threadLimit);
    pool = new GenericKeyedObjectPool<RequestKey, ThreadPoolExecutor>(factory, config);
  }


  /**
   * threadLimit only takes effect on the call that creates the pool; later calls get the existing
   * instance whatever value they pass.
   */
  public static ExecutorPool<ThreadPoolExecutor> getInstance(int threadLimit) {
    if (instance == null) {
      synchronized (ExecutorPool.class) {
        if (instance == null) {
          instance = new KeyedExecutorPool(threadLimit);
        }
      }
    }
    return instance;
  }


  /**
   * Lets the checked Exception declared by borrowObject, such as a failure after the 30-second
   * wait, propagate without being declared here.
   */
  @SneakyThrows
  public ThreadPoolExecutor borrowExecutor(RequestKey queueKey) {
    return pool.borrowObject(queueKey);
  }


  public void returnExecutor(RequestKey queueKey, ThreadPoolExecutor executor) {
    pool.returnObject(queueKey, executor);
  }


  @Override
  public void close() {
    this.pool.close();
  }


  @Override
  public void logStats() {
    Log.info("CreatedCount:" + this.pool.getCreatedCount() + ",BorrowedCount:" + this.pool.getBorrowedCount()
        + ",ReturnedCount:" + this.pool.getReturnedCount() + ",DestroyedCount:" + this.pool.getDestroyedCount()
        + ",NumActive:" + this.pool.getNumActive() + ",NumIdle" + this.pool.getNumIdle() + ",NumWaiters"
        + this.pool.getNumWaiters());
  }


  @Override
  public void clear() {
    this.pool.clear();
  }


  @Override
  public QueueTaskFactory getFactory() {
    return this.factory;
  }


  @Override
  public GenericKeyedObjectPool<RequestKey, ThreadPoolExecutor> getPool() {
    return this.pool;
  }

  @Override
  public void returnObject(RequestKey queueKey, Object executor) {
    returnExecutor(queueKey, (ThreadPoolExecutor) executor);
  }

  @Override
  public Object borrowObject(RequestKey queueKey) {
    return borrowExecutor(queueKey);
  }
}
