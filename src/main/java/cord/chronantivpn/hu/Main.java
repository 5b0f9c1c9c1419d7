/*
 * Starts and stops a BungeeCord proxy plugin that screens connecting players. onEnable runs a
 * fixed sequence. First, initialize stores proxy handles in public fields and in the static MAIN.
 * Next, the plugin description is validated and the jar size is checked. Finally, enableClasses
 * builds the configuration, database, data files, fetchers, checkers, kick handlers, listeners and
 * commands, each before the objects that receive it, and exposes them through getters. Startup
 * failures log an error and call ShutdownUtils.shutdown, and onDisable releases only what was
 * actually built before printing a banner that may also stop the proxy.
 */
package cord.chronantivpn.hu;

import cord.chronantivpn.hu.authfixer.NickucAuthFixer;
import cord.chronantivpn.hu.commands.AddressLimiterCommands;
import cord.chronantivpn.hu.commands.BlacklistCommands;
import cord.chronantivpn.hu.commands.DefaultCommands;
import cord.chronantivpn.hu.commands.IPCheckerCommands;
import cord.chronantivpn.hu.commands.IPGuardCommands;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.kick.CustomKickMethods;
import cord.chronantivpn.hu.kick.HostnameKickMethods;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.listener.AntiVPN;
import cord.chronantivpn.hu.listener.motd.MOTD;
import cord.chronantivpn.hu.metrics.Metrics;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.io.File;

import mc.chronantivpn.hu.bstats.MetricsBase;
import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.UpdateChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.MillisecondsUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.StartUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Single plugin instance, exposed through getInstance by way of MAIN. Its public fields hold proxy
 * handles set once in initialize, and its private fields hold the services that enableClasses
 * constructs.
 */
public class Main extends Plugin {

    /**
     * Static handle to the running plugin, assigned as the first step of initialize. It stays null
     * for any code that reads it before onEnable starts.
     */
    public static Main MAIN;

    public File FILE;

    public File DATA_FOLDER;

    public Class<?> CLASS;

    public ProxyServer SERVER;

    public TaskScheduler SCHEDULER;

    public PluginManager PLUGIN_MANAGER;

    public ProxyConfig CONFIG;

    /**
     * Boxed copy of the proxy's online-mode setting. When it is true, enableClasses also creates
     * the uuid data file, and the value is handed to UuidFetcher.
     */
    public Boolean ONLINE_MODE;

    public PluginDescription DESCRIPTION;

    public Class<YamlConfiguration> YAML_CONFIGURATION_CLASS;

    public ConfigurationProvider CONF_PROVIDER;

    /**
     * Holds whatever the plugin manager returns for the name floodgate, which is null when no
     * plugin by that name is loaded.
     */
    public Plugin FLOODGATE;

    /**
     * Same lookup for the name nLogin. Whether this is null decides in enableClasses which of the
     * two connection listeners gets registered.
     */
    public Plugin NLOGIN;

    /**
     * Each service field below shares its type's name. Inside this class, a bare name in an
     * expression such as TaskUtils.cancelAllTasks() refers to the field, while after new it still
     * names the type.
     */
    private TaskUtils TaskUtils;

    private CreateConf CreateConf;

    private CreateUserdata CreateUserdata;

    private RandomUtils RandomUtils;

    private JsonFetcher JsonFetcher;

    private SocketFetcher SocketFetcher;

    private UuidFetcher UuidFetcher;

    private IPChecker IPChecker;

    private VPNChecker VPNChecker;

    private AddressLimiterChecker AddressLimiterChecker;

    private DiscordNotification DiscordNotification;

    private PlatformUtils PlatformUtils;

    private KickMethods KickMethods;

    private CustomKickMethods CustomKickMethods;

    /**
     * Stays null if enableClasses stops before constructing it, which is why onDisable checks it
     * before closing the connection.
     */
    private SQLDatabase SQLDatabase;

    private UpdateChecker UpdateChecker;

    //  Gets the instance of the plugin
    public static Main getInstance() {
        // Returns null until initialize has run at the start of onEnable.
        return MAIN;
    }

    //  Initialise class
    private boolean initialize() {
        // Each step assigns a field and null-checks it in one expression, and the first null makes
        // initialize return false, leaving later fields unset. DESCRIPTION must be set here before
        // StartUtils.isValidDescription runs and before any banner reads it.
        if ((MAIN = this) == null)
            return false;
        if ((FILE = getFile()) == null)
            return false;
        if ((DATA_FOLDER = getDataFolder()) == null)
            return false;
        if ((CLASS = getClass()) == null)
            return false;
        if ((SERVER = getProxy()) == null)
            return false;
        if ((SCHEDULER = getProxy().getScheduler()) == null)
            return false;
        if ((PLUGIN_MANAGER = getProxy().getPluginManager()) == null)
            return false;
        if ((CONFIG = getProxy().getConfig()) == null)
            return false;
        // isOnlineMode yields a primitive, which is boxed into the Boolean field here.
        if ((ONLINE_MODE = getProxy().getConfig().isOnlineMode()) == null)
            return false;
        if ((DESCRIPTION = getDescription()) == null)
            return false;
        if ((YAML_CONFIGURATION_CLASS = YamlConfiguration.class) == null)
            return false;
        // The YAML provider is looked up from the class object stored just above, so these two
        // assignments must stay in this order.
        if ((CONF_PROVIDER = ConfigurationProvider.getProvider(YAML_CONFIGURATION_CLASS)) == null)
            return false;
        // These two lookups are not null-checked. A null result means no plugin by that name is
        // loaded, and enableClasses branches on NLOGIN.
        FLOODGATE = getProxy().getPluginManager().getPlugin("floodgate");
        NLOGIN = getProxy().getPluginManager().getPlugin("nLogin");
        return true;
    }

    //  Gets the task utils
    public TaskUtils getTaskUtils() {
        // Returns null until enableClasses constructs the object, and stays null if enableClasses
        // stopped earlier. The same holds for every getter below.
        return TaskUtils;
    }

    //  Gets the create conf
    public CreateConf getCreateConf() {
        return CreateConf;
    }

    //  Gets the create userdata
    public CreateUserdata getCreateUserdata() {
        return CreateUserdata;
    }

    //  Gets the random utils
    public RandomUtils getRandomUtils() {
        return RandomUtils;
    }

    //  Gets the json fetcher
    public JsonFetcher getJsonFetcher() {
        return JsonFetcher;
    }

    //  Gets the socket fetcher
    public SocketFetcher getSocketFetcher() {
        return SocketFetcher;
    }

    //  Gets the uuid fetcher
    public UuidFetcher getUuidFetcher() {
        return UuidFetcher;
    }

    //  Gets the ip checker
    public IPChecker getIPChecker() {
        return IPChecker;
    }

    //  Gets the vpn checker
    public VPNChecker getVPNChecker() {
        return VPNChecker;
    }

    //  Gets the addresslimiter checker
    public AddressLimiterChecker getAddressLimiterChecker() {
        return AddressLimiterChecker;
    }

    //  Gets the discord notification
    public DiscordNotification getDiscordNotification() {
        return DiscordNotification;
    }

    //  Gets the platform utils
    public PlatformUtils getPlatformUtils() {
        return PlatformUtils;
    }

    //  Gets the kick methods
    public KickMethods getKickMethods() {
        return KickMethods;
    }

    //  Gets the custom kick methods
    public CustomKickMethods getCustomKickMethods() {
        return CustomKickMethods;
    }

    //  Gets the sql database
    public SQLDatabase getSQLDatabase() {
        return SQLDatabase;
    }

    //  Gets the update checker
    public UpdateChecker getUpdateChecker() {
        return UpdateChecker;
    }

    //  Console message (enable)
    private void enableConsole(long start) {
        // Prints the success banner with the name, version, author and main class from
        // DESCRIPTION. start is the timestamp captured at the top of onEnable and is passed to
        // MillisecondsUtils to produce the millisecond figure in the first line.
        ConsoleUtils.sendInfo("&2INFO! &aChronAntiVPN has started successfully! &8(&c" + MillisecondsUtils.getMilliseconds(start) + "&fms&8)\n" +
                "&f                &f\n" +
                "&2\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                "&2\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &a" + DESCRIPTION.getName() + "\n" +
                "&2\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &a" + DESCRIPTION.getVersion() + "\n" +
                "&2\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &a" + DESCRIPTION.getAuthor() + "\n" +
                "&2\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &a" + DESCRIPTION.getMain() + "\n" +
                "&2\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                "&f                &f");
    }

    //  Console message (disable)
    private void disableConsole() {
        // Shutdown banner with the same layout as the start banner, printed by onDisable after the
        // database and tasks have been released.
        ConsoleUtils.sendInfo("&4INFO! &cChronAntiVPN has shutdown successfully!\n" +
                "&f                &f\n" +
                "&4\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &c" + DESCRIPTION.getName() + "\n" +
                "&4\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &c" + DESCRIPTION.getVersion() + "\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &c" + DESCRIPTION.getAuthor() + "\n" +
                "&4\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &c" + DESCRIPTION.getMain() + "\n" +
                "&4\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                "&f                &f");
        // serverShutdown calls ShutdownUtils.shutdown only when CacheConf.PLUGIN_DISABLED is
        // non-null and true. A null or false value leaves the proxy running after the banner.
        serverShutdown();
    }

    //  Console error message, shuts down the server
    public void errorConsole(Exception exception) {
        // Called from enableClasses on any thrown exception. It prints the failure banner through
        // the error channel, then the stack trace when one is given, and always calls
        // ShutdownUtils.shutdown.
        ConsoleUtils.sendError("&4INFO! &cChronAntiVPN has started unsuccessfully!\n" +
                "&f                &f\n" +
                "&4\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &c" + DESCRIPTION.getName() + "\n" +
                "&4\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &c" + DESCRIPTION.getVersion() + "\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &c" + DESCRIPTION.getAuthor() + "\n" +
                "&4\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &c" + DESCRIPTION.getMain() + "\n" +
                "&4\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                "&f                &f");
        // A null exception is accepted, in which case only the banner is printed before shutdown.
        if (exception != null)
            exception.printStackTrace();
        ShutdownUtils.shutdown();
    }

    //  Enabling required classes
    private boolean enableClasses() {
        // Order matters here: configuration first, then database and data files, fetchers and
        // checkers, listeners, commands, the version check and metrics. Any exception thrown
        // inside lands in the catch below.
        try {
            /*  ############################### Utils ############################### */
            TaskUtils = new TaskUtils(MAIN);
            RandomUtils = new RandomUtils();

            /*  ############################### Conf ############################### */
            CreateConf = new CreateConf(MAIN);

            //  Check config validity
            if (!CreateConf.checkValidConf())
                return false;
            // Reached only if checkValidConf returned true. A false result makes enableClasses
            // return false with no message or shutdown call from this method, and onEnable then
            // skips the start banner.
            PlatformUtils = new PlatformUtils();

            // Connection settings are read from the static CacheConf fields, only after the
            // configuration check has passed.
            SQLDatabase = new SQLDatabase(CacheConf.DB_HOSTNAME, CacheConf.DB_PORT, CacheConf.DB_DATABASE, CacheConf.DB_USERNAME, CacheConf.DB_PASSWORD);

            // Tables are initialized only when disableDatabase and checkDisconnection both return
            // false. Otherwise setup continues without touching the tables.
            if (!SQLDatabase.disableDatabase())
                if (!SQLDatabase.checkDisconnection())
                    SQLDatabase.initializeDatabaseTables();

            /*  ############################### Userdata ############################### */
            CreateUserdata = new CreateUserdata(MAIN);

            // Each data-file step that fails logs its own message through error, which shuts down,
            // and then returns false.
            if (!CreateUserdata.createUserdata()) {
                error("&cError! &cUser data file creation failed!");
                return false;
            }

            //  Creating uuid data file if online-mode is true
            if (ONLINE_MODE) {
                // The uuid data file is required only in online mode; in offline mode this step is
                // skipped entirely.
                if (!CreateUserdata.createUuiddata()) {
                    error("&cError! &cUuid data file creation failed!");
                    return false;
                }
            }
            //  Creating protection data file
            if (!CreateUserdata.createProtection()) {
                error("&cError! &cProtection data file creation failed!");
                return false;
            }
            // Runs only after every required file-creation call above returned true.
            CreateUserdata.initializeUserdata();

            /*  ############################### Fetchers ############################### */
            SocketFetcher = new SocketFetcher();
            // JsonFetcher must exist before VPNChecker and UpdateChecker, which both receive this
            // same instance.
            JsonFetcher = new JsonFetcher();
            // Receives the online-mode flag cached by initialize.
            UuidFetcher = new UuidFetcher(ONLINE_MODE);
            VPNChecker = new VPNChecker(JsonFetcher);
            IPChecker = new IPChecker();
            AddressLimiterChecker = new AddressLimiterChecker();
            DiscordNotification = new DiscordNotification();
            CustomKickMethods = new CustomKickMethods(MAIN);
            KickMethods = new KickMethods(MAIN);

            /*  ############################### Listeners ############################### */
            PLUGIN_MANAGER.registerListener(MAIN, new HostnameKickMethods());
            // These two listeners are registered unconditionally, unlike the connection listener
            // chosen below.
            PLUGIN_MANAGER.registerListener(MAIN, new MOTD());

            /*  ############################### Checker ############################### */
            UpdateChecker = new UpdateChecker(JsonFetcher);


            /*  ############################### Hooks ############################### */

            //  NLogin listener
            if (NLOGIN != null) {
                // Exactly one of NickucAuthFixer or AntiVPN is registered. When initialize found a
                // plugin named nLogin, NickucAuthFixer takes the place of AntiVPN.
                PLUGIN_MANAGER.registerListener(MAIN, new NickucAuthFixer());
            }
            //  AntiVPN listener
            else {
                PLUGIN_MANAGER.registerListener(MAIN, new AntiVPN(MAIN));
            }

            /*  ############################### Commands ############################### */
            PLUGIN_MANAGER.registerCommand(MAIN, new DefaultCommands(MAIN, "chronantivpn", "chronantivpn", "cantivpn", "antivpn"));
            // Each command object receives this plugin plus the strings shown; IPCheckerCommands
            // is the only one given a single string.
            PLUGIN_MANAGER.registerCommand(MAIN, new AddressLimiterCommands(MAIN, "addresslimiter", "addresslimiter", "alimiter", "limiter"));
            PLUGIN_MANAGER.registerCommand(MAIN, new IPCheckerCommands(MAIN, "checker"));
            PLUGIN_MANAGER.registerCommand(MAIN, new BlacklistCommands(MAIN, "blacklist", "blacklist", "blist", "bl"));
            PLUGIN_MANAGER.registerCommand(MAIN, new IPGuardCommands(MAIN, "protection", "protection", "protect", "prot"));

            /*  ############################### Checker ############################### */
            UpdateChecker.getVersionChecker(null, DESCRIPTION.getName(), 113659);

            /*  ############################### Metrics ############################### */
            new Metrics(CreateConf);

            // Reaching this line means every step, including the version check and metrics setup,
            // finished without an exception. onEnable then prints the start banner.
            return true;
        }
        catch (Exception exception) {
            // errorConsole already calls ShutdownUtils.shutdown, so returning false only stops
            // onEnable from printing the success banner.
            errorConsole(exception);
            return false;
        }
    }

    @Override
    //  Loading the plugin
    public void onEnable() {
        // Captured before anything else, so the figure in the start banner covers initialize, the
        // checks and enableClasses.
        long start = System.currentTimeMillis();

        //  Initialize class
        if (!initialize()) {
            // error shuts down, and the return keeps later steps from running against fields that
            // were left unset.
            error("&cError! &cChronAntiVPN initialize not successful!");
            return;
        }

        //  Checks the description validity
        if (!StartUtils.isValidDescription(DESCRIPTION)) {
            // Depends on DESCRIPTION, which initialize has just set.
            error("&cError! &cInvalid description!");
            return;
        }

        //  Warns if the file size has increased
        long fileSize = StartUtils.getFileSize();
        // An unexpected size only prints a warning that includes the measured size; startup
        // continues either way.
        if (StartUtils.isInvalidFileSize(fileSize))
            ConsoleUtils.sendError("ChronAntiVPN", "&cThe server could be infected with a virus, the file size has increased! &8(&5" + fileSize + "&8)");

        //  Enabling required classes
        if (!enableClasses())
            return;
        // Printed only when enableClasses returned true.
        enableConsole(start);
    }

    /**
     * The null checks cover an enable that stopped before the database or the task helper was
     * built. The metrics scheduler is shut down regardless, and disableConsole runs last.
     */
    @Override
    //  Disabling the plugin
    public void onDisable() {
        //  Closing database connection
        if (SQLDatabase != null)
            SQLDatabase.closeConnection();
        //  Calling cancelAllTasks function
        if (TaskUtils != null)
            TaskUtils.cancelAllTasks();
        MetricsBase.shutdownScheduler();
        // Runs after the connection is closed and tasks are cancelled, so any proxy shutdown it
        // triggers happens with those already released.
        disableConsole();
    }

    //  Shuts down the server
    private void serverShutdown() {
        //  If plugin is disabled
        if (CacheConf.PLUGIN_DISABLED != null)
            if (CacheConf.PLUGIN_DISABLED)
                ShutdownUtils.shutdown();
    }

    //  Console error message, shuts down the server
    private void error(String error) {
        // Used for startup failures that carry no exception. It logs the message and then calls
        // ShutdownUtils.shutdown, so the return that follows each call ends startup.
        ConsoleUtils.sendError(error);
        ShutdownUtils.shutdown();
    }

}
