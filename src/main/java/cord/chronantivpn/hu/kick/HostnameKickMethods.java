/*
 * Listens for PreLoginEvent and cancels logins whose virtual host is missing, blocked by
 * HostnameChecker, or cannot be judged because the filter reported an error. The host string is
 * joined with its port before checking. Every rejection goes through disconnect, which may
 * reformat the reason with RandomUtils before setting it as the cancel reason.
 */
package cord.chronantivpn.hu.kick;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import geyser.chronantivpn.hu.NameValidation;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.checker.HostnameChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.state.Tristate;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class HostnameKickMethods implements Listener {
    private static final Main MAIN;
    private static final RandomUtils RANDOM_UTILS;

    static {
        // Resolved at class load. A missing Main or RandomUtils calls ShutdownUtils.shutdown and
        // throws, so the listener class fails to load.
        if ((MAIN = Main.getInstance()) == null || (RANDOM_UTILS = MAIN.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("HostnameKickMethods class failed to load!");
        }
    }

    @EventHandler
    public void onJoin(final PreLoginEvent event) {
        final String hostname = getHostname(event.getConnection());

        if (hostname == null || hostname.isEmpty()) {
            disconnect(event, CacheConf.HOSTNAME_CANNOT_BE_NULL);
            return;
        }

        // Only UNSUCCESS and ERROR reject; any other state lets the login continue.
        final Tristate state = HostnameChecker.isAllowed(hostname);
        if (state == Tristate.UNSUCCESS) {
            disconnect(event, CacheConf.HOSTNAME_IS_BLOCKED.replace("%hostname%", hostname));
            return;
        }

        if (state == Tristate.ERROR) {
            final List<String> reason = new ArrayList<String>();
            reason.add("The hostname filter is set incorrectly!");
            reason.add("For more information, check the console!");
            disconnect(event, String.join("\n", reason));
        }
    }

    /**
     * Returns the host string, a colon and the port, so port 25565 gives a value ending in
     * ":25565". Returns null when the client sent no virtual host or it has no host string.
     */
    private String getHostname(final PendingConnection connection) {
        final InetSocketAddress socketAddress = connection.getVirtualHost();
        if (socketAddress == null) return null;

        final String hostname = socketAddress.getHostString();
        return hostname == null ? null : hostname + ":" + socketAddress.getPort();
    }

    private void disconnect(final PreLoginEvent event, String reason) {
        // The reason goes through getKickReason only when checkPlatform returns false; otherwise
        // it is used as given.
        if (!NameValidation.checkPlatform()) reason = RANDOM_UTILS.getKickReason(null, reason);
        disconnect0(event, reason);
    }

    private void disconnect0(final PreLoginEvent event, final String reason) {
        // Both calls are needed: cancelling rejects the login, and the cancel reason supplies the
        // text the client is shown.
        event.setCancelReason(new BaseComponent[] { new TextComponent(reason) });
        event.setCancelled(true);
    }
}
