/*
 * Runs the protection command, which ties a username to an address through the subcommands add,
 * remove, check and list, each with its own "chronantivpn.protection.*" permission. Every storage
 * call goes through a private helper that uses SQLDatabase unless disableDatabase() returns true,
 * and CreateUserdata otherwise. A helper returns false when the call could not be issued, and the
 * stored result arrives later through a Consumer. The add path validates the name and the address,
 * fetches an offline UUID, stores the guard and then disconnects that player. Tab completion
 * offers only the subcommands the sender may use, then the stored names or addresses or the online
 * players.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.UsernameChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import org.jetbrains.annotations.NotNull;

public class IPGuardCommands extends Command implements TabExecutor {

    private final ProxyServer server;
    private final Main main;
    private final JsonFetcher JsonFetcher;
    private final SocketFetcher SocketFetcher;
    private final IPChecker ipChecker;
    private final VPNChecker VPNChecker;
    private final RandomUtils RandomUtils;
    private final SQLDatabase SQLDatabase;
    private final CreateUserdata CreateUserdata;
    private final UuidFetcher UuidFetcher;
    /**
     * Holds "remove" and "check", the subcommands whose second argument is completed from the
     * stored protected names.
     */
    private final List<String> subCommands;

    public IPGuardCommands(Main main, String command, String... aliases) {
        // No command-level permission is passed, so each subcommand checks its own permission
        // node.
        super(command, null, aliases);
        this.main = main;

        // Same pattern as in the checker command: short-circuit assignment of each final field,
        // with shutdown and a throw on the first null.
        if (main == null || (server = main.SERVER) == null ||
                (JsonFetcher = main.getJsonFetcher()) == null ||
                (SocketFetcher = main.getSocketFetcher()) == null ||
                (ipChecker = main.getIPChecker()) == null ||
                (VPNChecker = main.getVPNChecker()) == null ||
                (RandomUtils = main.getRandomUtils()) == null ||
                (SQLDatabase = main.getSQLDatabase()) == null ||
                (CreateUserdata = main.getCreateUserdata()) == null ||
                (UuidFetcher = main.getUuidFetcher()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPGuardCommands class failed to load!");
        }

        subCommands = new ArrayList<>();
        subCommands.add("remove");
        subCommands.add("check");
    }

    @Override
    @SuppressWarnings("all")
    public void execute(@NotNull CommandSender sender, @NotNull String[] split) {
        // When LOCALHOST is set, every subcommand is blocked, the help text included.
        if (CacheConf.LOCALHOST) {
            RandomUtils.sendUser(sender, CacheConf.FUNCTION_DISABLED);
            return;
        }

        final int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            RandomUtils.sendUser(sender, CacheConf.PROTECTION_HELP);
            return;
        }

        // -------------------- Add --------------------
        // add <username> <address>
        if (split[0].equalsIgnoreCase("add")) {
            // add needs exactly three arguments (add, username, address); any other count shows
            // the add help.
            if (checkCommandSize == 3) {
                if (RandomUtils.hasPermission(sender, "chronantivpn.protection.add")) {
                    final String username = split[1];
                    // The username and then the address are validated before any UUID lookup
                    // starts.
                    if (!UsernameChecker.isValidName(sender, username, true)) {
                        return;
                    }
                    final String address = split[2];
                    if (ipChecker.isUnresolved(sender, address, true, true) != IPChecker.IPValidator.VALID) {
                        return;
                    }

                    RandomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED);
                    // The rest of add runs inside this callback once the UUID is known; an
                    // unresolved UUID ends it with a failure message.
                    UuidFetcher.getOfflineUuid(sender, username, uuid -> {
                        if (UuidFetcher.isUnresolved(uuid)) {
                            RandomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL);
                            return;
                        }

                        // setGuard returning false means the storage call was not issued; the
                        // success flag passed to the consumer reports whether the guard was
                        // stored.
                        if (!setGuard(username, uuid, address,
                                success -> {
                                    if (success) {
                                        // After a successful store, the named player is
                                        // disconnected with the reconnect message and the sender
                                        // is told the username and address.
                                        RandomUtils.disconnect(RandomUtils.getUser(username),
                                                CacheConf.THE_CHARACTER_IS_PROTECTED_RECONNECT);
                                        RandomUtils.sendUser(sender, CacheConf.PLAYER_SUCCESSFULLY_PROTECTED
                                                .replace("%username%", username)
                                                .replace("%address%", address));
                                    } else {
                                        RandomUtils.sendUser(sender, CacheConf.PROTECTION_FAILED
                                                .replace("%username%", username));
                                    }
                                }, true)) {
                            RandomUtils.sendUser(sender, "§cError! §cCalled the §5'setGuard()' §cmethod incorrectly!");
                        }
                    }, true);
                } else {
                    RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND
                            .replace("%permission%", "chronantivpn.protection.add"));
                }
            } else {
                RandomUtils.sendUser(sender, CacheConf.PROTECTION_ADD_HELP);
            }
        }

        // -------------------- Remove --------------------
        // remove <username> [address]
        else if (split[0].equalsIgnoreCase("remove")) {
            // remove takes two or three arguments; without a third, address stays null and is
            // passed to the backend as is.
            final boolean checkCommandSize3 = (checkCommandSize == 3);
            if (!(checkCommandSize == 2) && !checkCommandSize3) {
                RandomUtils.sendUser(sender, CacheConf.PROTECTION_REMOVE_HELP);
                return;
            }

            if (RandomUtils.hasPermission(sender, "chronantivpn.protection.remove")) {
                final String username = split[1];
                String address = null;
                if (checkCommandSize3) {
                    address = split[2];
                }
                if (!UsernameChecker.isValidName(sender, username, true)) {
                    return;
                }

                // Unlike setGuard, removeGuard receives the sender itself, and the callback given
                // here does nothing with the result.
                if (!removeGuard(sender, username, address,
                        success -> {

                        }, true)) {
                    RandomUtils.sendUser(sender, "§cError! §cCalled the §5'removeGuard()' §cmethod incorrectly!");
                }
            } else {
                RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND
                        .replace("%permission%", "chronantivpn.protection.remove"));
            }
        }

        // -------------------- Check --------------------
        // check <username>
        else if (split[0].equalsIgnoreCase("check")) {
            if (checkCommandSize == 2) {
                if (RandomUtils.hasPermission(sender, "chronantivpn.protection.check")) {
                    final String username = split[1];
                    if (!UsernameChecker.isValidName(sender, username, true)) {
                        return;
                    }

                    // The array holds a flag at index 0, read with Boolean.valueOf, so only "true"
                    // in any letter case counts; username, UUID and address follow at indexes 1 to
                    // 3.
                    if (!getIPGuard(username, protection -> {
                        if (Boolean.valueOf(protection[0])) {
                            RandomUtils.sendUser(sender, CacheConf.PROTECTION_DATA_RETRIEVAL
                                    .replace("%username%", protection[1])
                                    .replace("%uuid%", protection[2])
                                    .replace("%address%", protection[3]));
                        } else {
                            RandomUtils.sendUser(sender, CacheConf.PLAYER_NOT_UNDER_PROTECTION
                                    .replace("%username%", username));
                        }
                    }, true)) {
                        RandomUtils.sendUser(sender, "§cError! §cCalled the §5'getIPGuard()' §cmethod incorrectly!");
                    }
                } else {
                    RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND
                            .replace("%permission%", "chronantivpn.protection.check"));
                }
            } else {
                RandomUtils.sendUser(sender, CacheConf.PROTECTION_CHECK_HELP);
            }
        }

        // -------------------- List --------------------
        // list
        else if (split[0].equalsIgnoreCase("list")) {
            if (checkCommandSize == 1) {
                if (RandomUtils.hasPermission(sender, "chronantivpn.protection.list")) {
                    // The backend passes a formatted string that is put into %protected% and sent
                    // to the sender.
                    if (!getFormatIPGuard(protection -> RandomUtils.sendUser(sender, CacheConf.ON_THE_PROTECTION
                            .replace("%protected%", protection)), true)) {
                        RandomUtils.sendUser(sender, "§cError! §cCalled the §5'getFormatIPGuard()' §cmethod incorrectly!");
                    }
                } else {
                    RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND
                            .replace("%permission%", "chronantivpn.protection.list"));
                }
            } else {
                RandomUtils.sendUser(sender, CacheConf.PROTECTION_LIST_HELP);
            }
        } else {
            // Any first argument other than the four subcommands ends here.
            RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY
                    .replace("%permission%", "chronantivpn.protection.list"));
        }
    }

    /**
     * Only the SQL path receives checkSynchronously; the CreateUserdata path is called without it.
     */
    private boolean setGuard(String username, String uuid, String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if (!SQLDatabase.disableDatabase()) {
            return SQLDatabase.setGuard(username, uuid, address, consumer, checkSynchronously);
        }
        return CreateUserdata.setGuard(username, uuid, address, consumer);
    }

    private boolean removeGuard(CommandSender sender, String username, String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if (!SQLDatabase.disableDatabase()) {
            return SQLDatabase.removeUsernameGuard(sender, username, address, consumer, checkSynchronously);
        }
        return CreateUserdata.removeGuard(sender, username, address, consumer);
    }

    private boolean getIPGuard(String username, Consumer<String[]> consumer, boolean checkSynchronously) {
        if (!SQLDatabase.disableDatabase()) {
            return SQLDatabase.getIPGuard(username, consumer, checkSynchronously);
        }
        return CreateUserdata.getIPGuard(username, consumer);
    }

    private boolean getFormatIPGuard(Consumer<String> consumer, boolean checkSynchronously) {
        if (!SQLDatabase.disableDatabase()) {
            return SQLDatabase.getFormatIPGuard(consumer, checkSynchronously);
        }
        return CreateUserdata.getFormatIPGuard(consumer);
    }

    @Override
    @SuppressWarnings("all")
    public Iterable<String> onTabComplete(CommandSender sender, String[] split) {
        final int checkCommandSize = split.length;
        // For the first argument, only the subcommands that the sender has permission for are
        // offered, in no fixed order.
        if (checkCommandSize == 1) {
            Set<String> subCommands = new HashSet<>();
            if (RandomUtils.hasPermission(sender, "chronantivpn.protection.add")) {
                subCommands.add("add");
            }
            if (RandomUtils.hasPermission(sender, "chronantivpn.protection.remove")) {
                subCommands.add("remove");
            }
            if (RandomUtils.hasPermission(sender, "chronantivpn.protection.check")) {
                subCommands.add("check");
            }
            if (RandomUtils.hasPermission(sender, "chronantivpn.protection.list")) {
                subCommands.add("list");
            }
            return subCommands;
        }

        // The permission node is built from the lowercased first argument, so "Check" is checked
        // against "chronantivpn.protection.check".
        final String subCommand = split[0].toLowerCase();
        final boolean checkPermission = RandomUtils.hasPermission(sender, "chronantivpn.protection." + subCommand);
        final boolean checkCommandSize2 = (checkCommandSize == 2);
        final boolean checkCommandSize3 = (checkCommandSize == 3);

        // remove subcommand autocomplete
        if (checkCommandSize3 && subCommand.equals("remove") && checkPermission) {
            return SQLDatabase.disableDatabase() ? CreateUserdata.getIPGuardAddress(split[1])
                    : SQLDatabase.getIPGuardAddress(split[1]);
        }

        // add subcommand autocomplete
        if (checkCommandSize3 && subCommand.equals("add") && checkPermission) {
            // The third argument of add suggests the address of the online player whose name
            // matches split[1] exactly, case included; with no match the set is empty.
            final String tabUsername = split[1];
            for (ProxiedPlayer online : server.getPlayers()) {
                if (!tabUsername.equals(online.getName())) {
                    continue;
                }
                InetSocketAddress inetSocketAddress = online.getAddress();
                if (inetSocketAddress != null && !inetSocketAddress.isUnresolved()) {
                    InetAddress inetAddress = inetSocketAddress.getAddress();
                    if (inetAddress == null) {
                        continue;
                    }
                    return Arrays.asList(inetAddress.getHostAddress());
                }
            }
            return new HashSet<>();
        }

        // add subcommand autocomplete: online players not yet protected
        if (checkCommandSize2 && subCommand.equals("add") && checkPermission) {
            // The second argument of add offers online players who are not yet in the protected
            // names.
            return getOnlineUsernamesFiltered(false);
        }

        // remove, check subcommand autocomplete
        if (checkCommandSize2 && CheckSubCommands.checkSubCommands(subCommand, subCommands) && checkPermission) {
            return SQLDatabase.disableDatabase() ? CreateUserdata.getNameIPGuards()
                    : SQLDatabase.getNameIPGuards();
        }
        return new HashSet<>();
    }

    /**
     * Reads the protected names from the active backend and filters the online players against
     * them.
     */
    private Set<String> getOnlineUsernamesFiltered(boolean inProtection) {
        return getOnlineUsernamesFiltered(SQLDatabase.disableDatabase() ? CreateUserdata.getNameIPGuards()
                : SQLDatabase.getNameIPGuards(), inProtection);
    }

    private Set<String> getOnlineUsernamesFiltered(Set<String> protection, boolean inProtection) {
        final Set<String> result = new HashSet<>();
        for (ProxiedPlayer online : server.getPlayers()) {
            final String username = online.getName();
            // Keeps a player when membership equals inProtection: with A protected and A and B
            // online, false gives {B} and true gives {A}.
            if (inProtection == protection.contains(username)) {
                result.add(username);
            }
        }
        return result;
    }
}
