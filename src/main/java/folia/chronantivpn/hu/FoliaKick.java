package folia.chronantivpn.hu;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Overloads for the three disconnect points. Each wraps the reason as a plain text Component.
 */
public class FoliaKick {

  /**
   * General disconnection of players with a custom message.
   *
   * @param user Player instance
   * @param reason String message
   */
  public static void foliaKick(Player user, String reason) {
    user.kick(Component.text(reason));
  }

  /**
   * Disconnecting players while logging in with a custom message.
   *
   * @param asyncPlayerPreLoginEvent Asynchronous prelogin event
   * @param reason String message
   */
  public static void foliaKick(AsyncPlayerPreLoginEvent asyncPlayerPreLoginEvent, String reason) {
    // Pre-login is refused through the event result, since no Player exists yet at this stage.
    asyncPlayerPreLoginEvent.disallow(
        AsyncPlayerPreLoginEvent.Result.KICK_OTHER, Component.text(reason));
  }

  /**
   * Disconnecting players while logging in with a custom message.
   *
   * @param playerLoginEvent Player login event
   * @param reason String message
   */
  public static void foliaKick(PlayerLoginEvent playerLoginEvent, String reason) {
    // The login event is refused the same way, with the same generic KICK_OTHER result.
    playerLoginEvent.disallow(PlayerLoginEvent.Result.KICK_OTHER, Component.text(reason));
  }
}
