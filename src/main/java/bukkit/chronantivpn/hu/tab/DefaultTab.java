/*
 * Supplies tab completion: at the first argument position it offers "reload" to senders holding
 * the reload permission and nothing to others, and an empty list at every other position.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class DefaultTab implements TabCompleter {

    private final RandomUtils randomUtils;

    public DefaultTab(Main main) {
        // A missing Main or RandomUtils shuts the server down and throws, so randomUtils is never
        // null afterwards.
        if (main == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("DefaultTab class failed to load!");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split) {
        if (split.length == 1) {
            List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.reload")) subCommands.add("reload");
            return subCommands;
        }
        return new ArrayList<>();
    }
}
