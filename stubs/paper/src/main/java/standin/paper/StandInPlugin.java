// Part of the Paper stand-in server (not the real server): another plugin that a run names as present and enabled
// (floodgate, Geyser-Spigot, AuthMe, nLogin, PlugMan). PlugMan's stand-in also answers /plugman disable|unload <plugin>.
package standin.paper;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPlugin extends JavaPlugin {

    private final PaperServer server;

    StandInPlugin(PaperServer server) {
        this.server = server;
    }

    boolean onPlugManCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length >= 2 && (args[0].equalsIgnoreCase("disable") || args[0].equalsIgnoreCase("unload"))) {
            Plugin target = server.getPluginManager().getPlugin(args[1]);
            if (target == null) {
                sender.sendMessage("\u00a7cPlugin " + args[1] + " not found.");
                return true;
            }
            server.getPluginManager().disablePlugin(target);
            sender.sendMessage("\u00a7a" + target.getName() + " has been " + args[0].toLowerCase() + "d.");
            return true;
        }
        sender.sendMessage("\u00a7cThe PlugMan stand-in knows only: /plugman disable|unload <plugin>");
        return true;
    }
}
