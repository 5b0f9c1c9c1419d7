/*
 * Builds the bStats JSON payload for a BungeeCord proxy, mirroring the Bukkit builder but adding
 * the number of servers the proxy reports. Static state is loaded once on first use, so only the
 * player and server counts are read on each send.
 */
package mc.chronantivpn.hu.bstats;

import cord.chronantivpn.hu.Main;

import mc.chronantivpn.hu.utils.ShutdownUtils;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.PluginDescription;

public class MetricsCord {
    private static Main MAIN;
    private static ProxyServer SERVER;
    private static int ONLINE_MODE;
    private static String SERVER_VERSION;
    private static String SERVER_NAME;
    private static String JAVA_VERSION;
    private static String OS_NAME;
    private static String OS_ARCH;
    private static String OS_VERSION;
    private static int CORE_COUNT;
    private static PluginDescription DESCRIPTION;
    private static String PLUGIN_VERSION;
    private static int BSTATS_ID;
    private static String METRICS_VERSION;

    static {
        MAIN = Main.getInstance();
        // The assignments stop at the first null and leave later fields unset; the plugin is then
        // shut down, and the exception aborts class initialization, so later uses of this class
        // fail too.
        if (MAIN == null
                || (SERVER = MAIN.SERVER) == null
                || (SERVER_VERSION = SERVER.getVersion()) == null
                || (SERVER_NAME = SERVER.getName()) == null
                || (DESCRIPTION = MAIN.DESCRIPTION) == null
                || (PLUGIN_VERSION = DESCRIPTION.getVersion()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("MetricsCord class failed to load!");
        }
        // Sent as the number 1 or 0, not as a JSON boolean.
        ONLINE_MODE = (MAIN.ONLINE_MODE ? 1 : 0);
        JAVA_VERSION = System.getProperty("java.version");
        OS_NAME = System.getProperty("os.name");
        OS_ARCH = System.getProperty("os.arch");
        OS_VERSION = System.getProperty("os.version");
        CORE_COUNT = Runtime.getRuntime().availableProcessors();
        // Differs from the Bukkit id of 20750, so proxy data is filed apart from Bukkit server
        // data.
        BSTATS_ID = 21118;
        METRICS_VERSION = "3.0.2";
    }

    private static String getJson(int onlinePlayers, int servers, int onlineMode, String bungeecordVersion,
                                  String bungeecordName, String javaVersion, String osName, String osArch,
                                  String osVersion, int coreCount, String pluginVersion, int bstatsId,
                                  String serverUuid, String metricsVersion) {
        // Same layout as the Bukkit payload with bungeecord-named version fields, plus
        // managedServers after playerAmount; for example, 12 players over 3 servers gives a
        // payload starting {"playerAmount":12,"managedServers":3,"onlineMode":...
        return "{\"playerAmount\":" + onlinePlayers
                + ",\"managedServers\":" + servers
                + ",\"onlineMode\":" + onlineMode
                + ",\"bungeecordVersion\":\"" + bungeecordVersion
                + "\",\"bungeecordName\":\"" + bungeecordName
                + "\",\"javaVersion\":\"" + javaVersion
                + "\",\"osName\":\"" + osName
                + "\",\"osArch\":\"" + osArch
                + "\",\"osVersion\":\"" + osVersion
                + "\",\"coreCount\":" + coreCount
                + ",\"service\":{\"pluginVersion\":\"" + pluginVersion
                + "\",\"id\":" + bstatsId
                + ",\"customCharts\":[]}"
                + ",\"serverUUID\":\"" + serverUuid
                + "\",\"metricsVersion\":\"" + metricsVersion
                + "\"}";
    }

    static String getJson(String serverUuid) {
        // The player count comes straight from the proxy here, not from a plugin-side user list.
        int onlinePlayers = SERVER.getOnlineCount();
        // Counts the entries in the server map the proxy returns, read again on every send.
        int servers = SERVER.getServers().size();
        return getJson(onlinePlayers, servers, ONLINE_MODE, SERVER_VERSION, SERVER_NAME, JAVA_VERSION, OS_NAME,
                OS_ARCH, OS_VERSION, CORE_COUNT, PLUGIN_VERSION, BSTATS_ID, serverUuid, METRICS_VERSION);
    }
}
