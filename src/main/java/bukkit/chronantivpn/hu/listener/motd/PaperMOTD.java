/*
 * Paper version of the server-list MOTD rewrite, handling PaperServerListPingEvent with the same
 * logic. When LOCALHOST is off and MOTD_ENABLED is on, the pinger's address is checked against
 * local userdata or SQL. A non-SUCCESS result fills the two-line MOTD template with that address
 * and its reason. A missing address fills the template with the UNKNOWN and NULL_ADDRESS_DETECTED
 * texts instead.
 */
package bukkit.chronantivpn.hu.listener.motd;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.net.InetAddress;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.state.Reason;
import mc.chronantivpn.hu.state.Tristate;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PaperMOTD implements Listener {

    private final Main main;
    private final CreateUserdata CreateUserdata;
    private final SQLDatabase SQLDatabase;

    public PaperMOTD() {
        // Main comes from the static instance. A null instance or dependency shuts the plugin down
        // and aborts construction.
        if ((main = Main.getInstance()) == null || (CreateUserdata = main.getCreateUserdata()) == null || (SQLDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("PaperMOTD class failed to load!");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMOTD(final PaperServerListPingEvent event) {
        // Localhost
        if (!CacheConf.LOCALHOST && CacheConf.MOTD_ENABLED) {
            // Addresses
            final String address = getHostAddress(event.getAddress());
            if (address == null) {
                event.setMotd(getMOTD().replace("%address%", CacheConf.UNKNOWN).replace("%reason%", CacheConf.NULL_ADDRESS_DETECTED));

                return;
            }
            // Database
            final Reason reason = SQLDatabase.disableDatabase() ? CreateUserdata.getReason(null, null, address) : SQLDatabase.getReasonForAddress(address);

            // Check
            if (reason.getState() != Tristate.SUCCESS) {
                event.setMotd(getMOTD().replace("%address%", address).replace("%reason%", reason.getReason()));
            }
        }
    }

    public static String getMOTD() {
        // The newline splits the template into the two MOTD lines.
        return CacheConf.MOTD_ONE_LINE + "\n" + CacheConf.MOTD_TWO_LINE;
    }

    private static String getHostAddress(final InetAddress inetAddress) {
        return inetAddress != null ? inetAddress.getHostAddress() : null;
    }

}
