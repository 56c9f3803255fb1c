/*
 * Caches one URLClassLoader per plugin id and version, built over the plugin's file paths and
 * parented on the plugin API's loader.
 */
package app.pool;

import com.soso.plugin.UrlFetchPlugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one class loader per plugin id and version, over the plugin's jars or folders.
 */
public class PluginContext {

  private Map<String, ClassLoader> loaders = new ConcurrentHashMap<String, ClassLoader>();


  public ClassLoader getClassLoader(String pluginId, String[] pluginPaths, String pluginVersion) {
    // The loader is built once per key, so a later call with the same id and version returns the
    // first loader even if its paths differ.
    return this.loaders.computeIfAbsent(pluginId + ":" + pluginVersion, k -> {
      URL[] urls = new URL[pluginPaths.length];
      for (int i = 0; i < pluginPaths.length; i++) {
        try {
          urls[i] = new File(pluginPaths[i]).toURI().toURL();
        }
        catch (MalformedURLException e) {
          throw new IllegalArgumentException(pluginPaths[i], e);
        }
      }
      // Because the parent is the API's loader, plugin classes see the same UrlFetchPlugin type,
      // and the factory's asSubclass check can pass.
      return new URLClassLoader(urls, UrlFetchPlugin.class.getClassLoader());
    });
  }
}
