// Stand-in for a Paper/Folia server (not the real server): loads one plugin jar the way Paper does and drives it
// from lines typed on standard input.
//
// Usage (run in the server directory; the plugin's data folder is plugins/<name>):
//   java -cp paper-1.0.jar:lib/* standin.paper.PaperServer <plugin.jar> [--folia] [--floodgate] [--geyser]
//        [--authme] [--nlogin] [--plugman] [--offline] [--bungeecord]
//
// Input lines (each echoed as "> line" before what it causes is printed):
//   join <name> <address> [<host:port>] [op|perm,perm]   log in (AsyncPlayerPreLoginEvent, PlayerLoginEvent) and join
//   quit <name>                                          leave (PlayerQuitEvent)
//   as <name> <command line>                             a player's command (PlayerCommandPreprocessEvent first)
//   tab <name|console> <command line>                    print the tab completions
//   commands <name>                                      print the command list the player was sent on join
//   ping <address>                                       a server-list ping (PaperServerListPingEvent); prints the MOTD
//   click <name> <slot>                                  a click in the inventory the player has open
//   login <name> | register <name>                       the AuthMe / nLogin login or register event
//   sleep <seconds>                                      wait (fractions allowed)
//   stop (or end of input)                               disable the plugin and exit 0
//   anything else                                        a console command (e.g. "blacklist add Steve 203.0.113.9 Griefing")
// Blank lines and lines beginning with # are ignored.
//
// Output, one line each, flushed at once; colour codes are printed as sent (section signs / ANSI escapes kept):
//   [console] text          the console log (log4j: the server's log, plugin loggers, the console sender, System.out/err)
//   [to Steve] text         a message to a player          [kick Steve] text    a kick or refused login, with its message
//   [login Steve] uuid <u>  the UUID of a player logging in (offline mode: Bukkit's offline UUID; online mode: the id
//                           api.mojang.com gives for the name, else one derived from "OnlinePlayer:" + name)
//   [motd] text             the MOTD answered to a ping    [tab] a, b, c        tab completions
//   [commands Steve] a, b   the commands sent to a player  [click Steve] slot 3 cancelled|allowed
//   [inventory Steve] title an inventory opened, then one line per non-empty slot:
//   [slot 3] PLAYER_HEAD "name" lore: a | b skin: <skin url>
//   [close Steve] title     an inventory closed            [server] ...         the stand-in's own notices
package standin.paper;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import standin.paper.inventory.StandInInventory;
import standin.paper.inventory.StandInSkullMeta;
import standin.paper.inventory.StandInView;

public final class PaperServer implements Server {

    private static final String MINECRAFT_VERSION = "1.21.4";
    private static final String DEFAULT_UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private final org.apache.logging.log4j.Logger log = LogManager.getLogger("Minecraft");

    private final File jar;
    private final boolean folia;
    private final boolean floodgate;
    private final boolean geyser;
    private final boolean authMe;
    private final boolean nLogin;
    private final boolean plugMan;
    private final boolean onlineMode;
    private final boolean bungeecord;

    private final ScheduledThreadPoolExecutor main;
    private volatile Thread mainThread;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final StandInConsole console;
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private String unknownCommand = DEFAULT_UNKNOWN_COMMAND;
    private JavaPlugin plugin;
    private int nextPort = 50000;

    private volatile boolean stopping;
    private volatile boolean stopped;

    private PaperServer(File jar, Set<String> options) {
        this.jar = jar;
        this.folia = options.contains("--folia");
        this.floodgate = options.contains("--floodgate");
        this.geyser = options.contains("--geyser");
        this.authMe = options.contains("--authme");
        this.nLogin = options.contains("--nlogin");
        this.plugMan = options.contains("--plugman");
        this.onlineMode = !options.contains("--offline");
        this.bungeecord = options.contains("--bungeecord");
        this.main = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, folia ? "Region Scheduler Thread #0" : "Server thread");
            mainThread = thread;
            return thread;
        });
        this.scheduler = new StandInScheduler(this, folia);
        this.pluginManager = new StandInPluginManager(this);
        this.console = new StandInConsole(this);
    }

    public static void main(String[] args) {
        Logging.setUp();
        Set<String> known = new HashSet<>(Arrays.asList("--folia", "--floodgate", "--geyser", "--authme", "--nlogin",
                "--plugman", "--offline", "--bungeecord"));
        if (args.length < 1 || args[0].startsWith("--")) {
            Out.line("[server] usage: PaperServer <plugin.jar> " + new TreeSet<>(known));
            System.exit(2);
        }
        Set<String> options = new HashSet<>();
        for (String option : Arrays.copyOfRange(args, 1, args.length)) {
            if (!known.contains(option)) {
                Out.line("[server] unknown option " + option);
                System.exit(2);
            }
            options.add(option);
        }
        PaperServer server = new PaperServer(new File(args[0]), options);
        Bukkit.setServer(server);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownHook, "Stand-in shutdown"));
        server.callOnMain(server::start);
        if (!server.stopping) {
            Out.line("[server] ready");
        }
        server.readInput();
    }

    // ------------------------------------------------------------------ threads

    ScheduledThreadPoolExecutor mainExecutor() {
        return main;
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    boolean isFolia() {
        return folia;
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Paper refuses some operations off the main thread; Folia checks regions instead (not modelled). */
    void checkMainThread(String operation) {
        if (!folia && !isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous " + operation + "!");
        }
    }

    /** Runs the work on the main thread and waits for it. */
    void callOnMain(Runnable work) {
        if (isPrimaryThread()) {
            work.run();
            return;
        }
        Future<?> future = main.submit(work);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.error("Exception on the main thread", e.getCause());
        }
    }

    // ------------------------------------------------------------------ start and stop

    private void start() {
        Out.line("[server] starting " + getVersion() + ", online mode " + onlineMode + (bungeecord ? ", bungeecord" : ""));
        writeSpigotYml();
        if (floodgate) {
            addStandInPlugin("floodgate");
        }
        if (geyser || floodgate) {
            addStandInPlugin("Geyser-Spigot");
        }
        if (authMe) {
            addStandInPlugin("AuthMe");
        }
        if (nLogin) {
            addStandInPlugin("nLogin");
        }
        if (plugMan) {
            StandInPlugin plugManPlugin = addStandInPlugin("PlugMan");
            PluginCommand command = new PluginCommand("plugman", plugManPlugin);
            command.setExecutor(plugManPlugin::onPlugManCommand);
            registerCommand("plugman", command, Collections.emptyList());
        }
        loadPlugin();
        if (plugin != null && !stopping) {
            pluginManager.enablePlugin(plugin);
        }
    }

    private void writeSpigotYml() {
        File file = new File(getWorldContainer(), "spigot.yml");
        YamlConfiguration spigot = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        spigot.set("settings.bungeecord", bungeecord);
        if (!spigot.isSet("messages.unknown-command")) {
            spigot.set("messages.unknown-command", DEFAULT_UNKNOWN_COMMAND);
        }
        try {
            spigot.save(file);
        } catch (Exception e) {
            log.error("Could not save " + file, e);
        }
        unknownCommand = ChatColor.translateAlternateColorCodes('&', spigot.getString("messages.unknown-command", DEFAULT_UNKNOWN_COMMAND));
    }

    private StandInPlugin addStandInPlugin(String name) {
        StandInPlugin standIn = new StandInPlugin(this);
        standIn.init(this, new PluginDescriptionFile(name, "1.0", StandInPlugin.class.getName()),
                new File("plugins", name), null, PaperServer.class.getClassLoader());
        standIn.setEnabled(true);
        pluginManager.addPlugin(standIn);
        return standIn;
    }

    private void loadPlugin() {
        try (JarFile jarFile = new JarFile(jar)) {
            ZipEntry entry = jarFile.getEntry("plugin.yml");
            if (entry == null) {
                log.error("Could not load '" + jar.getPath() + "' in folder 'plugins': Jar does not contain plugin.yml");
                return;
            }
            PluginDescriptionFile description;
            Map<?, ?> raw;
            try (InputStream stream = jarFile.getInputStream(entry)) {
                description = new PluginDescriptionFile(stream);
            }
            try (InputStream stream = jarFile.getInputStream(entry)) {
                raw = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
            }
            if (folia && !Boolean.TRUE.equals(raw.get("folia-supported"))) {
                log.error("Could not load plugin '" + jar.getName() + "' as it is not marked as supporting Folia!");
                return;
            }
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, PaperServer.class.getClassLoader());
            // The depend entries of plugin.yml are not checked here; Paper refuses to load a
            // plugin whose hard dependencies are not present.
            Class<?> mainClass = Class.forName(description.getMain(), true, loader);
            JavaPlugin loaded = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
            loaded.init(this, description, new File("plugins", description.getName()), jar, loader);
            plugin = loaded;
            pluginManager.addPlugin(loaded);
            // Commands are registered at load here, before onLoad runs; Bukkit registers a
            // plugin's plugin.yml commands when it enables the plugin, so getCommand finds nothing
            // during onLoad there.
            for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
                PluginCommand pluginCommand = new PluginCommand(command.getKey(), loaded);
                Map<String, Object> properties = command.getValue();
                List<String> aliases = new ArrayList<>();
                Object aliasValue = properties.get("aliases");
                if (aliasValue instanceof List) {
                    for (Object alias : (List<?>) aliasValue) {
                        aliases.add(String.valueOf(alias));
                    }
                } else if (aliasValue != null) {
                    aliases.add(aliasValue.toString());
                }
                pluginCommand.setAliases(aliases);
                pluginCommand.setDescription(properties.get("description") == null ? null : properties.get("description").toString());
                pluginCommand.setUsage(properties.get("usage") == null ? null : properties.get("usage").toString());
                pluginCommand.setPermission(properties.get("permission") == null ? null : properties.get("permission").toString());
                if (properties.get("permission-message") != null) {
                    pluginCommand.setPermissionMessage(properties.get("permission-message").toString());
                }
                registerCommand(description.getName().toLowerCase(), pluginCommand, aliases);
            }
            loaded.getLogger().info("Loading server plugin " + description.getFullName());
            loaded.onLoad();
        } catch (Throwable e) {
            log.error("Could not load '" + jar.getPath() + "' in folder 'plugins'", e);
            plugin = null;
        }
    }

    private void registerCommand(String prefix, PluginCommand command, List<String> aliases) {
        String name = command.getName().toLowerCase();
        commands.putIfAbsent(name, command);
        commands.put(prefix + ":" + name, command);
        for (String alias : aliases) {
            commands.putIfAbsent(alias.toLowerCase(), command);
            commands.put(prefix + ":" + alias.toLowerCase(), command);
        }
    }

    /** Paper's stop: disable the plugin, then save (kick) the players, then exit. */
    private void stopSequence(boolean exit) {
        if (stopped) {
            return;
        }
        stopped = true;
        stopping = true;
        log.info("Stopping server");
        if (plugin != null) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.cancelAll(null);
        for (StandInPlayer player : players) {
            kick(player, "Server closed");
        }
        Out.line("[server] stopped");
        if (exit) {
            System.exit(0);
        }
    }

    private void shutdownHook() {
        if (stopped) {
            return;
        }
        Future<?> future = main.submit(() -> stopSequence(false));
        try {
            future.get(10, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    // ------------------------------------------------------------------ input

    private void readInput() {
        // Logins are handled here too, off the main thread, as Paper's authenticator threads do.
        Thread.currentThread().setName("User Authenticator / input");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && !stopping) {
                // Leading blanks and a trailing CR go; other trailing blanks stay (a trailing space gives tab
                // completion an empty last argument).
                String trimmed = line.replaceAll("\r$", "").replaceAll("^\\s+", "");
                if (trimmed.trim().isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                Out.line("> " + trimmed);
                try {
                    handle(trimmed);
                } catch (Throwable e) {
                    log.error("Error handling input '" + trimmed + "'", e);
                }
            }
        } catch (Exception e) {
            log.error("Error reading the input", e);
        }
        callOnMain(() -> stopSequence(true));
        // The stop may have been queued by the plugin (Bukkit.shutdown()); wait for it to end the process.
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException ignored) {
        }
    }

    private void handle(String line) throws Exception {
        String[] words = line.split(" +");
        String word = words[0].toLowerCase();
        switch (word) {
            case "join":
                if (words.length < 3) {
                    Out.line("[server] usage: join <name> <address> [<host:port>] [op|perm,perm]");
                    return;
                }
                join(words);
                return;
            case "quit":
                withPlayer(words, 2, player -> disconnect(player));
                return;
            case "as":
                if (words.length < 3) {
                    Out.line("[server] usage: as <name> <command line>");
                    return;
                }
                withPlayer(words, 3, player -> playerCommand(player, rest(line, 2)));
                return;
            case "tab":
                if (words.length < 3) {
                    Out.line("[server] usage: tab <name|console> <command line>");
                    return;
                }
                String commandLine = line.replaceFirst("^\\S+ +\\S+ ", "");
                if (words[1].equalsIgnoreCase("console")) {
                    callOnMain(() -> printCompletions(console, commandLine));
                } else {
                    withPlayer(words, 3, player -> printCompletions(player, commandLine));
                }
                return;
            case "commands":
                withPlayer(words, 2, player -> Out.line("[commands " + player.getName() + "] "
                        + String.join(", ", new TreeSet<>(player.getSentCommands()))));
                return;
            case "ping":
                if (words.length < 2) {
                    Out.line("[server] usage: ping <address>");
                    return;
                }
                ping(words[1]);
                return;
            case "click":
                if (words.length < 3) {
                    Out.line("[server] usage: click <name> <slot>");
                    return;
                }
                withPlayer(words, 3, player -> click(player, Integer.parseInt(words[2])));
                return;
            case "login":
            case "register":
                withPlayer(words, 2, player -> authEvent(player, word));
                return;
            case "sleep":
                if (words.length < 2) {
                    Out.line("[server] usage: sleep <seconds>");
                    return;
                }
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                return;
            case "stop":
                callOnMain(() -> stopSequence(true));
                return;
            default:
                callOnMain(() -> dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line));
        }
    }

    private static String rest(String line, int skipWords) {
        String rest = line;
        for (int i = 0; i < skipWords; i++) {
            rest = rest.replaceFirst("^\\S+ *", "");
        }
        return rest;
    }

    private interface PlayerWork {
        void run(StandInPlayer player) throws Exception;
    }

    private void withPlayer(String[] words, int minimumWords, PlayerWork work) {
        if (words.length < minimumWords) {
            Out.line("[server] usage: " + words[0] + " <name> ...");
            return;
        }
        callOnMain(() -> {
            StandInPlayer player = exactPlayer(words[1]);
            if (player == null) {
                Out.line("[server] " + words[1] + " is not online");
                return;
            }
            try {
                work.run(player);
            } catch (Exception e) {
                log.error("Error handling input for " + words[1], e);
            }
        });
    }

    // ------------------------------------------------------------------ players

    /**
     * Offline mode: Bukkit's offline UUID. Online mode: the UUID Mojang's API gives for the name (as the real server
     * learns it when it authenticates the player; runs point api.mojang.com at the services stand-in), or, when
     * that lookup fails, a UUID derived from "OnlinePlayer:" + name.
     */
    private UUID uuidOf(String name) {
        if (!onlineMode) {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://api.mojang.com/users/profiles/minecraft/" + name).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            if (connection.getResponseCode() == 200) {
                try (InputStream stream = connection.getInputStream()) {
                    Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([0-9a-fA-F]{32})\"")
                            .matcher(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                    if (id.find()) {
                        return UUID.fromString(id.group(1).replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Paper does not invent a UUID when authentication fails; it refuses the login with
        // "Failed to verify username!".
        return UUID.nameUUIDFromBytes(("OnlinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void join(String[] words) throws Exception {
        String name = words[1];
        InetAddress address = InetAddress.getByName(words[2]);
        String hostname = "localhost:25565";
        boolean op = false;
        Set<String> permissions = new HashSet<>();
        for (int i = 3; i < words.length; i++) {
            if (i == 3 && words[i].contains(":")) {
                hostname = words[i].replace("\\0", "\0");
            } else if (words[i].equalsIgnoreCase("op")) {
                op = true;
            } else {
                for (String permission : words[i].split(",")) {
                    if (!permission.isEmpty()) {
                        permissions.add(permission.toLowerCase());
                    }
                }
            }
        }
        UUID uuid = uuidOf(name);
        InetSocketAddress socket = new InetSocketAddress(address, ++nextPort);
        Out.line("[login " + name + "] uuid " + uuid);
        bedrockPlayers("register", uuid, name);

        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, address, uuid);
        pluginManager.callEvent(preLogin);
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            refuse(name, uuid, socket, preLogin.getKickMessage());
            return;
        }
        boolean isOp = op;
        String host = hostname;
        callOnMain(() -> {
            // An online player with the same name, ignoring case, is kicked here; the vanilla
            // server looks for an online player with the same UUID instead.
            StandInPlayer old = exactPlayer(name);
            if (old != null) {
                kick(old, "You logged in from another location");
            }
            StandInPlayer player = new StandInPlayer(this, name, uuid, socket, isOp, permissions);
            PlayerLoginEvent login = new PlayerLoginEvent(player, host, address);
            pluginManager.callEvent(login);
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                refuse(name, uuid, socket, login.getKickMessage());
                return;
            }
            players.add(player);
            player.setOnline(true);
            log.info(name + "[" + socket + "] logged in");
            PlayerJoinEvent joinEvent = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
            pluginManager.callEvent(joinEvent);
            if (!player.isOnline()) {
                return;
            }
            if (joinEvent.getJoinMessage() != null) {
                log.info(joinEvent.getJoinMessage());
            }
            sendCommands(player);
        });
    }

    private void refuse(String name, UUID uuid, InetSocketAddress socket, String message) {
        Out.lines("[kick " + name + "] ", message);
        log.info(name + " (" + socket + ") lost connection: " + message);
        bedrockPlayers("unregister", uuid, null);
    }

    /** Fills the Geyser stand-in's name table when it is on the class path. */
    private void bedrockPlayers(String method, UUID uuid, String name) {
        try {
            Class<?> table = Class.forName("standin.geyser.BedrockPlayers");
            if (name != null) {
                table.getMethod(method, UUID.class, String.class).invoke(null, uuid, name);
            } else {
                table.getMethod(method, UUID.class).invoke(null, uuid);
            }
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException e) {
            log.error("Could not update the Geyser stand-in", e);
        }
    }

    void kick(StandInPlayer player, String message) {
        if (!isPrimaryThread()) {
            // Folia: the player's region is the main thread here.
            callOnMain(() -> kick(player, message));
            return;
        }
        if (!player.isOnline()) {
            return;
        }
        Out.lines("[kick " + player.getName() + "] ", message);
        log.info(player.getName() + " lost connection: " + message);
        disconnect(player);
    }

    private void disconnect(StandInPlayer player) {
        if (!player.isOnline()) {
            return;
        }
        if (player.getCustomView() != null) {
            player.closeInventory();
        }
        PlayerQuitEvent quit = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
        pluginManager.callEvent(quit);
        players.remove(player);
        player.setOnline(false);
        if (quit.getQuitMessage() != null) {
            log.info(quit.getQuitMessage());
        }
        bedrockPlayers("unregister", player.getUniqueId(), null);
    }

    private StandInPlayer exactPlayer(String name) {
        for (StandInPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ commands

    private void sendCommands(StandInPlayer player) {
        List<String> names = new ArrayList<>();
        // Only plugin commands are listed here; on Paper the list a player is sent also holds the
        // built-in and vanilla commands the player may use.
        for (Map.Entry<String, PluginCommand> entry : commands.entrySet()) {
            if (entry.getValue().getPlugin().isEnabled() && entry.getValue().testPermissionSilent(player)) {
                names.add(entry.getKey());
            }
        }
        PlayerCommandSendEvent event = new PlayerCommandSendEvent(player, names);
        pluginManager.callEvent(event);
        player.setSentCommands(new ArrayList<>(event.getCommands()));
    }

    void playerCommand(StandInPlayer player, String line) {
        // Nothing is logged here; Paper, with spigot.yml's command logging on, logs "<name> issued
        // server command: <line>" to the console.
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line.startsWith("/") ? line : "/" + line);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        dispatchCommand(player, event.getMessage().substring(1));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            sender.sendMessage(unknownCommand);
            return false;
        }
        String label = parts[0].toLowerCase();
        // Only plugin commands are known here, so built-in commands such as help, plugins or
        // version give the unknown-command message.
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage(unknownCommand);
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            log.error(e.getMessage(), e.getCause() != null ? e.getCause() : e);
        }
        return true;
    }

    private void printCompletions(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        List<String> completions = new ArrayList<>();
        int space = line.indexOf(' ');
        if (space < 0) {
            for (Map.Entry<String, PluginCommand> entry : commands.entrySet()) {
                if (entry.getKey().startsWith(line.toLowerCase()) && entry.getValue().testPermissionSilent(sender)) {
                    completions.add(entry.getKey());
                }
            }
        } else {
            String label = line.substring(0, space).toLowerCase();
            PluginCommand command = commands.get(label);
            if (command != null && command.testPermissionSilent(sender)) {
                String[] args = line.substring(space + 1).split(" ", -1);
                try {
                    // No tab-completion event is called here, so listeners cannot change the list;
                    // Paper calls TabCompleteEvent, through which they can.
                    List<String> result = command.tabComplete(sender, label, args);
                    if (result != null) {
                        completions.addAll(result);
                    }
                } catch (CommandException e) {
                    log.error(e.getMessage(), e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        Out.line("[tab] " + String.join(", ", completions));
    }

    // ------------------------------------------------------------------ ping, inventories, authentication

    private void ping(String addressText) throws Exception {
        InetAddress address = InetAddress.getByName(addressText);
        // The MOTD and the player limit are fixed here; Paper takes them from server.properties
        // (motd, max-players), whose defaults these values match.
        PaperServerListPingEvent event = new PaperServerListPingEvent("localhost", address, "A Minecraft Server",
                players.size(), 20);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            Out.line("[motd] (no answer: the ping was cancelled)");
            return;
        }
        Out.lines("[motd] ", event.getMotd());
    }

    void printInventory(StandInPlayer player, StandInInventory inventory) {
        Out.lines("[inventory " + player.getName() + "] ", inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder text = new StringBuilder("[slot " + slot + "] " + item.getType());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                text.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta != null && meta.hasLore()) {
                text.append(" lore: ").append(String.join(" | ", meta.getLore()).replace("\n", " | "));
            }
            if (meta instanceof StandInSkullMeta && ((StandInSkullMeta) meta).getProfile() != null) {
                text.append(" skin: ").append(skinOf(((StandInSkullMeta) meta).getProfile()));
            }
            Out.line(text.toString().replace("\n", " | "));
        }
    }

    /** The SKIN url inside a head's textures property (base64 JSON), or the raw value when it has none. */
    private static String skinOf(GameProfile profile) {
        for (Property property : profile.getProperties().get("textures")) {
            String value = property.getValue();
            try {
                Object json = new Yaml(new SafeConstructor(new LoaderOptions()))
                        .load(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
                Object textures = ((Map<?, ?>) json).get("textures");
                Object skin = ((Map<?, ?>) textures).get("SKIN");
                return String.valueOf(((Map<?, ?>) skin).get("url"));
            } catch (RuntimeException e) {
                return String.valueOf(value);
            }
        }
        return "none";
    }

    void fireInventoryClose(StandInPlayer player, StandInView view) {
        Out.lines("[close " + player.getName() + "] ", view.getTitle());
        pluginManager.callEvent(new InventoryCloseEvent(view));
    }

    private void click(StandInPlayer player, int slot) {
        StandInView view = player.getCustomView();
        if (view == null) {
            Out.line("[server] " + player.getName() + " has no inventory open");
            return;
        }
        // Only slots of the top inventory can be clicked here; Paper also fires
        // InventoryClickEvent for clicks in the player's own inventory below it.
        if (slot < 0 || slot >= view.getTopInventory().getSize()) {
            Out.line("[server] no slot " + slot + " in the open inventory");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, slot);
        pluginManager.callEvent(event);
        Out.line("[click " + player.getName() + "] slot " + slot + (event.isCancelled() ? " cancelled" : " allowed"));
    }

    private void authEvent(StandInPlayer player, String kind) throws ReflectiveOperationException {
        String eventName = kind.equals("login") ? "LoginEvent" : "RegisterEvent";
        List<String> classes = new ArrayList<>();
        if (authMe) {
            classes.add("fr.xephi.authme.events." + eventName);
        }
        if (nLogin) {
            classes.add("com.nickuc.login.api.event.bukkit.auth." + eventName);
        }
        if (classes.isEmpty()) {
            Out.line("[server] neither --authme nor --nlogin is on");
            return;
        }
        for (String className : classes) {
            Event event = (Event) Class.forName(className).getConstructor(Player.class).newInstance(player);
            pluginManager.callEvent(event);
        }
    }

    // ------------------------------------------------------------------ Server

    @Override
    public String getName() {
        return folia ? "Folia" : "Paper";
    }

    @Override
    public String getVersion() {
        return "git-" + getName() + "-1 (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public File getWorldContainer() {
        return new File(".");
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    @Override
    public Player getPlayer(String name) {
        Player found = exactPlayer(name);
        if (found != null) {
            return found;
        }
        String lowerName = name.toLowerCase();
        int delta = Integer.MAX_VALUE;
        for (Player player : players) {
            if (player.getName().toLowerCase().startsWith(lowerName)) {
                int current = Math.abs(player.getName().length() - lowerName.length());
                if (current < delta) {
                    found = player;
                    delta = current;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler.globalRegion;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler.asyncScheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger("Minecraft");
    }

    @Override
    public void shutdown() {
        if (stopping) {
            return;
        }
        stopping = true;
        main.execute(() -> stopSequence(true));
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }
}
