/*
 * Runs configurable per-address kick checks from customkick.yml. For each entry under CustomKick
 * it fills placeholders into a URL, fetches JSON and kicks the player when the configured JSON
 * paths match the check list. Results are cached by address in a concurrent map, so later joins
 * from the same address are answered from the cache without refetching. The constructor reads the
 * file once, and a missing file, Enabled section or CustomKick section leaves the feature inactive
 * for the life of the object.
 */
package cord.chronantivpn.hu.kick;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.KickUtils;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class CustomKickMethods {
    private final CreateConf CreateConf;
    private final JsonFetcher JsonFetcher;
    private final TaskUtils TaskUtils;
    private final RandomUtils RandomUtils;
    private final Configuration conf;
    private final Configuration customKickSection;
    private final boolean checkEnabled;
    private final Collection<String> customKickSectionKey;

    /**
     * Keyed by player address. Entries are written from fetch callbacks and read on join, so the
     * map must tolerate access from several threads.
     */
    private final ConcurrentHashMap<String, KickUtils> kickCache;

    /**
     * A missing helper calls ShutdownUtils.shutdown and throws, while a missing or incomplete file
     * only logs an error. When CustomKick is missing, checkEnabled may still be true, but the null
     * key set makes handleCheckCustomKick return at once.
     */
    public CustomKickMethods(final Main main) {
        if (main == null || (CreateConf = main.getCreateConf()) == null || (JsonFetcher = main.getJsonFetcher()) == null || (TaskUtils = main.getTaskUtils()) == null || (RandomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("CustomKickMethods class failed to load!");
        }
        conf = CreateConf.getConf("/customkick.yml");
        kickCache = new ConcurrentHashMap<String, KickUtils>();

        if (conf == null) {
            RandomUtils.sendError("&cError! &cCustomKick file not found! &8(&5Custom kick error!&8)", null, true);
            checkEnabled = false;
            customKickSection = null;
            customKickSectionKey = null;
            return;
        }

        if (!conf.contains("Enabled")) {
            RandomUtils.sendError("&cError! &cSection &5'Enabled' &cnot found or not boolean! &8(&5Custom kick error!&8)", null, true);
            checkEnabled = false;
            customKickSection = null;
            customKickSectionKey = null;
            return;
        }
        // Enabled must exist, and a non-boolean value falls back to false through the default.
        checkEnabled = conf.getBoolean("Enabled", false);

        if (!conf.contains("CustomKick")) {
            RandomUtils.sendError("&cError! &cSection &5'CustomKick' &cnot found! &8(&5Custom kick error!&8)", null, true);
            customKickSection = null;
            customKickSectionKey = null;
            return;
        }
        customKickSection = conf.getSection("CustomKick");
        // Keys are captured once, so file edits take effect only when a new CustomKickMethods is
        // built.
        customKickSectionKey = customKickSection.getKeys();
    }

    /**
     * Entry point on join. A cached result for the address is applied synchronously, kicking only
     * when that entry's checkKick is true. Otherwise the full check pass is queued on an async
     * task.
     */
    public void handleCheckCustomKick(final ProxiedPlayer user, final String username, final String uuid, final String address, final String isocode) {
        if (!checkEnabled || customKickSectionKey == null) return;
        
        final KickUtils cachedKick = kickCache.get(address);
        // Any cached entry ends the method, including a non-kicking one, so an address that passed
        // once is not fetched again while the cache holds it.
        if (cachedKick != null) {
            if (cachedKick.checkKick()) handleKick(user, username, uuid, address, cachedKick.getReason());
            return;
        }

        TaskUtils.runTaskAsynchronously(() -> handleCustomKickChecks(user, username, uuid, address, isocode));
    }

    /**
     * CustomKick entries lacking Url or checks are skipped without any log.
     */
    private void handleCustomKickChecks(final ProxiedPlayer user, final String username, final String uuid, final String address, final String isocode) {
        for (final String check : customKickSectionKey) {
            if (!customKickSection.contains(check)) continue;
            final Configuration checkSection = customKickSection.getSection(check);
            
            final String url = checkSection.getString("Url");
            if (url == null) continue;

            final String fullUrl = getPlaceholders(url, username, uuid, address, isocode);
            
            if (!checkSection.contains("checks")) continue;

            final Configuration checksSection = checkSection.getSection("checks");
            handleCheckSection(user, username, uuid, address, isocode, fullUrl, checksSection);
        }
    }

    /**
     * Each numbered check fetches the same fullUrl separately. A granted Permission skips just
     * that check. A bad JSON structure or a missing Kick reason returns and abandons the remaining
     * checks of this entry. A fetch that cannot be started kicks the player with a fixed reason.
     */
    private void handleCheckSection(final ProxiedPlayer user, final String username, final String uuid, final String address, final String isocode, final String fullUrl, final Configuration checksSection) {
        for (final String checkNumber : checksSection.getKeys()) {
            if (!checksSection.contains(checkNumber)) continue;
            final Configuration checkSection = checksSection.getSection(checkNumber);

            if (isPermissionGranted(user, checkSection)) continue;

            final List<String> JsonPathList = checkSection.getStringList("Json-Path");
            final List<String> JsonCheckList = checkSection.getStringList("Json-List");

            if (isJsonStructureInvalid(JsonPathList, JsonCheckList)) return;

            final String kickReason = checkSection.getString("Kick");
            if (kickReason == null || kickReason.isEmpty()) {
                RandomUtils.sendError("&cError! &cKick reason not found! &8(&5Custom kick error!&8)", null, true);
                return;
            }

            final String reason = getPlaceholders(kickReason, username, uuid, address, isocode);
            final String[] JsonPath = getStructure(JsonPathList.toArray(new String[0]), username, uuid, address, isocode);
            final String[] JsonCheck = getStructure(JsonCheckList.toArray(new String[0]), username, uuid, address, isocode);
            // Json-Whitelist defaults to true when absent or not boolean, and is passed straight
            // to JsonFetcher.checkJson.
            final boolean JsonWhitelistMode = checkSection.getBoolean("Json-Whitelist", true);

            if (!JsonFetcher.fetchJson(fullUrl, Json -> handleJsonTasks(user, username, uuid, address, isocode, reason, Json, JsonWhitelistMode, JsonPath, JsonCheck), true)) {
                handleKick(user, username, uuid, address, "Failed to initiate Json fetch!");
                return;
            }
        }
    }

    private boolean isPermissionGranted(final ProxiedPlayer user, final Configuration checkSection) {
        final String checkPermission = checkSection.getString("Permission");
        if (checkPermission != null && RandomUtils.hasPermission(user, checkPermission)) return true;
        return false;
    }

    /**
     * Valid only when Json-Path and Json-List both have elements; each failing case logs its own
     * error.
     */
    private boolean isJsonStructureInvalid(final List<String> JsonPathList, final List<String> JsonCheckList) {
        if (JsonPathList != null && !JsonPathList.isEmpty()) {
            if (JsonCheckList == null || JsonCheckList.isEmpty()) {
                RandomUtils.sendError("&cError! &cJSON whitelist not found! &8(&5Custom kick error!&8)", null, true);
                return true;
            }
            return false;
        }

        RandomUtils.sendError("&cError! &cJSON structure not found! &8(&5Custom kick error!&8)", null, true);
        return true;
    }

    /**
     * Replaces placeholders in place. The arrays come from toArray, so the lists held by the
     * section are not altered.
     */
    private String[] getStructure(final String[] structure, final String username, final String uuid, final String address, final String isocode) {
        for (int i = 0; i < structure.length; i++) {
            structure[i] = getPlaceholders(structure[i], username, uuid, address, isocode);
        }
        return structure;
    }

    /**
     * A match kicks and records a kicking entry unless a kicking one is already cached. A
     * non-match records a non-kicking entry only when the address has none, so an earlier kicking
     * result from another check is not downgraded here.
     */
    private void handleJsonTasks(final ProxiedPlayer user, final String username, final String uuid, final String address, final String isocode, final String kickReason, final JsonObject Json, final boolean JsonWhitelistMode, final String[] JsonPath, final String[] JsonCheck) {
        final KickUtils cachedKick = kickCache.get(address);
        if (JsonFetcher.checkJson(Json, JsonPath, JsonCheck, JsonWhitelistMode, false)) {
            handleKick(user, username, uuid, address, kickReason);
            if (cachedKick == null || !cachedKick.checkKick()) kickCache.put(address, new KickUtils(true, kickReason, isocode));
            return;
        }
        if (cachedKick == null) kickCache.put(address, new KickUtils(false, kickReason, isocode));
    }

    /**
     * The notification is logged only when RandomUtils.disconnect reports success.
     */
    private void handleKick(final ProxiedPlayer user, final String username, final String uuid, final String address, final String reason) {
        if (RandomUtils.disconnect(user, reason)) {
            ConsoleUtils.sendInfo("&8[&5Notification&8] &e" + username + " &8(&c" + address
                    + "&8) &fkick successful: &b" + reason);
        }
    }

    /**
     * Only %name%, %uuid%, %address% and %isocode% are replaced. For example, "Kicked %name%" with
     * username user1 becomes "Kicked user1".
     */
    private String getPlaceholders(String text, final String username, final String uuid, final String address, final String isocode) {
        if (text.contains("%")) text = text.replace("%name%", username).replace("%uuid%", uuid).replace("%address%", address).replace("%isocode%", isocode);
        return text;
    }

    /**
     * Returns the cached result for an address, or null when no check has stored one.
     */
    public KickUtils getKickUtils(final String address) {
        return kickCache.get(address);
    }
}
