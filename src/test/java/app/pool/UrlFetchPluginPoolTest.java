/*
 * Compiles a small plugin class into a temporary folder, then loads and pools it through
 * UrlFetchPluginPool. It checks that a returned plugin is reused and that an unknown class name
 * makes borrowing fail.
 */
package app.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soso.plugin.UrlFetchPlugin;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UrlFetchPluginPoolTest {

  @Test
  void pluginsAreMadeFromTheirPathAndPooled(@TempDir Path dir) throws Exception {
    Path source = dir.resolve("DemoPlugin.java");
    Files.writeString(source, "public class DemoPlugin implements com.soso.plugin.UrlFetchPlugin {}");
    // The compile classpath is wherever UrlFetchPlugin's class was loaded from, a jar or a folder.
    String api = Path.of(UrlFetchPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    // The system compiler returns 0 on success; getSystemJavaCompiler returns null when no
    // compiler is available.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api, "-d", dir.toString(),
        source.toString()));
    String[] paths = {dir.toString()};

    UrlFetchPluginPool pool = new UrlFetchPluginPool(new PluginContext());
    pool.initPool("DemoPlugin", paths, "1");
    UrlFetchPlugin plugin = pool.borrowPlugin();
    assertEquals("DemoPlugin", plugin.getClass().getName());
    pool.returnPlugin(plugin);
    assertSame(plugin, pool.borrowPlugin());
    pool.close();

    UrlFetchPluginPool unknown = new UrlFetchPluginPool(new PluginContext());
    // Initialising with an unknown class name succeeds; the failure comes only at borrow time.
    unknown.initPool("NoSuchPlugin", paths, "1");
    RuntimeException e = assertThrows(RuntimeException.class, unknown::borrowPlugin);
    assertTrue(e.getMessage().startsWith("Unable to borrow UrlFetchPlugin from pool"), e.getMessage());
  }
}
