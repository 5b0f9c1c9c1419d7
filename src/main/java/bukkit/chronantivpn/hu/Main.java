/*
 * Startup and shutdown entry point of the plugin, which other classes reach through the static
 * MAIN instance and its getters. onEnable first runs initialize to capture server handles into
 * public fields. It then rejects unsupported versions and bad descriptions, and runs enableClasses
 * to build config, database, user data, fetchers, checkers, listeners and commands in a fixed
 * order before printing the startup banner. Any failed step logs an error and calls
 * ShutdownUtils.shutdown. onDisable closes the database, cancels tasks and stops the metrics
 * scheduler, then prints the shutdown banner, which may shut the server down when the cached
 * config marks the plugin disabled.
 */
package bukkit.chronantivpn.hu;

import bukkit.chronantivpn.hu.authfixer.AuthMeFixer;
import bukkit.chronantivpn.hu.authfixer.AuthMeLoginFixer;
import bukkit.chronantivpn.hu.authfixer.AuthMeRegisterFixer;
import bukkit.chronantivpn.hu.authfixer.NickucAuthFixer;
import bukkit.chronantivpn.hu.commands.AddressLimiterCommands;
import bukkit.chronantivpn.hu.commands.BlacklistCommands;
import bukkit.chronantivpn.hu.commands.BlacklistMenuCommands;
import bukkit.chronantivpn.hu.commands.DefaultCommands;
import bukkit.chronantivpn.hu.commands.IPCheckerCommands;
import bukkit.chronantivpn.hu.commands.IPGuardCommands;
import bukkit.chronantivpn.hu.consolefilter.ConsoleFilter;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.kick.CustomKickMethods;
import bukkit.chronantivpn.hu.kick.HostnameKickMethods;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.listener.AntiVPN;
import bukkit.chronantivpn.hu.listener.command.AntiCommands;
import bukkit.chronantivpn.hu.listener.command.AntiTab;
import bukkit.chronantivpn.hu.listener.motd.BukkitMOTD;
import bukkit.chronantivpn.hu.listener.motd.PaperMOTD;
import bukkit.chronantivpn.hu.menu.LockMenu;
import bukkit.chronantivpn.hu.metrics.Metrics;
import bukkit.chronantivpn.hu.tab.AddressLimiterTab;
import bukkit.chronantivpn.hu.tab.BlacklistTab;
import bukkit.chronantivpn.hu.tab.DefaultTab;
import bukkit.chronantivpn.hu.tab.IPCheckerTab;
import bukkit.chronantivpn.hu.tab.IPGuardTab;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import folia.chronantivpn.hu.FoliaCheck;
import folia.chronantivpn.hu.FoliaPlatformUtils;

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

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Main extends JavaPlugin {

    /**
     * Set as the first step of initialize, so getInstance returns null until onEnable has run.
     */
    public static Main MAIN;

    public File FILE;
    public File DATA_FOLDER;
    public Class<?> CLASS;

    public Server SERVER;
    public BukkitScheduler SCHEDULER;
    public PluginManager PLUGIN_MANAGER;

    /**
     * Boxed so the null check in initialize compiles; the value is later handed to the UuidFetcher
     * constructor.
     */
    public Boolean ONLINE_MODE;

    public PluginDescriptionFile DESCRIPTION;

    public String SERVER_VERSION;

    /**
     * Each holds PluginManager.getPlugin's result, which is null when that plugin is not
     * installed; enableClasses checks both non-null and isEnabled before choosing listeners.
     */
    public Plugin FLOODGATE;
    public Plugin NLOGIN;
    public Plugin AUTH_ME;
    public Plugin PROTOCOL_LIB;
    public Plugin PLUGMAN;
    public Plugin BUNGEEGUARD;

    /**
     * Static and false by default until initialize assigns it from FoliaCheck; it gates LockMenu
     * registration and the inventory closing in onEnable.
     */
    public static boolean CHECK_FOLIA;

    public static boolean checkFolia() {
        return CHECK_FOLIA;
    }

    public static Main getInstance() {
        return MAIN;
    }

    /**
     * Fills the fields in dependency order: SCHEDULER, PLUGIN_MANAGER and ONLINE_MODE come from
     * SERVER, and getServerVersion reads SERVER too. The first null returns false and leaves every
     * later field unset, and onEnable then reports the failure. Plugin lookups are not checked,
     * because null simply means the plugin is absent.
     */
    private boolean initialize() {

        MAIN = this;
        if (MAIN == null) {
            return false;
        }

        FILE = this.getFile();
        if (FILE == null) {
            return false;
        }

        DATA_FOLDER = this.getDataFolder();
        if (DATA_FOLDER == null) {
            return false;
        }

        CLASS = this.getClass();
        if (CLASS == null) {
            return false;
        }

        SERVER = this.getServer();
        if (SERVER == null) {
            return false;
        }

        SCHEDULER = SERVER.getScheduler();
        if (SCHEDULER == null) {
            return false;
        }

        PLUGIN_MANAGER = SERVER.getPluginManager();
        if (PLUGIN_MANAGER == null) {
            return false;
        }

        ONLINE_MODE = SERVER.getOnlineMode();
        if (ONLINE_MODE == null) {
            return false;
        }

        DESCRIPTION = this.getDescription();
        if (DESCRIPTION == null) {
            return false;
        }

        // Must follow the SERVER assignment, since getServerVersion dereferences SERVER.
        SERVER_VERSION = this.getServerVersion();
        if (SERVER_VERSION == null) {
            return false;
        }

        FLOODGATE = PLUGIN_MANAGER.getPlugin("floodgate");

        NLOGIN = PLUGIN_MANAGER.getPlugin("nLogin");

        AUTH_ME = PLUGIN_MANAGER.getPlugin("AuthMe");

        PROTOCOL_LIB = PLUGIN_MANAGER.getPlugin("ProtocolLib");

        PLUGMAN = PLUGIN_MANAGER.getPlugin("PlugMan");

        BUNGEEGUARD = PLUGIN_MANAGER.getPlugin("BungeeGuard");

        CHECK_FOLIA = FoliaCheck.checkFolia();

        return true;
    }

    /**
     * Each field shares its type's name, so inside this class an expression such as
     * CreateConf.checkValidConf() calls the instance while new CreateConf(...) still names the
     * type. All stay null until enableClasses assigns them, and any getter returns null if startup
     * stopped earlier.
     */
    private TaskUtils TaskUtils;
    private CreateConf CreateConf;
    private RandomUtils RandomUtils;
    private CreateUserdata CreateUserdata;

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

    private SQLDatabase SQLDatabase;

    private UpdateChecker UpdateChecker;

    private AddressLimiterCommands AddressLimiterCommands;
    private BlacklistCommands BlacklistCommands;
    private BlacklistMenuCommands BlacklistMenuCommands;
    private DefaultCommands DefaultCommands;
    private IPCheckerCommands IPCheckerCommands;
    private IPGuardCommands IPGuardCommands;

    public TaskUtils getTaskUtils() {
        return this.TaskUtils;
    }

    public CreateConf getCreateConf() {
        return this.CreateConf;
    }

    public RandomUtils getRandomUtils() {
        return this.RandomUtils;
    }

    public CreateUserdata getCreateUserdata() {
        return this.CreateUserdata;
    }

    public JsonFetcher getJsonFetcher() {
        return this.JsonFetcher;
    }

    public SocketFetcher getSocketFetcher() {
        return this.SocketFetcher;
    }

    public UuidFetcher getUuidFetcher() {
        return this.UuidFetcher;
    }

    public IPChecker getIPChecker() {
        return this.IPChecker;
    }

    public VPNChecker getVPNChecker() {
        return this.VPNChecker;
    }

    public AddressLimiterChecker getAddressLimiterChecker() {
        return this.AddressLimiterChecker;
    }

    public DiscordNotification getDiscordNotification() {
        return this.DiscordNotification;
    }

    public PlatformUtils getPlatformUtils() {
        return this.PlatformUtils;
    }

    public KickMethods getKickMethods() {
        return this.KickMethods;
    }

    public CustomKickMethods getCustomKickMethods() {
        return this.CustomKickMethods;
    }

    public SQLDatabase getSQLDatabase() {
        return this.SQLDatabase;
    }

    public UpdateChecker getUpdateChecker() {
        return this.UpdateChecker;
    }

    public AddressLimiterCommands getAddressLimiterCommands() {
        return AddressLimiterCommands;
    }

    public BlacklistCommands getBlacklistCommands() {
        return BlacklistCommands;
    }

    public DefaultCommands getDefaultCommands() {
        return DefaultCommands;
    }

    public IPCheckerCommands getIPCheckerCommands() {
        return IPCheckerCommands;
    }

    public IPGuardCommands getIPGuardCommands() {
        return IPGuardCommands;
    }

    /**
     * Prints the success banner; the elapsed figure comes from MillisecondsUtils given the
     * startTime taken at the top of onEnable. The description lines append name, version, main
     * class and the authors joined with ", ", so authors A and B print as "A, B".
     */
    private void enableConsole(long startTime) {
        ConsoleUtils.sendInfo("&2INFO! &aChronAntiVPN has started successfully! &8(&c" + MillisecondsUtils.getMilliseconds(startTime) + "&fms&8)\n" +
                "&f                &f\n" + 
                "&2░█████╗░███╗░░██╗████████╗██╗██╗░░░██╗██████╗░███╗░░██╗\n" + 
                "&2██╔══██╗████╗░██║╚══██╔══╝██║██║░░░██║██╔══██╗████╗░██║ &fName: &a" + DESCRIPTION.getName() + "\n" + 
                "&2███████║██╔██╗██║░░░██║░░░██║╚██╗░██╔╝██████╔╝██╔██╗██║ &fVersion: &a" + DESCRIPTION.getVersion() + "\n" + 
                "&2██╔══██║██║╚████║░░░██║░░░██║░╚████╔╝░██╔═══╝░██║╚████║ &fAuthor: &a" + String.join(", ", DESCRIPTION.getAuthors()) + "\n" + 
                "&2██║░░██║██║░╚███║░░░██║░░░██║░░╚██╔╝░░██║░░░░░██║░╚███║ &fMain: &a" + DESCRIPTION.getMain() + "\n" + 
                "&2╚═╝░░╚═╝╚═╝░░╚══╝░░░╚═╝░░░╚═╝░░░╚═╝░░░╚═╝░░░░░╚═╝░░╚══╝\n" + 
                "&f                &f");
    }

    /**
     * Prints the shutdown banner before serverShutdown, so the message appears even when the
     * disabled flag triggers a server shutdown.
     */
    private void disableConsole() {
        ConsoleUtils.sendInfo("&4INFO! &cChronAntiVPN has shutdown successfully!\n" +
                "&f                &f\n" + 
                "&4░█████╗░███╗░░██╗████████╗██╗██╗░░░██╗██████╗░███╗░░██╗\n" + 
                "&4██╔══██╗████╗░██║╚══██╔══╝██║██║░░░██║██╔══██╗████╗░██║ &fName: &c" + DESCRIPTION.getName() + "\n" + 
                "&4███████║██╔██╗██║░░░██║░░░██║╚██╗░██╔╝██████╔╝██╔██╗██║ &fVersion: &c" + DESCRIPTION.getVersion() + "\n" + 
                "&4██╔══██║██║╚████║░░░██║░░░██║░╚████╔╝░██╔═══╝░██║╚████║ &fAuthor: &c" + String.join(", ", DESCRIPTION.getAuthors()) + "\n" + 
                "&4██║░░██║██║░╚███║░░░██║░░░██║░░╚██╔╝░░██║░░░░░██║░╚███║ &fMain: &c" + DESCRIPTION.getMain() + "\n" + 
                "&4╚═╝░░╚═╝╚═╝░░╚══╝░░░╚═╝░░░╚═╝░░░╚═╝░░░╚═╝░░░░░╚═╝░░╚══╝\n" + 
                "&f                &f");
        serverShutdown();
    }

    /**
     * Public so other classes can report a failed start; it needs DESCRIPTION to be set, which
     * holds whenever enableClasses is running. The stack trace prints only for a non-null
     * exception, and shutdown runs either way.
     */
    public void errorConsole(Exception exception) {
        ConsoleUtils.sendError("&4INFO! &cChronAntiVPN has started unsuccessfully!\n" +
                "&f                &f\n" + 
                "&4░█████╗░███╗░░██╗████████╗██╗██╗░░░██╗██████╗░███╗░░██╗\n" + 
                "&4██╔══██╗████╗░██║╚══██╔══╝██║██║░░░██║██╔══██╗████╗░██║ &fName: &c" + DESCRIPTION.getName() + "\n" + 
                "&4███████║██╔██╗██║░░░██║░░░██║╚██╗░██╔╝██████╔╝██╔██╗██║ &fVersion: &c" + DESCRIPTION.getVersion() + "\n" + 
                "&4██╔══██║██║╚████║░░░██║░░░██║░╚████╔╝░██╔═══╝░██║╚████║ &fAuthor: &c" + String.join(", ", DESCRIPTION.getAuthors()) + "\n" + 
                "&4██║░░██║██║░╚███║░░░██║░░░██║░░╚██╔╝░░██║░░░░░██║░╚███║ &fMain: &c" + DESCRIPTION.getMain() + "\n" + 
                "&4╚═╝░░╚═╝╚═╝░░╚══╝░░░╚═╝░░░╚═╝░░░╚═╝░░░╚═╝░░░░░╚═╝░░╚══╝\n" + 
                "&f                &f");
        if (exception != null) {
            exception.printStackTrace();
        }
        ShutdownUtils.shutdown();
    }

    /**
     * Builds the plugin's components in order and returns false at the first failure, which makes
     * onEnable skip the banner and inventory step. Order matters: later constructors use earlier
     * fields, such as JsonFetcher, which VPNChecker and UpdateChecker share.
     */
    private boolean enableClasses() {
        try {

            TaskUtils = new TaskUtils(MAIN);
            RandomUtils = new RandomUtils(MAIN);
            
            CreateConf = new CreateConf(MAIN);
            // Returns without logging or shutting down here; onEnable just stops.
            if (!CreateConf.checkValidConf()) {
                return false;
            }

            PlatformUtils = new PlatformUtils();

            // Reads its connection settings from the CacheConf static fields at this point, after
            // the config check has passed.
            SQLDatabase = new SQLDatabase(CacheConf.DB_HOSTNAME, CacheConf.DB_PORT, CacheConf.DB_DATABASE, CacheConf.DB_USERNAME, CacheConf.DB_PASSWORD);
            // Tables are set up only when the database is not disabled and checkDisconnection
            // returns false; otherwise startup continues without creating them.
            if (!SQLDatabase.disableDatabase()) {
                if (!SQLDatabase.checkDisconnection()) {
                    SQLDatabase.initializeDatabaseTables();
                }
            }

            // The three data files are created in sequence, and the first failure logs a message,
            // shuts down and returns false, so later files are not attempted.
            CreateUserdata = new CreateUserdata(MAIN);
            if (!CreateUserdata.createUserdata()) {
                error("&cError! &cUser data file creation failed!");
                return false;
            }
            if (!CreateUserdata.createUuiddata()) {
                error("&cError! &cUuid data file creation failed!");
                return false;
            }
            if (!CreateUserdata.createProtection()) {
                error("&cError! &cProtection data file creation failed!");
                return false;
            }

            // Runs only after all three files were created successfully.
            CreateUserdata.initializeUserdata();

            SocketFetcher = new SocketFetcher();
            JsonFetcher = new JsonFetcher();
            UuidFetcher = new UuidFetcher(ONLINE_MODE);

            // Reuses the JsonFetcher built just above, which UpdateChecker later shares as well.
            VPNChecker = new VPNChecker(JsonFetcher);
            IPChecker = new IPChecker();
            AddressLimiterChecker = new AddressLimiterChecker();

            DiscordNotification = new DiscordNotification();

            CustomKickMethods = new CustomKickMethods(MAIN);
            KickMethods = new KickMethods(MAIN);

            // The console filter only works when log4j is available
            try {
                // Either lookup throwing ClassNotFoundException skips the filter without failing
                // startup.
                Class.forName("org.apache.logging.log4j.core.Filter");
                Class.forName("org.apache.logging.log4j.LogManager");

                new ConsoleFilter();
            } catch (ClassNotFoundException ignored) {}

            PLUGIN_MANAGER.registerEvents(new HostnameKickMethods(MAIN), MAIN);

            // Exactly one MOTD listener is registered, chosen by whether the Paper ping event
            // class can be found.
            if (StartUtils.checkPlatform("com.destroystokyo.paper.event.server.PaperServerListPingEvent")) {
                PLUGIN_MANAGER.registerEvents(new PaperMOTD(), MAIN);
            } else {
                PLUGIN_MANAGER.registerEvents(new BukkitMOTD(), MAIN);
            }

            UpdateChecker = new UpdateChecker(JsonFetcher);

            // Picks one login path: nLogin wins when both it and AuthMe are enabled, the AuthMe
            // fixers come next, and AntiVPN is registered only when neither is enabled. The AuthMe
            // register and login fixers are each added only when their event exists.
            if (NLOGIN != null && NLOGIN.isEnabled()) {
                PLUGIN_MANAGER.registerEvents(new NickucAuthFixer(), MAIN);
            } else if (AUTH_ME != null && AUTH_ME.isEnabled()) {
                PLUGIN_MANAGER.registerEvents(new AuthMeFixer(), MAIN);

                if (AuthMeRegisterFixer.existsEvent()) {
                    PLUGIN_MANAGER.registerEvents(new AuthMeRegisterFixer(), MAIN);
                }
                if (AuthMeLoginFixer.existsEvent()) {
                    PLUGIN_MANAGER.registerEvents(new AuthMeLoginFixer(), MAIN);
                }
            } else {
                PLUGIN_MANAGER.registerEvents(new AntiVPN(MAIN), MAIN);
            }
            // AntiCommands is registered only when PlugMan is present and enabled.
            if (PLUGMAN != null && PLUGMAN.isEnabled()) {
                PLUGIN_MANAGER.registerEvents(new AntiCommands(MAIN), MAIN);
            }

            // Skipped for versions starting with "1.6" or "1.7" and on Folia; for example "1.7.10"
            // skips LockMenu while "1.20.4" on a non-Folia server registers it.
            if (!isValidVersion(SERVER_VERSION, "1.6", "1.7")) {
                if (!CHECK_FOLIA) {
                    PLUGIN_MANAGER.registerEvents(new LockMenu(), MAIN);
                }
            }

            try {
                // AntiTab is registered only when this event class exists; otherwise the exception
                // is swallowed and startup goes on.
                Class.forName("org.bukkit.event.player.PlayerCommandSendEvent");

                PLUGIN_MANAGER.registerEvents(new AntiTab(), MAIN);
            } catch (ClassNotFoundException ignored) {}

            // Each of the six commands must be declared for this plugin, or getCommand returns
            // null and startup fails with that command's error. The executors are kept in fields
            // for the getters, and blacklistmenu gets no tab completer.
            PluginCommand chronantivpn = this.getCommand("chronantivpn");
            if (chronantivpn != null) {

                DefaultCommands = new DefaultCommands(MAIN);
                chronantivpn.setExecutor(DefaultCommands);
                chronantivpn.setTabCompleter(new DefaultTab(MAIN));
            } else {
                error("&cError! &c/chronantivpn command not found!");
                return false;
            }

            PluginCommand addresslimiter = this.getCommand("addresslimiter");
            if (addresslimiter != null) {

                AddressLimiterCommands = new AddressLimiterCommands(MAIN);
                addresslimiter.setExecutor(AddressLimiterCommands);
                addresslimiter.setTabCompleter(new AddressLimiterTab(MAIN));
            } else {
                error("&cError! &c/addresslimiter command not found!");
                return false;
            }

            PluginCommand checker = this.getCommand("checker");
            if (checker != null) {

                IPCheckerCommands = new IPCheckerCommands(MAIN);
                checker.setExecutor(IPCheckerCommands);
                checker.setTabCompleter(new IPCheckerTab(MAIN));
            } else {
                error("&cError! &c/checker command not found!");
                return false;
            }

            PluginCommand blacklist = this.getCommand("blacklist");
            if (blacklist != null) {

                BlacklistCommands = new BlacklistCommands(MAIN);
                blacklist.setExecutor(BlacklistCommands);
                blacklist.setTabCompleter(new BlacklistTab(MAIN));
            } else {
                error("&cError! &c/blacklist command not found!");
                return false;
            }

            PluginCommand blacklistMenu = this.getCommand("blacklistmenu");
            if (blacklistMenu != null) {

                BlacklistMenuCommands = new BlacklistMenuCommands(MAIN);
                blacklistMenu.setExecutor(BlacklistMenuCommands);
            } else {
                error("&cError! &c/blacklistmenu command not found!");
                return false;
            }

            PluginCommand protection = this.getCommand("protection");
            if (protection != null) {

                IPGuardCommands = new IPGuardCommands(MAIN);
                protection.setExecutor(IPGuardCommands);
                protection.setTabCompleter(new IPGuardTab(MAIN));
            } else {
                error("&cError! &c/protection command not found!");
                return false;
            }

            // Runs after every command is registered, using the shared UpdateChecker with a null
            // first argument and the platform name.
            UpdateChecker.getVersionChecker(null, FoliaPlatformUtils.getName(), 113659);

            // Created last, from the validated CreateConf.
            new Metrics(CreateConf);
        } catch (Exception exception) {
            // Catches exceptions from any step above, while the error() paths have already
            // returned false; errorConsole prints the trace and shuts down.
            errorConsole(exception);
            return false;
        }
        
        return true;
    }

    /**
     * Takes the text between "(MC: " and the next ")": "git-Paper-1 (MC: 1.20.4)" splits into
     * "1.20.4)" and then "1.20.4". When the marker is missing, indexing [1] throws, and the full
     * version string comes back. A null version also throws inside the try and is returned as
     * null, which initialize treats as failure.
     */
    public String getServerVersion() {
        String version = SERVER.getVersion();
        try {
            return version.split("\\(MC: ")[1].split("\\)")[0];
        } catch (Exception exception) {
            return version;
        }
    }

    /**
     * Matches by prefix, not equality, and an empty varargs list returns false. "1.7.10" matches
     * "1.7", while "1.16.5" does not match "1.6" because it starts with "1.1".
     */
    public boolean isValidVersion(String currentVersion, String... versions) {
        for (String version : versions) {
            if (currentVersion.startsWith(version)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefix list of accepted server versions; onEnable refuses to start when none matches.
     */
    private boolean isValidVersion(String currentVersion) {
        return isValidVersion(currentVersion, "1.6", "1.7", "1.8", "1.9", "1.10", "1.11", "1.12", "1.13", "1.14", "1.15", "1.16", "1.17", "1.18", "1.19", "1.20", "1.21", "1.22");
    }

    /**
     * Each check before enableClasses calls error(), which logs and shuts down, then returns, so
     * the banner appears only after everything succeeded.
     */
    public void onEnable() {
        long startTime = System.currentTimeMillis();

        if (!this.initialize()) {
            error("&cError! &cChronAntiVPN initialize not successful!");
            return;
        }

        if (!isValidVersion(SERVER_VERSION)) {
            error("&cError! &cInvalid server version! &8(&5" + SERVER_VERSION + "&8)");
            return;
        }

        if (!StartUtils.isValidDescription()) {
            error("&cError! &cInvalid description!");
            return;
        }

        // An invalid size is only logged; startup continues.
        long fileSizeInKB = StartUtils.getFileSize();
        if (StartUtils.isInvalidFileSize(fileSizeInKB)) {
            ConsoleUtils.sendError("ChronAntiVPN", "&cThe server could be infected with a virus, the file size has increased! &8(&5" + fileSizeInKB + "&8)");
        }

        if (!this.enableClasses()) {
            return;
        }

        // Closes open inventories on non-Folia servers outside the "1.6" and "1.7" lines, the same
        // gate used for LockMenu; players with a null open inventory are skipped.
        if (!isValidVersion(SERVER_VERSION, "1.6", "1.7")) {
            if (!Main.checkFolia()) {
                for (Player online : this.RandomUtils.getOnlineUsers()) {
                    if (online.getOpenInventory() == null) {
                        continue;
                    }
                    online.closeInventory();
                }
            }
        }

        this.enableConsole(startTime);
    }

    /**
     * The null checks cover startups that stopped before SQLDatabase or TaskUtils were created.
     * MetricsBase.shutdownScheduler is a static call and runs in every case.
     */
    public void onDisable() {
        if (SQLDatabase != null) {
            SQLDatabase.closeConnection();
        }
        if (this.TaskUtils != null) {
            this.TaskUtils.cancelAllTasks();
        }
        MetricsBase.shutdownScheduler();
        this.disableConsole();
    }

    /**
     * PLUGIN_DISABLED is boxed; null is treated like false, and only true leads to shutdown.
     */
    private void serverShutdown() {
        Boolean disabled = CacheConf.PLUGIN_DISABLED;
        if (disabled != null && disabled) {
            ShutdownUtils.shutdown();
        }
    }

    /**
     * Logs the message and calls shutdown; every caller returns right after, so no further setup
     * runs.
     */
    private void error(String error) {
        ConsoleUtils.sendError(error);
        ShutdownUtils.shutdown();
    }
}
