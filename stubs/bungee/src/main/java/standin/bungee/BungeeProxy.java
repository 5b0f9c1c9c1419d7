// Stand-in for the BungeeCord proxy (not the real proxy): loads the plugin jar through the served bungeecord-api PluginManager
// (detectPlugins, loadPlugins, enablePlugins, so bungee.yml is read as on a real proxy) and drives it with typed lines on stdin.
// Usage (in the server directory): BungeeProxy <plugin.jar> [--offline] [--floodgate] [--geyser] [--nlogin]
package standin.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Event;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;

public final class BungeeProxy {

    private static final String DEFAULT_HOST = "localhost:25577";

    private static BungeeCord proxy;

    private static PluginManager pluginManager;

    private static final AtomicInteger clientPorts = new AtomicInteger(50000);

    private BungeeProxy() {
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        List<String> options = new ArrayList<>(Arrays.asList(args));
        if (options.isEmpty() || options.get(0).startsWith("--")) {
            System.err.println("Usage: BungeeProxy <plugin.jar> [--offline] [--floodgate] [--geyser] [--nlogin]");
            System.exit(2);
        }
        File jar = new File(options.remove(0)).getAbsoluteFile();
        if (!jar.isFile()) {
            System.err.println("No plugin jar: " + jar);
            System.exit(2);
        }
        for (String option : options)
            if (!Arrays.asList("--offline", "--floodgate", "--geyser", "--nlogin").contains(option)) {
                System.err.println("Unknown option: " + option);
                System.exit(2);
            }
        boolean onlineMode = !options.contains("--offline");

        //  The plugin jar in ./plugins, as on a real proxy
        File pluginsFolder = new File("plugins").getAbsoluteFile();
        pluginsFolder.mkdirs();
        File installed = new File(pluginsFolder, jar.getName());
        if (!installed.getCanonicalFile().equals(jar.getCanonicalFile()))
            Files.copy(jar.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);

        proxy = new BungeeCord(onlineMode, pluginsFolder);
        pluginManager = proxy.getPluginManager();
        proxy.getLogger().info("Enabled BungeeCord version " + proxy.getVersion());
        if (!onlineMode)
            proxy.getLogger().warning("BungeeCord is running in offline mode!");

        //  Other plugins present: stand-in plugins put into the PluginManager's plugin map
        if (options.contains("--floodgate")) {
            requireClass("org.geysermc.floodgate.api.FloodgateApi", "--floodgate");
            addStandinPlugin("floodgate");
        }
        if (options.contains("--nlogin")) {
            requireClass("com.nickuc.login.api.event.bungee.auth.LoginEvent", "--nlogin");
            addStandinPlugin("nLogin");
        }
        if (options.contains("--geyser"))
            requireClass("org.geysermc.geyser.api.GeyserApi", "--geyser");

        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty())
                continue;
            Out.print(">", line);
            try {
                if (!handle(line))
                    break;
            }
            catch (Throwable throwable) {
                proxy.getLogger().log(Level.SEVERE, "Typed line failed: " + line, throwable);
            }
        }
        proxy.stop();
    }

    private static void requireClass(String name, String option) {
        try {
            Class.forName(name);
        }
        catch (ClassNotFoundException exception) {
            proxy.getLogger().warning(option + ": " + name + " is not on the class path");
        }
    }

    //  A plugin that is only present (getPlugin(name) answers it); the PluginManager keeps its plugins in a private map
    @SuppressWarnings("unchecked")
    private static void addStandinPlugin(String name) throws ReflectiveOperationException {
        PluginDescription description = new PluginDescription(name, StandinPlugin.class.getName(), "stand-in", "stand-in",
                Collections.emptySet(), Collections.emptySet(), null, "Stand-in for " + name, Collections.emptyList());
        Field field = PluginManager.class.getDeclaredField("plugins");
        field.setAccessible(true);
        ((Map<String, Plugin>) field.get(pluginManager)).put(name, new StandinPlugin(proxy, description));
    }

    //  One typed line; false to stop
    private static boolean handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "stop":
                return false;
            case "sleep":
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                return true;
            case "join":
                join(words);
                return true;
            case "quit":
                quit(words[1]);
                return true;
            case "as":
                as(line.trim().split(" ", 3));
                return true;
            case "tab":
                tab(line.replaceFirst("^\\s+", "").split(" ", 3));
                return true;
            case "ping":
                ping(words[1]);
                return true;
            case "login":
            case "register":
                nlogin(words[0], words[1]);
                return true;
            default:
                CommandSender console = proxy.getConsole();
                if (!pluginManager.dispatchCommand(console, line.trim()))
                    console.sendMessage(proxy.getTranslation("command_not_found"));
                return true;
        }
    }

    //  Fires an async event and waits until its plugins' intents are done
    private static <T extends AsyncEvent<T>> T callAsync(Function<Callback<T>, T> factory) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        T event = factory.apply((result, error) -> done.countDown());
        pluginManager.callEvent(event);
        if (!done.await(60, TimeUnit.SECONDS))
            proxy.getLogger().warning(event.getClass().getSimpleName() + " still waits for a plugin after 60 s");
        return event;
    }

    private static StandinPlayer online(String name) {
        ProxiedPlayer player = proxy.getPlayer(name);
        if (player == null)
            proxy.getConsole().sendMessage(name + " is not online");
        return (StandinPlayer) player;
    }

    private static InetSocketAddress virtualHost(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        int port = colon < 0 ? 25577 : Integer.parseInt(hostPort.substring(colon + 1));
        if (host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);
        return InetSocketAddress.createUnresolved(host, port);
    }

    private static InetSocketAddress clientAddress(String address) throws Exception {
        // The client port comes from a counter starting at 50000 rather than from a real socket.
        return new InetSocketAddress(InetAddress.getByName(address), clientPorts.getAndIncrement());
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    //  Online mode: the profile id that api.mojang.com (the web services stand-in) gives the name, as a real proxy gets
    //  the id from Mojang; when it has none, a UUID made from the name
    private static UUID onlineUuid(String name) {
        // The real proxy refuses a player whose session check fails. Here, any error, timeout or
        // non-200 answer is swallowed, and the join goes on with the name-based id.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://api.mojang.com/users/profiles/minecraft/" + name).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            if (connection.getResponseCode() == 200)
                try (InputStream in = connection.getInputStream()) {
                    Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([0-9a-fA-F]{32})\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (id.find())
                        return UUID.fromString(id.group(1).replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
                }
        }
        catch (Exception ignored) {
        }
        return UUID.nameUUIDFromBytes(("OnlinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String reason(BaseComponent reason) {
        return reason == null ? "" : reason.toLegacyText();
    }

    //  join <name> <address> [<host:port>] [op|perm,perm]
    private static void join(String[] words) throws Exception {
        String name = words[1];
        InetSocketAddress address = clientAddress(words[2]);
        String host = DEFAULT_HOST;
        String rights = null;
        if (words.length >= 5) {
            host = words[3];
            rights = words[4];
        }
        else if (words.length == 4) {
            if (words[3].contains(":"))
                host = words[3];
            else
                rights = words[3];
        }
        boolean op = "op".equals(rights);
        List<String> permissions = rights == null || op ? Collections.emptyList() : Arrays.asList(rights.split(","));

        if (proxy.getPlayer(name) != null) {
            Out.print("[kick " + name + "]", "You are already connected to this proxy!");
            return;
        }

        boolean onlineMode = proxy.getConfig().isOnlineMode();
        StandinConnection connection = new StandinConnection(name, address, virtualHost(host), onlineMode ? onlineUuid(name) : offlineUuid(name), onlineMode);

        PreLoginEvent preLogin = callAsync(callback -> new PreLoginEvent(connection, callback));
        if (preLogin.isCancelled()) {
            connection.disconnect(reason(preLogin.getReason()));
            return;
        }
        if (!connection.isConnected())
            return;
        //  A listener may have switched the connection's online mode
        if (connection.isOnlineMode() != onlineMode)
            connection.setUniqueId(connection.isOnlineMode() ? onlineUuid(name) : offlineUuid(name));

        LoginEvent login = callAsync(callback -> new LoginEvent(connection, callback));
        if (login.isCancelled()) {
            connection.disconnect(reason(login.getReason()));
            return;
        }
        if (!connection.isConnected())
            return;

        StandinPlayer player = new StandinPlayer(connection, op, permissions, BungeeProxy::left);
        proxy.addPlayer(player);
        bedrockNames("register", player);
        proxy.getConsole().sendMessage(name + " joined (UUID " + player.getUniqueId() + ", address " + address.getAddress().getHostAddress()
                + ", host " + connection.getVirtualHost().getHostString() + ":" + connection.getVirtualHost().getPort() + ")");

        // The player always lands on the first server in the map. The real proxy chooses through
        // forced hosts, its reconnect handler or the listener's priority list.
        ServerInfo lobby = proxy.getServers().values().iterator().next();
        PostLoginEvent postLogin = callAsync(callback -> new PostLoginEvent(player, lobby, callback));
        if (player.isConnected())
            player.setServer(new StandinServerConnection(postLogin.getTarget() != null ? postLogin.getTarget() : lobby));
    }

    //  A player leaves (quit or kick): PlayerDisconnectEvent, ServerDisconnectEvent, then removed
    private static void left(StandinPlayer player) {
        pluginManager.callEvent(new PlayerDisconnectEvent(player));
        if (player.getServer() != null)
            pluginManager.callEvent(new ServerDisconnectEvent(player, player.getServer().getInfo()));
        proxy.removePlayer(player);
        bedrockNames("unregister", player);
    }

    //  The Geyser stand-in (when present) judges Bedrock players by name
    private static void bedrockNames(String method, ProxiedPlayer player) {
        try {
            Class<?> names = Class.forName("standin.geyser.BedrockPlayers");
            if (method.equals("register"))
                names.getMethod(method, UUID.class, String.class).invoke(null, player.getUniqueId(), player.getName());
            else
                names.getMethod(method, UUID.class).invoke(null, player.getUniqueId());
        }
        catch (ClassNotFoundException ignored) {
        }
        catch (ReflectiveOperationException exception) {
            proxy.getLogger().log(Level.WARNING, "BedrockPlayers." + method + " failed", exception);
        }
    }

    //  quit <name>
    private static void quit(String name) {
        StandinPlayer player = online(name);
        if (player != null && player.close())
            left(player);
    }

    //  as <name> <command line>
    private static void as(String[] parts) {
        StandinPlayer player = online(parts[1]);
        if (player == null)
            return;
        String message = parts.length > 2 ? parts[2] : "";
        if (!message.startsWith("/"))
            message = "/" + message;
        ChatEvent chat = pluginManager.callEvent(new ChatEvent(player, player.getServer(), message));
        if (chat.isCancelled() || !chat.isCommand())
            return;
        String commandLine = chat.getMessage().substring(1);
        // A command the proxy does not handle is only reported here, whereas the real proxy
        // forwards it to the backend server.
        if (!pluginManager.dispatchCommand(player, commandLine))
            proxy.getConsole().sendMessage(player.getName() + ": /" + commandLine + " is not a proxy command (passed on to the server)");
    }

    //  tab <name|console> <command line>
    private static void tab(String[] parts) {
        CommandSender sender = parts[1].equalsIgnoreCase("console") ? proxy.getConsole() : online(parts[1]);
        if (sender == null)
            return;
        String commandLine = parts.length > 2 ? parts[2] : "";
        if (commandLine.startsWith("/"))
            commandLine = commandLine.substring(1);
        List<String> completions = new ArrayList<>();
        pluginManager.dispatchCommand(sender, commandLine, completions);
        Out.print("[tab]", String.join(", ", completions));
    }

    //  ping <address>
    private static void ping(String address) throws Exception {
        StandinConnection connection = new StandinConnection(null, clientAddress(address), virtualHost(DEFAULT_HOST), null, proxy.getConfig().isOnlineMode());
        // The maximum player count of 1 and the motd are fixed in this stub, while the real proxy
        // takes both from its listener configuration.
        ServerPing response = new ServerPing(new ServerPing.Protocol("BungeeCord " + proxy.getGameVersion(), proxy.getProtocolVersion()),
                new ServerPing.Players(1, proxy.getOnlineCount(), null), TextComponent.fromLegacy("\u00a71Another Bungee server"), (Favicon) null);
        ProxyPingEvent ping = callAsync(callback -> new ProxyPingEvent(connection, response, callback));
        ServerPing result = ping.getResponse();
        BaseComponent description = result.getDescriptionComponent();
        Out.print("[motd]", description != null ? description.toLegacyText() : String.valueOf(result.getDescription()));
    }

    //  login|register <name>: nLogin's events (the nLogin stand-in, loaded by name)
    private static void nlogin(String kind, String name) throws Exception {
        StandinPlayer player = online(name);
        if (player == null)
            return;
        String className = "com.nickuc.login.api.event.bungee.auth." + (kind.equals("login") ? "LoginEvent" : "RegisterEvent");
        Class<?> eventClass;
        try {
            eventClass = Class.forName(className);
        }
        catch (ClassNotFoundException exception) {
            proxy.getConsole().sendMessage(className + " is not on the class path (nLogin stand-in)");
            return;
        }
        pluginManager.callEvent((Event) eventClass.getConstructor(ProxiedPlayer.class).newInstance(player));
    }
}
