package folia.chronantivpn.hu;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;

public class FoliaKick {

  /**
   * General disconnection of players with a custom message.
   *
   * @param user Player instance
   * @param string String message
   */
  public static void foliaKick(Player user, String string) {
    user.kick(Component.text(string));
  }

  /**
   * Disconnecting players while logging in with a custom message.
   *
   * @param asyncPlayerPreLoginEvent Asynchronous prelogin event
   * @param string String message
   */
  public static void foliaKick(AsyncPlayerPreLoginEvent asyncPlayerPreLoginEvent, String string) {
    asyncPlayerPreLoginEvent.disallow(
        AsyncPlayerPreLoginEvent.Result.KICK_OTHER, Component.text(string));
  }

  /**
   * Disconnecting players while logging in with a custom message.
   *
   * @param playerLoginEvent Player login event
   * @param string String message
   */
  public static void foliaKick(PlayerLoginEvent playerLoginEvent, String string) {
    playerLoginEvent.disallow(PlayerLoginEvent.Result.KICK_OTHER, Component.text(string));
  }
}
