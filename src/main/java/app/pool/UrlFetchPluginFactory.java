/*
 * Commons-pool factory that loads the class named by pluginId through the PluginContext loader for
 * its id, paths and version. It instantiates that class with its no-argument constructor, and the
 * pool wraps each instance in a DefaultPooledObject.
 */
package app.pool;

import com.soso.plugin.UrlFetchPlugin;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Makes instances of the plugin class named by pluginId, loaded from pluginPaths.
 */
public class UrlFetchPluginFactory extends BasePooledObjectFactory<UrlFetchPlugin> {

  private PluginContext context;
  private String pluginId;
  private String[] pluginPaths;
  private String pluginVersion;


  public UrlFetchPluginFactory(PluginContext context, String pluginId, String[] pluginPaths, String pluginVersion) {
    this.context = context;
    this.pluginId = pluginId;
    this.pluginPaths = pluginPaths;
    this.pluginVersion = pluginVersion;
  }


  @Override
  public UrlFetchPlugin create() throws Exception {
    ClassLoader loader = this.context.getClassLoader(this.pluginId, this.pluginPaths, this.pluginVersion);
    // pluginId must be a binary class name. A missing class, one not implementing UrlFetchPlugin,
    // or one without an accessible no-argument constructor makes create throw.
    return loader.loadClass(this.pluginId).asSubclass(UrlFetchPlugin.class).getDeclaredConstructor().newInstance();
  }


  @Override
  public PooledObject<UrlFetchPlugin> wrap(UrlFetchPlugin plugin) {
    return new DefaultPooledObject<UrlFetchPlugin>(plugin);
  }
}
