/*
 * Formats text for players and for the console. For chat, optional gradient and hex conversion
 * runs first, then '&' codes are translated by the BungeeCord or Bukkit ChatColor, chosen by flags
 * computed once when the class loads. For the console, hex sequences are stripped and each '§' or
 * '&' code becomes an ANSI escape.
 */
package mc.chronantivpn.hu.color;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.StartUtils;

public class ColorUtils {

    /**
     * If both flags are true, BungeeCord is used, since it is tested first.
     */
    private final static boolean CHECK_BUNGEECORD  = StartUtils.checkPlatform("net.md_5.bungee.api.ChatColor");
    private final static boolean CHECK_BUKKIT      = StartUtils.checkPlatform("org.bukkit.ChatColor");

    public static String getTranslateAlternateColorCodes(String text) {
        if (text == null) return null;

        // Gradient conversion runs before hex conversion, so hex conversion also sees the gradient
        // output.
        if (CacheConf.GRADIENT_COLOR) text = HexColorUtils.convertGradientColor(text);
        if (CacheConf.RGB_COLOR) text = HexColorUtils.convertHexColor(text);

        // If neither platform is detected, every call throws, not just the first one.
        if (CHECK_BUNGEECORD) return CordColorUtils.getColor(text);
        else if (CHECK_BUKKIT) return BukkitColorUtils.getColor(text);
        else throw new ClassCastException("Platform not detected!");
    }

    /**
     * Null returns null. The hex patterns ignore case, but the single-code replacements match only
     * lowercase letters, so "&A" is left as it is. Example: "&aHi&r" becomes ESC[92m, then "Hi",
     * then ESC[0m.
     */
    public static String getConsoleColorCodes(String text) {
        if (text == null) return null;

        // The hex colour sequences are removed before their digits are taken for colour codes
        return text
                .replaceAll("(?i)§x(§[0-9a-f]){6}", "")
                .replaceAll("(?i)&x(&[0-9a-f]){6}", "")

                .replace("§0", "\u001B[30m")
                .replace("§1", "\u001B[34m")
                .replace("§2", "\u001B[32m")
                .replace("§3", "\u001B[36m")
                .replace("§4", "\u001B[31m")
                .replace("§5", "\u001B[35m")
                .replace("§6", "\u001B[33m")
                .replace("§7", "\u001B[37m")
                .replace("§8", "\u001B[90m")
                .replace("§9", "\u001B[94m")
                .replace("§a", "\u001B[92m")
                .replace("§b", "\u001B[96m")
                .replace("§c", "\u001B[91m")
                .replace("§d", "\u001B[95m")
                .replace("§e", "\u001B[93m")
                .replace("§f", "\u001B[97m")
                .replace("§l", "\u001B[1m")
                .replace("§o", "\u001B[3m")
                .replace("§n", "\u001B[4m")
                .replace("§m", "\u001B[9m")
                .replace("§r", "\u001B[0m")

                .replace("&0", "\u001B[30m")
                .replace("&1", "\u001B[34m")
                .replace("&2", "\u001B[32m")
                .replace("&3", "\u001B[36m")
                .replace("&4", "\u001B[31m")
                .replace("&5", "\u001B[35m")
                .replace("&6", "\u001B[33m")
                .replace("&7", "\u001B[37m")
                .replace("&8", "\u001B[90m")
                .replace("&9", "\u001B[94m")
                .replace("&a", "\u001B[92m")
                .replace("&b", "\u001B[96m")
                .replace("&c", "\u001B[91m")
                .replace("&d", "\u001B[95m")
                .replace("&e", "\u001B[93m")
                .replace("&f", "\u001B[97m")
                .replace("&l", "\u001B[1m")
                .replace("&o", "\u001B[3m")
                .replace("&n", "\u001B[4m")
                .replace("&m", "\u001B[9m")
                .replace("&r", "\u001B[0m");
    }
}
