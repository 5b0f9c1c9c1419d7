/*
 * Runs the anti-VPN check at most once per player session after AuthMe reports a login or
 * registration, through the static createCheckVPN that the AuthMe listeners in this package call.
 * The static initializer fetches the kick, update and config services from the Main instance, so
 * Main must already be set up when this class is first used. A shared set of UUIDs records who has
 * been checked, and the quit handler removes the entry so the next login is checked again.
 */
package bukkit.chronantivpn.hu.authfixer;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import folia.chronantivpn.hu.FoliaPlatformUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import mc.chronantivpn.hu.checker.UpdateChecker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class AuthMeFixer implements Listener {

    private static final Main main;

    private static final KickMethods KickMethods;

    private static final UpdateChecker UpdateChecker;

    private static final CreateConf CreateConf;

    private static final Set<UUID> authentications;

    private static final boolean CHECK_BUNGEECORD;

    static {
        // Each assignment happens inside the condition, so the first null ends the chain, shuts
        // the plugin down and makes the class load fail.
        if (
                (main = Main.getInstance()) == null
                ||
                (KickMethods = main.getKickMethods()) == null
                ||
                (UpdateChecker = main.getUpdateChecker()) == null
                ||
                (CreateConf = main.getCreateConf()) == null
        ) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AuthMeFixer class failed to load!");
        }
        authentications = new HashSet<>();
        CHECK_BUNGEECORD = CreateConf.isCord(false);
    }

    protected static void createCheckVPN(Player user) {
        UUID uuid = user.getUniqueId();
        if (!authentications.contains(uuid)) {
            if (user.hasPermission("chronantivpn.*")) {
                UpdateChecker.getVersionChecker(user, FoliaPlatformUtils.getName(), 113659);
            }
            KickMethods.handleCheckAntiVPN(user, user.getName(), CHECK_BUNGEECORD);
            authentications.add(uuid);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        removeCheckVPN(event.getPlayer());
    }

    private void removeCheckVPN(Player user) {
        authentications.remove(user.getUniqueId());
    }
}
