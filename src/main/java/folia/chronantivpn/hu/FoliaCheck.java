/*
 * Detects whether the server runs Folia. The version string, the check for the Paper build-info
 * class and the reflective brand check are each computed once when the class loads. checkFolia
 * accepts "Folia" in the version string, or both positive results from the other two checks.
 */
package folia.chronantivpn.hu;

import java.lang.reflect.Method;

import mc.chronantivpn.hu.utils.StartUtils;

import org.bukkit.Bukkit;

public class FoliaCheck {

  private static final boolean CHECK_SERVER_BUILD_INFO =
      StartUtils.checkPlatform("io.papermc.paper.ServerBuildInfo");

  private static final boolean CHECK_FOLIA = isFolia();

  private static final String BUKKIT_VERSION = Bukkit.getVersion();

  /**
   * Check Folia platform.
   *
   * @return boolean
   */
  public static boolean checkFolia() {
    return BUKKIT_VERSION.contains("Folia") || (CHECK_SERVER_BUILD_INFO && CHECK_FOLIA);
  }

  /**
   * Is it really running with Folia?
   *
   * @return boolean
   */
  private static boolean isFolia() {
    try {
      Class<?> buildInfoClass = Class.forName("io.papermc.paper.ServerBuildInfo");
      Method buildInfoMethod = buildInfoClass.getMethod("buildInfo");

      // buildInfo is a static method, so it is invoked with a null receiver.
      Object buildInfo = buildInfoMethod.invoke(null);
      Method brandNameMethod = buildInfo.getClass().getMethod("brandName");
      String brandName = (String) brandNameMethod.invoke(buildInfo);

      return brandName.equals("Folia");
    } catch (Exception e) {
      // Any reflection failure, such as a missing class or method or a null brand name, reports
      // not Folia.
      return false;
    }
  }
}
