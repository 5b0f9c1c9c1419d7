/*
 * Runs on each player join: players holding the chronantivpn.* permission get an update check, and
 * every joining player is passed to KickMethods.handleCheckAntiVPN with a flag read once from
 * CreateConf when the listener is built.
 */
package bukkit.chronantivpn.hu.listener;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import folia.chronantivpn.hu.FoliaPlatformUtils;

import mc.chronantivpn.hu.checker.UpdateChecker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class AntiVPN implements Listener {

    private final KickMethods KickMethods;
    private final CreateConf CreateConf;
    private final UpdateChecker UpdateChecker;
    private final boolean CHECK_BUNGEECORD;

    public AntiVPN(final Main main) {
        // Each dependency is assigned inside the condition, so the first null one ends the chain.
        // The plugin is shut down before the exception is thrown, so no instance is ever left with
        // a null field.
        if (main == null || (KickMethods = main.getKickMethods()) == null || (CreateConf = main.getCreateConf()) == null || (UpdateChecker = main.getUpdateChecker()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AntiVPN class failed to load!");
        }

        // This value is read only here, so later config changes reach this listener only when a
        // new instance is built.
        CHECK_BUNGEECORD = CreateConf.isCord(false);
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        final Player user = event.getPlayer();

        // Version Checker
        if (user.hasPermission("chronantivpn.*")) UpdateChecker.getVersionChecker(user, FoliaPlatformUtils.getName(), 113659);

        // AntiVPN
        KickMethods.handleCheckAntiVPN(user, user.getName(), CHECK_BUNGEECORD);
    }
}
