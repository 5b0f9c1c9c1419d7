/*
 * Guards the commands players type. A command in the chronantivpn: namespace is cancelled and
 * answered as unknown. A plugman command whose third word is ChronAntiVPN, all or * is cancelled
 * and reported, and then starts a chain of steps. That chain fetches the player's UUID, resolves
 * their address, records them in userdata with the disabled-command kick reason, and disconnects
 * them. Each step starts the next from its callback, and if either lookup cannot start, the player
 * is disconnected at once.
 */
package bukkit.chronantivpn.hu.listener.command;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class AntiCommands implements Listener {

    private final CreateUserdata CreateUserdata;
    private final IPChecker IPChecker;
    private final RandomUtils RandomUtils;

    public AntiCommands(final Main main) {
        // Dependencies are assigned inside the condition. The first null one shuts the plugin down
        // and aborts construction with an exception.
        if (main == null || (CreateUserdata = main.getCreateUserdata()) == null || (IPChecker = main.getIPChecker()) == null || (RandomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AntiVPN class failed to load!");
        }
    }

    @EventHandler
    public void onAntiCommands(final PlayerCommandPreprocessEvent event) {
        final Player user = event.getPlayer();
        final String command = event.getMessage();
        final String username = user.getName();

        // Hide
        if (command.toLowerCase().startsWith("/chronantivpn:")) {
            // The prefix test lowercases the message, so /ChronAntiVPN:x matches too. The early
            // return keeps a hidden command from also being checked as a plugman disable.
            RandomUtils.sendUser(user, CacheConf.UNKNOWN_COMMAND, false);
            RandomUtils.broadcast(user, CacheConf.ANTI_COMMANDS_NOTIFICATION.replace("%user%", username).replace("%command%", command.toLowerCase()), false);
            event.setCancelled(true);

            return;
        }

        // Disable command
        if (checkDisableds(command, "ChronAntiVPN", "all", "*")) {
            RandomUtils.sendUser(user, CacheConf.COMMAND_DISABLED_TEXT, false);
            RandomUtils.broadcast(user, CacheConf.ANTI_COMMANDS_NOTIFICATION.replace("%user%", username).replace("%command%", command.toLowerCase()), false);
            // The event is cancelled as soon as this returns, while the blacklisting and the kick
            // happen later, from the lookup callbacks.
            handleUuidTask(user, username);

            event.setCancelled(true);
        }
    }

    private void handleUuidTask(final Player user, final String username) {
        // A false return means the fetch could not start, so its callback never runs and the
        // player is kicked here instead.
        if (!BukkitUuidFetcher.getOnlineUuid(user, uuid -> handleAddressTask(user, username, uuid), true)) {
            RandomUtils.disconnect(user, "Failed to initiate UUID fetch!");
        }
    }

    private void handleAddressTask(final Player user, final String username, final String uuid) {
        if (!IPChecker.getHostAddress(user.getAddress(), address -> handleBlacklist(user, username, uuid, address, CacheConf.COMMAND_DISABLED_KICK), true)) {
            RandomUtils.disconnect(user, CacheConf.NULL_ADDRESS_DETECTED);
        }
    }

    private void handleBlacklist(final Player user, final String username, final String uuid, final String address, final String reason) {
        // The record is written before the disconnect and stores the same reason text that becomes
        // the kick message.
        CreateUserdata.userdataCreate(CreateUserdata.getUserdata(), username, uuid, address, reason, !CacheConf.LOCALHOST);
        RandomUtils.disconnect(user, reason);
    }

    private boolean checkDisableds(final String command, final String... disableds) {
        for (final String disabled : disableds) {
            if (checkDisabled(command, disabled)) {
                return true;
            }
        }

        return false;
    }

    private boolean checkDisabled(String command, final String disabled) {
        if (command.startsWith("/")) {
            command = command.substring(1);
        }

        // Splitting on single spaces turns /plugman disable ChronAntiVPN into [plugman, disable,
        // ChronAntiVPN]. The second word is never checked, so any plugman subcommand that names
        // the target matches.
        final String[] commands = command.split(" ");
        // With fewer than three words no target is named, so such commands are never treated as
        // disabling.
        if (commands.length >= 3) {
            final String cmd = commands[0];

            final boolean checkCommands = cmd.equalsIgnoreCase("plugman") || cmd.equalsIgnoreCase("plugman:plugman") || cmd.equalsIgnoreCase("plugmanx:plugman");
            final boolean checkDisableds = commands[2].equalsIgnoreCase(disabled);

            if (checkCommands && checkDisableds) {
                return true;
            }

        } else {
            return false;
        }

        return false;
    }
}
