/*
 * Routes the platform-independent code to whichever server platform is running. Each public method
 * except checkUnknown and equals checks the two detection flags, which are fixed at class load. It
 * then forwards to the nested Bukkit or BungeeCord delegate, which fetches the plugin's Main
 * instance and calls its task or utility objects, so Main.getInstance() must already return the
 * loaded plugin. Bukkit is tried first. If neither platform is found, each forwarding method
 * throws ClassCastException instead of doing nothing. checkUnknown and equals are plain string
 * helpers that need no platform.
 */
package mc.chronantivpn.hu.utils;

import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;

// The shared code's way to the running platform's TaskUtils and RandomUtils
public class PlatformUtils {

    private static final boolean CHECK_BUKKIT = StartUtils.checkPlatform("org.bukkit.Bukkit");
    private static final boolean CHECK_BUNGEECORD = StartUtils.checkPlatform("net.md_5.bungee.BungeeCord");

    /**
     * The boolean is the platform TaskUtils' own result, passed back unchanged.
     */
    public static boolean runTaskAsynchronously(final Runnable code) {
        if (CHECK_BUKKIT) return BukkitPlatform.runTaskAsynchronously(code);
        if (CHECK_BUNGEECORD) return CordPlatform.runTaskAsynchronously(code);
        throw new ClassCastException("Platform not detected!");
    }

    /**
     * Hands the consumer and value to the platform's RandomUtils. checkSynchronously is passed
     * through untouched, and the boolean result comes back unchanged.
     */
    public static <Value> boolean callback(final Consumer<Value> consumer, final Value value, final boolean checkSynchronously) {
        if (CHECK_BUKKIT) return BukkitPlatform.callback(consumer, value, checkSynchronously);
        if (CHECK_BUNGEECORD) return CordPlatform.callback(consumer, value, checkSynchronously);
        throw new ClassCastException("Platform not detected!");
    }

    // Console error, only when 'Json-fetcher.Send-console-error' is enabled
    public static void sendError(final String text) {
        // The cast selects the two-argument overload with a null exception. A bare null would
        // match both sendError(String, Exception) and sendError(Object, String), and the call
        // would not compile.
        sendError(text, (Exception) null);
    }

    // Console error with its exception, only when 'Json-fetcher.Send-console-error' is enabled
    public static void sendError(final String text, final Exception exception) {
        // A null exception is passed on as is. The platform's sendConsoleError receives it
        // together with a fixed false flag.
        if (CHECK_BUKKIT) BukkitPlatform.sendConsoleError(text, exception);
        else if (CHECK_BUNGEECORD) CordPlatform.sendConsoleError(text, exception);
        else throw new ClassCastException("Platform not detected!");
    }

    // To the user, or to the console when the user is null or the console
    public static void sendError(final Object user, final String text) {
        if (CHECK_BUKKIT) BukkitPlatform.sendError(user, text);
        else if (CHECK_BUNGEECORD) CordPlatform.sendError(user, text);
        else throw new ClassCastException("Platform not detected!");
    }

    // Whether the value is missing or the 'Placeholder.Unknown' value
    public static boolean checkUnknown(final String value, final boolean ignoreCase) {
        // A null value counts as unknown. Otherwise equals decides, so a null CacheConf.UNKNOWN
        // makes every non-null value count as known.
        return value == null || equals(value, CacheConf.UNKNOWN, ignoreCase);
    }

    public static boolean equals(final String value, final String otherValue, final boolean ignoreCase) {
        // Null on either side gives false, so two nulls are not equal here, unlike with
        // Objects.equals.
        if (value == null || otherValue == null) {
            return false;
        }
        return ignoreCase ? value.equalsIgnoreCase(otherValue) : value.equals(otherValue);
    }

    // This plugin's version
    public static String getCurrentVersion() {
        // The flags are checked again on every call, and the version is not cached here.
        if (CHECK_BUKKIT) return BukkitPlatform.getVersion();
        if (CHECK_BUNGEECORD) return CordPlatform.getVersion();
        throw new ClassCastException("Platform not detected!");
    }

    // Kept apart so that only the running platform's classes are loaded
    private static final class BukkitPlatform {
        private static boolean runTaskAsynchronously(final Runnable code) {
            return bukkit.chronantivpn.hu.Main.getInstance().getTaskUtils().runTaskAsynchronously(code);
        }

        private static <Value> boolean callback(final Consumer<Value> consumer, final Value value, final boolean checkSynchronously) {
            return bukkit.chronantivpn.hu.Main.getInstance().getRandomUtils().callback(consumer, value, checkSynchronously);
        }

        private static void sendConsoleError(final String text, final Exception exception) {
            bukkit.chronantivpn.hu.Main.getInstance().getRandomUtils().sendConsoleError(text, exception, false);
        }

        private static void sendError(final Object user, final String text) {
            bukkit.chronantivpn.hu.Main.getInstance().getRandomUtils().sendError(user, text);
        }

        /**
         * The Bukkit side reads its version through a helper class in another package, while the
         * BungeeCord side reads it from the plugin description.
         */
        private static String getVersion() {
            return folia.chronantivpn.hu.FoliaPlatformUtils.getVersion();
        }
    }

    private static final class CordPlatform {
        private static boolean runTaskAsynchronously(final Runnable code) {
            return cord.chronantivpn.hu.Main.getInstance().getTaskUtils().runTaskAsynchronously(code);
        }

        private static <Value> boolean callback(final Consumer<Value> consumer, final Value value, final boolean checkSynchronously) {
            return cord.chronantivpn.hu.Main.getInstance().getRandomUtils().callback(consumer, value, checkSynchronously);
        }

        private static void sendConsoleError(final String text, final Exception exception) {
            cord.chronantivpn.hu.Main.getInstance().getRandomUtils().sendConsoleError(text, exception, false);
        }

        private static void sendError(final Object user, final String text) {
            cord.chronantivpn.hu.Main.getInstance().getRandomUtils().sendError(user, text);
        }

        private static String getVersion() {
            return cord.chronantivpn.hu.Main.getInstance().getDescription().getVersion();
        }
    }
}
