/*
 * Replaces the proxy's server-list description for pinging addresses that fail the blacklist
 * lookup, filling the two configured MOTD lines with the address and reason. It runs at HIGHEST
 * priority and does nothing when LOCALHOST is set or the MOTD feature is off. An address that
 * cannot be determined gets the UNKNOWN address and the null-address reason; otherwise the reason
 * comes from CreateUserdata (username and uuid passed as null) when the database is disabled, or
 * from SQLDatabase by address. Any state other than SUCCESS, ERROR included, replaces the
 * description; SUCCESS leaves it unchanged.
 */
package cord.chronantivpn.hu.listener.motd;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.state.Reason;
import mc.chronantivpn.hu.state.Tristate;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class MOTD implements Listener {

    private final Main main;
    private final CreateUserdata CreateUserdata;
    private final SQLDatabase SQLDatabase;

    /**
     * Dependencies come from Main.getInstance() rather than a parameter; any null shuts the proxy
     * down and throws.
     */
    public MOTD() {
        if ((main = Main.getInstance()) == null || (CreateUserdata = main.getCreateUserdata()) == null || (SQLDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("MOTD class failed to load!");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMOTD(final ProxyPingEvent event) {
        // Localhost
        if (!CacheConf.LOCALHOST && CacheConf.MOTD_ENABLED) {
            // Addresses
            final String address = getHostAddress(event.getConnection().getAddress());
            if (address == null) {
                setMOTD(event, getMOTD().replace("%address%", CacheConf.UNKNOWN).replace("%reason%", CacheConf.NULL_ADDRESS_DETECTED));

                return;
            }
            // Database
            final Reason reason = SQLDatabase.disableDatabase() ? CreateUserdata.getReason(null, null, address) : SQLDatabase.getReasonForAddress(address);

            // Check
            if (reason.getState() != Tristate.SUCCESS) {
                setMOTD(event, getMOTD().replace("%address%", address).replace("%reason%", reason.getReason()));
            }
        }
    }

    /**
     * The two configured lines are joined with a newline, giving the two rows of the server-list
     * entry.
     */
    public static String getMOTD() {
        return CacheConf.MOTD_ONE_LINE + "\n" + CacheConf.MOTD_TWO_LINE;
    }

    /**
     * Legacy colour codes in the text are parsed into components before the description is set.
     */
    private static void setMOTD(final ProxyPingEvent event, final String motd) {
        event.getResponse().setDescriptionComponent(new TextComponent(TextComponent.fromLegacyText(motd)));
    }

    /**
     * Returns null when either the socket address or its resolved InetAddress is missing, which
     * onMOTD treats as an unknown address.
     */
    private static String getHostAddress(final InetSocketAddress inetSocketAddress) {
        if (inetSocketAddress == null) {
            return null;
        }
        final InetAddress inetAddress = inetSocketAddress.getAddress();
        return inetAddress != null ? inetAddress.getHostAddress() : null;
    }

}
