package geyser.chronantivpn.hu;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.geysermc.geyser.api.GeyserApi;

/**
 * Bukkit-side Bedrock name handling. The Floodgate prefix is read once at class load, so later
 * changes to it are not seen.
 */
public class BukkitNameValidation {

  private static String usernamePrefix = null;

  private static GeyserApi instance;

  private static Main main;

  private static RandomUtils RandomUtils;

  static {
    initializeComponents();
  }

  /**
   * Starting components.
   *
   * @throws NullPointerException Critical error
   */
  private static void initializeComponents() {
    // Each assignment runs only if the previous one gave a non-null value. Any null calls the
    // shutdown helper and fails class loading, so other methods use these fields unchecked.
    if ((instance = GeyserApi.api()) == null
        || (main = Main.getInstance()) == null
        || (RandomUtils = main.getRandomUtils()) == null) {

      ShutdownUtils.shutdown();
      throw new NullPointerException("BukkitNameValidation class failed to load!");
    }

    loadUsernamePrefix(main);
  }

  /**
   * Checking the name prefix.
   *
   * @param main Main instance
   */
  private static boolean loadUsernamePrefix(Main main) {
    // Without an enabled Floodgate plugin no prefix is kept, and every name-based check returns
    // false.
    if (main.FLOODGATE == null || !main.FLOODGATE.isEnabled()) {
      usernamePrefix = null;
      return false;
    }

    String prefix = PrefixGetter.getUsernamePrefix();
    if (prefix != null) {
      usernamePrefix = prefix;
      return true;
    }

    usernamePrefix = null;

    return false;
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
  static String getUsername(String username, boolean checkOnlineOrOffline) {
    if (checkOnlineOrOffline) {
      // Online mode asks Geyser about the player resolved for the name. The prefix is then
      // stripped only if the name also starts with it.
      return checkBedrock(getUser(username))
          ? removeOnlinePrefix(username)
          : username;
    } else {
      return checkBedrock(username) ? removeOfflinePrefix(username) : username;
    }
  }

  /**
   * Removing player's prefix when checking player's status.
   *
   * @param username String username
   * @return username
   */
  private static String removeOnlinePrefix(String username) {
    return checkBedrock(username)
        ? removeOfflinePrefix(username)
        : username;
  }

  /**
   * Remove the player's prefix from the player's name.
   *
   * @param input String input
   * @return String input
   */
  private static String removeOfflinePrefix(String input) {
    try {
      // Pattern.quote makes the prefix literal and "^" anchors it. For example, prefix "." turns
      // ".Steve" into "Steve" but leaves "St.eve" alone.
      return usernamePrefix != null
          ? input.replaceFirst("^" + Pattern.quote(usernamePrefix), "")
          : input;
    } catch (PatternSyntaxException e) {
      return input;
    }
  }

  /**
   * Player and CommandSender checker.
   *
   * @param user User as object instance
   * @return boolean
   */
  static boolean checkUser(Object user) {
    return (user instanceof Player || user instanceof CommandSender);
  }

  /**
   * Player getter.
   *
   * @param user User as object instance
   * @return Player instance
   */
  static Player getUser(Object user) {
    // A console or other non-player sender gives null, which checkBedrock treats as not Bedrock.
    if (user instanceof CommandSender && !(user instanceof Player)) return null;
    return RandomUtils.getUser(user);
  }

  /**
   * User instance checker.
   *
   * @param user Player instance
   * @return boolean
   */
  static boolean checkBedrock(Player user) {
    return (user != null && instance.isBedrockPlayer(user.getUniqueId()));
  }

  /**
   * Username instance checker.
   *
   * @param username String username
   * @return boolean
   */
  static boolean checkBedrock(String username) {
    // The name-only test returns false whenever no prefix was loaded.
    return (usernamePrefix != null && username.startsWith(usernamePrefix));
  }

  /**
   * Prefix return.
   *
   * @return usernamePrefix (String)
   */
  static String getUsernamePrefix() {
    return usernamePrefix;
  }
}
