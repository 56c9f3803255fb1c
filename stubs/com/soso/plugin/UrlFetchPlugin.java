/*
 * Stand-in for the URL-fetch plugin API of the host program, which no registry serves.
 * It holds only what app.pool calls of it: the type itself.
 */
package com.soso.plugin;

public interface UrlFetchPlugin {
}
