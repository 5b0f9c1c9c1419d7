/*
 * Runs a proxy command that checks one IP address for a player who holds "chronantivpn.checker".
 * execute rejects the console, missing permission and any argument count other than one, then
 * validates the address through IPChecker. A valid address starts a chain of callbacks:
 * JsonFetcher.getJson hands its JsonObject to handleJsonTasks, whose SocketFetcher.checkSocket
 * hands a Boolean to handleSocketTasks, which fills the success or failure message template. Tab
 * completion suggests the addresses of players currently online.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.command.ConsoleCommandSender;

public class IPCheckerCommands extends Command implements TabExecutor {

    private final ProxyServer server;
    private final JsonFetcher JsonFetcher;
    private final SocketFetcher SocketFetcher;
    private final IPChecker ipChecker;
    private final VPNChecker VPNChecker;
    private final RandomUtils RandomUtils;

    public IPCheckerCommands(Main main, String command) {
        super(command);
        // Each final field is assigned inside the condition in order, and || stops at the first
        // null; the plugin is shut down and the constructor throws, so no half-filled instance is
        // ever returned.
        if (main == null || (server = main.SERVER) == null ||
                (JsonFetcher = main.getJsonFetcher()) == null ||
                (SocketFetcher = main.getSocketFetcher()) == null ||
                (ipChecker = main.getIPChecker()) == null ||
                (VPNChecker = main.getVPNChecker()) == null ||
                (RandomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPCheckerCommands class failed to load!");
        }
    }

    @SuppressWarnings("all")
    @Override
    public void execute(CommandSender sender, String[] split) {
        // The console is turned away before the permission check, so only player-type senders
        // reach the lookup.
        if (sender instanceof ConsoleCommandSender) {
            RandomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE);
            return;
        }

        final String checkPermission = "chronantivpn.checker";
        if (!RandomUtils.hasPermission(sender, checkPermission)) {
            RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND
                    .replace("%permission%", checkPermission));
            return;
        }

        final int checkCommandSize = split.length;
        // Exactly one argument is accepted: none shows the help text, and two or more give the
        // incorrect-command message.
        if (checkCommandSize == 0) {
            RandomUtils.sendUser(sender, CacheConf.CHECKER_HELP);
            return;
        } else if (checkCommandSize != 1) {
            RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            return;
        }

        final String address = split[0];
        if (isUnresolved(sender, address)) {
            return;
        }

        handleAddressCheck(sender, address);
    }

    private boolean isUnresolved(CommandSender sender, String address) {
        // Every validator result other than VALID counts as unresolved and stops the command here.
        if (ipChecker.isUnresolved(sender, address, true, true) != IPChecker.IPValidator.VALID) {
            return true;
        }
        return false;
    }

    private void handleAddressCheck(CommandSender sender, String address) {
        final String url = JsonFetcher.getWebsiteUrl(address);
        RandomUtils.sendUser(sender, CacheConf.JSON_DATA_RETRIEVAL_STARTED);
        // A false return means the fetch could not be started; otherwise the JsonObject arrives
        // later in the callback, which carries sender and address on to the socket step.
        if (!JsonFetcher.getJson(address, 1, url, Json -> handleJsonTasks(sender, address, Json), true)) {
            RandomUtils.sendUser(sender, "§cError! §cFailed to initiate Json fetch!");
        }
    }

    private void handleJsonTasks(CommandSender sender, String address, JsonObject Json) {
        RandomUtils.sendUser(sender, CacheConf.SOCKET_DATA_RETRIEVAL_STARTED);
        // The socket check is started only after the JSON has arrived, so the two lookups run one
        // after the other and the JSON is passed along through this lambda.
        if (!SocketFetcher.checkSocket(address, checkSocket ->
                handleSocketTasks(sender, address, Json, checkSocket), true)) {
            RandomUtils.sendUser(sender, "§cError! §cFailed to initiate Socket fetch!");
        }
    }

    private void handleSocketTasks(CommandSender sender, String address, JsonObject Json, Boolean checkSocket) {
        final Boolean checkStatus = JsonFetcher.checkStatus(Json);
        final String status = RandomUtils.getBoolean(checkStatus);
        final String socket = RandomUtils.getBoolean(checkSocket);

        if (!checkStatus) {
            RandomUtils.sendUser(sender, CacheConf.USER_CHECK_UNSUCCESSFUL
                    .replace("{0}", address)
                    .replace("{1}", status)
                    .replace("{2}", socket));
        } else {
            // The same ISO code fills {3} and is the input to the country check in {2}.
            final String isocode = VPNChecker.getIsoCode(JsonFetcher.getJsonResult(Json, address));
            RandomUtils.sendUser(sender, CacheConf.USER_CHECK_SUCCESSFUL
                    .replace("{0}", address)
                    .replace("{1}", status)
                    .replace("{2}", RandomUtils.getBoolean(VPNChecker.checkCOUNTRY(isocode)))
                    .replace("{3}", isocode)
                    .replace("{4}", RandomUtils.getBoolean(VPNChecker.checkUsePROXY(Json, address)))
                    .replace("{5}", RandomUtils.getBoolean(VPNChecker.checkUseVPN(Json, address)))
                    .replace("{6}", socket));
        }
    }

    @SuppressWarnings("all")
    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] split) {
        // Suggestions are given only for the first argument and only to senders with the checker
        // permission; otherwise an empty list is returned.
        if (split.length == 1 && RandomUtils.hasPermission(sender, "chronantivpn.checker")) {
            // A set is used so that players sharing one address give a single suggestion.
            final Set<String> addresses = new HashSet<>();
            for (ProxiedPlayer online : server.getPlayers()) {
                InetSocketAddress inetSocketAddress = online.getAddress();
                if (inetSocketAddress != null && !inetSocketAddress.isUnresolved()) {
                    InetAddress inetAddress = inetSocketAddress.getAddress();
                    if (inetAddress == null) {
                        continue;
                    }
                    addresses.add(inetAddress.getHostAddress());
                }
            }
            return addresses;
        }
        return new ArrayList<>();
    }
}
