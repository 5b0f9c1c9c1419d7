/*
 * Translates '&' colour codes into BungeeCord colour codes.
 */
package mc.chronantivpn.hu.color;

import net.md_5.bungee.api.ChatColor;

public class CordColorUtils {

    public static String getColor(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
