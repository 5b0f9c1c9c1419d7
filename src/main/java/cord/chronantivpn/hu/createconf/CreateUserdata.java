/*
 * Keeps a blacklist of users and a protection list of users, each stored in its own YAML file
 * under the data folder, plus a third file loaded the same way. The create methods load each file
 * and cache its Configuration, and initializeUserdata copies the user file into four parallel
 * in-memory lists that share one index per blacklisted user. Blacklist lookups read those lists,
 * while protection lookups read the cached protection Configuration directly. Writers change the
 * Configuration, keep the lists in step, then save to disk. Most operations also have a Consumer
 * overload that runs the same work on an asynchronous task from TaskUtils.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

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

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;

public class CreateUserdata {
	
	/**
	 * Provider used both to load and to save every YAML file this class touches.
	 */
	private final ConfigurationProvider confProvider;
	private final File datafolder;
	
	private final RandomUtils RandomUtils;
	private final TaskUtils TaskUtils;
	private final SQLDatabase SQLDatabase;
	private final CreateConf CreateConf;
	
	/**
	 * The four lists are parallel: index i in each describes the same blacklisted user, so every
	 * insert or removal must touch all four at the same index.
	 */
	private final LinkedList<String> usernames;
	private final LinkedList<List<String>> uuids;
	private final LinkedList<List<String>> addresses;
	private final LinkedList<String> reasons;
	/**
	 * The Configuration and File pairs stay null until the matching create method runs; the
	 * reload, save and get methods read them and expect that call to have happened first.
	 */
	private Configuration confUser;
	private File fileUser;
	private Configuration confUuid;
	private File fileUuid;
	private Configuration confProtection;
	private File fileProtection;
	
	public CreateUserdata(final Main main) {
		// Each assignment sits inside the condition, so evaluation stops at the first null
		// dependency. The final fields are still definitely assigned on the normal path, because
		// every failing path shuts down and throws.
		if(main == null
		|| (this.confProvider = main.CONF_PROVIDER) == null
		|| (this.datafolder = main.DATA_FOLDER) == null
		|| (this.RandomUtils = main.getRandomUtils()) == null
		|| (this.TaskUtils = main.getTaskUtils()) == null
		|| (this.SQLDatabase = main.getSQLDatabase()) == null
		|| (this.CreateConf = main.getCreateConf()) == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("CreateUserdata class failed to load!");
		}
		
		this.usernames = new LinkedList<String>();
		this.uuids = new LinkedList<List<String>>();
		this.addresses = new LinkedList<List<String>>();
		this.reasons = new LinkedList<String>();
	}
	
	
	
	/*########################################
     *   Load and save data from or to file
     *##########################################*/
	private boolean createNewFile(final File file) {
		// Returns the boolean from CreateConf.createConf; the create methods below stop and return
		// false when it reports failure.
		return CreateConf.createConf(file, null, false);
	}
	
	public void initializeUserdata() {
		// A reload replaces the cached entries rather than adding to them; the lists are emptied
		// first when each of the four already holds entries.
		if(!this.usernames.isEmpty() && !this.uuids.isEmpty() && !this.addresses.isEmpty() && !this.reasons.isEmpty()) {
			this.usernames.clear();
			this.uuids.clear();
			this.addresses.clear();
			this.reasons.clear();
		}
		
		// Reads the cached user Configuration, so createUserdata must have run first to set
		// fileUser.
		final Configuration conf = getUserdata();
		if(conf == null)
			return;

		// Each top-level key is one user section. A user missing any of the four fields is
		// skipped, so the lists never hold a partial entry.
		for(final String userdata : conf.getKeys()) {
			final Configuration section = getSection(conf, userdata);
			if(section == null)
				continue;
			
			final String username = getText(section, "Username");
			final List<String> uuid    = getTextList(section, "Uuid"),
							   address = getTextList(section, "Address");
			final String reason = getText(section, "Reason");
			
			if(username != null && uuid != null && address != null && reason != null) {
				this.usernames.add(username);
				this.uuids.add(uuid);
				this.addresses.add(address);
				this.reasons.add(reason);
			}
		}
	}
	
	public LinkedList<String> getUsernames() {
		return this.usernames;
	}
	
	public LinkedList<List<String>> getUuids() {
		return this.uuids;
	}
	
	public LinkedList<List<String>> getAddresses() {
		return this.addresses;
	}
	
	public LinkedList<String> getReasons() {
		return this.reasons;
	}
	
	/**
	 * Turns the parallel lists into Blacklist objects, joining the uuid and address lists with ",
	 * ". For example, uuids [u1, u2] become "u1, u2".
	 */
	public LinkedHashSet<Blacklist> getBlacklists() {
		final LinkedHashSet<Blacklist> blacklisted = new LinkedHashSet<Blacklist>();
		final int size = this.usernames.size();
		
		// If any list length differs from the username count, an index would no longer identify
		// one user, so this is treated as fatal: shutdown, then throw.
		if(this.uuids.size() != size || this.addresses.size() != size || this.reasons.size() != size) {
			ShutdownUtils.shutdown();
			throw new RuntimeException("The sizes of the lists are not the same!");
		}
		
		for(int i = 0; i < size; i++) {
			final String username = this.usernames.get(i),
					     uuid     = String.join(", ", this.uuids.get(i)),
					     address  = String.join(", ", this.addresses.get(i)),
					     reason   = this.reasons.get(i);
			blacklisted.add(new Blacklist(username, uuid, address, reason));
		}
		return blacklisted;
	}
	
	public boolean getBlacklists(final Consumer<LinkedHashSet<Blacklist>> consumer, final boolean checkSynchronously) {
		// Builds the set on an asynchronous task and passes it to the consumer; the result is
		// whether the task was scheduled.
		return TaskUtils.runTaskAsynchronously(() -> consumer.accept(getBlacklists()));
	}
	
	public boolean createUserdata() {
		// Sets fileUser before the file is created so that reload and save can use the path later,
		// even if loading then fails.
		if(!createNewFile(this.fileUser = new File(this.datafolder, "data/user.yml")))
			return false;
		
		final Configuration conf = loadConf(this.fileUser);
		if(conf == null)
			return false;
		
		this.confUser = conf;
		return true;
	}
	
	public boolean createUuiddata() {
		if(!createNewFile(this.fileUuid = new File(this.datafolder, "data/uuid.yml")))
			return false;
		
		final Configuration conf = loadConf(this.fileUuid);
		if(conf == null)
			return false;
		
		this.confUuid = conf;
		return true;
	}
	
	public boolean createProtection() {
		if(!createNewFile(this.fileProtection = new File(this.datafolder, "data/protection.yml")))
			return false;
		
		final Configuration conf = loadConf(this.fileProtection);
		if(conf == null)
			return false;
		
		this.confProtection = conf;
		return true;
	}
	
	
	/**
	 * Re-reads user.yml from disk. The cached Configuration is replaced only when loading
	 * succeeds, so a failed load keeps the previous contents.
	 */
	public boolean reloadUserdata() {
		final Configuration conf = loadConf(this.fileUser);
		if(conf == null)
			return false;
		
		this.confUser = conf;
		return true;
	}

	public boolean reloadUuiddata() {
		final Configuration conf = loadConf(this.fileUuid);
		if(conf == null)
			return false;
		
		this.confUuid = conf;
		return true;
	}
	
	public boolean reloadProtection() {
		final Configuration conf = loadConf(this.fileProtection);
		if(conf == null)
			return false;
		
		this.confProtection = conf;
		return true;
	}
	
	
	public boolean saveUserdata() {
		return saveFile(this.confUser, this.fileUser);
	}

	public boolean saveUuiddata() {
		return saveFile(this.confUuid, this.fileUuid);
	}
	
	public boolean saveProtection() {
		return saveFile(this.confProtection, this.fileProtection);
	}
	
	
	//save files
	public boolean saveFile(final Configuration conf, final File file) {
		try {
			this.confProvider.save(conf, file);
			return true;
		} catch (IOException ex) {
			sendError("&cError! &eThe userdata file cannot be saved: &5" + file.getPath(), ex);
			return false;
		}
	}
	
	
	
	
	/*########################################
     *        Get personal userdata
     *##########################################*/
	public Configuration getUserdata() {
		return getConf(this.confUser, this.fileUser);
	}
	
	public Configuration getUuiddata() {
		return getConf(this.confUuid, this.fileUuid);
	}
	
	public Configuration getProtection() {
		return getConf(this.confProtection, this.fileProtection);
	}
	

	//get file
	public Configuration getConf(final Configuration conf, final File file) {
		if(!file.exists()) {
			sendError("&cError! &eFile does not exist: &5" + file.getPath(), null);
			return null;
		}
		return conf;
	}
	
	
	//load file
	public Configuration loadConf(final File file) {
		try {
			return this.confProvider.load(file);
		} catch (IOException ex) {
			ConsoleUtils.sendError("&cError! &eThe userdata file cannot be loaded: &5" + file.getPath() + " &8(&5" + ex.getMessage() + "&8)");
			return null;
		}
	}
	
	
	/**
	 * Returns null quietly for a missing key, but a present value of the wrong type is reported
	 * through sendError, which shuts the plugin down, and then null is returned.
	 */
	private <Value> Value getValue(final Configuration section, final String text, final String error, final Class<Value> clazz) {
		final Object value = section.get(text);
		if(value == null)
			return null;
		else if(!clazz.isInstance(value)) {
			sendError(error, null);
			return null;
		}
		
		return clazz.cast(value);
	}
	
	
	public List<String> getTextList(final Configuration section, final String sectionName) {
		final Object value = section.get(sectionName);
		
		if(value == null)
			return null;
		else {
			// DataConverter decides what counts as a text list; a null result means the value
			// could not be converted and is handled as a fatal type error.
			final List<String> list = DataConverter.getConverter(value);
			if(list == null) {
				sendError("&cError! &eTextlist &6'" + sectionName + "' &eis not a textlist!", null);
				return null;
			}
			return list;
		}
	}

	public Configuration getSection(final Configuration section, final String sectionName) {
		final String error = "&cError! &eSection &6'" + sectionName + "' &eis not a section!";
		return getValue(section, sectionName, error, Configuration.class);
	}

	public String getText(final Configuration section, final String sectionName) {
		final String error = "&cError! &eText &6'" + sectionName + "' &eis not a text!";
		return getValue(section, sectionName, error, String.class);
	}
	

	//get if a user is blacklisted
	public String[] getUserdata(final String name) {
		String username = null, reason = null;
		List<String> uuid = null, address = null;

		if(this.usernames.contains(name)) {
			final int usernameIndex = this.usernames.indexOf(name);
			if(usernameIndex >= 0) {
				username = this.usernames.get(usernameIndex);
				uuid = this.uuids.get(usernameIndex);
				address = this.addresses.get(usernameIndex);
				reason = this.reasons.get(usernameIndex);
			}
		}
		
		if(username != null && uuid != null && address != null && reason != null)
			return convertToArray("true", username, String.join(", ", uuid), String.join(", ", address), reason);
		return convertToArray("false");
	}
	
	
	public boolean getUserdata(final String identifier, final Consumer<String[]> consumer) {
		return (identifier != null && consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(getUserdata(identifier)));
	}
	

	//get the blacklist reason for the user's identifiers
	public Reason getReason(final String username, final String uuid, final String address) {
		String reason = null;
		if(username != null && reason == null)
			reason = this.usernames.stream()
					.filter(filterUsername -> filterUsername.equals(username))
					.findFirst()
					.map(filterUsername -> this.reasons.get(this.usernames.indexOf(filterUsername)))
					.orElse(null);
		if(uuid != null && reason == null)
			reason = this.uuids.stream()
					.filter(filterUuid -> filterUuid.contains(uuid))
					.findFirst()
					.map(filterUuid -> this.reasons.get(this.uuids.indexOf(filterUuid)))
					.orElse(null);
		if(address != null && reason == null)
			reason = this.addresses.stream()
					.filter(filterAddress -> filterAddress.contains(address))
					.findFirst()
					.map(filterAddress -> this.reasons.get(this.addresses.indexOf(filterAddress)))
					.orElse(null);
		
		return reason == null ? new Reason(Tristate.SUCCESS, CacheConf.NO_REASON)
				: new Reason(Tristate.UNSUCCESS, reason);
	}
	
	
	/**
	 * Unlike the synchronous version, all three identifiers are required here; any null returns
	 * false and nothing is scheduled.
	 */
	public boolean getReason(final String username, final String uuid, final String address, final Consumer<Reason> consumer) {
		return (username != null && uuid != null && address != null && consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(getReason(username, uuid, address)));
	}
	

	public String getBlacklist() {
		// Formats names with section-sign colour codes; usernames [p1, p2] become "§3p1§f,
		// §3p2§f.".
		return this.usernames.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST
				: "§3" + String.join("§f, §3", this.usernames) + "§f.";
	}
	
	
	public boolean getBlacklist(final Consumer<String> consumer) {
		return (consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(getBlacklist()));
	}
	
	
	
	
	/*########################################
     *            Set userdata
     *##########################################*/
	//blacklist
	private void setSectionValues(final Configuration section, final String username, final List<String> uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
		section.set("Username", checkCreateAndClear ? username : null);
		section.set("Uuid", checkCreateAndClear ? uuid : null);
		section.set("Address", checkCreateAndClear ? address : null);
		section.set("Reason", checkCreateAndClear ? reason : null);
	}
	
	/**
	 * Clearing also removes the user's whole key from the parent Configuration, so no empty
	 * section remains.
	 */
	private void clearSectionValues(final Configuration conf, final String username, final boolean checkCreateAndClear) {
		if(!checkCreateAndClear)
			conf.set(username, null);
	}
	
	/**
	 * Mirrors a create or clear into the parallel lists. A known username is overwritten or
	 * removed at its own index in all four lists. An unknown one is appended on create and ignored
	 * on clear.
	 */
	private void userdataCreateAndClearList(final String username, final List<String> uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
		if(this.usernames.contains(username)) {
			final int usernameIndex = this.usernames.indexOf(username);
			if(checkCreateAndClear) {
				this.usernames.set(usernameIndex, username);
				this.uuids.set(usernameIndex, uuid);
				this.addresses.set(usernameIndex, address);
				this.reasons.set(usernameIndex, reason);
			} else {
				this.usernames.remove(usernameIndex);
				this.uuids.remove(usernameIndex);
				this.addresses.remove(usernameIndex);
				this.reasons.remove(usernameIndex);
			}
			return;
		}
		
		if(checkCreateAndClear) {
			this.usernames.add(username);
			this.uuids.add(uuid);
			this.addresses.add(address);
			this.reasons.add(reason);
		}
	}
	
	
	/**
	 * Applies the change to the Configuration, then to the in-memory lists, and last saves the
	 * cached user Configuration to user.yml; the return value is only that save's result.
	 */
	private boolean userdataCreateAndClear(final Configuration conf, final String username, final List<String> uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
		final Configuration section = conf.getSection(username);
		
		setSectionValues(section, username, uuid, address, reason, checkCreateAndClear);
		clearSectionValues(conf, username, checkCreateAndClear);
		userdataCreateAndClearList(username, uuid, address, reason, checkCreateAndClear);
		return saveUserdata();
	}
	
	
	//add a user to the blacklist automatically
	public void automaticUserdataCreate(final Configuration conf, final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked) {
		if(CacheConf.AUTOMATIC) {
			if(this.SQLDatabase.disableDatabase()) {
				if(!userdataCreate(conf, username, uuid, address, reason, checkAddressBlocked, successful -> {
					if(!successful)
						ConsoleUtils.sendError("&8[&3»&8] &b" + username + " &fdata could not be saved, so we did not kick them!");
				})) {
					ConsoleUtils.sendError("&8[&3»&8] &bData could not be saved, so we did not kick them!");
				}
			} else {
				if(!this.SQLDatabase.setBlacklist(username, uuid, address, reason, checkAddressBlocked, successful -> {
					if(!successful)
						ConsoleUtils.sendError("&8[&3»&8] &b" + username + " &fdata could not be saved, so we did not kick them!");
				}, true)) {
					ConsoleUtils.sendError("&8[&3»&8] &bData could not be saved, so we did not kick them!");
				}
			}
		}
	}
		
		
	/**
	 * Merges rather than replaces. Existing uuids and addresses are copied first, the old entry is
	 * cleared, and then the new values are appended if absent. For example, stored [u1]/[a1] plus
	 * u2/a2 with checkAddressBlocked false gives Uuid [u1, u2] and Address [a1]. The address is
	 * added only when checkAddressBlocked is true.
	 */
	public boolean userdataCreate(final Configuration conf, final String username, final String uuid, final String address,
			final String reason, final boolean checkAddressBlocked) {
		if(conf == null)
			return false;
		
		final Configuration section = getSection(conf, username);
		final List<String> addresses = new ArrayList<String>(), uuids = new ArrayList<String>();
		if(section != null) {
			addresses.addAll(getTextList(section, "Address"));
			uuids.addAll(getTextList(section, "Uuid"));
		}
		
		// Clearing saves user.yml once; if that save fails, no new entry is written.
		if(!userdataClear(conf, username))
			return false;
		
		if(!addresses.contains(address) && checkAddressBlocked)
			addresses.add(address);
		if(!uuids.contains(uuid))
			uuids.add(uuid);
		
		return userdataCreateAndClear(conf, username, uuids, addresses, reason, true);
	}
	
	
	public boolean userdataCreate(final Configuration conf, final String username, final String uuid, final String address,
			final String reason, final boolean checkAddressBlocked, final Consumer<Boolean> consumer) {
		return (username != null && uuid != null && address != null && reason != null && consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(userdataCreate(conf, username, uuid, address, reason, checkAddressBlocked)));
	}
	
	
	
	//remove a user from the blacklist
	public boolean userdataClear(final Configuration conf, final String username) {
		return userdataCreateAndClear(conf, username, null, null, null, false);
	}
	
	
	public boolean userdataClear(final Configuration conf, final String username, final Consumer<Boolean> consumer) {
		return (username != null && consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(userdataClear(conf, username)));
	}
	
	
	
	//is user in blacklist?
	public boolean availableUserdata(final Configuration conf, final String username) {
		return getSection(conf, username) != null;
	}
	
	
	public boolean availableUserdata(final Configuration conf, final String username, final Consumer<Boolean> consumer) {
		return (username != null && consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(availableUserdata(conf, username)));
	}
	
	

	
	
	
	/*########################################
     *             IPGuard Users
     *##########################################*/
	//get personal userdata
	public Set<String> getIPGuardAddress(final String username) {
		// Reads the "username.address" path of the protection file and returns a new, mutable set.
		// Without a loaded file or an address list, the set is empty.
		if(this.confProtection != null) {
			final List<String> confAddress = getTextList(this.confProtection, username + ".address");
			if(confAddress != null)
				return new HashSet<String>(confAddress);
		}
		return new HashSet<String>();
	}
	
	
	public boolean getIPGuardAddress(final String username, final Consumer<Set<String>> consumer) {
		return (username != null && consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(getIPGuardAddress(username)));
	}
	
	
	/**
	 * Returns ["true", username, uuid, joined addresses] only when all three fields exist;
	 * otherwise ["false"].
	 */
	public String[] getIPGuard(final String username) {
		if(this.confProtection != null) {
			final String confUsername = getText(this.confProtection, username + ".username"),
						 confUuid     = getText(this.confProtection, username + ".uuid");
			final List<String> confAddress = getTextList(this.confProtection, username + ".address");
			if(confUsername != null && confUuid != null && confAddress != null)
				return convertToArray("true", confUsername, confUuid, String.join(", ", confAddress));
		}
		return convertToArray("false");
	}
	
	
	public boolean getIPGuard(final String username, final Consumer<String[]> consumer) {
		return (username != null && consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(getIPGuard(username)));
	}
	
	
	/**
	 * The protection file's top-level keys are the protected usernames, in file order.
	 */
	public LinkedHashSet<String> getNameIPGuards() {
		if(this.confProtection != null)
			return new LinkedHashSet<String>(this.confProtection.getKeys());
		return new LinkedHashSet<String>();
	}
	
	
	public boolean getNameIPGuards(final Consumer<LinkedHashSet<String>> consumer) {
		return (consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(getNameIPGuards()));
	}
	
	
	public String getFormatIPGuard() {
		final LinkedHashSet<String> whitelisted = getNameIPGuards();
		return whitelisted.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_PROTECTION
				: "§3" + String.join("§f, §3", whitelisted) + "§f.";
	}
	
	
	public boolean getFormatIPGuard(final Consumer<String> consumer) {
		return (consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(getFormatIPGuard()));
	}
	
	
	//check if user is safe
	public Tristate checkIPGuard(final String username, final String uuid, final String address) {
		if(this.confProtection != null) {
			final boolean checkIPGuard = this.confProtection.getKeys().stream()
					.anyMatch(sectionUsername -> {
						final String confUsername = getText(this.confProtection, sectionUsername + ".username"),
								     confUuid     = getText(this.confProtection, sectionUsername + ".uuid");
						final List<String> confAddress = getTextList(this.confProtection, sectionUsername + ".address");
						
						// The username branch checks the address before the uuid, so a listed
						// address with a different uuid still fails through the second check.
						if(confUsername != null && confUsername.equals(username)) {
							if(confAddress != null && !confAddress.contains(address))
								return true;
							else if(confUuid != null && !confUuid.equals(uuid))
								return true;
						}
						// This branch covers a known uuid showing up under another name or from an
						// unlisted address.
						if(confUuid != null && confUuid.equals(uuid)) {
							if(confAddress != null && !confAddress.contains(address))
								return true;
							else if(confUsername != null && !confUsername.equals(username))
								return true;
						}
						return false;
					});
			
			return checkIPGuard ? Tristate.UNSUCCESS : Tristate.SUCCESS;
		}
		return Tristate.ERROR;
	}
	
	
	public boolean checkIPGuard(final String username, final String uuid, final String address, final Consumer<Tristate> consumer) {
		return (username != null && uuid != null && address != null && consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(checkIPGuard(username, uuid, address)));
	}
	
	
	//set user to safe
	public boolean setGuard(final String username, final String uuid, final String address) {
		if(this.confProtection != null) {
			this.confProtection.set(username + ".username", username);
			this.confProtection.set(username + ".uuid", uuid);
			
			List<String> addresses = getTextList(this.confProtection, username + ".address");
			if(addresses == null)
				addresses = new ArrayList<String>();
			
			if(!addresses.contains(address))
				addresses.add(address);
			this.confProtection.set(username + ".address", addresses);
			return saveProtection();
		}
		return false;
	}
	
	
	public boolean setGuard(final String username, final String uuid, final String address, final Consumer<Boolean> consumer) {
		return (username != null && uuid != null && address != null && consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(setGuard(username, uuid, address)));
	}
	
	
	//remove the user from the protection list
	public boolean removeGuard(final String username) {
		// The fields are nulled one by one and then the key itself, so the user vanishes from
		// getKeys and from getNameIPGuards.
		if(this.confProtection != null && this.confProtection.contains(username)) {
			this.confProtection.set(username + ".username", null);
			this.confProtection.set(username + ".uuid", null);
			this.confProtection.set(username + ".address", null);
			this.confProtection.set(username, null);
			return saveProtection();
		}
		return false;
	}
	
	
	public boolean removeGuard(final String username, final Consumer<Boolean> consumer) {
		return (username != null && consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(removeGuard(username)));
	}
	
	
	/**
	 * A null address removes the whole protection entry. Otherwise only that address is removed,
	 * and the entry is dropped once its last address is gone. Each outcome sends the sender a
	 * message built from the CacheConf templates.
	 */
	public boolean removeGuard(final CommandSender sender, final String username, final String address) {
		if(address == null) {
			final boolean checkRemoved = removeGuard(username);
			RandomUtils.sendUser(sender, checkRemoved ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username)
					: CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username));
			return checkRemoved;
		} else if(this.confProtection != null && this.confProtection.contains(username)) {
			List<String> addresses = getTextList(this.confProtection, username + ".address");
			if(addresses == null)
				addresses = new ArrayList<String>();
			
			// List.remove returns false when the address was not listed, so nothing is saved and
			// the sender is told.
			if(!addresses.remove(address)) {
				RandomUtils.sendUser(sender, CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address));
				return false;
			}
			
			if(addresses.isEmpty()) {
				this.confProtection.set(username + ".username", null);
				this.confProtection.set(username + ".uuid", null);
				this.confProtection.set(username + ".address", null);
				this.confProtection.set(username, null);
				final boolean checkRemoved = saveProtection();
				RandomUtils.sendUser(sender, checkRemoved ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username)
						: CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username));
				return checkRemoved;
			} else {
				this.confProtection.set(username + ".address", addresses);
				final boolean checkRemoved = saveProtection();
				RandomUtils.sendUser(sender, checkRemoved ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username)
						: CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address));
				return checkRemoved;
			}
		} else {
			RandomUtils.sendUser(sender, CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username));
			return false;
		}
	}
	
	
	public boolean removeGuard(final CommandSender sender, final String username, final String address, final Consumer<Boolean> consumer) {
		// The address may be null here, because null selects whole-entry removal.
		return (sender != null && username != null && consumer != null)
			&& TaskUtils.runTaskAsynchronously(() -> consumer.accept(removeGuard(sender, username, address)));
	}
	
	
	
	
	
	/*########################################
     *        Error and array converter
     *##########################################*/
	private void sendError(final String error, final Exception exception) {
		ConsoleUtils.sendError(error);
		if(exception != null)
			exception.printStackTrace();
		ShutdownUtils.shutdown();
	}
	
	/**
	 * Varargs already build a String array, so the array is returned as it is.
	 */
	private String[] convertToArray(final String... data) {
		return data;
	}
	
}
