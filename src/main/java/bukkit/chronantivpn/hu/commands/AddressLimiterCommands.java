/*
 * Handles the address limiter command: it checks a base help permission, then dispatches the list
 * or clear subcommand, each of which needs its own permission and exactly one address argument.
 * Both subcommands first validate the address through IPChecker and stop if the limiter is turned
 * off in config. They then read or reset the per-address entry held by AddressLimiterChecker.
 * Messages come from CacheConf templates with their placeholders filled in. onCommand returns true
 * on every path, so the server never prints the usage text.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AddressLimiterCommands implements CommandExecutor {

    private final AddressLimiterChecker AddressLimiterChecker;

    private final IPChecker ipChecker;

    private final RandomUtils RandomUtils;

    /**
     * Each assignment sits inside the condition, so the first null service stops the chain, shuts
     * the plugin down and makes construction fail.
     */
    public AddressLimiterCommands(Main main) {
        if (
                main == null
                ||
                (AddressLimiterChecker = main.getAddressLimiterChecker()) == null
                ||
                (ipChecker = main.getIPChecker()) == null
                ||
                (RandomUtils = main.getRandomUtils()) == null
        ) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AddressLimiterCommands class failed to load!");
        }
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        // When the LOCALHOST flag is on, every use of the command is refused before any permission
        // is checked.
        if (CacheConf.LOCALHOST) {
            RandomUtils.sendUser(sender, CacheConf.FUNCTION_DISABLED, false);
            return true;
        } else {
            String checkPermission = "chronantivpn.addresslimiter.help";
            if (!RandomUtils.hasPermission(sender, checkPermission)) {
                RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
                return true;
            }

            int checkCommandSize = split.length;
            if (checkCommandSize == 0) {
                RandomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_HELP, false);
                return true;
            }

            String subCommand = split[0].toLowerCase();
            String address = null;
            boolean checkCommandCorrect = checkCommandSize == 2;
            if (checkCommandCorrect) {
                address = split[1];
            }

            // Because of the lowercasing above, "LIST" maps to chronantivpn.addresslimiter.list.
            // An unknown subcommand skips this permission check and goes straight to the default
            // branch.
            checkPermission = "chronantivpn.addresslimiter." + subCommand;

            switch (subCommand) {
                case "list" -> {
                    if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                        handleListCommand(sender, address);
                    }
                }
                case "clear" -> {
                    if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                        handleClearCommand(sender, address);
                    }
                }
                default -> {
                    RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
                }
            }
            return true;
        }
    }

    /**
     * Permission is tested before argument count, so a sender who lacks it sees the permission
     * message even when the syntax is also wrong.
     */
    private boolean checkPermissionAndCommand(CommandSender sender, String permission, boolean condition) {
        if (!RandomUtils.hasPermission(sender, permission)) {
            RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission), false);
            return false;
        }
        if (!condition) {
            RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the caller must stop, the opposite sense of checkPermissionAndCommand. An
     * unresolved address is checked before the limiter setting, and only the disabled case sends a
     * message here.
     */
    private boolean checkCommands(CommandSender sender, String address) {
        if (isUnresolved(sender, address)) {
            return true;
        }
        if (!CacheConf.ADDRESS_LIMITER_CHECK) {
            RandomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_DISABLED, false);
            return true;
        }
        return false;
    }

    private boolean isUnresolved(CommandSender sender, String address) {
        if (ipChecker.isUnresolved(sender, address, true, true) != IPChecker.IPValidator.VALID) {
            return true;
        } else {
            return false;
        }
    }

    private void handleListCommand(CommandSender sender, String address) {
        if (checkCommands(sender, address)) {
            return;
        }

        // Listing only reads; an address the limiter does not hold gets the not-found message.
        if (AddressLimiterChecker.checkContainsAddress(address)) {
            String usernames = AddressLimiterChecker.getName(address);

            RandomUtils.sendUser(sender,
                    CacheConf.ADDRESS_LIMITER_NOTIFICATION
                            .replace("%address%", address)
                            .replace("%list%", usernames), false);
        } else {
            RandomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address), false);
        }
    }

    private void handleClearCommand(CommandSender sender, String address) {
        if (checkCommands(sender, address)) {
            return;
        }

        // Clearing is guarded by the same lookup, so the cleared message appears only for an
        // address that was tracked.
        if (AddressLimiterChecker.checkContainsAddress(address)) {
            AddressLimiterChecker.clearAddressCount(address);

            RandomUtils.sendUser(sender, CacheConf.ADDRESS_DATA_CLEARED.replace("%address%", address), false);
        } else {
            RandomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address), false);
        }
    }
}
