/*
 * Admin command with two subcommands, list and clear, that show or reset the address limiter's
 * data for one address. execute runs its gates in order: localhost mode, the base help permission,
 * the argument count, the subcommand's own permission plus an exact two-argument form, and finally
 * address validation and the limiter's enabled flag. Only then does it call AddressLimiterChecker.
 * Tab completion offers the subcommands the sender may use, then the limiter's known addresses.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class AddressLimiterCommands extends Command implements TabExecutor {

    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;
    private final List<String> subCommands;

    public AddressLimiterCommands(Main main, String command, String... aliases) {
        super(command, null, aliases);

        // Fails fast: a null Main or a null dependency shuts the plugin down and throws, so no
        // half-built command is registered.
        if (main == null || (addressLimiterChecker = main.getAddressLimiterChecker()) == null ||
                (ipChecker = main.getIPChecker()) == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AddressLimiterCommands class failed to load!");
        }

        // This field list is read only by tab completion, to decide whether a second argument
        // should be completed with addresses.
        subCommands = new ArrayList<>();
        subCommands.add("list");
        subCommands.add("clear");
    }

    @Override
    public void execute(CommandSender sender, String[] split) {
        // Localhost mode turns off the whole command, before any permission is checked.
        if (CacheConf.LOCALHOST) {
            randomUtils.sendUser(sender, CacheConf.FUNCTION_DISABLED);
            return;
        }

        String checkPermission = "chronantivpn.addresslimiter.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_HELP);
            return;
        }

        String subCommand = split[0].toLowerCase();
        String address = null;

        // Only exactly two arguments supply an address; for "list" alone or "list a b" the address
        // stays null, and checkPermissionAndCommand rejects the call before the address is used.
        boolean checkCommandCorrect = (checkCommandSize == 2);
        if (checkCommandCorrect) {
            address = split[1];
        }

        // The permission comes from the lowercased subcommand, so "LIST" checks
        // chronantivpn.addresslimiter.list; an unknown subcommand skips this check and falls
        // through to the incorrect-usage message.
        checkPermission = "chronantivpn.addresslimiter." + subCommand;

        switch (subCommand) {
            case "list":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect))
                    handleListCommand(sender, address);
                return;
            case "clear":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect))
                    handleClearCommand(sender, address);
                return;
        }

        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
    }

    /**
     * Permission is tested before argument shape, so a sender without access sees the access
     * message even when the arguments are also wrong.
     */
    private boolean checkPermissionAndCommand(CommandSender sender, String permission, boolean condition) {
        if (!randomUtils.hasPermission(sender, permission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission));
            return false;
        } else if (!condition) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            return false;
        }

        return true;
    }

    /**
     * A true result tells the caller to stop; the disabled-limiter branch sends its notice here.
     */
    private boolean checkCommands(CommandSender sender, String address) {
        if (isUnresolved(sender, address)) {
            return true;
        } else if (!CacheConf.ADDRESS_LIMITER_CHECK) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_DISABLED);
            return true;
        }

        return false;
    }

    private boolean isUnresolved(CommandSender sender, String address) {
        // Any validator result other than VALID, not one particular failure, counts as unresolved.
        if (ipChecker.isUnresolved(sender, address, true, true) != IPChecker.IPValidator.VALID) {
            return true;
        }

        return false;
    }

    private void handleListCommand(CommandSender sender, String address) {
        if (checkCommands(sender, address)) return;

        // The notification fills %list% with the usernames the limiter holds for this address.
        if (addressLimiterChecker.checkContainsAddress(address)) {
            String usernames = addressLimiterChecker.getName(address);
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", usernames));
        } else {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address));
        }
    }

    private void handleClearCommand(CommandSender sender, String address) {
        if (checkCommands(sender, address)) return;

        if (addressLimiterChecker.checkContainsAddress(address)) {
            // Clearing happens only for an address the limiter already knows; otherwise the sender
            // gets the same not-found message as list.
            addressLimiterChecker.clearAddressCount(address);
            randomUtils.sendUser(sender, CacheConf.ADDRESS_DATA_CLEARED.replace("%address%", address));
        } else {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address));
        }
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] split) {
        int checkCommandSize = split.length;

        // First-argument suggestions are filtered per subcommand permission only; the base help
        // permission is not checked here.
        if (checkCommandSize == 1) {
            List<String> subCommands = new ArrayList<>();

            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list"))
                subCommands.add("list");

            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear"))
                subCommands.add("clear");

            return subCommands;
        }

        // Unlike execute, the subcommand is not lowercased here, so the permission string is built
        // from the text as typed.
        String subCommand = split[0];
        if (checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, subCommands) && randomUtils.hasPermission(
                sender, "chronantivpn.addresslimiter." + subCommand)) {
            return addressLimiterChecker.getAddresses();
        }

        // Three or more arguments, or a second argument after an unrecognised or unpermitted
        // subcommand, yield no suggestions.
        return new ArrayList<>();
    }

}
