/*
 * Opens the blacklist menu for a player holding chronantivpn.blacklist.menu, ignoring any
 * arguments. The console is refused before permissions are checked, and the menu is opened with
 * the same argument, 0, that the blacklist command's menu subcommand uses.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.menu.MenuSelector;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public class BlacklistMenuCommands implements CommandExecutor {
    private final RandomUtils randomUtils;

    public BlacklistMenuCommands(Main main) {
        // A missing plugin instance or RandomUtils shuts the plugin down and aborts registration
        // by throwing.
        if (main == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("DefaultCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        // The arguments are never read, so any trailing words still open the menu.
        handleMenuCommand(sender, "chronantivpn.blacklist.menu");
        return true;
    }

    private void handleMenuCommand(CommandSender sender, String permission) {
        // Unlike the menu subcommand, the console test comes before the permission test, so the
        // console is refused even when it holds the permission.
        if (sender instanceof ConsoleCommandSender) {
            randomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE, false);
            return;
        }
        if (!randomUtils.hasPermission(sender, permission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission), false);
            return;
        }

        MenuSelector.open(sender, 0);
    }
}
