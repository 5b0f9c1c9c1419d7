/*
 * Offers the distinct IP addresses of all online players as the first argument of the checker
 * command, and only to senders with the checker permission; every other argument position gets no
 * suggestions.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class IPCheckerTab implements TabCompleter {

    private final RandomUtils randomUtils;

    public IPCheckerTab(Main main) {
        // A missing main object or utilities helper shuts the plugin down and aborts construction.
        if (main == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPCheckerTab class failed to load!");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split) {
        if (split.length == 1 && randomUtils.hasPermission(sender, "chronantivpn.checker")) {
            // A set is used so that players sharing one address give a single suggestion. Players
            // with no socket address, an unresolved one or no InetAddress are skipped.
            Set<String> addresses = new HashSet<>();
            for (Player online : randomUtils.getOnlineUsers()) {
                InetSocketAddress inetSocketAddress = online.getAddress();
                if (inetSocketAddress == null || inetSocketAddress.isUnresolved()) continue;
                InetAddress inetAddress = inetSocketAddress.getAddress();
                if (inetAddress == null) continue;
                addresses.add(inetAddress.getHostAddress());
            }
            return new ArrayList<>(addresses);
        }
        return new ArrayList<>();
    }
}
