package folia.chronantivpn.hu;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.List;

public class FoliaDescription {

  private static final Main INSTANCE = Main.getInstance();

  private static final PluginMeta PLUGIN_META;

  static {
    // The assignment inside the condition sets the final field once. A missing instance or meta
    // calls the shutdown helper and fails class loading, so the getters never see a null
    // PLUGIN_META.
    if (INSTANCE == null || (PLUGIN_META = INSTANCE.getPluginMeta()) == null) {
      ShutdownUtils.shutdown();
      throw new NullPointerException("FoliaDescription class failed to load!");
    }
  }

  /**
   * Returns the plugin's authors.
   *
   * @return List<String>
   */
  public static List<String> getAuthors() {
    return PLUGIN_META.getAuthors();
  }

  /**
   * Returns the plugin's name.
   *
   * @return The name of the plugin as a String
   */
  public static String getName() {
    return PLUGIN_META.getName();
  }

  /**
   * Returns the plugin's version.
   *
   * @return The version of the plugin as a String
   */
  public static String getVersion() {
    return PLUGIN_META.getVersion();
  }

  /**
   * Returns the plugin's main.
   *
   * @return The plugin's main
   */
  public static String getMain() {
    return PLUGIN_META.getMainClass();
  }
}
