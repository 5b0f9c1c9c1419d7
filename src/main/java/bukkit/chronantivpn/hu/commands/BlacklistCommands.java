/*
 * Handles the blacklist command. A general help permission is checked first, then the first
 * argument (add, remove, check, list or menu) is sent to a handler after a per-subcommand
 * permission and argument-count check. Each handler that touches data picks a store on every call:
 * the SQL database unless it reports itself disabled, otherwise the userdata file store. It passes
 * that store a callback that receives the result. Adding chains three steps: UUID lookup, record
 * save, then kicking the target and notifying the sender and the server. Removing first checks
 * that the name is listed before deleting it. Every branch of onCommand returns true.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.menu.MenuSelector;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import geyser.chronantivpn.hu.NameValidation;

import java.util.function.Consumer;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.UsernameChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class BlacklistCommands implements CommandExecutor {
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;
    private final UuidFetcher uuidFetcher;
    private final SQLDatabase sqlDatabase;

    public BlacklistCommands(Main main) {
        // Each collaborator is assigned inside the condition, and short-circuit evaluation stops
        // at the first null. The plugin is then shut down and construction throws, so no handler
        // can run with a missing dependency.
        if (main == null || (createUserdata = main.getCreateUserdata()) == null || (ipChecker = main.getIPChecker()) == null || (uuidFetcher = main.getUuidFetcher()) == null || (randomUtils = main.getRandomUtils()) == null || (sqlDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("BlacklistCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        // This help permission gates every subcommand, so a sender needs it as well as the
        // per-subcommand permission checked below.
        String checkPermission = "chronantivpn.blacklist.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.BLACKLIST_HELP, false);
            return true;
        }

        String subCommand = split[0].toLowerCase();
        // Two arguments exactly, such as "remove Steve", is the only accepted shape for remove and
        // check. Add takes two or more because an address and reason words may follow the name.
        boolean checkCommandCorrect = (checkCommandSize == 2);
        // Built from the lowercased argument, so "ADD" checks "chronantivpn.blacklist.add". An
        // unknown subcommand reaches the default branch without this permission being tested.
        checkPermission = "chronantivpn.blacklist." + subCommand;
        switch (subCommand) {
            case "add":
                // split[1] is read only after the size check passes, so a bare "add" gets the
                // incorrect-usage message instead of an ArrayIndexOutOfBoundsException.
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandSize >= 2)) {
                    handleAddCommand(sender, checkCommandSize, split);
                }
                return true;
            case "remove":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    handleRemoveCommand(sender, split[1]);
                }
                return true;
            case "check":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    handleCheckCommand(sender, split[1]);
                }
                return true;
            case "list":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandSize == 1)) {
                    handleListCommand(sender);
                }
                return true;
            case "menu":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandSize == 1)) {
                    handleMenuCommand(sender);
                }
                return true;
            default:
                randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
                return true;
        }
    }

    /**
     * The permission is tested before the argument shape, so a sender without permission hears
     * about access even when the arguments are also wrong.
     */
    private boolean checkPermissionAndCommand(CommandSender sender, String permission, boolean condition) {
        if (!randomUtils.hasPermission(sender, permission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission), false);
            return false;
        }
        if (!condition) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
            return false;
        }
        return true;
    }

    private void handleMenuCommand(CommandSender sender) {
        // The menu is only opened for non-console senders; the console gets a refusal instead.
        if (sender instanceof ConsoleCommandSender) {
            randomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE, false);
        } else {
            MenuSelector.open(sender, 0);
        }
    }

    private void handleAddCommand(CommandSender sender, int checkCommandSize, String[] split) {
        String bedrockUsername = split[1];
        Player bedrockUser = randomUtils.getUser(bedrockUsername);
        // Stops the add when the typed name should have been the prefixed Bedrock name of an
        // online player; the sender has already been told which name to use.
        if (!checkBedrockUsername(sender, bedrockUser, bedrockUsername)) {
            return;
        }

        String username = NameValidation.getUsername(bedrockUsername, true);
        if (!UsernameChecker.isValidName(sender, username, true)) {
            return;
        }

        // With only a name given, the address is CacheConf.UNKNOWN, and it goes through the same
        // validity check as a typed address.
        String address = checkCommandSize > 2 ? split[2] : CacheConf.UNKNOWN;
        boolean unresolved = isUnresolved(sender, address);
        int index = getIndex(unresolved);
        String reason = randomUtils.getReason(index, split);

        randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED, false);
        // A false return means the fetch could not be started; otherwise the callback continues
        // the add once the UUID is known.
        if (!uuidFetcher.getOfflineUuid(bedrockUser, bedrockUsername, uuid -> handleCreateUuidTasks(
                sender,
                bedrockUser,
                username,
                uuid,
                address,
                reason,
                unresolved
        ), true)) {
            randomUtils.sendUser(sender, "§cError! §cFailed to initiate UUID fetch!", false);
        }
    }

    /**
     * Returns true in every case except one: the name was typed without the configured prefix, and
     * the online player named prefix plus name passes the Bedrock check. For example, an online
     * player is found directly, no prefix is configured, or the name already carries the prefix,
     * and each of these returns true.
     */
    private boolean checkBedrockUsername(CommandSender sender, Player bedrockUser, String bedrockUsername) {
        if (bedrockUser != null) {
            return true;
        }

        String usernamePrefix = NameValidation.getUsernamePrefix();
        if (usernamePrefix == null) {
            return true;
        }

        if (bedrockUsername.startsWith(usernamePrefix)) {
            return true;
        }

        bedrockUser = randomUtils.getUser(usernamePrefix + bedrockUsername);
        if (!NameValidation.checkBedrock(bedrockUser)) {
            return true;
        }

        randomUtils.sendError(sender, CacheConf.USE_THIS_BEDROCK_USERNAME.replace("%bedrock%", bedrockUser.getName()));
        return false;
    }

    private boolean isUnresolved(CommandSender sender, String address) {
        // Any validator result other than VALID counts as unresolved, including the result for the
        // UNKNOWN placeholder.
        return ipChecker.isUnresolved(sender, address, true, false) != IPChecker.IPValidator.VALID;
    }

    // The reason starts after the address argument only when a valid address was given
    private int getIndex(boolean unresolved) {
        return unresolved ? 2 : 3;
    }

    /**
     * Runs inside the UUID fetch callback. An unresolved UUID ends the add with a failure message
     * and nothing is written.
     */
    private void handleCreateUuidTasks(CommandSender sender, Player bedrockUser, String username, String uuid, String address, String reason, boolean unresolved) {
        if (!uuidFetcher.isUnresolved(uuid)) {
            // The address is recorded as blocked only when localhost mode is off and the typed
            // address validated.
            boolean checkAddressBlocked = (!CacheConf.LOCALHOST && !unresolved);
            if (!userdataCreate(username, uuid, address, reason, checkAddressBlocked, successful -> handleCreateSuccessTasks(
                    sender,
                    bedrockUser,
                    username,
                    uuid,
                    address,
                    reason,
                    successful,
                    unresolved,
                    checkAddressBlocked
            ), true)) {
                // Same text as the save-callback failure, so the sender sees one message whether
                // the save failed to start or failed while running.
                randomUtils.sendUser(sender, "§8[§3»§8] §bFailed to blacklist, as the data could not be saved!", false);
            }
        } else {
            randomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL, false);
        }
    }

    private void handleCreateSuccessTasks(CommandSender sender, Player bedrockUser, String username, String uuid, String address, String reason, boolean successful, boolean unresolved, boolean checkAddressBlocked) {
        if (!successful) {
            randomUtils.sendUser(sender, "§8[§3»§8] §bFailed to blacklist, as the data could not be saved!", false);
            return;
        }

        // The kick happens only after the save reported success, so a failed save leaves the
        // target connected.
        randomUtils.disconnect(bedrockUser, reason);
        // The address placeholder shows the typed address only when it was stored as blocked;
        // otherwise it shows UNKNOWN even if a third argument was given.
        randomUtils.sendUser(sender, CacheConf.ADDED_TO_THE_BLACKLIST.replace("%name%", username).replace("%address%", checkAddressBlocked ? address : CacheConf.UNKNOWN).replace("%reason%", reason), false);
        randomUtils.broadcast(sender, CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", username).replace("%sender%", randomUtils.getName(sender)), false);
    }

    /**
     * Both stores take the same arguments and return whether the operation was started. The
     * outcome arrives separately through the consumer.
     */
    private boolean userdataCreate(String username, String uuid, String address, String reason, boolean checkAddressBlocked, Consumer<Boolean> consumer, boolean checkSynchronously) {
        return !sqlDatabase.disableDatabase() ? sqlDatabase.setBlacklist(username, uuid, address, reason, checkAddressBlocked, consumer, checkSynchronously) : createUserdata.userdataCreate(createUserdata.getUserdata(), username, uuid, address, reason, checkAddressBlocked, consumer, checkSynchronously);
    }

    private void handleRemoveCommand(CommandSender sender, String bedrockUsername) {
        String username = NameValidation.getUsername(bedrockUsername, false);
        if (!UsernameChecker.isValidName(sender, username, true)) {
            return;
        }

        // The file configuration is read once and passed through the callback chain, so the
        // membership check and the delete work on the same object when the file store is in use.
        FileConfiguration conf = createUserdata.getUserdata();
        if (!availableUsername(conf, username, blacklisted -> handleBlacklistedTasks(
                conf,
                sender,
                username,
                blacklisted
        ), true)) {
            randomUtils.sendUser(sender, "§cError! §cFailed to initiate Blacklisted fetch!", false);
        }
    }

    /**
     * Delegates the membership test to the active store; the consumer receives true when the name
     * is listed.
     */
    private boolean availableUsername(FileConfiguration conf, String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
        return !sqlDatabase.disableDatabase() ? sqlDatabase.availableUserdata(username, consumer, checkSynchronously) : createUserdata.availableUserdata(conf, username, consumer, checkSynchronously);
    }

    /**
     * Nothing is deleted for a name that is not listed; the sender is told instead.
     */
    private void handleBlacklistedTasks(FileConfiguration conf, CommandSender sender, String username, boolean blacklisted) {
        if (!blacklisted) {
            randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", username), false);
            return;
        }

        handleRemoveUuidTasks(conf, sender, username);
    }

    /**
     * A false return means the delete could not be started, and the sender gets the same text as a
     * failed delete.
     */
    private void handleRemoveUuidTasks(FileConfiguration conf, CommandSender sender, String username) {
        if (!userdataClear(conf, username, successful -> handleRemoveSuccessTasks(
                conf,
                sender,
                username,
                successful
        ), true)) {
            randomUtils.sendUser(sender, "§8[§3»§8] §bFailed to remove from the blacklist, as the data could not be deleted!", false);
        }
    }

    private void handleRemoveSuccessTasks(FileConfiguration conf, CommandSender sender, String username, boolean successful) {
        if (!successful) {
            randomUtils.sendUser(sender, "§8[§3»§8] §bFailed to remove from the blacklist, as the data could not be deleted!", false);
            return;
        }

        // The sender gets a confirmation and the rest of the server gets a broadcast naming who
        // removed the entry.
        randomUtils.sendUser(sender, CacheConf.REMOVED_TO_THE_BLACKLIST.replace("%name%", username), false);
        randomUtils.broadcast(sender, CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", username).replace("%sender%", randomUtils.getName(sender)), false);
    }

    private boolean userdataClear(FileConfiguration conf, String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
        return !sqlDatabase.disableDatabase() ? sqlDatabase.removeBlacklist(username, consumer, checkSynchronously) : createUserdata.userdataClear(conf, username, consumer, checkSynchronously);
    }

    private void handleCheckCommand(CommandSender sender, String bedrockUsername) {
        String username = NameValidation.getUsername(bedrockUsername, false);
        if (!UsernameChecker.isValidName(sender, username, true)) {
            return;
        }

        if (!getUserdata(username, userdata -> handleUserdataTasks(
                sender,
                username,
                userdata
        ), true)) {
            randomUtils.sendUser(sender, "§cError! §cFailed to initiate Userdata fetch!", false);
        }
    }

    /**
     * Database first, then the file store, with the same consumer contract: a String array
     * describing the entry.
     */
    private boolean getUserdata(String username, Consumer<String[]> consumer, boolean checkSynchronously) {
        if (!sqlDatabase.disableDatabase()) {
            return sqlDatabase.getUserdata(username, consumer, checkSynchronously);
        }

        return createUserdata.getUserdata(username, consumer, checkSynchronously);
    }

    private void handleUserdataTasks(CommandSender sender, String username, String[] userdata) {
        // Index 0 is parsed with Boolean.valueOf, so only "true" in any letter case counts as
        // listed, and anything else takes the not-listed branch. Indexes 1 to 4 are then read as
        // name, UUID, addresses and reason.
        if (Boolean.valueOf(userdata[0])) {
            String addresses = userdata[3];
            // An entry saved without an address has an empty string here, which is shown as
            // UNKNOWN.
            addresses = addresses.isEmpty() ? CacheConf.UNKNOWN : addresses;
            randomUtils.sendUser(sender, CacheConf.BLACKLIST_DATA_RETRIEVAL.replace("%username%", userdata[1]).replace("%uuid%", userdata[2]).replace("%address%", addresses).replace("%reason%", userdata[4]), false);
        } else {
            randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", username), false);
        }
    }

    private void handleListCommand(CommandSender sender) {
        // The active store supplies one preformatted string that is put into the %blacklisted%
        // placeholder.
        if (!getBlacklist(blacklisted -> randomUtils.sendUser(sender, CacheConf.ON_THE_BLACKLIST.replace("%blacklisted%", blacklisted), false), true)) {
            randomUtils.sendUser(sender, "§cError! §cFailed to initiate Blacklist users fetch!", false);
        }
    }

    private boolean getBlacklist(Consumer<String> consumer, boolean checkSynchronously) {
        return !sqlDatabase.disableDatabase() ? sqlDatabase.getFormatBlacklist(consumer, checkSynchronously) : createUserdata.getBlacklist(consumer, checkSynchronously);
    }
}
