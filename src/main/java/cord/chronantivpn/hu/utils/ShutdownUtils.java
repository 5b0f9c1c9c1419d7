/*
 * Stops the proxy on the first call; the flag turns every later call into a no-op.
 */
package cord.chronantivpn.hu.utils;

import net.md_5.bungee.api.ProxyServer;

public class ShutdownUtils {

    private static boolean isShutdown = false;
    
    public static void shutdown() {
        if (isShutdown) {
            return;
        }
        isShutdown = true;
        ProxyServer.getInstance().stop();
    }
    
}
