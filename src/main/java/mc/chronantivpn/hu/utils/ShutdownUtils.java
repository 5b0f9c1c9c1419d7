/*
 * Hands shutdown to the Bukkit or BungeeCord implementation, Bukkit first. Unlike PlatformUtils,
 * it does nothing when no platform is detected instead of throwing.
 */
package mc.chronantivpn.hu.utils;

public class ShutdownUtils {

    private static final boolean CHECK_BUKKIT = StartUtils.checkPlatform("org.bukkit.Bukkit");
    private static final boolean CHECK_BUNGEECORD = StartUtils.checkPlatform("net.md_5.bungee.BungeeCord");

    // Hands on to the running platform's shutdown
    public static void shutdown() {
        if (CHECK_BUKKIT) {
            bukkit.chronantivpn.hu.utils.ShutdownUtils.shutdown();
        } else if (CHECK_BUNGEECORD) {
            cord.chronantivpn.hu.utils.ShutdownUtils.shutdown();
        }
    }
}
