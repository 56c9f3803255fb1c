package app.pool;

/**
 * Lends and takes back objects of one pool set up by initPool.
 */
public interface ObjectPool {

  void initPool(String pluginId, String[] pluginPaths, String pluginVersion);

  void close();

  void clear();

  void logStats();

  void returnObject(Object o);

  Object borrowObject();
}
