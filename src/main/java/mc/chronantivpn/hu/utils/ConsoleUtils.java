/*
 * Writes colour-coded text to the server console. Every public method funnels into send, which
 * prints to the Bukkit console, the BungeeCord console or standard output, depending on which
 * platform class was found when this class loaded.
 */
package mc.chronantivpn.hu.utils;

import mc.chronantivpn.hu.color.ColorUtils;

public class ConsoleUtils {

    /**
     * Both flags are fixed once, when the class loads. If both platform classes exist, send picks
     * Bukkit.
     */
    private static final boolean CHECK_BUKKIT = StartUtils.checkPlatform("org.bukkit.Bukkit");
    private static final boolean CHECK_BUNGEECORD = StartUtils.checkPlatform("net.md_5.bungee.BungeeCord");

    private static final String RESET = "\u001B[0m";

    public static void sendInfo(final String text) {
        send(text);
    }

    public static void sendError(final String text) {
        send(text);
    }

    public static void sendError(final String prefix, final String text) {
        // For example, sendError("Core", "x") sends "&8[&4Core&8] x": the prefix sits inside
        // coloured brackets before the codes are converted.
        send("&8[&4" + prefix + "&8] " + text);
    }

    public static void sendWarn(final String prefix, final String text) {
        send("&8[&6" + prefix + "&8] " + text);
    }

    public static void sendWarn(final String text) {
        send(text);
    }

    // '&' and '§' codes become ANSI colours, then the text goes to the running platform's console
    private static void send(final String text) {
        // A null text is dropped silently and nothing is printed.
        if (text == null) {
            return;
        }
        // Appending the reset stops the last colour from carrying over into later console output.
        final String message = ColorUtils.getConsoleColorCodes(text) + RESET;
        if (CHECK_BUKKIT) {
            BukkitConsole.send(message);
        } else if (CHECK_BUNGEECORD) {
            CordConsole.send(message);
        } else {
            System.out.println(message);
        }
    }

    // Kept apart so that only the running platform's classes are loaded
    private static final class BukkitConsole {
        private static void send(final String message) {
            org.bukkit.Bukkit.getConsoleSender().sendMessage(message);
        }
    }

    private static final class CordConsole {
        @SuppressWarnings("deprecation")
        private static void send(final String message) {
            net.md_5.bungee.api.ProxyServer.getInstance().getConsole().sendMessage(message);
        }
    }
}
