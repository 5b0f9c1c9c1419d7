/*
 * Runs configurable remote JSON checks against each joining player and kicks them when a check's
 * condition matches. handleCheckCustomKick first consults kickCache, which is keyed by address; on
 * a miss it hands the work to an async task. That task walks every configured check, builds the
 * URL, and fetches JSON. The fetch callback handleJsonTasks decides whether to kick and records
 * the outcome in the cache. The constructor decides once whether the feature is usable;
 * customKickSection and customKickSectionKey are only non-null when the file, a boolean 'Enabled'
 * key and a 'CustomKick' section all exist.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.KickUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class CustomKickMethods {

    private final CreateConf createConf;
    private final JsonFetcher jsonFetcher;
    private final TaskUtils taskUtils;
    private final RandomUtils randomUtils;
    private final FileConfiguration conf;

    private final ConfigurationSection customKickSection;

    private final boolean checkEnabled;

    private final Set<String> customKickSectionKey;

    private final ConcurrentHashMap<String, KickUtils> kickCache;

    /**
     * Any missing dependency shuts the plugin down and throws, so later methods never see a null
     * createConf, jsonFetcher, taskUtils or randomUtils.
     */
    public CustomKickMethods(final Main main) {
        if (main == null
                || ((this.createConf = main.getCreateConf()) == null)
                || ((this.jsonFetcher = main.getJsonFetcher()) == null)
                || ((this.taskUtils = main.getTaskUtils()) == null)
                || ((this.randomUtils = main.getRandomUtils()) == null)) {

            ShutdownUtils.shutdown();
            throw new NullPointerException("CustomKickMethods class failed to load!");
        }

        this.conf = this.createConf.getConf("/customkick.yml");
        this.kickCache = new ConcurrentHashMap<>();

        // Each early return below leaves customKickSectionKey null, and handleCheckCustomKick
        // treats that null as "feature off".
        if (this.conf == null) {
            this.randomUtils.sendError("&cError! &cCustomKick file not found! &8(&5Custom kick error!&8)",
                    null,
                    true);

            this.checkEnabled = false;
            this.customKickSection = null;
            this.customKickSectionKey = null;
            return;
        }

        if (!this.conf.isSet("Enabled")
                || !this.conf.isBoolean("Enabled")) {

            this.randomUtils.sendError(
                    "&cError! &cSection &5'Enabled' &cnot found or not boolean! &8(&5Custom kick error!&8)",
                    null,
                    true);

            this.checkEnabled = false;
            this.customKickSection = null;
            this.customKickSectionKey = null;
            return;

        }

        this.checkEnabled = this.conf.getBoolean("Enabled", false);

        this.customKickSection = this.conf.getConfigurationSection("CustomKick");

        // checkEnabled can already be true here, so the null key set is what disables checks when
        // 'CustomKick' is missing.
        if (this.customKickSection == null) {
            this.randomUtils.sendError("&cError! &cSection &5'CustomKick' &cnot found! &8(&5Custom kick error!&8)",
                    null,
                    true);

            this.customKickSectionKey = null;
            return;
        }

        // Only the direct children of 'CustomKick' are taken; each one is a named check with its
        // own Url and checks subsection.
        this.customKickSectionKey = this.customKickSection.getKeys(false);
    }

    public void handleCheckCustomKick(
            final Player user,
            final String username,
            final String uuid,
            final String address,
            final String isocode
    ) {
        // Both guards are needed, because checkEnabled alone can be true while no check keys were
        // loaded.
        if (!this.checkEnabled || this.customKickSectionKey == null) {
            return;
        }

        // Any cached entry for the address ends the call without a new fetch. The kick with the
        // cached reason happens on the calling thread, and only when the entry's checkKick() is
        // true.
        final KickUtils cachedKick = this.kickCache.get(address);
        if (cachedKick != null) {
            if (cachedKick.checkKick()) {
                this.handleKick(user,
                        username,
                        uuid,
                        address,
                        cachedKick.getReason()
                );
            }

            return;
        }

        // The network lookups run off the calling thread. The player may already be connected by
        // the time a result arrives.
        this.taskUtils.runTaskAsynchronously(() -> this.handleCustomKickChecks(
                user,
                username,
                uuid,
                address,
                isocode
        ));

    }

    private void handleCustomKickChecks(
            final Player user,
            final String username,
            final String uuid,
            final String address,
            final String isocode
    ) {
        // A named check without a section, a 'Url' string or a 'checks' subsection is skipped
        // silently, and the remaining checks still run.
        for (final String check : this.customKickSectionKey) {
            final ConfigurationSection checkSection = this.customKickSection.getConfigurationSection(check);
            if (checkSection == null) {
                continue;
            }

            final String url = checkSection.getString("Url");
            if (url == null) {
                continue;
            }

            final String fullUrl = this.getPlaceholders(url,
                    username,
                    uuid,
                    address,
                    isocode
            );

            final ConfigurationSection checksSection = checkSection.getConfigurationSection("checks");
            if (checksSection == null) {
                continue;
            }

            this.handleCheckSection(user,
                    username,
                    uuid,
                    address,
                    isocode,
                    fullUrl,
                    checksSection
            );

        }
    }

    /**
     * Each numbered entry under 'checks' makes its own fetch of the same URL, with its own path,
     * list, mode and kick reason.
     */
    private void handleCheckSection(
            final Player user,
            final String username,
            final String uuid,
            final String address,
            final String isocode,
            final String fullUrl,
            final ConfigurationSection checksSection
    ) {
        for (final String checkNumber : checksSection.getKeys(false)) {
            final ConfigurationSection checkSection = checksSection.getConfigurationSection(checkNumber);

            // Holding the entry's 'Permission' exempts the player from that entry only.
            if (checkSection == null
                    || isPermissionGranted(user, checkSection)) {

                continue;
            }

            final List<String> jsonPathList = checkSection.getStringList("Json-Path");
            final List<String> jsonCheckList = checkSection.getStringList("Json-List");

            // A malformed entry, or one without a kick reason, returns rather than continues, so
            // later entries in this check are not evaluated either.
            if (isJsonStructureInvalid(jsonPathList, jsonCheckList)) {
                return;
            }

            final String kickReason = checkSection.getString("Kick");
            if (kickReason == null || kickReason.isEmpty()) {
                this.randomUtils.sendError("&cError! &cKick reason not found! &8(&5Custom kick error!&8)",
                        null,
                        true);

                return;
            }

            final String reason = this.getPlaceholders(kickReason,
                    username,
                    uuid,
                    address,
                    isocode
            );

            final String[] jsonPath = this.getStructure(jsonPathList.toArray(new String[0]),
                    username,
                    uuid,
                    address,
                    isocode
            );

            final String[] jsonCheck = this.getStructure(jsonCheckList.toArray(new String[0]),
                    username,
                    uuid,
                    address,
                    isocode
            );

            // An absent 'Json-Whitelist' key defaults to whitelist mode (true).
            final boolean jsonWhitelistMode = checkSection.getBoolean("Json-Whitelist", true);

            // When the fetch cannot even be started, the player is kicked on the main thread with
            // a fixed reason and the remaining entries are skipped.
            if (!this.jsonFetcher.fetchJson(
                    fullUrl,
                    json -> this.handleJsonTasks(
                            user,
                            username,
                            uuid,
                            address,
                            isocode,
                            reason,
                            json,
                            jsonWhitelistMode,
                            jsonPath,
                            jsonCheck
                    ),
                    true
            )) {

                this.handleKickSynchronously(user,
                        username,
                        uuid,
                        address,
                        "Failed to initiate Json fetch!"
                );

                return;
            }
        }
    }

    /**
     * An entry without a 'Permission' key applies to every player.
     */
    private boolean isPermissionGranted(final Player user, final ConfigurationSection checkSection) {
        final String checkPermission = checkSection.getString("Permission");
        return checkPermission != null && this.randomUtils.hasPermission(user, checkPermission);
    }

    private boolean isJsonStructureInvalid(final List<String> jsonPathList, final List<String> jsonCheckList) {
        if (jsonPathList == null || jsonPathList.isEmpty()) {
            this.randomUtils.sendError("&cError! &cJSON structure not found! &8(&5Custom kick error!&8)",
                    null,
                    true);

            return true;
        }

        if (jsonCheckList == null || jsonCheckList.isEmpty()) {
            this.randomUtils.sendError("&cError! &cJSON list not found! &8(&5Custom kick error!&8)",
                    null,
                    true);

            return true;
        }

        return false;
    }

    /**
     * Replaces placeholders in each element in place and returns the same array. For example,
     * ["%isocode%"] with isocode HU becomes ["HU"].
     */
    private String[] getStructure(
            final String[] structure,
            final String username,
            final String uuid,
            final String address,
            final String isocode
    ) {
        for (int i = 0; i < structure.length; i++) {
            structure[i] = this.getPlaceholders(structure[i],
                    username,
                    uuid,
                    address,
                    isocode
            );

        }

        return structure;
    }

    /**
     * The cache entry is read before the check result is known. A match kicks the player and
     * stores a true entry unless an existing entry already reports checkKick() true, so the first
     * matching reason is kept. A non-match only writes a false entry when nothing is cached, so it
     * never replaces a match. Example: entry 1 misses and caches false, then entry 2 matches, sees
     * checkKick() false, and overwrites the entry with true and its reason.
     */
    private void handleJsonTasks(
            final Player user,
            final String username,
            final String uuid,
            final String address,
            final String isocode,
            final String kickReason,
            final JsonObject json,
            final boolean jsonWhitelistMode,
            final String[] jsonPath,
            final String[] jsonCheck
    ) {
        final KickUtils cachedKick = this.kickCache.get(address);

        if (this.jsonFetcher.checkJson(
                json,
                jsonPath,
                jsonCheck,
                jsonWhitelistMode,
                false
        )) {

            this.handleKick(user,
                    username,
                    uuid,
                    address,
                    kickReason
            );

            if (cachedKick == null || !cachedKick.checkKick()) {
                this.kickCache.put(
                        address,
                        new KickUtils(true,
                                kickReason,
                                isocode
                        )

                );
            }

            return;
        }

        if (cachedKick == null) {
            this.kickCache.put(
                    address,
                    new KickUtils(false,
                            kickReason,
                            isocode
                    )

            );
        }
    }

    /**
     * The disconnect is scheduled on the main thread. This is used for the fetch-failure path,
     * which runs inside the async task.
     */
    private boolean handleKickSynchronously(
            final Player user,
            final String username,
            final String uuid,
            final String address,
            final String reason
    ) {
        return this.taskUtils.runTaskSynchronously(() -> this.handleKick(user,
                username,
                uuid,
                address,
                reason
        ));

    }

    private void handleKick(
            final Player user,
            final String username,
            final String uuid,
            final String address,
            final String reason
    ) {
        // Logs to the console only when disconnect reports success.
        if (this.randomUtils.disconnect(user, reason)) {
            ConsoleUtils.sendInfo("&8[&5Notification&8] &e"
                    + username
                    + " &8(&c"
                    + address
                    + "&8) &fkick successful: &b"
                    + reason
            );
        }
    }

    private String getPlaceholders(
            String text,
            final String username,
            final String uuid,
            final String address,
            final String isocode
    ) {
        if (text.contains("%")) {
            text = text.replace("%name%", username)
                    .replace("%uuid%", uuid)
                    .replace("%address%", address)
                    .replace("%isocode%", isocode);
        }

        return text;
    }

    /**
     * Returns null for an address that has no completed check result yet.
     */
    public KickUtils getKickUtils(final String address) {
        return this.kickCache.get(address);
    }

}
