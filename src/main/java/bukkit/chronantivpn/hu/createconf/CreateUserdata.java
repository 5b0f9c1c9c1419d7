/*
 * Keeps a blacklist of players and a per-player address protection list in YAML files under the
 * plugin data folder: data/user.yml, data/uuid.yml and data/protection.yml. The blacklist is also
 * mirrored in memory as four parallel lists that share one index per entry. initializeUserdata
 * fills these lists from user.yml, and the create and clear path keeps them in step with the file.
 * The create methods must run first, because they set the file and configuration fields that the
 * reload, save, get and guard methods read. Most public methods have a twin that runs the same
 * work on an asynchronous task and hands the result and a consumer to RandomUtils.callback; the
 * twin returns false without scheduling when a required argument is null.
 */
package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.createconf.DataConverter;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.state.Reason;
import mc.chronantivpn.hu.state.Tristate;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CreateUserdata {

    private final File datafolder;
    private final RandomUtils RandomUtils;
    private final TaskUtils TaskUtils;
    private final SQLDatabase SQLDatabase;
    private final CreateConf CreateConf;

    /**
     * Parallel lists: index i in each describes one blacklisted player, so usernames.get(i) goes
     * with uuids.get(i), addresses.get(i) and reasons.get(i). Every add, set and remove must touch
     * all four at the same index, or entries get paired with the wrong player; a size mismatch
     * also makes getBlacklists throw.
     */
    private final LinkedList<String> usernames;
    private final LinkedList<List<String>> uuids;
    private final LinkedList<List<String>> addresses;
    private final LinkedList<String> reasons;

    /**
     * Loaded configurations and their files. Each pair is set by the matching create method and
     * stays null until then, and the guard methods test confProtection for that null.
     */
    private FileConfiguration confUser;
    private File fileUser;
    private FileConfiguration confUuid;
    private File fileUuid;
    private FileConfiguration confProtection;
    private File fileProtection;

    public CreateUserdata(Main main) {
        // Each dependency is assigned inside the condition, so the first null stops the chain.
        // Reaching the return means every final field has a value and the lists can be built.
        if (main != null && (datafolder = main.DATA_FOLDER) != null && (TaskUtils = main.getTaskUtils()) != null
                && (SQLDatabase = main.getSQLDatabase()) != null && (RandomUtils = main.getRandomUtils()) != null
                && (CreateConf = main.getCreateConf()) != null) {
            usernames = new LinkedList<>();
            uuids = new LinkedList<>();
            addresses = new LinkedList<>();
            reasons = new LinkedList<>();
            return;
        }

        // A missing dependency shuts the plugin down before the exception is thrown, so the
        // constructor never returns a half-built instance.
        ShutdownUtils.shutdown();
        throw new NullPointerException("CreateUserdata class failed to load!");
    }

    /**
     * Delegates to CreateConf with null as the second argument and false as the third; the boolean
     * result decides whether the create methods go on to load the file.
     */
    private boolean createNewFile(final File file) {
        return CreateConf.createConf(file, null, false);
    }

    public void initializeUserdata() {
        // The lists are emptied only when all four hold entries, so a reload starts from a fresh
        // copy of the file instead of appending duplicates.
        if (!usernames.isEmpty() && !uuids.isEmpty() && !addresses.isEmpty() && !reasons.isEmpty()) {
            usernames.clear();
            uuids.clear();
            addresses.clear();
            reasons.clear();
        }

        // When user.yml is missing on disk, this returns null after an error that shuts the plugin
        // down, and nothing is loaded.
        final ConfigurationSection conf = getUserdata();
        if (conf == null)
            return;

        // Each top-level key is one player section holding Username, Uuid, Address and Reason. A
        // key that is not a section is reported and skipped.
        for (final String userdata : conf.getKeys(false)) {
            final ConfigurationSection section = getSection(conf, userdata);
            if (section == null)
                continue;

            final String username = getText(section, "Username");
            final List<String> uuid = getTextList(section, "Uuid");
            final List<String> address = getTextList(section, "Address");
            final String reason = getText(section, "Reason");
            // A section missing any of the four values is left out, so this loop adds complete
            // entries only and the four lists grow together.
            if (username != null && uuid != null && address != null && reason != null) {
                usernames.add(username);
                uuids.add(uuid);
                addresses.add(address);
                reasons.add(reason);
            }
        }
    }

    public LinkedList<String> getUsernames() {
        return usernames;
    }

    public LinkedList<List<String>> getUuids() {
        return uuids;
    }

    public LinkedList<List<String>> getAddresses() {
        return addresses;
    }

    public LinkedList<String> getReasons() {
        return reasons;
    }

    /**
     * Builds one Blacklist per index, joining the UUID and address lists with ", ", so uuids [u1,
     * u2] become "u1, u2". Set order follows list order.
     */
    public LinkedHashSet<Blacklist> getBlacklists() {
        final LinkedHashSet<Blacklist> blacklisted = new LinkedHashSet<>();
        final int size = usernames.size();
        if (uuids.size() == size && addresses.size() == size && reasons.size() == size) {
            for (int i = 0; i < size; i++) {
                final String username = usernames.get(i);
                final String uuid = String.join(", ", uuids.get(i));
                final String address = String.join(", ", addresses.get(i));
                final String reason = reasons.get(i);
                blacklisted.add(new Blacklist(username, uuid, address, reason));
            }
            return blacklisted;
        }

        // Unequal sizes mean the parallel lists no longer line up. The plugin is shut down and the
        // call fails rather than pairing data from different players.
        ShutdownUtils.shutdown();
        throw new RuntimeException("The sizes of the lists are not the same!");
    }

    public boolean getBlacklists(final Consumer<LinkedHashSet<Blacklist>> consumer, final boolean checkSynchronously) {
        // Builds the set on an asynchronous task and hands the consumer, the result and
        // checkSynchronously to RandomUtils.callback. The returned boolean comes from
        // runTaskAsynchronously.
        return TaskUtils.runTaskAsynchronously(() -> RandomUtils.callback(consumer, getBlacklists(), checkSynchronously));
    }

    public boolean createUserdata() {
        // The file field is assigned before creation is attempted, so later reload and save calls
        // point at data/user.yml even when creation fails here.
        if (!createNewFile(fileUser = new File(datafolder,"data/user.yml")))
            return false;

        // The cached configuration is replaced only after a successful load, so a failed call
        // keeps the previous contents.
        final FileConfiguration conf = YamlConfiguration.loadConfiguration(fileUser);
        if (conf == null)
            return false;

        confUser = conf;
        return true;
    }

    /**
     * Same steps as createUserdata, applied to data/uuid.yml and the uuid fields.
     */
    public boolean createUuiddata() {
        if (!createNewFile(fileUuid = new File(datafolder,"data/uuid.yml")))
            return false;

        final FileConfiguration conf = YamlConfiguration.loadConfiguration(fileUuid);
        if (conf == null)
            return false;

        confUuid = conf;
        return true;
    }

    /**
     * Same steps for data/protection.yml. confProtection backs every IP guard method below, and
     * while it is null they return false, an empty result or ERROR.
     */
    public boolean createProtection() {
        if (!createNewFile(fileProtection = new File(datafolder,"data/protection.yml")))
            return false;

        final FileConfiguration conf = YamlConfiguration.loadConfiguration(fileProtection);
        if (conf == null)
            return false;

        confProtection = conf;
        return true;
    }

    /**
     * Rereads user.yml into confUser without touching the in-memory lists; initializeUserdata must
     * run afterwards for the lists to match the file.
     */
    public boolean reloadUserdata() {
        final FileConfiguration conf = YamlConfiguration.loadConfiguration(fileUser);
        if (conf == null)
            return false;

        confUser = conf;
        return true;
    }

    public boolean reloadUuiddata() {
        final FileConfiguration conf = YamlConfiguration.loadConfiguration(fileUuid);
        if (conf == null)
            return false;

        confUuid = conf;
        return true;
    }

    /**
     * Rereads protection.yml. The guard methods read confProtection directly, so they see the new
     * contents at once.
     */
    public boolean reloadProtection() {
        final FileConfiguration conf = YamlConfiguration.loadConfiguration(fileProtection);
        if (conf == null)
            return false;

        confProtection = conf;
        return true;
    }

    public boolean saveUserdata() {
        return saveFile(confUser, fileUser);
    }

    public boolean saveUuiddata() {
        return saveFile(confUuid, fileUuid);
    }

    public boolean saveProtection() {
        return saveFile(confProtection, fileProtection);
    }

    /**
     * Writes the whole configuration to its file. On IOException the error is logged with its
     * stack trace and, through sendError, the plugin is shut down before false is returned.
     */
    private boolean saveFile(final FileConfiguration conf, final File file) {
        try {
            conf.save(file);
            return true;
        } catch (final IOException ex) {
            sendError("&cError! &eThe userdata file cannot be saved: &5" + file.getPath(), ex);
            return false;
        }
    }

    public FileConfiguration getUserdata() {
        return getConf(confUser, fileUser);
    }

    public FileConfiguration getUuiddata() {
        return getConf(confUuid, fileUuid);
    }

    public FileConfiguration getProtection() {
        return getConf(confProtection, fileProtection);
    }

    /**
     * Returns the cached configuration only while its file still exists on disk. A deleted file is
     * reported, shuts the plugin down and yields null, even though a copy is still held in memory.
     */
    private FileConfiguration getConf(final FileConfiguration conf, final File file) {
        if (!file.exists()) {
            sendError("&cError! &eFile does not exist: &5" + file.getPath(), null);
            return null;
        }

        return conf;
    }

    /**
     * Reads a path and returns it cast to clazz. An absent path gives null silently; a value of
     * another type gives null and reports error, which also shuts the plugin down. For example, a
     * Reason stored as a number fails the String check.
     */
    private <Value> Value getValue(final ConfigurationSection section, final String text, final String error, final Class<Value> clazz) {
        final Object value = section.get(text);
        if (value == null)
            return null;

        if (!clazz.isInstance(value)) {
            sendError(error, null);
            return null;
        }

        return clazz.cast(value);
    }

    public List<String> getTextList(final ConfigurationSection section, final String sectionName) {
        final Object value = section.get(sectionName);
        if (value == null)
            return null;

        // DataConverter turns the raw value into a list of strings, and a null result is treated
        // as the value not being a text list.
        final List<String> list = DataConverter.getConverter(value);
        if (list == null) {
            sendError("&cError! &eTextlist &6'" + sectionName + "' &eis not a textlist!", null);
            return null;
        }

        return list;
    }

    public ConfigurationSection getSection(final ConfigurationSection section, final String sectionName) {
        final String error = "&cError! &eSection &6'" + sectionName + "' &eis not a section!";
        return getValue(section, sectionName, error, ConfigurationSection.class);
    }

    public String getText(final ConfigurationSection section, final String sectionName) {
        final String error = "&cError! &eText &6'" + sectionName + "' &eis not a text!";
        return getValue(section, sectionName, error, String.class);
    }

    public String[] getUserdata(final String name) {
        String username = null;
        List<String> uuid = null;
        List<String> address = null;
        String reason = null;

        if (usernames.contains(name)) {
            // indexOf returns the first match, and the other three lists use that same index for
            // this player.
            final int usernameIndex = usernames.indexOf(name);
            if (usernameIndex >= 0) {
                username = usernames.get(usernameIndex);
                uuid = uuids.get(usernameIndex);
                address = addresses.get(usernameIndex);
                reason = reasons.get(usernameIndex);
            }
        }

        if (username != null && uuid != null && address != null && reason != null)
            return convertToArray("true", username, String.join(", ", uuid), String.join(", ", address), reason);

        return convertToArray("false");
    }

    public boolean getUserdata(final String identifier, final Consumer<String[]> consumer, final boolean checkSynchronously) {
        // Returns false without scheduling when identifier or consumer is null.
        return identifier == null || consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, getUserdata(identifier),            checkSynchronously));
    }

    /**
     * Checks the username first, then any UUID list containing uuid, then any address list
     * containing address, and stops at the first hit; the reason is read from the same index in
     * reasons. No match returns SUCCESS with the configured no-reason text, and a match returns
     * UNSUCCESS with the stored reason. For example, an unknown name Alex with uuid u1, where u1
     * is stored under Steve, gets Steve's reason.
     */
    public Reason getReason(final String username, final String uuid, final String address) {
        String reason = null;
        if (username != null && reason == null)
            reason = usernames.stream().filter(filterUsername -> filterUsername.equals(username)).findFirst().map(filterUsername -> reasons.get(usernames.indexOf(filterUsername))).orElse(null);
        if (uuid != null && reason == null)
            reason = uuids.stream().filter(filterUuid -> filterUuid.contains(uuid)).findFirst().map(filterUuid -> reasons.get(uuids.indexOf(filterUuid))).orElse(null);
        if (address != null && reason == null)
            reason = addresses.stream().filter(filterAddress -> filterAddress.contains(address)).findFirst().map(filterAddress -> reasons.get(addresses.indexOf(filterAddress))).orElse(null);

        if (reason == null)
            return new Reason(Tristate.SUCCESS, CacheConf.NO_REASON);

        return new Reason(Tristate.UNSUCCESS, reason);
    }

    public boolean getReason(final String username, final String uuid, final String address, final Consumer<Reason> consumer, final boolean checkSynchronously) {
        return username == null || uuid == null || address == null || consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, getReason(username, uuid, address), checkSynchronously));
    }

    /**
     * Formats all usernames as one coloured line, so [Steve, Alex] becomes "§3Steve§f, §3Alex§f.";
     * an empty list gives the configured empty-blacklist message.
     */
    public String getBlacklist() {
        return usernames.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST : "§3" + String.join("§f, §3", usernames) + "§f.";
    }

    public boolean getBlacklist(final Consumer<String> consumer, final boolean checkSynchronously) {
        return consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, getBlacklist(), checkSynchronously));
    }

    /**
     * With checkCreateAndClear true the four keys get the given values; with false each key is set
     * to null, which removes it from the section.
     */
    private void setSectionValues(final ConfigurationSection section, final String username, final List<String> uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
        section.set("Username", checkCreateAndClear ? username : null);
        section.set("Uuid", checkCreateAndClear ? uuid : null);
        section.set("Address", checkCreateAndClear ? address : null);
        section.set("Reason", checkCreateAndClear ? reason : null);
    }

    /**
     * Removes the whole player key only in clear mode; in create mode the freshly filled section
     * is kept.
     */
    private void clearSectionValues(final ConfigurationSection conf, final String username, final boolean checkCreateAndClear) {
        if (!checkCreateAndClear)
            conf.set(username, null);
    }

    /**
     * Mirrors the file change in the parallel lists. Create updates an existing index in place or
     * appends a new entry at the end, clear removes that index from all four lists, and clearing
     * an unknown username does nothing.
     */
    private void userdataCreateAndClearList(final String username, final List<String> uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
        if (usernames.contains(username)) {
            final int usernameIndex = usernames.indexOf(username);
            if (checkCreateAndClear) {
                usernames.set(usernameIndex, username);
                uuids.set(usernameIndex, uuid);
                addresses.set(usernameIndex, address);
                reasons.set(usernameIndex, reason);
            } else {
                // Remove by index so the parallel lists stay aligned when entries share equal values
                usernames.remove(usernameIndex);
                uuids.remove(usernameIndex);
                addresses.remove(usernameIndex);
                reasons.remove(usernameIndex);
            }
        } else if (checkCreateAndClear) {
            usernames.add(username);
            uuids.add(uuid);
            addresses.add(address);
            reasons.add(reason);
        }
    }

    private boolean userdataCreateAndClear(final FileConfiguration conf, final String username, final List<String> uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
        // createSection replaces any existing section under this key, so old values do not mix
        // with the new ones. In clear mode the section is removed again right after.
        final ConfigurationSection section = conf.createSection(username);

        setSectionValues(section, username, uuid, address, reason, checkCreateAndClear);
        clearSectionValues(conf, username, checkCreateAndClear);

        userdataCreateAndClearList(username, uuid, address, reason, checkCreateAndClear);

        // saveUserdata writes confUser to user.yml, so changes reach disk only when conf is that
        // same configuration. The in-memory lists are updated whether or not the save succeeds.
        return saveUserdata();
    }

    /**
     * Does nothing unless automatic blacklisting is enabled. When disableDatabase() returns true
     * the entry goes to the YAML file through the asynchronous userdataCreate, otherwise to
     * SQLDatabase.setBlacklist. In both cases the inner consumer logs a failed save, and the outer
     * message is logged when the call itself returns false.
     */
    public void automaticUserdataCreate(final FileConfiguration conf, final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked) {
        if (CacheConf.AUTOMATIC)
            if (SQLDatabase.disableDatabase()) {
                if (!userdataCreate(conf, username, uuid, address, reason, checkAddressBlocked, successful -> {
                    if (!successful)
                        ConsoleUtils.sendError("&8[&3»&8] &b" + username + " &fdata could not be saved, so we did not kick them!");
                }, true))
                    ConsoleUtils.sendError("&8[&3»&8] &bData could not be saved, so we did not kick them!");
            } else if (!SQLDatabase.setBlacklist(username, uuid, address, reason, checkAddressBlocked, successful -> {
                if (!successful)
                    ConsoleUtils.sendError("&8[&3»&8] &b" + username + " &fdata could not be saved, so we did not kick them!");
            }, true))
                ConsoleUtils.sendError("&8[&3»&8] &bData could not be saved, so we did not kick them!");
    }

    /**
     * Merges new identifiers into any existing entry: the stored lists are read, the entry is
     * cleared and saved, then rewritten with the merged lists and the new reason. The address is
     * added only when checkAddressBlocked is true; the UUID is added whenever it is new. For
     * example, stored Uuid [u1] and Address [a1] with a call for u2, a2 and false gives Uuid [u1,
     * u2] and Address [a1].
     */
    public boolean userdataCreate(final FileConfiguration conf, final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked) {
        if (conf == null)
            return false;

        final ConfigurationSection section = getSection(conf, username);
        final List<String> addresses = new ArrayList<>();
        final List<String> uuids = new ArrayList<>();

        if (section != null) {
            addresses.addAll(getTextList(section, "Address"));
            uuids.addAll(getTextList(section, "Uuid"));
        }

        // Clearing first removes the player's index from the lists, so the rewritten entry is
        // appended at the end. A failed save here stops the update and returns false.
        if (!userdataClear(conf, username))
            return false;

        if (!addresses.contains(address) && checkAddressBlocked)
            addresses.add(address);
        if (!uuids.contains(uuid))
            uuids.add(uuid);

        return userdataCreateAndClear(conf, username, uuids, addresses, reason, true);
    }

    public boolean userdataCreate(final FileConfiguration conf, final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        // Returns false without scheduling when any argument except conf is null; conf is checked
        // inside userdataCreate.
        return username == null || uuid == null || address == null || reason == null || consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, userdataCreate(conf, username, uuid, address, reason, checkAddressBlocked), checkSynchronously));
    }

    public boolean userdataClear(final FileConfiguration conf, final String username) {
        // Clear mode of the shared create-and-clear path: removes the key from conf, drops the
        // player from the lists and saves user.yml.
        return userdataCreateAndClear(conf, username, null, null, null, false);
    }

    public boolean userdataClear(final FileConfiguration conf, final String username, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        return username == null || consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, userdataClear(conf, username), checkSynchronously));
    }

    public boolean availableUserdata(final FileConfiguration conf, final String username) {
        // True only when the key holds a section. A key holding another type is reported, which
        // also shuts the plugin down.
        return getSection(conf, username) != null;
    }

    public boolean availableUserdata(final FileConfiguration conf, final String username, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        return username == null || consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, availableUserdata(conf, username), checkSynchronously));
    }

    /**
     * Reads the guard entry stored under the username key, with lowercase child keys. Returns
     * ["true", username, uuid, joined addresses], or ["false"] when protection is not loaded or
     * any of the three values is missing.
     */
    public String[] getIPGuard(final String username) {
        if (confProtection != null) {
            final String confUsername = getText(confProtection, username + ".username");
            final String confUuid = getText(confProtection, username + ".uuid");
            final List<String> confAddress = getTextList(confProtection, username + ".address");
            if (confUsername != null && confUuid != null && confAddress != null)
                return convertToArray("true", confUsername, confUuid, String.join(", ", confAddress));
        }

        return convertToArray("false");
    }

    public boolean getIPGuard(final String username, final Consumer<String[]> consumer, final boolean checkSynchronously) {
        return username == null || consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, getIPGuard(username), checkSynchronously));
    }

    /**
     * Returns the guarded addresses as a new set, so changing it does not touch the configuration.
     * An empty set means there is no entry or protection is not loaded.
     */
    public Set<String> getIPGuardAddress(final String username) {
        if (confProtection != null) {
            final List<String> confAddress = getTextList(confProtection, username + ".address");
            if (confAddress != null)
                return new HashSet<>(confAddress);
        }

        return new HashSet<>();
    }

    public boolean getIPGuardAddress(final String username, final Consumer<Set<String>> consumer, final boolean checkSynchronously) {
        return username == null || consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, getIPGuardAddress(username), checkSynchronously));
    }

    /**
     * Top-level keys of protection.yml in file order, which are the usernames setGuard writes
     * entries under.
     */
    public LinkedHashSet<String> getNameIPGuards() {
        if (confProtection != null)
            return new LinkedHashSet<>(confProtection.getKeys(false));

        return new LinkedHashSet<>();
    }

    public boolean getNameIPGuards(final Consumer<LinkedHashSet<String>> consumer, final boolean checkSynchronously) {
        return consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, getNameIPGuards(), checkSynchronously));
    }

    /**
     * Same formatting as getBlacklist, applied to the guarded usernames, with its own empty
     * message.
     */
    public String getFormatIPGuard() {
        final LinkedHashSet<String> whitelisted = getNameIPGuards();
        return whitelisted.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_PROTECTION : "§3" + String.join("§f, §3", whitelisted) + "§f.";
    }

    public boolean getFormatIPGuard(final Consumer<String> consumer, final boolean checkSynchronously) {
        return consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, getFormatIPGuard(), checkSynchronously));
    }

    /**
     * Reports UNSUCCESS when any guard entry matches the player by username or by UUID while the
     * other details differ, SUCCESS when none does, and ERROR when protection is not loaded.
     */
    public Tristate checkIPGuard(final String username, final String uuid, final String address) {
        if (confProtection != null) {
            final boolean checkIPGuard = confProtection.getKeys(false).stream().anyMatch(sectionUsername -> {
                final String confUsername = getText(confProtection, sectionUsername + ".username");
                final String confUuid = getText(confProtection, sectionUsername + ".uuid");
                final List<String> confAddress = getTextList(confProtection, sectionUsername + ".address");

                if (confUsername != null && confUsername.equals(username))
                    if (confAddress != null && !confAddress.contains(address))
                        return true;
                    else if (confUuid != null && !confUuid.equals(uuid))
                        return true;

                // The same check keyed on UUID catches the guarded account joining under another
                // name or from an address not on its list.
                if (confUuid != null && confUuid.equals(uuid))
                    if (confAddress != null && !confAddress.contains(address))
                        return true;
                    else if (confUsername != null && !confUsername.equals(username))
                        return true;

                return false;
            });

            return checkIPGuard ? Tristate.UNSUCCESS : Tristate.SUCCESS;
        }

        return Tristate.ERROR;
    }

    public boolean checkIPGuard(final String username, final String uuid, final String address, final Consumer<Tristate> consumer, final boolean checkSynchronously) {
        return username == null || uuid == null || address == null || consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, checkIPGuard(username, uuid, address), checkSynchronously));
    }

    /**
     * Creates or updates the guard entry: username and uuid are overwritten, the address is
     * appended only if not already listed, and protection.yml is saved.
     */
    public boolean setGuard(final String username, final String uuid, final String address) {
        if (confProtection != null) {
            confProtection.set(username + ".username", username);
            confProtection.set(username + ".uuid", uuid);

            List<String> addresses = getTextList(confProtection, username + ".address");
            if (addresses == null)
                addresses = new ArrayList<>();
            if (!addresses.contains(address))
                addresses.add(address);

            confProtection.set(username + ".address", addresses);

            return saveProtection();
        }

        return false;
    }

    public boolean setGuard(final String username, final String uuid, final String address, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        return username == null || uuid == null || address == null || consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, setGuard(username, uuid, address), checkSynchronously));
    }

    public boolean removeGuard(final String username) {
        // Acts only on an existing key. The child values are cleared before the key itself, and
        // the result is the outcome of the save.
        if (confProtection != null && confProtection.isSet(username)) {
            confProtection.set(username + ".username", null);
            confProtection.set(username + ".uuid", null);
            confProtection.set(username + ".address", null);
            confProtection.set(username, null);

            return saveProtection();
        }

        return false;
    }

    public boolean removeGuard(final String username, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        return username == null || consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, removeGuard(username), checkSynchronously));
    }

    /**
     * With no address the whole entry is removed; otherwise only that address is taken off the
     * list, and removing the last one deletes the entry too. Each branch sends the sender a
     * message. For example, addresses [a1, a2] minus a1 leaves [a2] and keeps the entry.
     */
    public boolean removeGuard(final CommandSender sender, final String username, final String address) {
        if (address == null) {
            final boolean checkRemoved = removeGuard(username);
            RandomUtils.sendUser(sender, checkRemoved ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username) : CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username), false);
            return checkRemoved;
        } else if (confProtection != null && confProtection.isSet(username)) {
            List<String> addresses = getTextList(confProtection, username + ".address");
            if (addresses == null)
                addresses = new ArrayList<>();
            // List.remove returns false when the address was not listed, which ends the call with
            // a not-protected message and no save.
            if (!addresses.remove(address)) {
                RandomUtils.sendUser(sender, CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address), false);
                return false;
            }

            if (addresses.isEmpty()) {
                confProtection.set(username + ".username", null);
                confProtection.set(username + ".uuid", null);
                confProtection.set(username + ".address", null);
                confProtection.set(username, null);

                final boolean checkRemoved = saveProtection();
                RandomUtils.sendUser(sender, checkRemoved ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username) : CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username), false);
                return checkRemoved;
            } else {
                confProtection.set(username + ".address", addresses);

                final boolean checkRemoved = saveProtection();
                // A failed save here is reported to the sender with the address message rather
                // than the username one.
                RandomUtils.sendUser(sender, checkRemoved ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username) : CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address), false);
                return checkRemoved;
            }
        } else {
            RandomUtils.sendUser(sender, CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username), false);
            return false;
        }
    }

    public boolean removeGuard(final CommandSender sender, final String username, final String address, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        // address may be null, since null selects removal of the whole entry, so it is left out of
        // the null check.
        return sender == null || username == null || consumer == null ? false : TaskUtils.runTaskAsynchronously(() ->            RandomUtils.callback(consumer, removeGuard(sender, username, address), checkSynchronously));
    }

    /**
     * Every reported error stops the plugin through ShutdownUtils, including a type mismatch found
     * while reading a single entry.
     */
    private void sendError(final String error, final Exception exception) {
        ConsoleUtils.sendError(error);
        if (exception != null)
            exception.printStackTrace();
        ShutdownUtils.shutdown();
    }

    /**
     * Returns the varargs array itself, giving a short way to build the flag arrays above.
     */
    private String[] convertToArray(final String... data) {
        return data;
    }
}
