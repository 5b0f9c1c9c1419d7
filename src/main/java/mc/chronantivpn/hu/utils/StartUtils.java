package mc.chronantivpn.hu.utils;

import java.io.File;

import net.md_5.bungee.api.plugin.PluginDescription;

public class StartUtils {

    private static final String NAME = "ChronAntiVPN";

    // The built target/ChronAntiVPN.jar (plugin classes, resources and the relocated Gson) measures about 610 KB;
    // a jar larger than this has been changed after the build.
    private static final long MAXIMUM_FILE_SIZE = 720;

    // Whether the class is present (it is not initialized)
    public static boolean checkPlatform(final String className) {
        try {
            // Passing false for initialize keeps the class's static initializer from running.
            // LinkageError covers a class that is present but cannot be linked.
            Class.forName(className, false, StartUtils.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    // Bukkit (Spigot, Paper, Folia): the loaded description is this plugin's
    public static boolean isValidDescription() {
        return BukkitStart.isValidDescription();
    }

    // BungeeCord: the loaded description is this plugin's
    public static boolean isValidDescription(final PluginDescription description) {
        return description != null && NAME.equals(description.getName()) && CordStart.getMain().equals(description.getMain());
    }

    // The plugin jar's size in KB
    public static long getFileSize() {
        final File file;
        // Bukkit is checked first. Only the branch taken calls into its holder class, so the other
        // platform's Main is not referenced.
        if (checkPlatform("org.bukkit.Bukkit")) {
            file = BukkitStart.getFile();
        } else if (checkPlatform("net.md_5.bungee.BungeeCord")) {
            file = CordStart.getFile();
        } else {
            // With no known platform, or with a null file, the size is 0, which never fails
            // isInvalidFileSize.
            return 0;
        }
        // Integer division rounds down. 738,303 bytes gives 720 and passes, while 738,304 bytes
        // gives 721 and is invalid.
        return file != null ? file.length() / 1024 : 0;
    }

    // True when the jar is larger than this build's jar should be
    public static boolean isInvalidFileSize(final long fileSize) {
        return fileSize > MAXIMUM_FILE_SIZE;
    }

    // Kept apart so that only the running platform's classes are loaded
    private static final class BukkitStart {
        private static boolean isValidDescription() {
            return NAME.equals(folia.chronantivpn.hu.FoliaPlatformUtils.getName())
                    && bukkit.chronantivpn.hu.Main.class.getName().equals(folia.chronantivpn.hu.FoliaPlatformUtils.getMain());
        }

        private static File getFile() {
            return bukkit.chronantivpn.hu.Main.getInstance().FILE;
        }
    }

    private static final class CordStart {
        private static String getMain() {
            return cord.chronantivpn.hu.Main.class.getName();
        }

        private static File getFile() {
            return cord.chronantivpn.hu.Main.getInstance().FILE;
        }
    }
}
