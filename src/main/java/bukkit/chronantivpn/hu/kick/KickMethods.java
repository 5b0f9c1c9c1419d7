/*
 * Screens a joining Bukkit player through a chain of checks, each stage starting the next from its
 * callback only when it passes. The order is exemptions, username, uuid, host address, protection
 * binding, blacklist, address exceptions and rules, connection limiter, address change, a JSON
 * lookup for country, proxy and VPN, a socket check and finally CustomKickMethods. Storage reads
 * go to SQLDatabase unless the database is disabled, then to CreateUserdata. A stage that cannot
 * be started disconnects the player with a failure text, while rule violations go through
 * handleKick, which also notifies staff, Discord and the userdata store.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.function.Consumer;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.IPChecker.IPValidator;
import mc.chronantivpn.hu.checker.UsernameChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;
import mc.chronantivpn.hu.state.Reason;
import mc.chronantivpn.hu.state.Tristate;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import org.bukkit.entity.Player;

public class KickMethods {

    private final RandomUtils RandomUtils;
    private final CreateUserdata CreateUserdata;
    private final SQLDatabase SQLDatabase;
    private final JsonFetcher JsonFetcher;
    private final SocketFetcher SocketFetcher;
    private final UuidFetcher UuidFetcher;
    private final IPChecker IPChecker;
    private final VPNChecker VPNChecker;
    private final AddressLimiterChecker AddressLimiterChecker;
    private final DiscordNotification DiscordNotification;
    private final CustomKickMethods CustomKickMethods;

    /**
     * The first null dependency shuts the server down and throws, so no instance exists with a
     * missing collaborator.
     */
    public KickMethods(final Main main) {
        if (main == null
                || (RandomUtils = main.getRandomUtils()) == null
                || (CreateUserdata = main.getCreateUserdata()) == null
                || (SQLDatabase = main.getSQLDatabase()) == null
                || (JsonFetcher = main.getJsonFetcher()) == null
                || (SocketFetcher = main.getSocketFetcher()) == null
                || (UuidFetcher = main.getUuidFetcher()) == null
                || (IPChecker = main.getIPChecker()) == null
                || (VPNChecker = main.getVPNChecker()) == null
                || (AddressLimiterChecker = main.getAddressLimiterChecker()) == null
                || (DiscordNotification = main.getDiscordNotification()) == null
                || (CustomKickMethods = main.getCustomKickMethods()) == null) {

            ShutdownUtils.shutdown();
            throw new NullPointerException("KickMethods class failed to load!");
        }
    }

    /**
     * Entry point for a joined player; cord selects where the uuid comes from. A permission or
     * username exemption returns before every later check, the blacklist included.
     */
    public void handleCheckAntiVPN(final Player user, final String username, final boolean cord) {
        // Exceptions
        if ((CacheConf.PERMISSION_EXCEPTION_ENABLED && RandomUtils.hasPermission(user, CacheConf.PERMISSION_EXCEPTION))
                || VPNChecker.checkUsernamesException(username)) {

            return;
        }

        // Username
        if (!UsernameChecker.isValidName(user, username, false)) {
            // An invalid name is disconnected before any lookup is started.
            RandomUtils.disconnect(user, CacheConf.INCORRECT_USERNAME);
            return;
        }

        // Uuid
        if (!getUuid(user, username, cord, uuid -> handleUuidTask(user, username, uuid))) {
            // Reached only when the uuid lookup could not be started; an unresolved result is
            // handled in handleUuidTask.
            RandomUtils.disconnect(user, CacheConf.FAILED_TO_RETRIEVE_UUID);
        }
    }

    // Behind BungeeCord the forwarded uuid, otherwise the uuid that /blacklist add computes
    private boolean getUuid(final Player user, final String username, final boolean cord, final Consumer<String> consumer) {
        return cord ? BukkitUuidFetcher.getOnlineUuid(user, consumer, true) : UuidFetcher.getOfflineUuid(user, username, consumer, true);
    }

    private void handleUuidTask(final Player user, final String username, final String uuid) {
        if (UuidFetcher.isUnresolved(uuid)) {
            RandomUtils.disconnect(user, CacheConf.FAILED_TO_RETRIEVE_UUID);
            return;
        }

        // Address
        if (!IPChecker.getHostAddress(user.getAddress(), address -> handleAddressTask(user, username, uuid, address), true)) {
            RandomUtils.disconnect(user, CacheConf.NULL_ADDRESS_DETECTED);
        }
    }

    private void handleAddressTask(final Player user, final String username, final String uuid, final String address) {
        // Protection
        if (!checkIPGuard(username, uuid, address, state -> handleProtectionTask(user, username, uuid, address, state))) {
            RandomUtils.disconnect(user, CacheConf.A_DATABASE_ERROR_OCCURRED);
        }
    }

    private boolean checkIPGuard(final String username, final String uuid, final String address, final Consumer<Tristate> consumer) {
        return !SQLDatabase.disableDatabase() ? SQLDatabase.checkIPGuard(username, uuid, address, consumer, true) : CreateUserdata.checkIPGuard(username, uuid, address, consumer, true);
    }

    private void handleProtectionTask(final Player user, final String username, final String uuid, final String address, final Tristate state) {
        // UNSUCCESS is treated as a protection mismatch and ERROR as a storage failure; any other
        // state continues to the blacklist lookup.
        if (state == Tristate.UNSUCCESS) {
            RandomUtils.disconnect(user, CacheConf.THE_USER_IS_UNDER_PROTECTION);
            return;
        }

        if (state == Tristate.ERROR) {
            RandomUtils.disconnect(user, CacheConf.A_DATABASE_ERROR_OCCURRED);
            return;
        }

        // Blacklist
        if (!getReason(username, uuid, address, reason -> handleBlacklistTask(user, username, uuid, address, reason))) {
            RandomUtils.disconnect(user, CacheConf.A_DATABASE_ERROR_OCCURRED);
        }
    }

    private boolean getReason(final String username, final String uuid, final String address, final Consumer<Reason> consumer) {
        return !SQLDatabase.disableDatabase() ? SQLDatabase.getReason(username, uuid, address, consumer, true) : CreateUserdata.getReason(username, uuid, address, consumer, true);
    }

    private void handleBlacklistTask(final Player user, final String username, final String uuid, final String address, final Reason reason) {
        // A blacklisted player is disconnected with the stored reason text and announced, but not
        // through handleKick, so no Discord notice or userdata entry is written.
        if (reason.getState() == Tristate.UNSUCCESS) {
            RandomUtils.disconnect(user, reason.getReason());
            RandomUtils.broadcast(user, CacheConf.CONNECTION_UNSUCCESSFUL.replace("%name%", username), false);
            return;
        }

        if (reason.getState() == Tristate.ERROR) {
            RandomUtils.disconnect(user, CacheConf.A_DATABASE_ERROR_OCCURRED);
            return;
        }

        handleAddressChecks(user, username, uuid, address);
    }

    private void handleAddressChecks(final Player user, final String username, final String uuid, final String address) {
        // Address exception
        if (VPNChecker.checkAddressesException(address)) {
            return;
        }

        // Address rules
        final IPValidator validator = IPChecker.isUnresolved(user, address, false, false);
        // INVALID and BLOCKED kick with the UNKNOWN country because no lookup has run yet; any
        // other result continues.
        if (validator == IPValidator.INVALID) {
            handleKick(user, username, uuid, address, CacheConf.UNKNOWN, CacheConf.ADDRESS_FORMAT_IS_INCORRECT);
            return;
        }

        if (validator == IPValidator.BLOCKED) {
            handleKick(user, username, uuid, address, CacheConf.UNKNOWN, CacheConf.IP_ADDRESS_IS_BLACKLISTED);
            return;
        }

        // In this mode the chain ends after the local address rules, so the limiter, address
        // change, JSON and socket checks never run.
        if (CacheConf.LOCALHOST) {
            return;
        }

        // Address limiter
        if (AddressLimiterChecker.checkAddressCount(address, username)) {
            handleKick(user, username, uuid, address, CacheConf.UNKNOWN, CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS);
            return;
        }

        // Address switch
        if (IPChecker.checkCHANGE(address, username, uuid)) {
            handleKick(user, username, uuid, address, CacheConf.UNKNOWN, CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS);
            return;
        }

        // Proxycheck
        if (!JsonFetcher.getJson(address, 1, JsonFetcher.getWebsiteUrl(address), json -> handleJsonTask(user, username, uuid, address, json), true)) {
            RandomUtils.disconnect(user, "Failed to initiate Json fetch!");
        }
    }

    private void handleJsonTask(final Player user, final String username, final String uuid, final String address, final JsonObject json) {
        // A failed status ends the chain with no kick, so the country, proxy, VPN, socket and
        // custom checks are all skipped for this player.
        if (!JsonFetcher.checkStatus(json)) {
            return;
        }

        // The country code taken from the lookup result is carried into every later kick message
        // and into the socket stage.
        final String isocode = VPNChecker.getIsoCode(JsonFetcher.getJsonResult(json, address));
        if (VPNChecker.checkCOUNTRY(isocode)) {
            handleKick(user, username, uuid, address, isocode, CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE);
            return;
        }

        if (VPNChecker.checkCHANGE(isocode, username, uuid)) {
            handleKick(user, username, uuid, address, isocode, CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE);
            return;
        }

        // The enable flags gate only the proxy and VPN tests; the country block and country change
        // tests always run once the status check passes.
        if (CacheConf.ANTIPROXY_ENABLED && VPNChecker.checkUsePROXY(json, address)) {
            handleKick(user, username, uuid, address, isocode, CacheConf.BLOCKED_ON_THE_SERVER_PROXY);
            return;
        }

        if (CacheConf.ANTIVPN_ENABLED && VPNChecker.checkUseVPN(json, address)) {
            handleKick(user, username, uuid, address, isocode, CacheConf.BLOCKED_ON_THE_SERVER_VPN);
            return;
        }

        // Sockets
        if (!SocketFetcher.checkSocket(address, blocked -> handleSocketTask(user, username, uuid, address, isocode, blocked), true)) {
            RandomUtils.disconnect(user, "Failed to initiate Socket fetch!");
        }
    }

    private void handleSocketTask(final Player user, final String username, final String uuid, final String address, final String isocode, final boolean blocked) {
        // Custom kick checks run only when the socket check reports the address as not blocked.
        if (blocked) {
            handleKick(user, username, uuid, address, isocode, CacheConf.IP_ADDRESS_SOCKET_IS_BLOCKED);
            return;
        }

        // Custom kick
        CustomKickMethods.handleCheckCustomKick(user, username, uuid, address, isocode);
    }

    private void handleKick(final Player user, final String username, final String uuid, final String address, final String isocode, final String reason) {
        // Only the console log depends on the disconnect succeeding; the broadcast, Discord notice
        // and userdata write happen either way.
        if (RandomUtils.disconnect(user, reason)) {
            ConsoleUtils.sendInfo("&8[&5Notification&8] &e" + username + " &8(&c" + address + "&8) &fkick successful: &b" + reason);
        }

        RandomUtils.broadcast(user, CacheConf.ANTI_VPN_NOTIFICATION.replace("%user%", username).replace("%mode%", reason).replace("%isocode%", isocode), false);
        DiscordNotification.sendNotification(reason, username, address, isocode);
        // The last argument is false in localhost mode; there handleKick is reached only from the
        // INVALID or BLOCKED address rules, since the chain stops right after them.
        CreateUserdata.automaticUserdataCreate(CreateUserdata.getUserdata(), username, uuid, address, reason, !CacheConf.LOCALHOST);
    }
}
