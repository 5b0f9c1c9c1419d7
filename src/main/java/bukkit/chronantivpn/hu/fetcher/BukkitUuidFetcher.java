package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class BukkitUuidFetcher {

    private static final Main main;
    private static final RandomUtils randomUtils;
    private static final CreateUserdata createUserdata;
    private static final JsonFetcher jsonFetcher;
    private static final TaskUtils taskUtils;
    private static final UuidFetcher uuidFetcher;

    static {
        // The assignments short-circuit: the first null shuts the plugin down, and the throw fails
        // class initialisation. Any later use of this class then fails too.
        if ((main = Main.getInstance()) == null || (randomUtils = main.getRandomUtils()) == null ||
                (createUserdata = main.getCreateUserdata()) == null ||
                (jsonFetcher = main.getJsonFetcher()) == null ||
                (taskUtils = main.getTaskUtils()) == null ||
                (uuidFetcher = main.getUuidFetcher()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("BukkitUuidFetcher class failed to load!");
        }
    }

    /**
     * Checks if a UUID is configured for a player username.
     *
     * @param conf     The FileConfiguration object containing the UUID configuration.
     * @param username The username of the player.
     * @return True if a UUID is configured for the player, false otherwise.
     */
    private static boolean isUuidConf(FileConfiguration conf, final String username) {
        // With a null conf this is always false, so every lookup goes online and nothing is
        // persisted.
        if (conf != null && conf.isSet(username)) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves the UUID configured for a player username.
     *
     * @param conf     The FileConfiguration object containing the UUID configuration.
     * @param username The username of the player.
     * @return The UUID configured for the player.
     */
    private static String getConfUuid(FileConfiguration conf, final String username) {
        return createUserdata.getText(conf, username);
    }

    /**
     * Logs the retrieved UUID for a player and saves it in the UUID configuration file.
     *
     * @param conf     The FileConfiguration object containing the UUID configuration.
     * @param username The username of the player.
     * @param uuid     The UUID for the player.
     */
    private static void confOnlineUuid(FileConfiguration conf, final String username, final String uuid) {
        randomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'" + username + "' &fretrieved and conf successfully!", null, false);
        saveConf(conf, username, uuid);
    }

    /**
     * Saves the UUID configuration for a player in the UUID configuration file.
     *
     * @param conf     The FileConfiguration object containing the UUID configuration.
     * @param username The username of the player.
     * @param uuid     The UUID for the player.
     */
    private static void saveConf(FileConfiguration conf, final String username, final String uuid) {
        // A null conf still lets the caller receive the UUID; it just isn't stored.
        if (conf == null) {
            return;
        }
        conf.set(username, uuid);
        createUserdata.saveUuiddata();
    }

    /**
     * Generates a UUID for a player username, either by fetching it online or
     * retrieving it from the configuration file.
     *
     * @param username The username of the player.
     * @return The generated UUID for the player, or the unknown placeholder on failure.
     */
    public static String handleGenerateOnlineUuid(final String username) {
        // Usernames are looked up as stored keys, so a different spelling or case misses the cache
        // and triggers a fetch.
        final FileConfiguration conf = createUserdata.getUuiddata();

        if (isUuidConf(conf, username)) {
            return getConfUuid(conf, username);
        } else {
            final JsonObject json = jsonFetcher.fetchJson(uuidFetcher.getWebsiteUrl(username));
            if (json == null) {
                randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", null, false);
                return CacheConf.UNKNOWN;
            }
            String uuid = jsonFetcher.getTextResult(json, "id");
            // Failures return UNKNOWN without saving, so the next call for this name tries online
            // again.
            if (CacheConf.UNKNOWN.equals(uuid)) {
                randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", null, false);
                return CacheConf.UNKNOWN;
            }

            try {
                // Adds dashes to the 32-character form: "0123456789abcdef0123456789abcdef" becomes
                // "01234567-89ab-cdef-0123-456789abcdef". Input that already has dashes is not
                // matched and is parsed as is. Output is lower case.
                uuid = UUID.fromString(uuid.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5")).toString();
            } catch (IllegalArgumentException ex) {
                randomUtils.sendConsoleError("&cError! &cInvalid UUID format!", null, false);

                return CacheConf.UNKNOWN;
            }
            // Only values that parsed as a UUID reach the file.
            confOnlineUuid(conf, username, uuid);

            return uuid;
        }
    }

    /**
     * Fetches the online UUID for a player asynchronously, from either a Player or a UUID object,
     * and passes the result to the consumer.
     *
     * @param userdata The UUID information of the player.
     * @param consumer A consumer to handle the online UUID.
     * @param checkSynchronously Whether the consumer is called synchronously.
     * @return True if the online UUID fetching task was initiated successfully, false otherwise.
     */
    public static boolean getOnlineUuid(final Object userdata, final Consumer<String> consumer, final boolean checkSynchronously) {
        // Returns false if an argument is null or the task is refused; the consumer is then never
        // called. If the conversion throws inside the task, callback is not reached either.
        if (userdata != null && consumer != null && taskUtils
                .runTaskAsynchronously(() -> randomUtils.callback(consumer,
                                                                  getOnlineUuid(userdata), checkSynchronously))) {
            return true;
        }
        return false;
    }

    /**
     * Converts the UUID information of a player, given as a Player or a UUID object, to a string.
     *
     * @param userdata The UUID information of the player.
     * @return The online UUID for the player.
     */
    public static String getOnlineUuid(final Object userdata) throws NullPointerException, ClassCastException {

        // No online lookup happens here. It returns the UUID the server already holds for a
        // Player, or the given UUID, as text. Any other type throws ClassCastException.
        Objects.requireNonNull(userdata, "Userdata cannot be null!");

        if (userdata instanceof Player) {
            return convertUUIDString((Player) userdata);
        } else if (userdata instanceof UUID) {
            return convertUUIDString((UUID) userdata);
        }

        throw new ClassCastException("Invalid information available to convert the UUID to a string!");
    }

    /**
     * Converts a UUID object to a string.
     *
     * @param uuid The UUID object to convert.
     * @return The UUID converted to a string.
     */
    public static String convertUUIDString(final UUID uuid) {
        return uuid.toString();
    }

    /**
     * Converts the UUID of a player to a string.
     *
     * @param user The player whose UUID is to be converted.
     * @return The UUID of the player converted to a string.
     */
    public static String convertUUIDString(final Player user) {
        return user.getUniqueId().toString();
    }
}
