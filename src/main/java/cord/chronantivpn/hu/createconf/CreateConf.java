/*
 * Creates the plugin's YAML configuration files under the data folder, filling new ones from
 * bundled classpath resources, then reads every setting into static fields of CacheConf.
 * checkValidConf drives the whole sequence: color.yml, then antivpn.yml, then the locale file
 * chosen by the Locale value, then customkick.yml, stopping with false at the first file that
 * cannot be created or loaded. Each value passes through getValue, which writes the supplied
 * default back into the file and saves it when the key is missing or holds the wrong type, so a
 * run repairs the files on disk as it reads them. Errors are reported through the RandomUtils
 * instance taken from Main rather than thrown, and callers learn of them from a false or null
 * return.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mc.chronantivpn.hu.color.ColorUtils;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;

@SuppressWarnings("all")
public class CreateConf {

    /**
     * Owner object, kept so checkValidConf can hand unexpected exceptions to its errorConsole
     * method.
     */
    private final Main main;
    /**
     * Loads and saves Configuration objects for getConf and saveConf; it is taken from
     * main.CONF_PROVIDER, so the file format is whatever provider Main supplies.
     */
    private final ConfigurationProvider confProvider;
    /**
     * Root directory that every relative path in this class is resolved against, both when
     * creating files and when loading or saving them.
     */
    private final File datafolder;
    /**
     * Class whose getResourceAsStream supplies the bundled default files; a path starting with '/'
     * is looked up from the classpath root. Inside getValue a parameter of the same name shadows
     * this field.
     */
    private final Class<?> clazz;
    /**
     * Named like its type, so every RandomUtils.sendError call below resolves to this instance
     * field rather than to a static method, because Java prefers a variable over a type when a
     * simple name could mean either.
     */
    private final RandomUtils RandomUtils;

    /**
     * This class reads the configuration files and creates them.
     * Secondly, it reads the configuration file data and stores it in RAM.
     * 
     * Errors can be thrown from the RandomUtils class.
     */
    public CreateConf(Main main) {
        this.main = main;
        // Every dependency is checked up front because the methods below dereference these fields
        // without further checks; main is tested first so the later main.X reads in the same
        // condition cannot themselves throw.
        if(main == null || main.CONF_PROVIDER == null || main.DATA_FOLDER == null || main.CLASS == null || main.getRandomUtils() == null) {
            // ShutdownUtils.shutdown is invoked before throwing, so it runs even if a caller
            // catches the NullPointerException below.
            ShutdownUtils.shutdown();
            throw new NullPointerException("CreateConf class failed to load!");
        }
        // References are copied into fields once; if Main later reassigns its own fields, this
        // instance keeps using the values it saw here.
        this.confProvider = main.CONF_PROVIDER;
        this.datafolder = main.DATA_FOLDER;
        this.clazz = main.CLASS;
        this.RandomUtils = main.getRandomUtils();
    }

    /**
     * The method creates the configuration file
     * If checkClone is false then it creates an empty file
     * @param file It can be null (if filePath is not null!)
     * @param filePath It can also be null (if file is not null!)
     * @param checkClone Whether the default file contents need to be cloned from the resources
     * @return false - if error occurred!
     */
    public boolean createConf(File file, String filePath, boolean checkClone) {
        // Accepted combinations: filePath alone (resolved under the data folder, defaults
        // optionally cloned from the resource of the same path), file alone with checkClone false
        // (created empty), or both, where file gives the location and filePath only names the
        // resource. With neither there is nothing to create.
        if(file == null && filePath == null) {
            RandomUtils.sendError("&cError! &eFailed to create file!", new NullPointerException("The first 'file' and the second 'filePath' fields cannot be null!"), true);
            return false;
        }else if(file != null && filePath == null && checkClone) {
            RandomUtils.sendError("&cError! &eFailed to create file!", new IllegalArgumentException("The 'checkClone' boolean cannot be set to 'true'!"), true);
            return false;
        }else if(file == null && filePath != null) {
            // new File(parent, child) treats a child such as "/color.yml" as relative to the
            // parent, so this becomes <datafolder>/color.yml while the same string later finds the
            // resource at the classpath root.
            file = new File(datafolder, filePath);
        }
        // fileAllPath is the path text as built, used in every message this method logs.
        String fileAllPath = file.getPath();
        // For "/locale/hu_HU.yml" this is <datafolder>/locale, which may not exist yet on the
        // first run.
        File fileParent = file.getParentFile();
        if(!fileParent.exists()) {
            // mkdirs builds every missing level of the path; false means the folder still could
            // not be created, so no file could be written inside it.
            if(!fileParent.mkdirs()) {
                RandomUtils.sendError("&cError! &eFailed to create folder: &5"+fileAllPath, null, true);
                return false;
            }
            ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b"+fileAllPath);
        }
        // An existing file is left untouched and counts as success, so user edits are never
        // overwritten here; only absent files are created.
        if(!file.exists()) {
            try {
                // createNewFile returns false when the file already exists at this moment, for
                // instance if it appeared after the exists check; that case is reported as a
                // failure here.
                if(!file.createNewFile()) {
                    RandomUtils.sendError("&cError! &eFailed to create file: &5"+fileAllPath, null, true);
                    return false;
                }
                // Without cloning, the new zero-length file is the result and the resource is
                // never opened.
                if(!checkClone) {
                    // Logged only on the empty-file path; the cloning path logs after the copy
                    // succeeds.
                    ConsoleUtils.sendInfo("&3Info! &fCreated file: &b"+fileAllPath);
                    return true;
                }
                // try-with-resources closes the resource stream on every exit path, including the
                // early return false below.
                try (InputStream clone = clazz.getResourceAsStream(filePath)) {
                    if(clone != null) {
                        // REPLACE_EXISTING is required because createNewFile has just made the
                        // target; without it Files.copy would throw FileAlreadyExistsException on
                        // the file this method created.
                        Files.copy(clone, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                        ConsoleUtils.sendInfo("&3Info! &fCreated file: &b"+fileAllPath);
                    }else {
                        // A null stream means no resource exists at filePath; the empty file
                        // created above stays on disk.
                        RandomUtils.sendError("&cError! &eDefault file not found or empty: &5" + fileAllPath, null, true);
                        return false;
                    }
                }catch (IOException ex) {
                    // An IOException from reading or copying the resource is handled here and does
                    // not reach the outer handler, so the message tells cloning failures apart
                    // from creation failures.
                    RandomUtils.sendError("&cError! &eFailed to clone default file: &5"+fileAllPath, ex, true);
                    return false;
                }
            }catch (IOException ex) {
                // Reached when createNewFile itself throws an IOException.
                RandomUtils.sendError("&cError! &eFailed to create file: &5"+fileAllPath, ex, true);
                return false;
            }
        }
        // Also reached when the file already existed, whatever checkClone says.
        return true;
    }

    /**
     * Saves the configuration file into the data folder.
     * @param filePath Data folder relative file path
     * @param conf The available and non-null configuration file
     * @return false - if error occurred!
     */
    public boolean saveConf(String filePath, Configuration conf) {
        // Resolved the same way as in createConf, so one path string passed to both methods refers
        // to the same file.
        File file = new File(datafolder, filePath);
        try {
            // The provider writes the whole Configuration, so every section held in conf,
            // including defaults just set by getValue, lands in the file at once.
            confProvider.save(conf, file);
            return true;
        }catch (IOException ex) {
            // Only IOException is caught; the caller receives false while the in-memory conf still
            // holds the unsaved changes.
            RandomUtils.sendError("&cError! &eThe file cannot be saved: &5" + file.getPath(), ex, true);
            return false;
        }
    }

    /**
     * This method loads a configuration file directly from the data folder
     * @param filePath Data folder relative file path
     * @return Returns null if an error occurs!
     */
    public Configuration getConf(String filePath) {
        File file = new File(datafolder, filePath);
        String fileAllPath = file.getPath();
        // Checked first so a missing file produces its own message instead of a provider
        // exception; checkValidConf always calls createConf before this.
        if(!file.exists()) {
            RandomUtils.sendError("&cError! &cFile does not exist: &5" + fileAllPath, null, true);
            return null;
        }
        try {
            // load parses the whole file into a fresh Configuration; changes made to that object
            // stay in memory until saveConf writes them back.
            Configuration conf = confProvider.load(file);
            // A null from the provider is logged but still returned, so callers must test the
            // result for null in both failure cases.
            if(conf == null) {
                RandomUtils.sendError("&cError! &cFailed to load the file: &5" + fileAllPath, null, true);
            }
            return conf;
        }catch (IOException ex) {
            RandomUtils.sendError("&cError! &cFailed to load the file: &5" + fileAllPath, ex, true);
            return null;
        }
    }

    /**
     * Gets the value if it is included in the configuration file.
     * If it is missing or has the wrong type then it fills in the default value and saves it.
     * @return The required configuration data
     * @param <Value> The value type
     */
    private <Value> Value getValue(String filePath, Configuration conf, String sectionName, Class<Value> clazz, Value defaultValue) {
        // Missing key: the default is written into conf and the whole file saved, so the next load
        // finds the key. Example: without Address-limiter.Max-count in antivpn.yml, getInt stores
        // 3 there, saves the file and returns 3.
        if(!conf.contains(sectionName)) {
            ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe section &5'" +sectionName+ "' &cnot found: &5" + filePath);
            // A dotted key such as HexColor.GradientColor places the value inside nested sections
            // rather than under a literal dotted name.
            conf.set(sectionName, defaultValue);
            // The save result is ignored: even when writing fails, the default is still returned
            // and loading continues.
            saveConf(filePath, conf);
            return defaultValue;
        }
        Object value = conf.get(sectionName);
        // A value of the wrong type is repaired the same way. Example: Minimum-size: abc is read
        // as a String, Integer.class.isInstance fails, and 3 replaces it both in the file and in
        // the return value.
        if(!clazz.isInstance(value)) {
            ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe section &5'" +sectionName+ "' &cnot instance: &5" + filePath);
            conf.set(sectionName, defaultValue);
            saveConf(filePath, conf);
            return defaultValue;
        }
        // The cast cannot fail because isInstance has just succeeded; with List.class it yields a
        // raw List whose elements have not been checked yet.
        return clazz.cast(value);
    }

    /**
     * !!! Strictly only for obtaining String values !!!
     * @return The required configuration data
     */
    public String getText(String filePath, Configuration conf, String sectionName, String defaultValue) {
        // The default travels through getValue untranslated, so the file keeps the text as written
        // and only the returned copy is passed through ColorUtils.getTranslateAlternateColorCodes.
        String value = getValue(filePath, conf, sectionName, String.class, defaultValue);
        return ColorUtils.getTranslateAlternateColorCodes(value);
    }

    /**
     * !!! Strictly only for obtaining String List values !!!
     * @return The required configuration data
     */
    @SuppressWarnings("unsafe")
    public List<String> getTextList(String filePath, Configuration conf, String sectionName, List<String> defaultValue) {
        // Only List itself can be checked at runtime, so the value is accepted as a raw list of
        // unknown element type.
        List<?> value = getValue(filePath, conf, sectionName, List.class, defaultValue);
        // The element type String.class is handed on, together with the file, conf and section, to
        // FilterList.filterList, whose result is the List<String> returned.
        return FilterList.filterList(filePath, conf, sectionName, value, String.class);
    }

    /**
     * !!! Strictly only for obtaining Integer values !!!
     * @return The required configuration data
     */
    public Integer getInt(String filePath, Configuration conf, String sectionName, Integer defaultValue) {
        // Only an Integer passes; a quoted number such as '3' is a String in YAML and is replaced
        // by the default.
        return getValue(filePath, conf, sectionName, Integer.class, defaultValue);
    }

    /**
     * !!! Strictly only for obtaining Integer List values !!!
     * @return The required configuration data
     */
    @SuppressWarnings("unsafe")
    public List<Integer> getIntList(String filePath, Configuration conf, String sectionName, List<Integer> defaultValue) {
        // Same raw List handling as getTextList, with Integer.class passed on instead of
        // String.class.
        List<?> value = getValue(filePath, conf, sectionName, List.class, defaultValue);
        return FilterList.filterList(filePath, conf, sectionName, value, Integer.class);
    }

    /**
     * !!! Strictly only for obtaining Boolean values !!!
     * @return The required configuration data
     */
    public Boolean getBoolean(String filePath, Configuration conf, String sectionName, Boolean defaultValue) {
        // An unquoted YAML true or false arrives as Boolean; a quoted 'true' is a String and gets
        // overwritten with the default.
        return getValue(filePath, conf, sectionName, Boolean.class, defaultValue);
    }

    /**
     * Loads all configuration files and stores their values in CacheConf
     * @return false - if error occurred!
     */
    public boolean checkValidConf() {
        // Order matters: color settings first, then the main file, whose Locale value selects the
        // locale file, then customkick.yml. Any false return stops the sequence, leaving CacheConf
        // fields set in earlier steps updated and later ones at their previous values.
        try {
            // The leading '/' makes the resource lookup start at the classpath root, while new
            // File(datafolder, ...) still places the file inside the data folder.
            String colorPath = "/color.yml";
            // With checkClone true the bundled color.yml is copied on the first run; an existing
            // file is reused as is.
            if(!createConf(null, colorPath, true)) return false;
            final Configuration colorConf = getConf(colorPath);
            // getConf returns null on any load failure, which ends the whole run here.
            if(colorConf == null) return false;
            CacheConf.GRADIENT_COLOR = getBoolean(colorPath, colorConf, "HexColor.GradientColor", false);
            CacheConf.RGB_COLOR = getBoolean(colorPath, colorConf, "HexColor.RGBColor", false);

            String confPath = "/antivpn.yml";
            if(!createConf(null, confPath, true)) return false;
            final Configuration conf = getConf(confPath);
            if(conf == null) return false;

            // Locale is stored here but validated only after the rest of antivpn.yml has been
            // read, further below.
            CacheConf.LOCALE = getText(confPath, conf, "Locale", "en_US");
            CacheConf.LOCALHOST = getBoolean(confPath, conf, "Localhost", false);

            CacheConf.JAVA_USERNAME_CHECK = getBoolean(confPath, conf, "Username-check.Java.Enabled", true);
            CacheConf.JAVA_USERNAME_ALLOWED_CHARACTERS = getText(confPath, conf, "Username-check.Java.Allowed-characters", "[a-zA-Z0-9_]+");
            CacheConf.JAVA_USERNAME_ALLOWED_MINIMUM = getInt(confPath, conf, "Username-check.Java.Minimum-size", 3);
            CacheConf.JAVA_USERNAME_ALLOWED_MAXIMUM = getInt(confPath, conf, "Username-check.Java.Maximum-size", 16);
            CacheConf.BEDROCK_USERNAME_CHECK = getBoolean(confPath, conf, "Username-check.Bedrock.Enabled", false);
            CacheConf.BEDROCK_USERNAME_ALLOWED_CHARACTERS = getText(confPath, conf,"Username-check.Bedrock.Allowed-characters", "[a-zA-Z0-9_]+");
            CacheConf.BEDROCK_USERNAME_ALLOWED_MINIMUM = getInt(confPath, conf, "Username-check.Bedrock.Minimum-size", 3);
            CacheConf.BEDROCK_USERNAME_ALLOWED_MAXIMUM = getInt(confPath, conf, "Username-check.Bedrock.Maximum-size", 32);
            CacheConf.ADDRESS_CHECK_BLOCKED = getBoolean(confPath, conf, "Address-check.Blocked", true);
            CacheConf.LOCAL_IP_ADDRESS = getTextList(confPath, conf, "Address-check.Local-IP-address", Arrays.asList("192.168.", "127.", "172.16.", "10.", "fe80", "fd"));
            CacheConf.TEST_IP_ADDRESS = getTextList(confPath, conf, "Address-check.Test-IP-address", Arrays.asList("192.0.2.", "198.51.100.", "203.0.113.", "2001:db8:"));
            CacheConf.CODE = getText(confPath, conf, "AntiVPN.Code", "none");
            CacheConf.ANTIPROXY_ENABLED = getBoolean(confPath, conf, "AntiVPN.AntiPROXY.Enabled", true);
            CacheConf.ANTIPROXY_WHITELIST = getTextList(confPath, conf, "AntiVPN.AntiPROXY.Whitelist", Arrays.asList("no"));
            CacheConf.ANTIVPN_ENABLED = getBoolean(confPath, conf, "AntiVPN.AntiVPN.Enabled", true);
            CacheConf.ANTIVPN_WHITELIST = getTextList(confPath, conf, "AntiVPN.AntiVPN.Whitelist", Arrays.asList("wireless", "residential", "business"));
            // An empty default means a missing key is written to the file as an empty list.
            CacheConf.EXCEPTION = getTextList(confPath, conf, "Userdata-exception.Addresses", new ArrayList<>());
            CacheConf.USERNAME_EXCEPTION = getTextList(confPath, conf, "Userdata-exception.Usernames", new ArrayList<>());
            CacheConf.PERMISSION_EXCEPTION_ENABLED = getBoolean(confPath, conf,"Permission-exception.Enabled", false);
            // The permission text is lower-cased after getText, so it is cached in lower case
            // whatever case the file uses.
            CacheConf.PERMISSION_EXCEPTION = getText(confPath, conf,"Permission-exception.Permission", "chronantivpn.exception").toLowerCase();
            CacheConf.MOTD_ENABLED = getBoolean(confPath, conf, "Blacklist-motd.Enabled", false);
            CacheConf.MOTD_ONE_LINE = getText(confPath, conf, "Blacklist-motd.MOTD.1", "&4&lChronAntiVPN &8\u00bb &cBlacklist");
            CacheConf.MOTD_TWO_LINE = getText(confPath, conf, "Blacklist-motd.MOTD.2", "&f &8\u25aa\ufe0e &fReason: &b%reason%");
            CacheConf.AUTOMATIC = getBoolean(confPath, conf, "Blacklist-mode.Automatic", false);
            // Ports are read through getIntList, so their elements are requested as Integer rather
            // than String.
            CacheConf.SOCKETS = getIntList(confPath, conf, "Blacklist-mode.Sockets", Arrays.asList(80, 8080, 443));
            CacheConf.DEFAULT_SKIN = getText(confPath, conf, "Blacklist-menu.Default-skin", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTdlNGEzMTYzMjJmZjE0YjhiZGM4YzljYmUwNzUxZjA2ZDE3OThiMjJjMzQ5MjlhOGNkNDAzODExNjY3YjM3YiJ9fX0=");
            CacheConf.HOSTNAME = getTextList(confPath, conf, "Server-hostname.Hostname", new ArrayList<>());
            // Mode strings are upper-cased after loading, so 'starts_with' in the file is cached
            // as STARTS_WITH.
            CacheConf.HOSTNAME_MODE = getText(confPath, conf, "Server-hostname.Mode", "NONE").toUpperCase();
            CacheConf.HOSTNAME_CHECK = getText(confPath, conf, "Server-hostname.Check", "STARTS_WITH").toUpperCase();
            CacheConf.ISOCODE_CHECK = getText(confPath, conf, "Isocode-check.Mode", "NONE");
            CacheConf.ISOCODE = getTextList(confPath, conf, "Isocode-check.Isocode", Arrays.asList("RS", "HU", "SK", "RO", "UA"));
            CacheConf.SWITCH_ADDRESS = getBoolean(confPath, conf, "Switch-check.Address", false);
            CacheConf.SWITCH_ISOCODE = getBoolean(confPath, conf, "Switch-check.Isocode", true);
            CacheConf.ADDRESS_LIMITER_CHECK = getBoolean(confPath, conf, "Address-limiter.Check", false);
            CacheConf.MAX_COUNT = getInt(confPath, conf,"Address-limiter.Max-count", 3);
            CacheConf.PLUGIN_DISABLED = getBoolean(confPath, conf, "Server-shutdown.Enabled", false);
            CacheConf.HIDE_ADDRESS = getBoolean(confPath, conf, "Console-filter.Hide-address", false);
            // Upper-cased like the hostname modes, so 'auto' in the file is cached as AUTO.
            CacheConf.UUID_GENERATOR_MODE = getText(confPath, conf, "UUID-fetcher.Mode", "AUTO").toUpperCase();
            CacheConf.SERVER_SHUTDOWN = getBoolean(confPath, conf, "Run-task-error.Server-shutdown", false);
            CacheConf.SET_USE_CACHES = getBoolean(confPath, conf, "Json-fetcher.Set-use-caches", true);
            CacheConf.SET_CONNECT_TIMEOUT = getInt(confPath, conf, "Json-fetcher.Set-connect-timeout", 3);
            CacheConf.SET_READ_TIMEOUT = getInt(confPath, conf, "Json-fetcher.Set-read-timeout", 3);
            CacheConf.SEND_CONSOLE_ERROR = getBoolean(confPath, conf, "Json-fetcher.Send-console-error", false);
            CacheConf.SET_SOCKET_TIMEOUT = getInt(confPath, conf,"Socket-fetcher.Set-socket-timeout", 3);
            CacheConf.URL = getText(confPath, conf, "Discord-webhook.Url", "none");
            CacheConf.HEADER = getText(confPath, conf, "Discord-webhook.Header", "\u26a0 We have detected suspicious activity!");
            CacheConf.FOOTER = getText(confPath, conf, "Discord-webhook.Footer", "(Unsuccessful server connection!)");
            // Fixed order of the five notification lines: index 0 reason, 1 user, 2 address, 3 iso
            // code, 4 server; an index into NOTIFICATIONS refers to this order.
            CacheConf.NOTIFICATIONS = new String[]{
                    getText(confPath, conf, "Discord-webhook.Notifications.Reason", "Reason \u00bb %reason%"),
                    getText(confPath, conf, "Discord-webhook.Notifications.User", "User \u00bb %user%"),
                    getText(confPath, conf, "Discord-webhook.Notifications.Address", "Address \u00bb %address%"),
                    getText(confPath, conf, "Discord-webhook.Notifications.Iso", "Iso \u00bb %isocode%"),
                    getText(confPath, conf, "Discord-webhook.Notifications.Server", "Server \u00bb %server%")};
            CacheConf.DB_HOSTNAME = getText(confPath, conf, "Database.Hostname", "none");
            CacheConf.DB_PORT = getText(confPath, conf, "Database.Port", "none");
            CacheConf.DB_DATABASE = getText(confPath, conf, "Database.Database", "none");
            CacheConf.DB_USERNAME = getText(confPath, conf, "Database.Username", "none");
            CacheConf.DB_PASSWORD = getText(confPath, conf, "Database.Password", "none");
            CacheConf.USE_SSL = getBoolean(confPath, conf, "Database.UseSSL", false);
            CacheConf.UNKNOWN = getText(confPath, conf, "Placeholder.Unknown", "Unknown");
            CacheConf.SERVER = getText(confPath, conf, "Placeholder.Server", "Unknown");
            CacheConf.CONSOLE = getText(confPath, conf, "Placeholder.Console", "Console");

            // Checked after the whole main file is read, because the locale decides which file is
            // opened next.
            String locale = CacheConf.LOCALE;
            // Only these two locale names are accepted. Example: Locale: de_DE triggers the
            // warning, CacheConf.LOCALE and the file are reset to en_US, and /locale/en_US.yml is
            // loaded instead.
            if(!locale.equals("en_US") && !locale.equals("hu_HU")) {
                ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe section &5'Locale' &cvalue &8(&5"+locale+"&8) &cis incorrect: &5" + confPath);
                // The chained assignment updates the local variable and the cached value in one
                // step.
                locale = CacheConf.LOCALE = "en_US"; //Default
                conf.set("Locale", locale);
                // The corrected value is saved immediately, so the warning does not repeat on the
                // next load.
                saveConf(confPath, conf);
            }

            // For en_US this is /locale/en_US.yml, created from the bundled resource of the same
            // path if absent.
            String localePath = "/locale/" +locale+ ".yml";
            if(!createConf(null, localePath, true)) return false;
            final Configuration localeConf = getConf(localePath);
            if(localeConf == null) return false;
            // Locale entries use the same missing-or-wrong-type repair, so an older locale file
            // gains any new keys with these English defaults, even when the selected locale is
            // hu_HU.
            CacheConf.FAILED_TO_RETRIEVE_UUID = getText(localePath, localeConf, "Failed-to-retrieve-uuid", "Failed to retrieve uuid!");
            CacheConf.NULL_ADDRESS_DETECTED = getText(localePath, localeConf, "Null-address-detected", "Null address detected!");
            CacheConf.ADDRESS_FORMAT_IS_INCORRECT = getText(localePath, localeConf, "Address-format-is-incorrect", "IP address format is incorrect!");
            CacheConf.IP_ADDRESS_IS_BLACKLISTED = getText(localePath, localeConf, "IP-address-is-blacklisted", "IP address is blacklisted!");
            CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS = getText(localePath, localeConf, "Failed-to-deceive-the-address", "Failed to deceive the address!");
            CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE = getText(localePath, localeConf, "Blocked-on-the-server-isocode", "Blocked on the server isocode!");
            CacheConf.BLOCKED_ON_THE_SERVER_VPN = getText(localePath, localeConf, "Blocked-on-the-server-vpn", "Blocked on the server vpn!");
            CacheConf.BLOCKED_ON_THE_SERVER_PROXY = getText(localePath, localeConf, "Blocked-on-the-server-proxy", "Blocked on the server proxy!");
            CacheConf.IP_ADDRESS_SOCKET_IS_BLOCKED = getText(localePath, localeConf, "IP-address-socket-is-blocked", "IP address socket is blocked!");
            CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS = getText(localePath, localeConf, "Excessive-connections-detected-from-this-address", "Excessive connections detected from this address!");
            CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE = getText(localePath, localeConf, "Failed-to-deceive-the-isocode", "Failed to deceive the isocode!");
            CacheConf.INCORRECT_USERNAME = getText(localePath, localeConf, "Incorrect-username", "Incorrect username!");
            CacheConf.A_DATABASE_ERROR_OCCURRED = getText(localePath, localeConf, "A-database-error-occurred", "A database error occurred!");
            CacheConf.COMMAND_DISABLED_KICK = getText(localePath, localeConf, "Command-disabled-kick", "Command disabled!");
            CacheConf.HOSTNAME_CANNOT_BE_NULL = getText(localePath, localeConf, "Hostname-cannot-be-null", "Hostname cannot be null!");
            CacheConf.HOSTNAME_IS_BLOCKED = getText(localePath, localeConf, "Hostname-is-blocked", "Hostname %hostname% is blocked!");
            CacheConf.THE_CHARACTER_IS_PROTECTED_RECONNECT = getText(localePath, localeConf, "The-character-is-protected-reconnect", "The character is protected, reconnect!");
            CacheConf.THE_USER_IS_UNDER_PROTECTION = getText(localePath, localeConf, "The-user-is-under-protection", "The user is under protection!");
            CacheConf.YOU_DIDN_T_ENTER_AN_IP_ADDRESS = getText(localePath, localeConf, "You-didn-t-enter-an-IP-address", "&8(&4AntiVPN&8) &eYou didn''t enter an IP address!");
            CacheConf.CANNOT_END_WITH_A_DOT = getText(localePath, localeConf, "Cannot-end-with-a-dot", "&8(&4AntiVPN&8) &eCannot end with a dot!");
            CacheConf.A_NULL_IP_ADDRESS_WAS_DETECTED = getText(localePath, localeConf, "A-null-IP-address-was-detected", "&8(&4AntiVPN&8) &eA null IP address was detected!");
            CacheConf.IP_ADDRESS_MUST_INCLUDE_FOUR_SECTIONS = getText(localePath, localeConf, "IP-address-must-include-four-sections", "&8(&4AntiVPN&8) &eIP address must include four sections!");
            CacheConf.IP_ADDRESSES_CAN_HAVE_VALUES_BETWEEN = getText(localePath, localeConf, "IP-addresses-can-have-values-between", "&8(&4AntiVPN&8) &eIP addresses can have values between 0 and 255!");
            CacheConf.IP_ADDRESSES_MUST_CONSIST_OF_NUMERICAL_VALUES = getText(localePath, localeConf, "IP-addresses-must-consist-of-numerical-values", "&8(&4AntiVPN&8) &eIP addresses must consist of numerical values!");
            CacheConf.IP_ADDRESS_FORMAT_IS_INCORRECT = getText(localePath, localeConf, "IP-address-format-is-incorrect", "&8(&4AntiVPN&8) &eIP address format is incorrect!");
            CacheConf.INETADDRESS_NOT_FOUND = getText(localePath, localeConf, "InetAddress-not-found", "&8(&4AntiVPN&8) &eInetAddress not found!");
            CacheConf.THE_IP_ADDRESS_IS_BANNED = getText(localePath, localeConf, "The-IP-address-is-banned", "&8(&4AntiVPN&8) &eThe IP address is banned!");
            CacheConf.THE_LOCAL_IP_ADDRESS_IS_BANNED = getText(localePath, localeConf, "The-local-IP-address-is-banned", "&8(&4AntiVPN&8) &eThe local IP address is banned!");
            CacheConf.THE_TEST_IP_ADDRESS_IS_BANNED = getText(localePath, localeConf, "The-test-IP-address-is-banned", "&8(&4AntiVPN&8) &eThe test IP address is banned!");
            CacheConf.NOT_LOCALHOST_IP_ADDRESS = getText(localePath, localeConf, "Not-localhost-IP-address", "&8(&4AntiVPN&8) &eNot localhost IP address!");
            // Tokens such as %address% and %list% stay in the cached string as literal text.
            CacheConf.ADDRESS_LIMITER_NOTIFICATION = getText(localePath, localeConf, "Address-limiter-notification", "&8[&5Notification&8] &fConnected from &b%address% &faddress: &b%list%");
            CacheConf.ANTI_VPN_NOTIFICATION = getText(localePath, localeConf, "AntiVPN-notification", "&8[&5Notification&8] &e%user% &ferror &7(&c%mode%&7) &fconnect here! &7[&c%isocode%&7]");
            CacheConf.ANTI_COMMANDS_NOTIFICATION = getText(localePath, localeConf, "AntiCommands-notification", "&8[&5Notification&8] &e%user% &fused a disabled command: &e%command%");
            CacheConf.HOSTNAME_BLACKLIST_NOTIFICATION = getText(localePath, localeConf, "Hostname-blacklist-notification", "&8[&5Notification&8] &e%user% &ferror &7(&c%mode%&7) &fconnect here! &7[&c%hostname%&7]");
            CacheConf.CONNECTION_UNSUCCESSFUL = getText(localePath, localeConf, "Connection-unsuccessful", "&8[&5Notification&8] &c%name% is on the blacklist, hence his connection is unsuccessful!");
            CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE = getText(localePath, localeConf, "You-cannot-send-commands-from-the-console", "&cError! &cYou cannot send commands from the console!");
            CacheConf.JSON_DATA_RETRIEVAL_STARTED = getText(localePath, localeConf, "Json-data-retrieval-started", "&8[&3\u00bb&8] &bYou need to wait for the Json data to be fetched...");
            CacheConf.SOCKET_DATA_RETRIEVAL_STARTED = getText(localePath, localeConf, "Socket-data-retrieval-started", "&8[&3\u00bb&8] &bYou need to wait for the Socket data to be fetched...");
            CacheConf.CHECKER_HELP = getText(localePath, localeConf, "Checker-help", "&b/checker (address) &8- &fIP address check!");
            CacheConf.PLEASE_CHECK_THE_CONSOLE = getText(localePath, localeConf, "Please-check-the-console", "&cError! &cPlease check the console!");
            CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND = getText(localePath, localeConf, "You-do-not-have-access-to-this-command", "&8[&4AntiVPN&8] &eYou do not have access to this command! &8(&5%permission%&8)");
            CacheConf.UUID_DATA_RETRIEVAL_STARTED = getText(localePath, localeConf, "Uuid-data-retrieval-started", "&8[&3\u00bb&8] &bYou need to wait for the Uuid data to be fetched...");
            CacheConf.ADDED_TO_THE_BLACKLIST = getText(localePath, localeConf, "Added-to-the-blacklist", "&8[&4AntiVPN&8] &e%name% &7&o(%address%) &fhas been added to the blacklist! &8[&b%reason%&8]");
            CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM = getText(localePath, localeConf, "Added-to-the-blacklist-because-of-them", "&8[&4AntiVPN&8] &e%name% &fhas been blacklisted due to &e%sender%&f!");
            CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL = getText(localePath, localeConf, "The-retrieval-of-the-uuid-was-unsuccessful", "&cError! &cThe retrieval of the uuid was unsuccessful!");
            CacheConf.USE_THIS_BEDROCK_USERNAME = getText(localePath, localeConf, "Use-this-Bedrock-username", "&cError! &cUse this Bedrock username: &5%bedrock%");
            CacheConf.REMOVED_TO_THE_BLACKLIST = getText(localePath, localeConf, "Removed-to-the-blacklist", "&8[&4AntiVPN&8] &e%name% &fhas been removed from the blacklist!");
            CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM = getText(localePath, localeConf, "Removed-to-the-blacklist-because-of-them", "&8[&4AntiVPN&8] &e%name% &fhas been removed from the blacklist due to &e%sender%&f!");
            CacheConf.USER_IS_NOT_ON_THE_BLACKLIST = getText(localePath, localeConf, "User-is-not-on-the-blacklist", "&8[&4AntiVPN&8] &e%name% &fis not on the blacklist!");
            CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY = getText(localePath, localeConf, "You-entered-the-command-incorrectly", "&cError! &cYou entered the command incorrectly!");
            CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS = getText(localePath, localeConf, "Username-cannot-contain-special-characters", "&cError! &cUsername &5%username% &ccannot contain special characters! &7&o(%client% user)");
            CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY = getText(localePath, localeConf, "Username-cannot-be-null-or-empty", "&cError! &cUsername cannot be null or empty!");
            CacheConf.YOUR_USERNAME_SIZE_IS_INVALID = getText(localePath, localeConf, "Your-username-size-is-invalid", "&cError! &cUsername &5%username% &cmust be between %minimum% and %maximum% characters! &7&o(%client% user)");
            CacheConf.NO_ONE_IS_ON_THE_BLACKLIST = getText(localePath, localeConf, "No-one-is-on-the-blacklist", "&cNo one is on the blacklist!");
            CacheConf.ON_THE_BLACKLIST = getText(localePath, localeConf, "On-the-blacklist", "&fBlacklisted: &r%blacklisted%");
            CacheConf.NO_REASON = getText(localePath, localeConf, "No-reason", "No reason!");
            CacheConf.USERS_NOT_ON_BLACKLIST = getText(localePath, localeConf, "Users-not-on-blacklist", "&cError! &cUsers are not on the blacklist!");
            CacheConf.THE_WINDOW_NOT_FOUND = getText(localePath, localeConf, "The-window-not-found", "&cError! &cThe window not found!");
            CacheConf.MENU_UNBLACKLIST_SUCCESSFULLY = getText(localePath, localeConf, "Menu-unblacklist-successfully", "&8[&4AntiVPN&8] &e%username% &fremoved from the blacklist successfully!");
            CacheConf.MENU_UNBLACKLIST_UNSUCCESSFULLY = getText(localePath, localeConf, "Menu-unblacklist-unsuccessfully", "&8[&4AntiVPN&8] &e%username% &fcould not be removed from the blacklist!");
            CacheConf.THE_SLOT_CANNOT_BE_NULL = getText(localePath, localeConf, "The-slot-cannot-be-null", "&cError! &cThe slot cannot be null!");
            CacheConf.THE_USERNAME_CANNOT_BE_NULL = getText(localePath, localeConf, "The-username-cannot-be-null", "&cError! &cThe username cannot be null!");
            CacheConf.COMMAND_DISABLED_TEXT = getText(localePath, localeConf, "Command-disabled-text", "&8[&4AntiVPN&8] &eCommand disabled!");
            CacheConf.ADDRESS_DATA_CLEARED = getText(localePath, localeConf, "Address-data-cleared", "&8[&4AntiVPN&8] &fData related to &e%address% &faddress cleared!");
            CacheConf.ADDRESS_NOT_FOUND = getText(localePath, localeConf, "Address-not-found", "&cError! &cAddress %address% not found!");
            CacheConf.ADDRESS_LIMITER_DISABLED = getText(localePath, localeConf, "Address-limiter-disabled", "&8[&4AntiVPN&8] &eAddress limiter disabled!");
            CacheConf.FUNCTION_DISABLED = getText(localePath, localeConf, "Function-disabled", "&cError! &cLocalhost server mode enabled, function disabled!");
            CacheConf.RELOAD_SUCCESSFULLY = getText(localePath, localeConf, "Reload-successfully", "&8[&4AntiVPN&8] &aReload successfully! &7&o(v%version%)");
            CacheConf.RELOAD_HELP = getText(localePath, localeConf, "Reload-help", "&b/chronantivpn reload &8- &fReloads all files!");
            CacheConf.PLAYER_SUCCESSFULLY_PROTECTED = getText(localePath, localeConf, "User-protected-successfully", "&8[&4IPGuard&8] &fUser &e%username% &fprotected successfully! &7&o(%address%)");
            CacheConf.PROTECTION_FAILED = getText(localePath, localeConf, "Protection-failed", "&cError! &cUser &5%username% &cprotection failed!");
            CacheConf.PROTECTION_ADD_HELP = getText(localePath, localeConf, "Protection-add-help", "&b/protection add (username) (address) &8- &fYou can add the user to the protection!");
            CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY = getText(localePath, localeConf, "User-removed-from-protection-successfully", "&8[&4IPGuard&8] &fUser &e%username% &fremoved from protection successfully!");
            CacheConf.PLAYER_NOT_UNDER_PROTECTION = getText(localePath, localeConf, "The-user-is-not-under-protection", "&cError! &cThe user &5%username% &cis not under protection!");
            CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION = getText(localePath, localeConf, "The-IP-address-is-not-under-protection", "&cError! &cThe IP address &5%address% &cis not under protection!");
            CacheConf.PROTECTION_REMOVE_HELP = getText(localePath, localeConf, "Protection-remove-help", "&b/protection remove (username) &8- &fUser removal from the protection!");
            CacheConf.PROTECTION_CHECK_HELP = getText(localePath, localeConf, "Protection-check-help", "&b/protection check (username) &8- &fUser's protection data retrieval!");
            CacheConf.NO_ONE_IS_ON_THE_PROTECTION = getText(localePath, localeConf, "No-one-is-on-the-protection", "&cNo one is on the protection!");
            CacheConf.ON_THE_PROTECTION = getText(localePath, localeConf, "On-the-protection", "&fProtected: &r%protected%");
            CacheConf.PROTECTION_LIST_HELP = getText(localePath, localeConf, "Protection-list-help", "&b/protection list &8- &fUsers who are on the protection!");

            // Multi-line defaults are built as lists and joined with "\n" because getText accepts
            // only a String; a value written as a YAML list in the locale file fails that check
            // and is overwritten with the joined text.
            List<String> addressLimiterHelp = new ArrayList<>();
            addressLimiterHelp.add("&8&m-----------------------------------------");
            addressLimiterHelp.add("&7List names associated with the address!");
            addressLimiterHelp.add("&f &8\u00bb &b/addresslimiter list (address)");
            addressLimiterHelp.add("&8&m-----------------------------------------");
            addressLimiterHelp.add("&7Clear names associated with the address!");
            addressLimiterHelp.add("&f &8\u00bb &b/addresslimiter clear (address)");
            addressLimiterHelp.add("&8&m-----------------------------------------");
            // With seven entries, the default becomes one string of seven lines separated by six
            // newline characters.
            CacheConf.ADDRESS_LIMITER_HELP = getText(localePath, localeConf, "Address-limiter-help", String.join("\n", addressLimiterHelp));

            List<String> blacklistDataRetrieval = new ArrayList<>();
            blacklistDataRetrieval.add("&r &r");
            blacklistDataRetrieval.add("&8[&3\u00bb&8] &fData check successful: &8(&b%username%&8)");
            blacklistDataRetrieval.add("&r &r");
            blacklistDataRetrieval.add("&8[&3\u00bb&8] &bUser data retrieved!");
            blacklistDataRetrieval.add("&r &7\u25cf &fUuid &8(&a%uuid%&8)");
            blacklistDataRetrieval.add("&r &7\u25cf &fAddress &8(&a%address%&8)");
            blacklistDataRetrieval.add("&r &7\u25cf &fReason &8(&c%reason%&8)");
            blacklistDataRetrieval.add("&r &r");
            // Same joining as above: eight entries become one string with seven newlines, and
            // %username%, %uuid%, %address% and %reason% stay as tokens.
            CacheConf.BLACKLIST_DATA_RETRIEVAL = getText(localePath, localeConf, "Blacklist-data-retrieval", String.join("\n", blacklistDataRetrieval));

            List<String> protectionDataRetrieval = new ArrayList<>();
            protectionDataRetrieval.add("&r &r");
            protectionDataRetrieval.add("&8[&3\u00bb&8] &fData check successful: &8(&b%username%&8)");
            protectionDataRetrieval.add("&r &r");
            protectionDataRetrieval.add("&8[&3\u00bb&8] &bUser data retrieved!");
            protectionDataRetrieval.add("&r &7\u25cf &fUuid &8(&a%uuid%&8)");
            protectionDataRetrieval.add("&r &7\u25cf &fAddress &8(&a%address%&8)");
            protectionDataRetrieval.add("&r &r");
            // Differs from the blacklist variant only by lacking the reason line, so it joins
            // seven entries.
            CacheConf.PROTECTION_DATA_RETRIEVAL = getText(localePath, localeConf, "Protection-data-retrieval", String.join("\n", protectionDataRetrieval));

            List<String> blacklistHelp = new ArrayList<>();
            blacklistHelp.add("&8&m-----------------------------------------");
            blacklistHelp.add("&7You can add the user to the blacklist!");
            blacklistHelp.add("&f &8\u00bb &b/blacklist add (user) (address) (reason)");
            blacklistHelp.add("&8&m-----------------------------------------");
            blacklistHelp.add("&7User removal from the blacklist!");
            blacklistHelp.add("&f &8\u00bb &b/blacklist remove (user)");
            blacklistHelp.add("&8&m-----------------------------------------");
            blacklistHelp.add("&7User's blacklist data retrieval!");
            blacklistHelp.add("&f &8\u00bb &b/blacklist check (user)");
            blacklistHelp.add("&8&m-----------------------------------------");
            blacklistHelp.add("&7Users who are on the blacklist!");
            blacklistHelp.add("&f &8\u00bb &b/blacklist list");
            blacklistHelp.add("&8&m-----------------------------------------");
            blacklistHelp.add("&7The blacklist menu is opening!");
            blacklistHelp.add("&f &8\u00bb &b/blacklist menu");
            blacklistHelp.add("&8&m-----------------------------------------");
            // Sixteen entries joined into a single help text; the separator lines are ordinary
            // entries like any other.
            CacheConf.BLACKLIST_HELP = getText(localePath, localeConf, "Blacklist-help", String.join("\n", blacklistHelp));

            List<String> protectionHelp = new ArrayList<>();
            protectionHelp.add("&8&m-----------------------------------------");
            protectionHelp.add("&7You can add the user to the protection!");
            protectionHelp.add("&f &8\u00bb &b/protection add (user) (address)");
            protectionHelp.add("&8&m-----------------------------------------");
            protectionHelp.add("&7User removal from the protection!");
            protectionHelp.add("&f &8\u00bb &b/protection remove (user)");
            protectionHelp.add("&8&m-----------------------------------------");
            protectionHelp.add("&7User's protection data retrieval!");
            protectionHelp.add("&f &8\u00bb &b/protection check (user)");
            protectionHelp.add("&8&m-----------------------------------------");
            protectionHelp.add("&7Users who are on the protection!");
            protectionHelp.add("&f &8\u00bb &b/protection list");
            protectionHelp.add("&8&m-----------------------------------------");
            CacheConf.PROTECTION_HELP = getText(localePath, localeConf, "Protection-help", String.join("\n", protectionHelp));

            // {0} to {6} are numbered slots rather than %name% tokens, seven in all, filled by
            // position: user, status, blacklist, the bracketed value, proxy, vpn and socket.
            List<String> userCheckSuccessful = new ArrayList<>();
            userCheckSuccessful.add("&r &r");
            userCheckSuccessful.add("&8[&3\u00bb&8] &fUser check successful: &8(&b{0}&8)");
            userCheckSuccessful.add("&r &r");
            userCheckSuccessful.add("&8[&3\u00bb&8] &bAPI status retrieved!");
            userCheckSuccessful.add("&r &7\u25cf &fSTATUS &8(&r{1}&8)");
            userCheckSuccessful.add("&r &r");
            userCheckSuccessful.add("&8[&3\u00bb&8] &bBan data retrieved!");
            userCheckSuccessful.add("&r &7\u25cf &fBLACKLIST &8(&r{2}&8) &8[&a{3}&8]");
            userCheckSuccessful.add("&r &r");
            userCheckSuccessful.add("&8[&3\u00bb&8] &bVPN data retrieved!");
            userCheckSuccessful.add("&r &7\u25cf &fPROXY &8(&r{4}&8)");
            userCheckSuccessful.add("&r &7\u25cf &fVPN &8(&r{5}&8)");
            userCheckSuccessful.add("&r &7\u25cf &fSOCKET &8(&r{6}&8)");
            userCheckSuccessful.add("&r &r");
            CacheConf.USER_CHECK_SUCCESSFUL = getText(localePath, localeConf, "User-check-successful", String.join("\n", userCheckSuccessful));

            // Uses only slots {0} to {2}; here {2} holds the socket value, which sits at {6} in
            // the successful variant, so the two templates take different argument lists.
            List<String> userCheckUnsuccessful = new ArrayList<>();
            userCheckUnsuccessful.add("&r &r");
            userCheckUnsuccessful.add("&8[&3\u00bb&8] &fUser check unsuccessful: &8(&b{0}&8)");
            userCheckUnsuccessful.add("&r &r");
            userCheckUnsuccessful.add("&8[&3\u00bb&8] &bAPI status retrieved!");
            userCheckUnsuccessful.add("&r &7\u25cf &fSTATUS &8(&r{1}&8)");
            userCheckUnsuccessful.add("&r &r");
            userCheckUnsuccessful.add("&8[&3\u00bb&8] &bVPN data retrieved!");
            userCheckUnsuccessful.add("&r &7\u25cf &fSOCKET &8(&r{2}&8)");
            userCheckUnsuccessful.add("&r &r");
            CacheConf.USER_CHECK_UNSUCCESSFUL = getText(localePath, localeConf, "User-check-unsuccessful", String.join("\n", userCheckUnsuccessful));

            // The kick text keeps %reason% as a token inside a single multi-line string.
            List<String> customKick = new ArrayList<>();
            customKick.add("&r &r");
            customKick.add("&8\u3010&c\u273d&8\u3011 &eYou have been kicked from the server! &8\u3010&c\u273d&8\u3011");
            customKick.add("&r &r");
            customKick.add("&b%reason%");
            customKick.add("&r &r");
            customKick.add("&7Join our discord if there's an issue!");
            customKick.add("&7&o(https://community.example/join/)");
            customKick.add("&r &r");
            CacheConf.CUSTOM_KICK = getText(localePath, localeConf, "Custom-kick", String.join("\n", customKick));

            // %window% remains a literal token in the cached menu title.
            CacheConf.BLACKLIST_MENU_NAME = getText(localePath, localeConf, "Blacklist-menu.Name", "Blacklist Menu - Window %window%");
            CacheConf.BLACKLIST_MENU_NEXT = getText(localePath, localeConf, "Blacklist-menu.Next", "&aNext window &8\u00bb");
            CacheConf.BLACKLIST_MENU_PREVIOUS = getText(localePath, localeConf, "Blacklist-menu.Previous", "&aPrevious window &8\u00ab");
            CacheConf.BLACKLIST_MENU_SKULLITEM_NAME = getText(localePath, localeConf, "Blacklist-menu.SkullItem.Name", "&3&l%username%");

            List<String> lore = new ArrayList<>();
            lore.add("&f &7\u25cf &fUuid &8(&a%uuid%&8)");
            lore.add("&f &7\u25cf &fAddress &8(&a%addresses%&8)");
            lore.add("&f &7\u25cf &fReason &8(&c%reason%&8)");
            // Lore stays a list, so it is read with getTextList instead of being joined into one
            // string.
            CacheConf.BLACKLIST_MENU_SKULLITEM_LORE = getTextList(localePath, localeConf, "Blacklist-menu.SkullItem.Lore", lore);

            CacheConf.UNBLACKLIST_MENU_NAME = getText(localePath, localeConf, "Un-blacklist-menu.Name", "Unbalcklist - %username%");
            CacheConf.UNBLACKLIST_MENU_UNBLACKLIST_ITEM_NAME = getText(localePath, localeConf, "Un-blacklist-menu.Unblacklist", "&2Unblacklist");
            CacheConf.UNBLACKLIST_MENU_BACK_ITEM_NAME = getText(localePath, localeConf, "Un-blacklist-menu.Back", "&4Back");

            // customkick.yml is created and loaded like the others, but no values from it are
            // cached here; only its Version key is read.
            String customKickPath = "/customkick.yml";
            if(!createConf(null, customKickPath, true)) return false;
            Configuration customKickConf = getConf(customKickPath);
            if(customKickConf == null) return false;
            // getInt falls back to 0 when the key is absent, so a file without Version, or with
            // any number other than 1, is treated as outdated.
            if(customKickConf.getInt("Version", 0) == 1) return true; //Already the current version

            // Older file: back it up and replace it with the bundled default
            try {
                // Resolved again because the replacement below works on the File directly instead
                // of going through createConf.
                File file = new File(datafolder, customKickPath);
                // Guards against the file disappearing after getConf loaded it, since copying a
                // missing source would throw.
                if(!file.exists()) {
                    RandomUtils.sendError("&cError! &cFile not exists: &5"+file.getAbsolutePath(), null, true);
                    return false;
                }
                File folder = new File(datafolder, "backup");
                // The mkdirs result is not checked; if the folder is still missing, the Files.copy
                // below throws and the IOException handler reports it.
                if(!folder.exists()) folder.mkdirs();
                // The name pattern has second resolution; Files.copy below is called without
                // options, so it throws if a backup of that exact name already exists.
                String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                File oldFile = new File(folder, "customkick_backup_"+time+".yml");
                // The backup is written before the overwrite, so the old content survives even if
                // the replacement fails.
                Files.copy(file.toPath(), oldFile.toPath());

                // Read from the same classpath path as the data file, so the bundled default
                // replaces the file in place.
                try (InputStream in = clazz.getResourceAsStream(customKickPath)) {
                    if(in != null) {
                        // REPLACE_EXISTING is needed since the old file still sits at this path;
                        // after this line its content exists only in the backup.
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        ConsoleUtils.sendInfo("&3Info! &fNew &bcustomkick.yml &ffile create! Old file saved as &b"+oldFile.getName()+"&f.");
                        // The new content is not reloaded or checked; returning true ends
                        // checkValidConf with every earlier cache field filled.
                        return true;
                    }else {
                        RandomUtils.sendError("&cError! &cFailed to load &5customkick.yml &cfrom resources!", null, true);
                        return false;
                    }
                }
            }catch (IOException ex) {
                // Covers failures of both the backup copy and the resource copy.
                RandomUtils.sendError("&cError! &cFile recreate failed: &5customkick.yml", ex, true);
                return false;
            }
        }catch (Exception ex) {
            // Any other exception from the steps above, such as one raised in FilterList or
            // ColorUtils, is passed to main.errorConsole and turned into a false return instead of
            // propagating.
            main.errorConsole(ex);
            return false;
        }
    }
}
