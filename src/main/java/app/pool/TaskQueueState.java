/*
 * Empty state type that the store only holds and hands back.
 */
package app.pool;

public class TaskQueueState {
}
