/*
 * Translates '&' colour codes into Bukkit colour codes.
 */
package mc.chronantivpn.hu.color;

import org.bukkit.ChatColor;

public class BukkitColorUtils {

    public static String getColor(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
