/*
 * Runs the anti-VPN check on a player once they log in or register through the nickuc login
 * plugin, and clears that record on a server disconnect. A shared concurrent set of player UUIDs
 * marks who has already been checked. Either auth event calls kickMethods.handleCheckAntiVPN only
 * when the UUID is newly added to the set. ServerDisconnectEvent removes the UUID, so the next
 * authentication checks that player again.
 */
package cord.chronantivpn.hu.authfixer;

import com.nickuc.login.api.event.bungee.auth.LoginEvent;
import com.nickuc.login.api.event.bungee.auth.RegisterEvent;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class NickucAuthFixer implements Listener {

    private static final Main main;
    private static final KickMethods kickMethods;
    private static final Set<UUID> authentications;

    static {
        // The dependencies are resolved once at class load; if either is null the plugin is shut
        // down and the throw stops the class from loading at all.
        if ((main = Main.getInstance()) == null || (kickMethods = main.getKickMethods()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("NickucAuthFixer class failed to load!");
        }

        authentications = ConcurrentHashMap.newKeySet();
    }

    @EventHandler
    public void onAuthentication(LoginEvent event) {
        createCheckVPN(event.getPlayer());
    }

    @EventHandler
    public void onAuthentication(RegisterEvent event) {
        createCheckVPN(event.getPlayer());
    }

    private void createCheckVPN(ProxiedPlayer user) {
        UUID uuid = user.getUniqueId();
        // Set.add returns false for a UUID already present, so a register followed by a login
        // before any disconnect triggers just one check.
        if (authentications.add(uuid)) {
            kickMethods.handleCheckAntiVPN(user);
        }
    }

    @EventHandler
    public void onQuit(ServerDisconnectEvent event) {
        removeCheckVPN(event.getPlayer());
    }

    private void removeCheckVPN(ProxiedPlayer user) {
        authentications.remove(user.getUniqueId());
    }

}
