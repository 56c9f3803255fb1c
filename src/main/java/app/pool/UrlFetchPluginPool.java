/*
 * Pools UrlFetchPlugin instances in an Apache Commons GenericObjectPool. Each instance is created
 * by a UrlFetchPluginFactory bound to the context, plugin id, paths and version. initPool must run
 * before any other method, since the pool field is assigned only there. Borrow failures are
 * rethrown as unchecked exceptions.
 */
package app.pool;

import com.soso.plugin.UrlFetchPlugin;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class UrlFetchPluginPool implements ObjectPool {

  private GenericObjectPool<UrlFetchPlugin> pool;
  private PluginContext context;


  public UrlFetchPluginPool(PluginContext context) {
    this.context = context;
  }


  @Override
  public void initPool(String pluginId, String[] pluginPaths, String pluginVersion) {
    // set default configuration
    GenericObjectPoolConfig config = new GenericObjectPoolConfig();
    // Keeps at most 8 idle plugins and 100 in total. With commons-pool2's default blocking, a
    // borrower waits up to 20 seconds once all 100 are out.
    config.setMaxIdle(8);
    config.setMaxTotal(100);
    config.setMaxWaitMillis(20000L);

    // create plugin factory
    UrlFetchPluginFactory factory = new UrlFetchPluginFactory(this.context, pluginId, pluginPaths, pluginVersion);
    this.pool = new GenericObjectPool<UrlFetchPlugin>(factory, config);
  }


  @Override
  public void close() {
    this.pool.close();
  }


  public UrlFetchPlugin borrowPlugin() {
    try {
      return this.pool.borrowObject();
    }
    catch (Exception e) {
      // Wraps any checked failure from the pool, such as a wait timeout or a factory error, and
      // keeps the original exception as the cause.
      throw new RuntimeException("Unable to borrow UrlFetchPlugin from pool " + e.toString(), e);
    }
  }


  public void returnPlugin(UrlFetchPlugin obj) {
    // The plugin must have been borrowed from this same pool instance.
    this.pool.returnObject(obj);
  }


  @Override
  public void clear() {
    this.pool.clear();
  }


  @Override
  public void logStats() {
    Log.info("CreatedCount:" + this.pool.getCreatedCount() + ",BorrowedCount:" + this.pool.getBorrowedCount()
        + ",ReturnedCount:" + this.pool.getReturnedCount() + ",DestroyedCount:" + this.pool.getDestroyedCount()
        + ",NumActive:" + this.pool.getNumActive() + ",NumIdle" + this.pool.getNumIdle() + ",NumWaiters"
        + this.pool.getNumWaiters());
  }

  @Override
  public void returnObject(Object o) {
    returnPlugin((UrlFetchPlugin) o);
  }

  @Override
  public Object borrowObject() {
    return borrowPlugin();
  }

}
