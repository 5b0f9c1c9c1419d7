package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.libs.com.google.gson.JsonArray;
import mc.chronantivpn.hu.libs.com.google.gson.JsonElement;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;
import mc.chronantivpn.hu.utils.CustomMap;

public class SkinFetcher {

    private static final Main main;
    private static final RandomUtils randomUtils;
    private static final TaskUtils taskUtils;
    private static final JsonFetcher jsonFetcher;
    /**
     * Process-wide cache keyed by username, shared by all the lookups below.
     */
    private static final CustomMap<String, String> skins;

    static {
        if ((main = Main.getInstance()) == null || (randomUtils = main.getRandomUtils()) == null ||
                (taskUtils = main.getTaskUtils()) == null ||
                (jsonFetcher = main.getJsonFetcher()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("SkinFetcher class failed to load!");
        }
        // Created only after every dependency check has passed.
        skins = new CustomMap<>();
    }

    /**
     * Retrieves the skins of players associated with a set of blacklists, and passes the result to a consumer
     * asynchronously. Skins that are not cached yet are fetched and stored.
     *
     * @param blacklists The set of blacklists to retrieve skins for.
     * @param consumer   The consumer to receive the retrieved skins.
     * @param checkSynchronously Whether the consumer is called synchronously.
     * @return True if the task was successfully started, false otherwise.
     */
    public static boolean getBlacklistSkins(final LinkedHashSet<Blacklist> blacklists, final Consumer<LinkedHashMap<String, String>> consumer,
                                            final boolean checkSynchronously) {
        // Returns false for null input or a refused task, and the consumer is not called. The
        // blocking lookups run inside the task.
        if (blacklists != null && consumer != null && taskUtils
                .runTaskAsynchronously(() -> randomUtils.callback(consumer,
                                                                  getBlacklistSkins(blacklists), checkSynchronously))) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves the skins of players associated with a set of blacklists.
     *
     * @param blacklists The set of blacklists to retrieve skins for.
     * @return A LinkedHashMap of usernames and their associated skins.
     */
    public static LinkedHashMap<String, String> getBlacklistSkins(final LinkedHashSet<Blacklist> blacklists) {
        // This local map hides the static cache field. Insertion order follows the set, and
        // blacklists with the same username collapse into one entry.
        final LinkedHashMap<String, String> skins = new LinkedHashMap<>();

        for (final Blacklist blacklist : blacklists) {
            final String username = blacklist.getUsername();
            skins.put(username, getSkin(username));
        }

        return skins;
    }

    /**
     * Asynchronously retrieves the skins of the given players and passes the result to the specified consumer.
     *
     * @param usernames  The set of players whose skins are to be retrieved.
     * @param consumer   The consumer to pass the skins to.
     * @param checkSynchronously Whether the consumer is called synchronously.
     * @return true if the task was successfully started, false otherwise.
     */
    public static boolean getSkins(final LinkedHashSet<String> usernames,
                                   final Consumer<LinkedHashMap<String, String>> consumer,
                                   final boolean checkSynchronously) {
        if (usernames != null && consumer != null && taskUtils
                .runTaskAsynchronously(() -> randomUtils.callback(consumer,
                                                                  getSkins(usernames), checkSynchronously))) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves a LinkedHashMap of skins for the specified usernames.
     *
     * @param usernames A LinkedHashSet of usernames for which to retrieve skins.
     * @return A LinkedHashMap of usernames and their corresponding skins.
     */
    public static LinkedHashMap<String, String> getSkins(final LinkedHashSet<String> usernames) {
        final LinkedHashMap<String, String> skins = new LinkedHashMap<>();

        // A null username in the set is looked up like any other key.
        for (final String username : usernames) {
            skins.put(username, getSkin(username));
        }

        return skins;
    }

    /**
     * Asynchronously retrieves the skin of a player and passes the result to the specified consumer.
     *
     * @param username   The name of the player whose skin is to be retrieved.
     * @param consumer   The consumer to pass the skin to.
     * @param checkSynchronously Whether the consumer is called synchronously.
     * @return true if the task was successfully started, false otherwise.
     */
    public static boolean getSkin(final String username, final Consumer<String> consumer, final boolean checkSynchronously) {
        if (username != null && consumer != null && taskUtils
                .runTaskAsynchronously(() -> randomUtils.callback(consumer,
                                                                  getSkin(username), checkSynchronously))) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves the skin of a player, fetching and caching it if it is not cached yet.
     *
     * @param username The name of the player whose skin is to be retrieved.
     * @return The skin of the player.
     */
    public static String getSkin(final String username) {
        // fetchSkin runs only when the cache has no entry for this name; the same username later
        // reuses whatever was stored.
        return skins.storeIfAbsent(username, () -> fetchSkin(username));
    }

    /**
     * Fetches the skin of a player using the Mojang session server.
     *
     * @param username The username of the player whose skin to fetch.
     * @return The textures value of the player, or the default skin if it cannot be fetched.
     */
    public static String fetchSkin(final String username) {

        // Resolves the name to a UUID first. UNKNOWN skips the session request entirely.
        final String uuid = BukkitUuidFetcher.handleGenerateOnlineUuid(username);

        if (uuid.equals(CacheConf.UNKNOWN)) {
            return defaultSkin();
        }

        // Example: UUID "01234567-89ab-cdef-0123-456789abcdef" is appended as is, giving
        // ".../profile/01234567-89ab-cdef-0123-456789abcdef".
        final JsonObject data = jsonFetcher.fetchJson(getWebsiteUrl(uuid));

        // Any unexpected response shape falls back to the default skin rather than throwing:
        // missing data, non-array properties, no usable entry.
        if (data != null && data.has("properties")) {

            if (!data.get("properties").isJsonArray()) {
                return defaultSkin();
            }

            final JsonArray properties = data.getAsJsonArray("properties");

            // The first object with name "textures" and a primitive value wins. Entries lacking
            // either field, or with non-primitive fields, are skipped.
            for (JsonElement element : properties) {

                if (!element.isJsonObject()) {
                    continue;
                }

                final JsonObject prop = element.getAsJsonObject();

                if (prop.has("name") && prop.has("value")) {

                    final JsonElement nameElement = prop.get("name");
                    // The match is case-sensitive. A numeric primitive is also read through
                    // getAsString.
                    if (!nameElement.isJsonPrimitive() || !nameElement.getAsString().equals("textures")) {
                        continue;
                    }

                    final JsonElement valueElement = prop.get("value");
                    if (!valueElement.isJsonPrimitive()) {
                        continue;
                    }
                    return valueElement.getAsString();
                }
            }
            return defaultSkin();
        }

        return defaultSkin();
    }

    /**
     * Returns the configured default skin.
     *
     * @return The default skin.
     */
    public static String defaultSkin() {
        return CacheConf.DEFAULT_SKIN;
    }

    /**
     * Returns a string representing the URL of the Mojang session server for the given UUID.
     *
     * @param uuid A string representing the UUID of the player.
     * @return A string representing the URL of the Mojang session server.
     */
    public static String getWebsiteUrl(final String uuid) {
        return "https://sessionserver.mojang.com/session/minecraft/profile/" + uuid;
    }
}
