/*
 * Resolves a username to a dashed UUID string, first from the userdata configuration and otherwise
 * from a remote JSON service, and stores successful lookups back into userdata. It also turns a
 * ProxiedPlayer or UUID into its string form, optionally on an async task.
 * handleGenerateOnlineUuid goes from cache check to fetch, "id" extraction, dash insertion and
 * save, and returns CacheConf.UNKNOWN at any failed step. The static block takes all helpers from
 * Main at class load, and if any is null it calls ShutdownUtils.shutdown and throws, so Main must
 * be set up first.
 */
package cord.chronantivpn.hu.fetcher;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class CordUuidFetcher {
    private static final Main main;
    private static final RandomUtils RandomUtils;
    private static final CreateUserdata CreateUserdata;
    private static final JsonFetcher JsonFetcher;
    private static final TaskUtils TaskUtils;
    private static final UuidFetcher UuidFetcher;

    static {
        if ((main = Main.getInstance()) == null || (RandomUtils = main.getRandomUtils()) == null || (CreateUserdata = main.getCreateUserdata()) == null ||
                (JsonFetcher = main.getJsonFetcher()) == null || (TaskUtils = main.getTaskUtils()) == null || (UuidFetcher = main.getUuidFetcher()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("BukkitUuidFetcher class failed to load!");
        }
    }

    /**
     * A null conf counts as a miss, so the lookup falls through to the remote fetch.
     */
    private static boolean isUuidConf(final Configuration conf, final String username) {
        if (conf != null && conf.contains(username)) return true;
        return false;
    }

    private static String getConfUuid(final Configuration conf, final String username) {
        return CreateUserdata.getText(conf, username);
    }

    private static void confOnlineUuid(final Configuration conf, final String username, final String uuid) {
        RandomUtils.sendConsoleError("&8[&3\u00bb&8] &fUUID &b'" + uuid
                + "' &ffor value &b'" + username + "' &fretrieved and conf successfully!", null, false);
        saveConf(conf, username, uuid);
    }

    /**
     * With no userdata configuration loaded, the UUID is still returned but not persisted.
     */
    private static void saveConf(final Configuration conf, final String username, final String uuid) {
        if (conf == null) return;
        conf.set(username, uuid);
        CreateUserdata.saveUuiddata();
    }

    public static String handleGenerateOnlineUuid(final String username) {
        final Configuration conf = CreateUserdata.getUuiddata();
        if (isUuidConf(conf, username)) return getConfUuid(conf, username);

        final JsonObject Json = JsonFetcher.fetchJson(UuidFetcher.getWebsiteUrl(username));
        if (Json == null) {
            RandomUtils.sendConsoleError("&cError! &cJSON cannot be null!", null, false);
            return CacheConf.UNKNOWN;
        }

        String uuid = JsonFetcher.getTextResult(Json, "id");
        // Only the UNKNOWN sentinel from getTextResult is treated as a missing id here.
        if (CacheConf.UNKNOWN.equals(uuid)) {
            RandomUtils.sendConsoleError("&cError! &cUUID cannot be null!", null, false);
            return CacheConf.UNKNOWN;
        }

        // For example, "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef". An already dashed value has no 32-character word
        // run, so it is left unchanged and still parses. Other shapes make UUID.fromString throw,
        // and the method returns UNKNOWN.
        try {
            // Insert dashes into the undashed UUID returned by the service
            uuid = UUID.fromString(uuid.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5")).toString();
        } catch (final IllegalArgumentException ex) {
            RandomUtils.sendConsoleError("&cError! &cInvalid UUID format!", null, false);
            return CacheConf.UNKNOWN;
        }
        confOnlineUuid(conf, username, uuid);
        return uuid;
    }

    /**
     * Runs the conversion on an async task and hands the string to the consumer there. It returns
     * false without scheduling for null arguments or when TaskUtils refuses the task. A
     * ClassCastException from an unsupported type is raised inside the task, so the consumer is
     * then not called.
     */
    public static boolean getOnlineUuid(final Object userdata, final Consumer<String> consumer) {
        if (userdata == null || consumer == null || !TaskUtils.runTaskAsynchronously(() -> consumer.accept(getOnlineUuid(userdata)))) return false;
        return true;
    }

    /**
     * Accepts only a ProxiedPlayer or a UUID. Null throws NullPointerException and any other type
     * throws ClassCastException.
     */
    public static String getOnlineUuid(final Object userdata) throws NullPointerException, ClassCastException {
        Objects.requireNonNull(userdata, "Userdata cannot be null!");
        if (userdata instanceof ProxiedPlayer) return convertUUIDString((ProxiedPlayer) userdata);
        if (userdata instanceof UUID) return convertUUIDString((UUID) userdata);
        throw new ClassCastException("Invalid information available to convert the UUID to a string!");
    }

    public static String convertUUIDString(final UUID uuid) {
        return uuid.toString();
    }

    public static String convertUUIDString(final ProxiedPlayer user) {
        return user.getUniqueId().toString();
    }
}
