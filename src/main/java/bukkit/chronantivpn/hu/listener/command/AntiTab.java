/*
 * Removes every entry in the chronantivpn: namespace from the command list sent to a player,
 * matching case-insensitively and without a leading slash.
 */
package bukkit.chronantivpn.hu.listener.command;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

public class AntiTab implements Listener {

    @EventHandler
    public void onTab(final PlayerCommandSendEvent event) {
        event.getCommands().removeIf(cmd -> cmd.toLowerCase().startsWith("chronantivpn:"));
    }

}
