/*
 * Supplies tab completions for the IP protection command, each gated on the sender's permission
 * node for the typed sub-command. The first argument lists the permitted sub-commands. The second
 * offers unprotected online players for add, and protected names for remove and check. The third
 * offers the named player's live address for add, or the addresses stored for that name for
 * remove. Protection data is read from the userdata file when the SQL database is disabled, and
 * from the database otherwise.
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

public class IPGuardTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;
    private final SQLDatabase sqlDatabase;
    // Sub-commands that take a protected name as their argument
    private final List<String> subCommands;

    public IPGuardTab(Main main) {
        // Short-circuit assignment skips the later getters once a value is null, and any failure
        // shuts the plugin down before throwing.
        if (main == null || (randomUtils = main.getRandomUtils()) == null
                || (createUserdata = main.getCreateUserdata()) == null || (sqlDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPGuardTab class failed to load!");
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
            if (randomUtils.hasPermission(sender, "chronantivpn.protection.add")) subCommands.add("add");
            if (randomUtils.hasPermission(sender, "chronantivpn.protection.remove")) subCommands.add("remove");
            if (randomUtils.hasPermission(sender, "chronantivpn.protection.check")) subCommands.add("check");
            if (randomUtils.hasPermission(sender, "chronantivpn.protection.list")) subCommands.add("list");
            return subCommands;
        }
        // Lower-cased so that sub-command matching and the permission node ignore the case the
        // user typed.
        String subCommand = split[0].toLowerCase();
        boolean checkPermission = randomUtils.hasPermission(sender, "chronantivpn.protection." + subCommand);
        boolean checkCommandSize2 = checkCommandSize == 2;
        boolean checkCommandSize3 = checkCommandSize == 3;
        // "add <player> <address>": suggest the named online player's address
        if (checkCommandSize3 && subCommand.equals("add") && checkPermission) {
            String tabUsername = split[1];
            // The name must match exactly. A match without a usable resolved address is passed
            // over and the loop keeps looking, ending in an empty list if no usable address is
            // found.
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

        // For the third argument of remove, split[1] is the protected name, and the addresses
        // stored for that name in the active store are offered.
        if (checkCommandSize3 && subCommand.equals("remove") && checkPermission)
            return new ArrayList<>(sqlDatabase.disableDatabase() ? createUserdata.getIPGuardAddress(split[1]) : sqlDatabase.getIPGuardAddress(split[1]));
        // For add, only online players not yet protected are offered: with Ann and Ben online and
        // a protected set of {Ben}, the result is [Ann].
        if (checkCommandSize2 && subCommand.equals("add") && checkPermission)
            return new ArrayList<>(getOnlineUsernamesFiltered(sqlDatabase.disableDatabase() ? createUserdata.getNameIPGuards() : sqlDatabase.getNameIPGuards(), false));
        // At the second position, remove and check complete to every protected name.
        if (checkCommandSize2 && CheckSubCommands.checkSubCommands(subCommand, subCommands) && checkPermission)
            return new ArrayList<>(sqlDatabase.disableDatabase() ? createUserdata.getNameIPGuards() : sqlDatabase.getNameIPGuards());
        return new ArrayList<>();
    }

    /**
     * Keeps players whose protection membership equals inProtection. Collecting into a set drops
     * repeated names and leaves the order undefined.
     */
    private List<String> getOnlineUsernamesFiltered(Set<String> protection, boolean inProtection) {
        Set<String> result = new HashSet<>();
        for (Player online : randomUtils.getOnlineUsers()) {
            String username = online.getName();
            if (inProtection == protection.contains(username)) result.add(username);
        }
        return new ArrayList<>(result);
    }
}
