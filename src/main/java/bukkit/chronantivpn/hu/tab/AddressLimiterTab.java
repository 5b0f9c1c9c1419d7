/*
 * Supplies tab completions for the address-limiter command. The first argument offers the list and
 * clear sub-commands the sender has permission for. The second argument offers every address the
 * address limiter checker currently holds, but only when the first argument names one of those
 * sub-commands and the sender holds that sub-command's permission. The checker and utility helpers
 * are taken from the main plugin object at construction.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class AddressLimiterTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final AddressLimiterChecker addressLimiterChecker;
    // Sub-commands that take an address as their argument
    private final List<String> subCommands;

    public AddressLimiterTab(Main main) {
        // Fields are assigned inside the null checks, and short-circuiting stops at the first null
        // value. The plugin is shut down before the exception, so no half-built completer is ever
        // returned.
        if (main == null || (randomUtils = main.getRandomUtils()) == null || (addressLimiterChecker = main.getAddressLimiterChecker()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AddressLimiterTab class failed to load!");
        }
        subCommands = new ArrayList<>();
        subCommands.add("list");
        subCommands.add("clear");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split) {
        int checkCommandSize = split.length;
        if (checkCommandSize == 1) {
            // A fresh list is built on each call, shadowing the field, so only the sub-commands
            // this sender may use are offered.
            List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list")) subCommands.add("list");
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear")) subCommands.add("clear");
            return subCommands;
        }
        // The sub-command is used as typed, without lower-casing, both for matching and for the
        // permission node built from it.
        String subCommand = split[0];
        if (checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, subCommands)
                && randomUtils.hasPermission(sender, "chronantivpn.addresslimiter." + subCommand))
            return new ArrayList<>(addressLimiterChecker.getAddresses());
        return new ArrayList<>();
    }
}
