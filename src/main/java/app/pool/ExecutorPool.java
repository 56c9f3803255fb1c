/*
 * Contract for a pool of thread-pool executors keyed by queue, with borrow and return, stats,
 * clear and close, and access to the commons-pool keyed pool and factory.
 */
package app.pool;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public interface ExecutorPool<T extends ThreadPoolExecutor> {

  T borrowExecutor(RequestKey queueKey);

  void returnExecutor(RequestKey queueKey, T executor);

  void close();

  void logStats();

  void clear();

  QueueTaskFactory getFactory();

  GenericKeyedObjectPool<RequestKey, T> getPool();

  void returnObject(RequestKey queueKey, Object executor);

  Object borrowObject(RequestKey queueKey);
}
