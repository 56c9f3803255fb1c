/*
 * Empty type with no equals, used as a map key by identity.
 */
package app.pool;

public class TaskRecord {
}
