/*
 * Produces a player's UUID as a string, either through a platform lookup or by deriving an offline
 * UUID locally. The constructor detects Bukkit or BungeeCord once by class name. getOfflineUuid
 * sends Bedrock users to getOnlineUuid, then follows CacheConf.UUID_GENERATOR_MODE when it is
 * "PREMIUM" or "CRACKED", and otherwise uses the server's online mode flag. Platform calls go to
 * BukkitUuidFetcher first and then to CordUuidFetcher, and throw ClassCastException when neither
 * platform was detected; the Consumer overload runs the lookup asynchronously and delivers the
 * result through PlatformUtils.callback.
 */
package mc.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;

import cord.chronantivpn.hu.fetcher.CordUuidFetcher;

import geyser.chronantivpn.hu.NameValidation;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.StartUtils;

public class UuidFetcher {

    // --- VARIABLE ---
    private final Boolean online_mode;
    private final boolean CHECK_BUKKIT;
    private final boolean CHECK_BUNGEECORD;

    // --- GET DATA ---
    public UuidFetcher(boolean online_mode) {
        this.online_mode = online_mode;
        // Get platform
        CHECK_BUKKIT = StartUtils.checkPlatform("org.bukkit.Bukkit");
        // Both flags are fixed at construction; if both classes are present, Bukkit wins in every
        // dispatch below.
        CHECK_BUNGEECORD = StartUtils.checkPlatform("net.md_5.bungee.BungeeCord");
    }

    // --- GET WEBSITE URL ---
    public String getWebsiteUrl(String username) {
        return "https://api.mojang.com/users/profiles/minecraft/" + username;
    }

    // --------------- GET ASYNC UUID ----------------

    public boolean getOfflineUuid(Object user, String username, Consumer<String> consumer, boolean checkSynchronously) {
        // Check arguments
        if (username == null || consumer == null) {
            // A null username or consumer returns false without scheduling; a null user is allowed
            // at this point.
            return false;
        }
        // Run task asynchronously
        return PlatformUtils.runTaskAsynchronously(() -> {
            // Sync callback
            PlatformUtils.callback(consumer, getOfflineUuid(user, username), checkSynchronously);
        });
    }

    // --- GET OFFLINE UUID ---
    public String getOfflineUuid(Object user, String username) {
        // Check bedrock
        if (NameValidation.checkBedrock(user)) {
            return getOnlineUuid(user);
        }
        // Get generator
        String mode = CacheConf.UUID_GENERATOR_MODE;
        // The mode is compared exactly, so any other value, including "premium" in lowercase,
        // falls through to the online_mode choice.
        if (mode.equals("PREMIUM")) return handleOnlineUuid(username);
        if (mode.equals("CRACKED")) return handleOfflineUuid(username);
        // Use default generator
        return online_mode ? handleOnlineUuid(username) : handleOfflineUuid(username);
    }

    // --- GET UUID BY OBJECT ---
    public String getOnlineUuid(Object user) throws NullPointerException, ClassCastException {
        if (CHECK_BUKKIT) return BukkitUuidFetcher.getOnlineUuid(user);
        if (CHECK_BUNGEECORD) return CordUuidFetcher.getOnlineUuid(user);

        // Reached only when neither platform class was found at construction.
        throw new ClassCastException("Platform is not defined!");
    }

    // --- GENERATE ONLINE UUID ---
    private String handleOnlineUuid(String username) {
        if (CHECK_BUKKIT) return BukkitUuidFetcher.handleGenerateOnlineUuid(username);
        if (CHECK_BUNGEECORD) return CordUuidFetcher.handleGenerateOnlineUuid(username);

        throw new ClassCastException("Platform not detected!");
    }

    // --- GENERATE OFFLINE UUID ---
    private String handleOfflineUuid(String username) {
        try {
            // Follows the Minecraft offline-mode scheme: a version 3 name-based UUID built from
            // the MD5 of "OfflinePlayer:" plus the name, so the same username always maps to the
            // same UUID.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString();
        } catch (IllegalArgumentException ex) {
            PlatformUtils.sendError("&cError! &cThe UUID creation failed!", ex);
            return CacheConf.UNKNOWN;
        }
    }

    // --- CHECK UUID ---
    public boolean isUnresolved(String uuid) {
        // Delegates to PlatformUtils.checkUnknown with true, the same call checkJson uses to
        // recognise a failed lookup.
        return PlatformUtils.checkUnknown(uuid, true);
    }
}
