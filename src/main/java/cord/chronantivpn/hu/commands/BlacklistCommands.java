/*
 * Runs the blacklist command and its tab completion on the proxy, with four sub-commands: add,
 * remove, check and list. execute checks a base permission, then a per-sub-command permission and
 * argument count, and hands off to one handler per sub-command. Each handler validates the name,
 * then calls a storage method that uses SQLDatabase unless disableDatabase() is true, and
 * otherwise uses the CreateUserdata configuration. Storage calls return false when a fetch cannot
 * start, and report their result later through a Consumer callback. That callback chain sends the
 * reply, the broadcast and, for add, the disconnect.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import geyser.chronantivpn.hu.NameValidation;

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
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.config.Configuration;

public class BlacklistCommands extends Command implements TabExecutor {

    private final ProxyServer SERVER;
    private final IPChecker ipChecker;
    private final UuidFetcher UuidFetcher;
    private final CreateUserdata CreateUserdata;
    private final RandomUtils RandomUtils;
    private final SQLDatabase SQLDatabase;
    /**
     * Sub-commands whose second argument completes from stored blacklist names; onTabComplete
     * passes this list to CheckSubCommands.checkSubCommands.
     */
    private final List<String> subCommands;
    public BlacklistCommands(
            final Main Main,
            final String command,
            final String... aliases)
    {
        super(
                command,
                null,
                aliases);
        // Each dependency is assigned inside the condition, and short-circuiting stops at the
        // first null. Any null shuts the plugin down and throws, so a constructed instance always
        // has every field set.
        if (
                Main == null ||
                        (this.SERVER = Main.SERVER) == null ||
                        (this.CreateUserdata = Main.getCreateUserdata()) == null ||
                        (this.ipChecker = Main.getIPChecker()) == null ||
                        (this.UuidFetcher = Main.getUuidFetcher()) == null ||
                        (this.RandomUtils = Main.getRandomUtils()) == null ||
                        (this.SQLDatabase = Main.getSQLDatabase()) == null
        ) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("BlacklistCommands class failed to load!");
        }
        this.subCommands = new ArrayList<>();
        this.subCommands.add(
                "remove");
        this.subCommands.add(
                "check");
    }

    @Override
    public void execute(
            final CommandSender sender,
            final String[] split
    ) {
        // Without this base permission the sender gets only the access message, even for
        // sub-commands they could otherwise use.
        String checkPermission = "chronantivpn.blacklist.help";
        if (!this.RandomUtils.hasPermission(sender, checkPermission)) {
            this.RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }
        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            this.RandomUtils.sendUser(sender, CacheConf.BLACKLIST_HELP);
            return;
        }
        // The sub-command is lowercased before the switch and before building the permission node,
        // so "ADD" matches "add" and needs chronantivpn.blacklist.add.
        String subCommand = split[0].toLowerCase();
        // remove and check need exactly one name argument, so split[1] exists when their handlers
        // run.
        boolean checkCommandCorrect = checkCommandSize == 2;
        checkPermission = "chronantivpn.blacklist." + subCommand;
        switch (
                subCommand) {
            case "add":
                // add takes a name plus an optional address and any number of reason words, so two
                // or more arguments are accepted.
                if (this.checkPermissionAndCommand(sender, checkPermission, checkCommandSize >= 2)) {
                    this.handleAddCommand(sender, checkCommandSize, split);
                }
                return;
            case "list":
                if (this.checkPermissionAndCommand(sender, checkPermission, checkCommandSize == 1)) {
                    this.handleListCommand(sender);
                }
                return;
            case "remove":
                if (this.checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    this.handleRemoveCommand(sender, split[1]);
                }
                return;
            case "check":
                if (this.checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    this.handleCheckCommand(sender, split[1]);
                }
                return;
            // Unknown sub-commands fall through here without any permission check, so the built
            // node is never used for them.
            default:
                this.RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
        }
    }

    /**
     * Permission is checked before argument shape. A sender lacking the permission sees the access
     * message even when their arguments are wrong.
     */
    private boolean checkPermissionAndCommand(
            final CommandSender sender,
            final String permission,
            final boolean condition
    ) {
        if (!this.RandomUtils.hasPermission(sender, permission)) {
            this.RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission));
            return false;
        }
        if (!condition) {
            this.RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            return false;
        }
        return true;
    }

    private void handleAddCommand(
            final CommandSender sender,
            final int checkCommandSize,
            final String[] split
    ) {
        String bedrockUsername = split[1];
        // The player is looked up by the name exactly as typed, before NameValidation.getUsername
        // turns it into the stored name.
        ProxiedPlayer user = this.RandomUtils.getUser(bedrockUsername);
        if (!this.checkBedrockUsername(sender, user, bedrockUsername)) return;
        String username = NameValidation.getUsername(bedrockUsername, true);
        if (!UsernameChecker.isValidName(
                sender,
                username,
                true)
        ) return;
        // With no third argument the address is CacheConf.UNKNOWN, which still goes through the
        // validity check below.
        String address =
                checkCommandSize > 2 ?
                        split[2] :
                        CacheConf.UNKNOWN;
        boolean unresolved = this.isUnresolved(
                sender,
                address);
        int index = this.getIndex(
                unresolved);
        String reason = this.RandomUtils.getReason(
                index,
                split);
        this.RandomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED);
        // The callback gets the UUID later. A false return means the fetch never started and no
        // callback will follow.
        if (!this.UuidFetcher.getOfflineUuid(
                user,
                bedrockUsername,
                uuid -> this.handleCreateUuidTasks(sender, user, username, uuid, address, reason, unresolved),
                true)
        ) this.RandomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate UUID fetch!");
    }

    /**
     * Returns false only when the plain name matches no online player, and a configured prefix
     * plus that name finds a player that passes NameValidation.checkBedrock. In that case the
     * sender is told to use the prefixed name. A null prefix or an already-prefixed name lets the
     * command continue.
     */
    private boolean checkBedrockUsername(
            final CommandSender sender,
            ProxiedPlayer bedrockUser,
            final String bedrockUsername
    ) {
        if (bedrockUser != null) return true;
        String usernamePrefix = NameValidation.getUsernamePrefix();
        if (usernamePrefix == null ||
                bedrockUsername.startsWith(usernamePrefix)) return true;
        bedrockUser = this.RandomUtils.getUser(usernamePrefix + bedrockUsername);
        if (!NameValidation.checkBedrock(
                bedrockUser)) return true;
        this.RandomUtils.sendError(sender, CacheConf.USE_THIS_BEDROCK_USERNAME.replace("%bedrock%", bedrockUser.getName()));
        return false;
    }

    /**
     * Any result other than VALID counts as unresolved, including the UNKNOWN placeholder.
     */
    private boolean isUnresolved(
            final CommandSender sender,
            final String address
    ) {
        if (this.ipChecker.isUnresolved(
                sender,
                address,
                true,
                false) != IPChecker.IPValidator.VALID) return true;
        return false;
    }

    // The reason starts after the address argument only when a valid address was given
    private int getIndex(
            final boolean unresolved
    ) {
        return unresolved ? 2 : 3;
    }

    private void handleCreateUuidTasks(
            final CommandSender sender,
            final ProxiedPlayer user,
            final String username,
            final String uuid,
            final String address,
            final String reason,
            final boolean unresolved
    ) {
        // The UUID is checked with the fetcher's own isUnresolved before anything is saved. An
        // unresolved UUID stops the add with a message.
        if (!this.UuidFetcher.isUnresolved(uuid)) {
            // The address is stored as blocked only when it was valid and CacheConf.LOCALHOST is
            // off. Otherwise the success message shows UNKNOWN instead of the typed address.
            boolean checkAddressBlocked = !CacheConf.LOCALHOST && !unresolved;
            if (!this.userdataCreate(
                    username,
                    uuid,
                    address,
                    reason,
                    checkAddressBlocked,
                    successful -> this.handleCreateSuccessTasks(sender, user, username, uuid, address, reason, successful, unresolved, checkAddressBlocked),
                    true)) this.RandomUtils.sendUser(sender, "\u00a78[\u00a73\u00bb\u00a78] \u00a7bFailed to blacklist, as the data could not be saved!");
        } else this.RandomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL);
    }

    private void handleCreateSuccessTasks(
            final CommandSender sender,
            ProxiedPlayer user,
            final String username,
            final String uuid,
            final String address,
            final String reason,
            final boolean successful,
            final boolean unresolved,
            final boolean checkAddressBlocked) {
        // The save failed inside storage after it had started, so nobody is disconnected and
        // nothing is broadcast.
        if (!successful) {
            RandomUtils.sendUser(sender, "\u00a78[\u00a73\u00bb\u00a78] \u00a7bFailed to blacklist, as the data could not be saved!");
            return;
        }
        // If disconnecting the player found at command time returns false, one retry uses the
        // prefixed name, but only when a prefix exists and the name lacks it.
        if (!this.RandomUtils.disconnect(user, reason)) {
            String usernamePrefix = NameValidation.getUsernamePrefix();
            if (usernamePrefix != null &&
                    !username.startsWith(usernamePrefix)) {
                String bedrockUsername = usernamePrefix + username;
                user = this.RandomUtils.getUser(bedrockUsername);
                this.RandomUtils.disconnect(user, reason);
            }
        }
        // The sender gets the full details, address and reason. The broadcast carries only the
        // name and who added it.
        this.RandomUtils.sendUser(sender, CacheConf.ADDED_TO_THE_BLACKLIST.replace("%name%", username).replace("%address%", checkAddressBlocked ? address : CacheConf.UNKNOWN).replace("%reason%", reason));
        this.RandomUtils.broadcast(sender, CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", username).replace("%sender%", this.RandomUtils.getName(sender)));
    }

    /**
     * The same selection rule is used by every storage helper below. SQL gets the
     * checkSynchronously flag, while the configuration path uses the current userdata
     * Configuration.
     */
    private boolean userdataCreate(
            final String username,
            final String uuid,
            final String address,
            final String reason,
            final boolean checkAddressBlocked,
            final Consumer<Boolean> consumer,
            final boolean checkSynchronously
    ) {
        return !this.SQLDatabase.disableDatabase() ?
                this.SQLDatabase.setBlacklist(
                        username,
                        uuid,
                        address,
                        reason,
                        checkAddressBlocked,
                        consumer,
                        checkSynchronously) :
                this.CreateUserdata.userdataCreate(
                        this.CreateUserdata.getUserdata(),
                        username,
                        uuid,
                        address,
                        reason,
                        checkAddressBlocked,
                        consumer);
    }

    private void handleRemoveCommand(
            final CommandSender sender,
            final String bedrockUsername
    ) {
        String username = NameValidation.getUsername(bedrockUsername, false);
        if (!UsernameChecker.isValidName(
                sender,
                username,
                true)
        ) return;
        // The Configuration is read once and passed through both the existence check and the
        // delete, so the config-file path uses the same object for both steps.
        Configuration conf = this.CreateUserdata.getUserdata();
        if (!this.availableUsername(
                conf,
                username,
                blacklisted -> this.handleBlacklistedTasks(conf, sender, username, blacklisted),
                true)) this.RandomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Blacklisted fetch!");
    }

    /**
     * Removal only goes ahead after storage confirms the name is blacklisted. Otherwise the sender
     * is told it is not listed.
     */
    private void handleBlacklistedTasks(
            final Configuration conf,
            final CommandSender sender,
            final String username,
            final boolean blacklisted
    ) {
        if (!blacklisted) RandomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", username));
        else this.handleRemoveUuidTasks(conf, sender, username);
    }

    private boolean availableUsername(
            final Configuration conf,
            final String username,
            final Consumer<Boolean> consumer,
            final boolean checkSynchronously
    ) {
        return !this.SQLDatabase.disableDatabase() ?
                this.SQLDatabase.availableUserdata(
                        username,
                        consumer,
                        checkSynchronously) :
                this.CreateUserdata.availableUserdata(
                        conf,
                        username,
                        consumer);
    }

    /**
     * The delete is a second asynchronous step, and its result comes back through
     * handleRemoveSuccessTasks.
     */
    private void handleRemoveUuidTasks(
            final Configuration conf,
            final CommandSender sender,
            final String username
    ) {
        if (!this.userdataClear(
                conf,
                username,
                successful -> this.handleRemoveSuccessTasks(conf, sender, username, successful),
                true)
        ) this.RandomUtils.sendUser(sender, "\u00a78[\u00a73\u00bb\u00a78] \u00a7bFailed to remove from the blacklist, as the data could not be deleted!");
    }

    /**
     * Storage reports the delete failed, so no success message or broadcast is sent.
     */
    private void handleRemoveSuccessTasks(
            final Configuration conf,
            final CommandSender sender,
            final String username,
            final boolean successful
    ) {
        if (!successful) {
            this.RandomUtils.sendUser(sender, "\u00a78[\u00a73\u00bb\u00a78] \u00a7bFailed to remove from the blacklist, as the data could not be deleted!");
            return;
        }
        this.RandomUtils.sendUser(sender, CacheConf.REMOVED_TO_THE_BLACKLIST.replace("%name%", username));
        this.RandomUtils.broadcast(sender, CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", username).replace("%sender%", this.RandomUtils.getName(sender)));
    }

    private boolean userdataClear(
            final Configuration conf,
            final String username,
            final Consumer<Boolean> consumer,
            final boolean checkSynchronously
    ) {
        return !this.SQLDatabase.disableDatabase() ?
                this.SQLDatabase.removeBlacklist(
                        username,
                        consumer,
                        checkSynchronously) :
                this.CreateUserdata.userdataClear(
                        conf,
                        username,
                        consumer);
    }

    /**
     * Unlike add, check and remove call getUsername with false and never look up an online player.
     */
    private void handleCheckCommand(
            final CommandSender sender,
            final String bedrockUsername
    ) {
        String username = NameValidation.getUsername(bedrockUsername, false);
        if (!UsernameChecker.isValidName(
                sender,
                username,
                true)
        ) return;
        if (!this.getUserdata(
                username,
                userdata -> this.handleUserdataTasks(sender, username, userdata),
                true)
        ) this.RandomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Userdata fetch!");
    }

    private boolean getUserdata(
            final String username,
            final Consumer<String[]> consumer,
            final boolean checkSynchronously
    ) {
        return !this.SQLDatabase.disableDatabase() ?
                this.SQLDatabase.getUserdata(
                        username,
                        consumer,
                        checkSynchronously) :
                this.CreateUserdata.getUserdata(
                        username,
                        consumer);
    }

    /**
     * Expected layout is [0] blacklisted flag as text, [1] stored name, [2] UUID, [3] addresses,
     * [4] reason. Boolean.valueOf is true only for "true" in any case, so any other text reports
     * not listed.
     */
    private void handleUserdataTasks(
            final CommandSender sender,
            final String username,
            final String[] userdata
    ) {
        if (Boolean.valueOf(userdata[0])) {
            String addresses = userdata[3];
            // An empty address field is shown as CacheConf.UNKNOWN.
            addresses = addresses.isEmpty() ? CacheConf.UNKNOWN : addresses;
            this.RandomUtils.sendUser(sender, CacheConf.BLACKLIST_DATA_RETRIEVAL.replace("%username%", userdata[1]).replace("%uuid%", userdata[2]).replace("%address%", addresses).replace("%reason%", userdata[4]));
        } else this.RandomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", username));
    }

    /**
     * The storage layer produces the whole formatted list as one string, which is put into the
     * %blacklisted% placeholder.
     */
    private void handleListCommand(
            final CommandSender sender
    ) {
        if (!this.getBlacklist(
                blacklisted -> this.RandomUtils.sendUser(sender, CacheConf.ON_THE_BLACKLIST.replace("%blacklisted%", blacklisted)),
                true)
        ) this.RandomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Blacklist users fetch!");
    }

    private boolean getBlacklist(
            final Consumer<String> consumer,
            final boolean checkSynchronously
    ) {
        return !this.SQLDatabase.disableDatabase() ? this.SQLDatabase.getFormatBlacklist(consumer, checkSynchronously) : this.CreateUserdata.getBlacklist(consumer);
    }

    @Override
    public Iterable<String> onTabComplete(
            final CommandSender sender,
            final String[] split
    ) {
        int checkCommandSize = split.length;
        // First argument: each sub-command is offered only if the sender holds its permission. The
        // list is not narrowed by what has been typed so far.
        if (checkCommandSize == 1) {
            List<String> subCommands = new ArrayList<>();
            if (this.RandomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) subCommands.add("add");
            if (this.RandomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) subCommands.add("remove");
            if (this.RandomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) subCommands.add("check");
            if (this.RandomUtils.hasPermission(sender, "chronantivpn.blacklist.list")) subCommands.add("list");
            return subCommands;
        }
        String subCommand = split[0].toLowerCase();
        boolean checkPermission = this.RandomUtils.hasPermission(sender, "chronantivpn.blacklist." + subCommand);
        boolean isTwoArgs = checkCommandSize == 2;
        boolean isThreeArgs = checkCommandSize == 3;
        // Third argument of add: suggests the address of the online player whose name equals
        // split[1] exactly, case-sensitive. It skips players with no address or an unresolved one,
        // and returns an empty set if none match.
        if (isThreeArgs && subCommand.equals("add") && checkPermission) {
            String tabUsername = split[1];
            for (
                    ProxiedPlayer online : this.SERVER.getPlayers()) {
                if (!tabUsername.equals(online.getName())) continue;
                InetSocketAddress inetSocketAddress = online.getAddress();
                if (inetSocketAddress == null ||
                        inetSocketAddress.isUnresolved()) continue;
                InetAddress inetAddress = inetSocketAddress.getAddress();
                if (inetAddress == null) continue;
                return Arrays.asList(inetAddress.getHostAddress());
            }
            return new HashSet<>();
        }
        // Second argument of remove or check: suggests every stored blacklisted name, taken from
        // the same storage the commands use.
        if (isTwoArgs && CheckSubCommands.checkSubCommands(subCommand, this.subCommands) && checkPermission) return new HashSet<>(this.SQLDatabase.disableDatabase() ? this.CreateUserdata.getUsernames() : this.SQLDatabase.getNameBlacklists());
        // Second argument of add: suggests online players who are not yet blacklisted.
        if (isTwoArgs && subCommand.equals("add") && checkPermission) return this.getOnlineUsernamesFiltered(false);
        return new HashSet<>();
    }

    /**
     * Loads the stored names once into a set so each online player costs one lookup.
     */
    private Set<String> getOnlineUsernamesFiltered(
            final boolean inBlacklist
    ) {
        return this.getOnlineUsernamesFiltered(
                new HashSet<>(this.SQLDatabase.disableDatabase() ? this.CreateUserdata.getUsernames() : this.SQLDatabase.getNameBlacklists()), inBlacklist);
    }

    private Set<String> getOnlineUsernamesFiltered(
            final Set<String> blacklist,
            final boolean inBlacklist
    ) {
        Set<String> result = new HashSet<>();
        for (
                ProxiedPlayer online : SERVER.getPlayers()) {
            String username = online.getName();
            // A name is kept when its presence in the set equals inBlacklist. With false, only
            // players not already listed are kept. Matching is case-sensitive.
            if (inBlacklist == blacklist.contains(username))
                result.add(username);
        }
        return result;
    }

}
