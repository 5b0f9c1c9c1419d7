/*
 * Listens for logins and rejects a connection when its hostname is empty, when HostnameChecker
 * blocks it, or when the filter reports an error. The hostname is normalized first, so that the
 * checker always gets a host:port form. Rejections go through disconnect, which formats the reason
 * unless NameValidation.checkPlatform() is true. disconnect0 then uses FoliaKick on Folia with
 * Adventure, and event.disallow otherwise.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import folia.chronantivpn.hu.FoliaKick;

import geyser.chronantivpn.hu.NameValidation;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.checker.HostnameChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.state.Tristate;
import mc.chronantivpn.hu.utils.StartUtils;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class HostnameKickMethods implements Listener {

    private final RandomUtils RANDOM_UTILS;
    /**
     * True when StartUtils.checkPlatform finds the Adventure Component class. Folia kicks need
     * both this and Main.CHECK_FOLIA.
     */
    private final boolean CHECK_ADVENTURE_API;
    /**
     * Matches decimal ports 1 to 65535 with no leading zero. For example, 25565 and 65535 match,
     * while 0, 65536 and 08080 do not.
     */
    private static final String PORT_PATTERN = "([1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])";

    public HostnameKickMethods(final Main main) {
        this.RANDOM_UTILS = main.getRandomUtils();
        this.CHECK_ADVENTURE_API = StartUtils.checkPlatform("net.kyori.adventure.text.Component");
    }

    @EventHandler
    public void onConnect(final PlayerLoginEvent event) {
        final String hostname = event.getHostname();
        if (hostname == null
                || hostname.isEmpty()) {

            this.disconnect(event, CacheConf.HOSTNAME_CANNOT_BE_NULL);
            return;
        }

        final String fullHostname = this.getHostname(hostname);

        // Only UNSUCCESS and ERROR reject the login. Any other state lets it proceed.
        final Tristate state = HostnameChecker.isAllowed(fullHostname);
        if (state == Tristate.UNSUCCESS) {
            this.disconnect(event,
                    CacheConf.HOSTNAME_IS_BLOCKED
                            .replace("%hostname%", fullHostname)
            );

            return;
        }

        if (state == Tristate.ERROR) {
            final List<String> reason = new ArrayList<>();
            reason.add("The hostname filter is set incorrectly!");
            reason.add("For more information, check the console!");
            this.disconnect(event, String.join("\n", reason));
        }
    }

    private void disconnect(final PlayerLoginEvent event, String reason) {
        if (!NameValidation.checkPlatform()) {
            reason = this.RANDOM_UTILS.getKickReason(null, reason);
        }

        this.disconnect0(event, reason);
    }

    private void disconnect0(final PlayerLoginEvent event, final String reason) {
        if (Main.CHECK_FOLIA && this.CHECK_ADVENTURE_API) {
            FoliaKick.foliaKick(event, reason);
        } else {
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, reason);
        }
    }

    /**
     * Without a colon, the default port 25565 is appended, so "play.host" becomes
     * "play.host:25565".
     */
    private String getHostname(final String hostname) {
        // Hostnames carrying extra data after a NUL character are cut to the host part plus a valid port
        if (hostname.contains("\0")) {
            final int lastColon = hostname.lastIndexOf(':');

            // The port is taken after the last colon of the whole string, and the host is taken
            // before the first NUL. For example, "play.host\0data:25565" becomes
            // "play.host:25565". If the port is invalid, the string falls through unchanged
            // whenever it contains a colon.
            if (lastColon != -1 && lastColon < hostname.length() - 1) {
                final String number = hostname.substring(lastColon + 1);
                if (number.matches(PORT_PATTERN)) {
                    return hostname.split("\0")[0] + ":" + number;
                }
            }
        }

        if (!hostname.contains(":")) {
            return hostname + ":25565";
        }

        return hostname;
    }

}
