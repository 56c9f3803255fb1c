/*
 * Builds an in-memory store with two workers and registers one queue. It enqueues one logging task
 * per command-line argument through the manager of that queue's source, waits for every task to
 * count down, then logs the executor pool's stats and exits.
 */
package app.pool;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs one task per argument through one queue, then logs the executor pool's stats.
 */
public class Example {

  public static void main(String[] args) throws InterruptedException {
    MemoryTaskQueueStore store = new MemoryTaskQueueStore(new TaskStore(false));
    store.setWorkers(2);

    RequestKey queue = new RequestKey();
    queue.setName("example");
    queue.setSource("example-source");
    queue.setBatchSize(10);
    queue.setMaxSize(100);
    queue.setThreadCount(2);
    queue.setPeriod(1);
    store.getTaskQueues().put(queue.getName(), queue);

    // With no arguments the count is zero, so await returns at once and nothing is enqueued.
    CountDownLatch done = new CountDownLatch(args.length);
    for (String arg : args) {
      store.getTaskSource(queue.getSource()).enqueue(queue, () -> {
        Log.info(arg + " ran on " + Thread.currentThread().getName());
        done.countDown();
      });
    }
    done.await();
    KeyedExecutorPool.getInstance(store.getCapacity()).logStats();
    System.exit(0);
  }
}
