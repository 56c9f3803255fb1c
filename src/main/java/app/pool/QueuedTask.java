package app.pool;

/**
 * A caller's task, kept in a queue until a drain round runs it.
 */
public interface QueuedTask extends Runnable {
}
