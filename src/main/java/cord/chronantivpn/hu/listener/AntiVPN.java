/*
 * On the proxy, reacts to each completed login: players holding the wildcard permission first get
 * an update check, then every player is passed to KickMethods for screening.
 */
package cord.chronantivpn.hu.listener;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import mc.chronantivpn.hu.checker.UpdateChecker;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class AntiVPN implements Listener {

    private final KickMethods KickMethods;
    private final UpdateChecker UpdateChecker;
    private final String NAME;

    public AntiVPN(final Main main) {
        // The description must be non-null because the plugin name is read from it right after;
        // any missing dependency shuts the proxy down and throws.
        if (main == null || (KickMethods = main.getKickMethods()) == null || (UpdateChecker = main.getUpdateChecker()) == null || main.DESCRIPTION == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AntiVPN class failed to load!");
        }

        // The plugin name is read once here and reused for every update check.
        NAME = main.DESCRIPTION.getName();
    }

    @EventHandler
    public void onJoin(final PostLoginEvent event) {
        final ProxiedPlayer user = event.getPlayer();

        // Version Checker
        if (user.hasPermission("chronantivpn.*")) UpdateChecker.getVersionChecker(user, NAME, 113659);

        // AntiVPN
        KickMethods.handleCheckAntiVPN(user);
    }
}
