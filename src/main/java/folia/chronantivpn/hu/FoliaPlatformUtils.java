package folia.chronantivpn.hu;

import bukkit.chronantivpn.hu.Main;

import java.util.List;

import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Each getter uses FoliaDescription when Main.CHECK_FOLIA is set. Otherwise it uses the Bukkit
 * description.
 */
public class FoliaPlatformUtils {

  private static final Main main = Main.getInstance();

  /**
   * This is read eagerly, so Main.getInstance() must already be set when this class first loads.
   */
  private static final PluginDescriptionFile description = main.getDescription();

  /**
   * Returns the plugin's authors.
   *
   * @return List<String>
   */
  public static List<String> getAuthors() {
    return Main.CHECK_FOLIA ? FoliaDescription.getAuthors() : description.getAuthors();
  }

  /**
   * Returns the plugin's name.
   *
   * @return The name of the plugin as a String
   */
  public static String getName() {
    return Main.CHECK_FOLIA ? FoliaDescription.getName() : description.getName();
  }

  /**
   * Returns the plugin's version.
   *
   * @return The version of the plugin as a String
   */
  public static String getVersion() {
    return Main.CHECK_FOLIA ? FoliaDescription.getVersion() : description.getVersion();
  }

  /**
   * Returns the plugin's main.
   *
   * @return The plugin's main
   */
  public static String getMain() {
    return Main.CHECK_FOLIA ? FoliaDescription.getMain() : description.getMain();
  }
}
