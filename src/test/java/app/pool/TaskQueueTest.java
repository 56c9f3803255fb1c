/*
 * JUnit tests for the queue machinery. Each test gets a fresh TaskStore and a four-worker
 * in-memory store and registers queues through queue(). It drives them through a source's
 * TaskQueueManager, the QueueScheduler, QueueDrainTask or the executor pool, then checks run
 * states, local queue sizes, TaskStore contents and thread names. waitFor polls a condition
 * instead of sleeping a fixed time, and cancelQueues unschedules every still-registered queue name
 * after each test.
 */
package app.pool;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaskQueueTest {

  private TaskStore taskStore;
  private MemoryTaskQueueStore store;
  private QueueScheduler scheduler;

  @BeforeEach
  void setUp() {
    taskStore = new TaskStore(false);
    store = new MemoryTaskQueueStore(taskStore);
    store.setWorkers(4);
    scheduler = QueueScheduler.getInstance(store.size());
  }

  @AfterEach
  void cancelQueues() {
    store.getTaskQueues().keySet().forEach(scheduler::unschedule);
  }

  /**
   * Every test queue uses source src, batches of 2, 2 threads and a 1-second period unless the
   * test changes the key afterwards.
   */
  private RequestKey queue(String name) {
    RequestKey key = new RequestKey();
    key.setName(name);
    key.setSource("src");
    key.setBatchSize(2);
    key.setMaxSize(100);
    key.setThreadCount(2);
    key.setPeriod(1);
    store.getTaskQueues().put(name, key);
    return key;
  }

  private static boolean waitFor(BooleanSupplier condition) {
    // At most 3000 checks 20 ms apart, about 60 seconds. The last check decides the result, so a
    // timeout shows up as a failed assertion.
    for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
      Uninterruptibles.sleepUninterruptibly(20, MILLISECONDS);
    }
    return condition.getAsBoolean();
  }

  @Test
  void enqueuedTasksRunOnTheQueuesPooledThreadsOneBatchARound() {
    RequestKey key = queue("run");
    CountDownLatch release = new CountDownLatch(1);
    AtomicInteger started = new AtomicInteger();
    Set<String> threads = ConcurrentHashMap.newKeySet();
    for (int i = 0; i < 3; i++) {
      store.getTaskSource("src").enqueue(key, () -> {
        threads.add(Thread.currentThread().getName());
        started.incrementAndGet();
        Uninterruptibles.awaitUninterruptibly(release, 30, SECONDS);
      });
    }
    assertFalse(scheduler.schedule(key, store));
    assertEquals(1, scheduler.getRunState(key));

    // With batchSize 2, the first round starts two of the three tasks, which then block on
    // release.
    assertTrue(waitFor(() -> started.get() == 2));
    // 1.5 seconds is longer than the 1-second period, yet the third task must not start while the
    // batch is still blocked.
    Uninterruptibles.sleepUninterruptibly(1500, MILLISECONDS);
    assertEquals(2, started.get(), "a round waits for its batch before the next one");
    release.countDown();
    assertTrue(waitFor(() -> started.get() == 3));
    assertTrue(threads.stream().allMatch(n -> n.matches("queue-task-thread-src-\\d+")), threads.toString());
  }

  @Test
  void anEmptyExpiredQueueIsRemovedKeptOrLeftScheduled() {
    RequestKey removed = queue("expired");
    RequestKey persistent = queue("persistent");
    persistent.setPersistent(true);
    RequestKey runsLeft = queue("runs-left");
    runsLeft.setLastRun(new Date());
    runsLeft.setRunLimit(2);
    long now = System.currentTimeMillis();
    List<RequestKey> keys = List.of(removed, persistent, runsLeft);
    for (int i = 0; i < keys.size(); i++) {
      // runTime lies 1, 2 and 3 seconds in the past, so isExpired is true for each queue when its
      // round runs.
      keys.get(i).setRunTime(now - 1000 * (i + 1));
      scheduler.schedule(keys.get(i), store);
      new QueueDrainTask(keys.get(i), store).run();
    }

    // Expected outcomes: the plain queue is unscheduled and deregistered; the persistent one is
    // unscheduled but kept; the one with a lastRun and a runLimit of 2 stays scheduled and
    // registered.
    assertEquals(0, scheduler.getRunState(removed));
    assertFalse(store.getTaskQueues().containsKey("expired"));
    assertEquals(0, scheduler.getRunState(persistent));
    assertTrue(store.getTaskQueues().containsKey("persistent"));
    assertEquals(1, scheduler.getRunState(runsLeft));
    assertTrue(store.getTaskQueues().containsKey("runs-left"));
  }

  @Test
  void runLimitsAreReachedOnlyWhenSet() {
    // A limit of 0 is never reached; with limit 3, count 2 is below it and count 3 reaches it.
    assertFalse(RunLimits.isReached(0, 5));
    assertFalse(RunLimits.isReached(3, 2));
    assertTrue(RunLimits.isReached(3, 3));
  }

  @Test
  void tasksSpillToTheStoreAndArePolledBackButTransientOnesAreNot() throws Exception {
    // A limit of 0 makes enqueue send the task to the TaskStore, leaving the local queue empty,
    // and the task is still fetched back and run.
    store.setLimit(0);
    TaskQueueManager manager = store.getTaskSource("src");
    RequestKey key = queue("spill");
    CountDownLatch ran = new CountDownLatch(1);
    manager.enqueue(key, ran::countDown);
    assertEquals(0, manager.queueSize(key));
    assertTrue(taskStore.isPersisted("spill"));
    assertTrue(ran.await(60, SECONDS));

    RequestKey transientKey = queue("transient");
    // A transient queue's task also lands in the TaskStore, but the queue is not scheduled and
    // pollTask returns nothing.
    transientKey.setTransient(true);
    manager.enqueue(transientKey, () -> { });
    assertEquals(0, scheduler.getRunState(transientKey));
    assertNull(manager.pollTask(transientKey));
    assertTrue(taskStore.isPersisted("transient"));
  }

  @Test
  void refreshMovesStoredTasksIntoTheLocalQueues() throws Exception {
    TaskQueueManager manager = store.getTaskSource("src");
    RequestKey key = queue("refresh");
    CountDownLatch ran = new CountDownLatch(2);
    taskStore.push("refresh", 0, ran::countDown);
    taskStore.push("refresh", 0, ran::countDown);
    // refreshKey reports true and moves both stored tasks into the local queue, emptying the
    // store's queue for that name.
    assertTrue(manager.refreshKey("refresh"));
    assertEquals(2, manager.queueSize(key));
    assertFalse(taskStore.isPersisted("refresh"));
    assertTrue(ran.await(60, SECONDS));

    RequestKey other = queue("refresh-all");
    other.setSource("other-src");
    CountDownLatch otherRan = new CountDownLatch(1);
    taskStore.push("refresh-all", 0, otherRan::countDown);
    // Refreshing from the src manager must place the task in the other-src manager's queue and
    // schedule that queue.
    manager.refreshAll();
    assertEquals(1, store.getTaskSource("other-src").queueSize(other));
    assertEquals(1, scheduler.getRunState(other));
    assertTrue(otherRan.await(60, SECONDS), "a refreshed task of another source's queue runs");
  }

  @Test
  void flushAndShutdownMoveLocalTasksBackToTheStore() {
    TaskQueueManager manager = store.getTaskSource("src");
    RequestKey key = queue("flush");
    RequestKey other = queue("shutdown");
    manager.enqueue(key, () -> { });
    manager.enqueue(other, () -> { });

    manager.flushKey("flush");
    assertEquals(0, scheduler.getRunState(key));
    assertEquals(0, manager.queueSize(key));
    assertTrue(taskStore.isPersisted("flush"));

    // After shutdown, the other queue is unscheduled, with an empty local queue and no stored
    // task, and pollTask returns null.
    manager.shutdown();
    assertEquals(0, scheduler.getRunState(other));
    assertEquals(0, manager.queueSize(other));
    assertFalse(taskStore.isPersisted("shutdown"));
    assertNull(manager.pollTask(key));
  }

  @Test
  void executorsArePooledPerQueueWithinTheThreadLimit() {
    ExecutorPool<ThreadPoolExecutor> pool = KeyedExecutorPool.getInstance(store.getCapacity());
    RequestKey key = queue("pooled");
    ThreadPoolExecutor executor = pool.borrowExecutor(key);
    pool.returnExecutor(key, executor);
    assertSame(executor, pool.borrowExecutor(key));
    pool.returnExecutor(key, executor);

    int limit = pool.getFactory().getThreadLimit();
    // This leaves room for one thread beyond those active, so borrowing for a fresh queue with
    // threadCount 2 must throw. The finally block restores the limit for later tests.
    pool.getFactory().setThreadLimit(pool.getFactory().getActiveThreads() + 1);
    try {
      assertThrows(QueueLimitException.class, () -> pool.borrowExecutor(queue("over-limit")));
    } finally {
      pool.getFactory().setThreadLimit(limit);
    }
    pool.clear();
    assertTrue(executor.isShutdown(), "a destroyed executor stops its threads");

    RequestKey full = queue("full");
    // maxSize 0 makes the drain round skip, and the executor it borrowed must still be returned.
    full.setMaxSize(0);
    new QueueDrainTask(full, store).run();
    assertEquals(0, pool.getPool().getNumActive(full), "a skipped round returns its executor");
  }

  @Test
  void aPeriodicTaskThatThrowsKeepsRunning() throws Exception {
    LoggingScheduledExecutor executor = new LoggingScheduledExecutor(1);
    CountDownLatch runs = new CountDownLatch(3);
    // A plain ScheduledThreadPoolExecutor suppresses later runs of a periodic task that throws;
    // reaching three runs shows this executor keeps going.
    executor.scheduleAtFixedRate(() -> {
      runs.countDown();
      throw new IllegalStateException("failed run");
    }, 0, 10, MILLISECONDS);
    assertTrue(runs.await(10, SECONDS));
    executor.shutdownNow();
  }
}
