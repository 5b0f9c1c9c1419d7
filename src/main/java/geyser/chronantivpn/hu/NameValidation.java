package geyser.chronantivpn.hu;

import mc.chronantivpn.hu.utils.StartUtils;

/**
 * Dispatches to the Bukkit or BungeeCord validator. When the Geyser check fails, every call
 * answers as for a Java player.
 */
public class NameValidation {

  // Check platforms.
  private static final boolean CHECK_GEYSER =
      StartUtils.checkPlatform("org.geysermc.geyser.api.GeyserApi");

  private static final boolean CHECK_BUKKIT = StartUtils.checkPlatform("org.bukkit.Bukkit");

  private static final boolean CHECK_BUNGEECORD =
      StartUtils.checkPlatform("net.md_5.bungee.BungeeCord");

  /**
   * Getting Bedrock prefix.
   *
   * @return String prefix
   * @throws NullPointerException Critical error
   * @throws ClassCastException Critical error
   */
  public static String getUsernamePrefix() throws NullPointerException, ClassCastException {
    // Bukkit is tested before BungeeCord, so a runtime with both uses the Bukkit side. Only the
    // chosen validator's static setup runs.
    if (CHECK_GEYSER) {
      if (CHECK_BUKKIT) {
        return BukkitNameValidation.getUsernamePrefix();
      } else if (CHECK_BUNGEECORD) {
        return CordNameValidation.getUsernamePrefix();
      } else {
        // Geyser without either server API is treated as an error rather than as a null prefix.
        throw new ClassCastException("Platform not detected!");
      }
    } else {
      return null;
    }
  }

  /**
   * Public method, getting player's name.
   *
   * @param username String username
   * @param checkOnlineOrOffline Online or Offline
   * @return String username
   * @exception NullPointerException Critical error
   * @exception ClassCastException Critical error
   */
  public static String getUsername(String username, boolean checkOnlineOrOffline)
      throws NullPointerException, ClassCastException {
    // Null is rejected here, before any platform dispatch.
    if (username == null) throw new NullPointerException("Username cannot be null!");

    if (CHECK_GEYSER) {
      if (CHECK_BUKKIT) {
        return BukkitNameValidation.getUsername(username, checkOnlineOrOffline);
      } else if (CHECK_BUNGEECORD) {
        return CordNameValidation.getUsername(username, checkOnlineOrOffline);
      } else {
        throw new ClassCastException("Platform not detected!");
      }
    } else {
      return username;
    }
  }

  /**
   * Overloaded public method, checks the username for the Bedrock prefix.
   *
   * @param username String username
   * @return boolean
   * @exception NullPointerException Critical error
   * @exception ClassCastException Critical error
   */
  public static boolean checkBedrock(String username) throws NullPointerException,
      ClassCastException {
    if (username == null) throw new NullPointerException("Username cannot be null!");

    if (CHECK_GEYSER) {
      if (CHECK_BUKKIT) {
        return BukkitNameValidation.checkBedrock(username);
      } else if (CHECK_BUNGEECORD) {
        return CordNameValidation.checkBedrock(username);
      } else {
        throw new ClassCastException("Platform not detected!");
      }
    } else {
      return false;
    }
  }

  /**
   * Overloaded public method, in Online field, check the player.
   *
   * @param user User as object instance
   * @return boolean
   * @exception ClassCastException Critical error
   */
  public static boolean checkBedrock(Object user) throws ClassCastException {
    // A null user, or a failed Geyser check, answers false instead of throwing.
    if (!CHECK_GEYSER || user == null) return false;

    if (CHECK_BUKKIT && BukkitNameValidation.checkUser(user)) {
      return BukkitNameValidation.checkBedrock(BukkitNameValidation.getUser(user));
    } else if (CHECK_BUNGEECORD && CordNameValidation.checkUser(user)) {
      return CordNameValidation.checkBedrock(CordNameValidation.getUser(user));
    } else {
      // This is reached by any object that is neither a player nor a command sender of a detected
      // platform.
      throw new ClassCastException("This class was not found in the checks: " + user.getClass().getName());
    }
  }

  /**
   * Whether the Geyser API is available.
   *
   * @return boolean
   */
  public static boolean checkPlatform() {
    return CHECK_GEYSER;
  }
}
