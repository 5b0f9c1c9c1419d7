/*
 * Handles a command that binds a username to one address and lets staff add, remove, inspect and
 * list those bindings. onCommand rejects everything when CacheConf.LOCALHOST is set, then
 * dispatches on the first argument, checks the argument count and permission, validates the
 * username (and the address for add) and calls one of four private helpers. Each helper sends the
 * request to SQLDatabase when the database is enabled and to CreateUserdata otherwise, and results
 * come back through a callback. A false return from a helper means the request was not accepted
 * and sends an error line to the sender.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.function.Consumer;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.UsernameChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class IPGuardCommands implements CommandExecutor {

    private final IPChecker ipChecker;

    /**
     * The fields reuse their types' names, so inside this class a name such as RandomUtils means
     * the injected instance, while UsernameChecker, which has no field, is still called
     * statically.
     */
    private final RandomUtils RandomUtils;

    private final SQLDatabase SQLDatabase;

    private final CreateUserdata CreateUserdata;

    private final UuidFetcher UuidFetcher;

    /**
     * Each field is assigned inside the null-check chain; the first null stops evaluation, shuts
     * the server down and throws, so an instance that finishes construction holds no null
     * dependency.
     */
    public IPGuardCommands(Main main) {
        if (
                main == null
                ||
                (ipChecker = main.getIPChecker()) == null
                ||
                (RandomUtils = main.getRandomUtils()) == null
                ||
                (SQLDatabase = main.getSQLDatabase()) == null
                ||
                (CreateUserdata = main.getCreateUserdata()) == null
                ||
                (UuidFetcher = main.getUuidFetcher()) == null
        ) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPGuardCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        // Checked before argument parsing, so in this mode even the help text is replaced by the
        // disabled message.
        if (CacheConf.LOCALHOST) {
            RandomUtils.sendUser(sender, CacheConf.FUNCTION_DISABLED, false);
            return true;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            RandomUtils.sendUser(sender, CacheConf.PROTECTION_HELP, false);
            return true;
        }

        // -------------------- Add --------------------
        // add <username> <address>
        if (split[0].equalsIgnoreCase("add")) {
            // Exactly three arguments are accepted: "add", the username and the address; any other
            // count shows the add help.
            if (checkCommandSize == 3) {
                if (RandomUtils.hasPermission(sender, "chronantivpn.protection.add")) {
                    String username = split[1];
                    if (!UsernameChecker.isValidName(sender, username, true)) {
                        return true;
                    }
                    String address = split[2];
                    // Anything other than VALID stops the command here without a message from this
                    // method.
                    if (ipChecker.isUnresolved(sender, address, true, true) != IPChecker.IPValidator.VALID) {
                        return true;
                    }

                    // Sent up front because the uuid arrives later in a callback, and storing the
                    // binding waits for it.
                    RandomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED, false);
                    UuidFetcher.getOfflineUuid(sender, username, uuid -> {
                        if (UuidFetcher.isUnresolved(uuid)) {
                            RandomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL, false);
                            return;
                        }

                        // The boolean return only says whether the store call was accepted; the
                        // outcome arrives later as success. On success any player with that name
                        // is disconnected with the reconnect message, and the sender is told the
                        // name and address.
                        if (!setGuard(username, uuid, address,
                                success -> {
                                    if (success) {
                                        RandomUtils.disconnect(RandomUtils.getUser(username),
                                                CacheConf.THE_CHARACTER_IS_PROTECTED_RECONNECT);
                                        RandomUtils.sendUser(sender, CacheConf.PLAYER_SUCCESSFULLY_PROTECTED
                                                .replace("%username%", username)
                                                .replace("%address%", address), false);
                                    } else {
                                        RandomUtils.sendUser(sender, CacheConf.PROTECTION_FAILED
                                                .replace("%username%", username), false);
                                    }
                                }, true)) {
                            RandomUtils.sendUser(sender, "§cError! §cCalled the §5'setGuard()' §cmethod incorrectly!", false);
                        }
                    }, true);
                } else {
                    RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND
                            .replace("%permission%", "chronantivpn.protection.add"), false);
                }
            } else {
                RandomUtils.sendUser(sender, CacheConf.PROTECTION_ADD_HELP, false);
            }
        }

        // -------------------- Remove --------------------
        // remove <username> [address]
        else if (split[0].equalsIgnoreCase("remove")) {
            boolean checkCommandSize3 = (checkCommandSize == 3);
            // Remove takes two or three arguments; with two, address stays null and removeGuard
            // receives null for it.
            if (!(checkCommandSize == 2) && !checkCommandSize3) {
                RandomUtils.sendUser(sender, CacheConf.PROTECTION_REMOVE_HELP, false);
                return true;
            }

            if (RandomUtils.hasPermission(sender, "chronantivpn.protection.remove")) {
                String username = split[1];
                String address = null;
                if (checkCommandSize3) {
                    address = split[2];
                }
                if (!UsernameChecker.isValidName(sender, username, true)) {
                    return true;
                }

                // The completion callback is empty, so this method sends nothing when removal
                // finishes; removeGuard is the only helper that is handed the sender.
                if (!removeGuard(sender, username, address,
                        success -> {

                        }, true)) {
                    RandomUtils.sendUser(sender, "§cError! §cCalled the §5'removeGuard()' §cmethod incorrectly!", false);
                }
            } else {
                RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND
                        .replace("%permission%", "chronantivpn.protection.remove"), false);
            }
        }

        // -------------------- Check --------------------
        // check <username>
        else if (split[0].equalsIgnoreCase("check")) {
            if (checkCommandSize == 2) {
                if (RandomUtils.hasPermission(sender, "chronantivpn.protection.check")) {
                    String username = split[1];
                    if (!UsernameChecker.isValidName(sender, username, true)) {
                        return true;
                    }

                    // The array carries a found flag at index 0, then username, uuid and address
                    // at indexes 1 to 3. Boolean.valueOf treats only "true", in any letter case,
                    // as found; anything else, null included, shows the not-protected message.
                    if (!getIPGuard(username, protection -> {
                        if (Boolean.valueOf(protection[0])) {
                            RandomUtils.sendUser(sender, CacheConf.PROTECTION_DATA_RETRIEVAL
                                    .replace("%username%", protection[1])
                                    .replace("%uuid%", protection[2])
                                    .replace("%address%", protection[3]), false);
                        } else {
                            RandomUtils.sendUser(sender, CacheConf.PLAYER_NOT_UNDER_PROTECTION
                                    .replace("%username%", username), false);
                        }
                    }, true)) {
                        RandomUtils.sendUser(sender, "§cError! §cCalled the §5'getIPGuard()' §cmethod incorrectly!", false);
                    }
                } else {
                    RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND
                            .replace("%permission%", "chronantivpn.protection.check"), false);
                }
            } else {
                RandomUtils.sendUser(sender, CacheConf.PROTECTION_CHECK_HELP, false);
            }
        }

        // -------------------- List --------------------
        // list
        else if (split[0].equalsIgnoreCase("list")) {
            if (checkCommandSize == 1) {
                if (RandomUtils.hasPermission(sender, "chronantivpn.protection.list")) {
                    // Each string the helper passes to the callback is sent as one
                    // ON_THE_PROTECTION message with %protected% filled in.
                    if (!getFormatIPGuard(protection -> RandomUtils.sendUser(sender, CacheConf.ON_THE_PROTECTION
                            .replace("%protected%", protection), false), true)) {
                        RandomUtils.sendUser(sender, "§cError! §cCalled the §5'getFormatIPGuard()' §cmethod incorrectly!", false);
                    }
                } else {
                    RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND
                            .replace("%permission%", "chronantivpn.protection.list"), false);
                }
            } else {
                RandomUtils.sendUser(sender, CacheConf.PROTECTION_LIST_HELP, false);
            }
        } else {
            // Any first argument other than add, remove, check or list ends here.
            RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY
                    .replace("%permission%", "chronantivpn.protection.list"), false);
        }
        // Returning true on every path keeps Bukkit from printing the command's usage line, which
        // it does when an executor returns false.
        return true;
    }

    /**
     * All four helpers follow this pattern: SQLDatabase when the database is enabled,
     * CreateUserdata otherwise, passing the callback and the synchronous flag through and
     * returning the store's acceptance result.
     */
    private boolean setGuard(String username, String uuid, String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if (!SQLDatabase.disableDatabase()) {
            return SQLDatabase.setGuard(username, uuid, address, consumer, checkSynchronously);
        }
        return CreateUserdata.setGuard(username, uuid, address, consumer, checkSynchronously);
    }

    private boolean removeGuard(CommandSender sender, String username, String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if (!SQLDatabase.disableDatabase()) {
            return SQLDatabase.removeUsernameGuard(sender, username, address, consumer, checkSynchronously);
        }
        return CreateUserdata.removeGuard(sender, username, address, consumer, checkSynchronously);
    }

    private boolean getIPGuard(String username, Consumer<String[]> consumer, boolean checkSynchronously) {
        if (!SQLDatabase.disableDatabase()) {
            return SQLDatabase.getIPGuard(username, consumer, checkSynchronously);
        }
        return CreateUserdata.getIPGuard(username, consumer, checkSynchronously);
    }

    private boolean getFormatIPGuard(Consumer<String> consumer, boolean checkSynchronously) {
        if (!SQLDatabase.disableDatabase()) {
            return SQLDatabase.getFormatIPGuard(consumer, checkSynchronously);
        }
        return CreateUserdata.getFormatIPGuard(consumer, checkSynchronously);
    }
}
