/*
 * Supplies tab completions for the blacklist command, each gated on the sender's permission node
 * for the typed sub-command. The first argument lists the permitted sub-commands. The second
 * offers blacklisted names for remove and check, or online players not yet blacklisted for add.
 * The third argument of add offers the named player's current IP address. Blacklisted names come
 * from the userdata file when the SQL database is disabled, and from the database otherwise.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class BlacklistTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;
    private final SQLDatabase sqlDatabase;
    // Sub-commands that take a blacklisted name as their argument
    private final List<String> subCommands;

    public BlacklistTab(Main main) {
        // Each getter runs only if the previous value was non-null, and any missing dependency
        // shuts the plugin down and aborts construction.
        if (main == null || (randomUtils = main.getRandomUtils()) == null
                || (createUserdata = main.getCreateUserdata()) == null || (sqlDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("BlacklistTab class failed to load!");
        }
        subCommands = new ArrayList<>();
        subCommands.add("remove");
        subCommands.add("check");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split) {
        int checkCommandSize = split.length;
        if (checkCommandSize == 1) {
            List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) subCommands.add("add");
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) subCommands.add("remove");
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) subCommands.add("check");
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.list")) subCommands.add("list");
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.menu")) subCommands.add("menu");
            return subCommands;
        }
        // Lower-cased so that both sub-command matching and the permission node built from it
        // ignore the case the user typed.
        String subCommand = split[0].toLowerCase();
        boolean checkPermission = randomUtils.hasPermission(sender, "chronantivpn.blacklist." + subCommand);
        boolean checkCommandSize2 = checkCommandSize == 2;
        boolean checkCommandSize3 = checkCommandSize == 3;
        // "add <player> <address>": suggest the named online player's address
        if (checkCommandSize3 && subCommand.equals("add") && checkPermission) {
            String tabUsername = split[1];
            // The name match is case-sensitive. A matching player whose socket address is missing,
            // unresolved or has no InetAddress is skipped and the search goes on, so the result is
            // an empty list if no usable address is found.
            for (Player online : randomUtils.getOnlineUsers())
                if (tabUsername.equals(online.getName())) {
                    InetSocketAddress inetSocketAddress = online.getAddress();
                    if (inetSocketAddress != null && !inetSocketAddress.isUnresolved()) {
                        InetAddress inetAddress = inetSocketAddress.getAddress();
                        if (inetAddress == null) continue;
                        return Arrays.asList(inetAddress.getHostAddress());
                    }
                }
            return new ArrayList<>();
        }

        // The names are copied into a new ArrayList, so the caller gets its own mutable list
        // rather than the store's collection.
        if (checkCommandSize2 && CheckSubCommands.checkSubCommands(subCommand, subCommands) && checkPermission)
            return new ArrayList<>(sqlDatabase.disableDatabase() ? createUserdata.getUsernames() : sqlDatabase.getNameBlacklists());
        else if (checkCommandSize2 && subCommand.equals("add") && checkPermission)
            return getOnlineUsernamesFiltered(false);
        return new ArrayList<>();
    }

    /**
     * Loads the blacklist from the active store into a HashSet for fast lookups, then filters the
     * online players against it.
     */
    private List<String> getOnlineUsernamesFiltered(boolean inBlacklist) {
        return getOnlineUsernamesFiltered(new HashSet<>(sqlDatabase.disableDatabase() ? createUserdata.getUsernames() : sqlDatabase.getNameBlacklists()), inBlacklist);
    }

    /**
     * Keeps a player when their blacklist membership equals the flag: with Alice and Bob online, a
     * blacklist of {Bob} and inBlacklist false, the result is [Alice]. Collecting into a set drops
     * repeated names and leaves the result order undefined.
     */
    private List<String> getOnlineUsernamesFiltered(Set<String> blacklist, boolean inBlacklist) {
        Set<String> result = new HashSet<>();
        for (Player online : randomUtils.getOnlineUsers()) {
            String username = online.getName();
            if (inBlacklist == blacklist.contains(username)) result.add(username);
        }
        return new ArrayList<>(result);
    }
}
