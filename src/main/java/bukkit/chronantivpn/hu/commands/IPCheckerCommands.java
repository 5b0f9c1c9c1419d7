/*
 * Handles a player command that checks one address and reports the result in chat. onCommand turns
 * away the console, checks the permission and the argument count, and validates the address. The
 * check then runs as a chain of callbacks: the JSON fetch runs first, and the socket check starts
 * inside its callback, so handleSocketTasks has both results when it builds the final message. The
 * fetchers, checkers and message helper are taken from Main once, in the constructor.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public class IPCheckerCommands implements CommandExecutor {

    private final JsonFetcher JsonFetcher;

    private final SocketFetcher SocketFetcher;

    private final IPChecker ipChecker;

    private final VPNChecker VPNChecker;

    private final RandomUtils RandomUtils;

    public IPCheckerCommands(Main main) {
        // Each assignment runs only when everything before it was non-null. The first null,
        // whether main itself or any getter, stops the chain, shuts the plugin down and throws, so
        // a constructed object holds five non-null helpers.
        if (
                main == null
                ||
                (JsonFetcher = main.getJsonFetcher()) == null
                ||
                (SocketFetcher = main.getSocketFetcher()) == null
                ||
                (ipChecker = main.getIPChecker()) == null
                ||
                (VPNChecker = main.getVPNChecker()) == null
                ||
                (RandomUtils = main.getRandomUtils()) == null
        ) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPCheckerCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        // Every branch returns true, so Bukkit never falls back to printing the command's usage
        // text; each problem is reported with its own configured message instead.
        if (sender instanceof ConsoleCommandSender) {
            RandomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE, false);
            return true;
        }

        String checkPermission = "chronantivpn.checker";
        if (!RandomUtils.hasPermission(sender, checkPermission)) {
            RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        int checkCommandSize = split.length;
        // No argument shows the help text and more than one is an error, so only a single
        // argument, taken as the address, goes on.
        if (checkCommandSize == 0) {
            RandomUtils.sendUser(sender, CacheConf.CHECKER_HELP, false);
            return true;
        } else if (checkCommandSize != 1) {
            RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
            return true;
        }

        String address = split[0];
        // Any result other than VALID from the checker ends the command here.
        if (isUnresolved(sender, address)) {
            return true;
        }

        handleAddressCheck(sender, address);
        return true;
    }

    private boolean isUnresolved(CommandSender sender, String address) {
        if (ipChecker.isUnresolved(sender, address, true, true) != IPChecker.IPValidator.VALID) {
            return true;
        } else {
            return false;
        }
    }

    private void handleAddressCheck(CommandSender sender, String address) {
        String url = JsonFetcher.getWebsiteUrl(address);
        RandomUtils.sendUser(sender, CacheConf.JSON_DATA_RETRIEVAL_STARTED, false);
        // getJson returns false when the fetch cannot be started; the callback then never runs, so
        // the sender gets this fixed error instead.
        if (!JsonFetcher.getJson(address, 1, url, Json -> handleJsonTasks(sender, address, Json), true)) {
            RandomUtils.sendUser(sender, "§cError! §cFailed to initiate Json fetch!", false);
        }
    }

    private void handleJsonTasks(CommandSender sender, String address, JsonObject Json) {
        RandomUtils.sendUser(sender, CacheConf.SOCKET_DATA_RETRIEVAL_STARTED, false);
        if (!SocketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(sender, address, Json, checkSocket), true)) {
            RandomUtils.sendUser(sender, "§cError! §cFailed to initiate Socket fetch!", false);
        }
    }

    /**
     * checkStatus comes from the JSON result and checkSocket from the socket check, and getBoolean
     * turns each into a symbol, with null giving a neutral one. A failed status reports only the
     * address and these two results in {0} to {2}. A successful one also looks up the country
     * code, fills {2} to {5} with the country, code, proxy and VPN results, and moves the socket
     * result to {6}.
     */
    private void handleSocketTasks(CommandSender sender, String address, JsonObject Json, Boolean checkSocket) {
        Boolean checkStatus = JsonFetcher.checkStatus(Json);
        String status = RandomUtils.getBoolean(checkStatus);
        String socket = RandomUtils.getBoolean(checkSocket);

        if (!checkStatus) {
            RandomUtils.sendUser(sender, CacheConf.USER_CHECK_UNSUCCESSFUL
                    .replace("{0}", address)
                    .replace("{1}", status)
                    .replace("{2}", socket), false);
        } else {
            String isocode = VPNChecker.getIsoCode(JsonFetcher.getJsonResult(Json, address));
            RandomUtils.sendUser(sender, CacheConf.USER_CHECK_SUCCESSFUL
                    .replace("{0}", address)
                    .replace("{1}", status)
                    .replace("{2}", RandomUtils.getBoolean(VPNChecker.checkCOUNTRY(isocode)))
                    .replace("{3}", isocode)
                    .replace("{4}", RandomUtils.getBoolean(VPNChecker.checkUsePROXY(Json, address)))
                    .replace("{5}", RandomUtils.getBoolean(VPNChecker.checkUseVPN(Json, address)))
                    .replace("{6}", socket), false);
        }
    }
}
