/*
 * Stops the server through Bukkit and uses a static flag, together with a reflective
 * Bukkit.isStopping query, to skip repeat requests once a stop is under way.
 */
package bukkit.chronantivpn.hu.utils;

import org.bukkit.Bukkit;

public class ShutdownUtils {

    private static boolean isShutdown = false;
    
    public static void shutdown() {
        // A repeat is skipped only while the server also reports stopping; if isStopping is
        // missing or fails, the call goes through again.
        if (isShutdown && checkServerStop()) {
            return;
        }
        isShutdown = true;
        Bukkit.shutdown();
    }

    private static boolean checkServerStop() {
        try {
            final Class<?> clazz = Class.forName("org.bukkit.Bukkit");
            return (Boolean) clazz.getMethod("isStopping").invoke(null);
        } catch (ReflectiveOperationException | ClassCastException ex) { }
        return false;
    }
    
}
