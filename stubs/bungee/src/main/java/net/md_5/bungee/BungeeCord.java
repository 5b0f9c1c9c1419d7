// Stand-in for BungeeCord's net.md_5.bungee.BungeeCord (not the real proxy class): the ProxyServer of the stand-in proxy (standin.bungee.BungeeProxy).
package net.md_5.bungee;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.command.ConsoleCommandSender;
import standin.bungee.Out;
import standin.bungee.StandinConfig;
import standin.bungee.StandinScheduler;
import standin.bungee.StandinServerInfo;

public class BungeeCord extends ProxyServer {

    private final Logger logger;

    private final PluginManager pluginManager;

    private final TaskScheduler scheduler = new StandinScheduler();

    private final ProxyConfig config;

    private final File pluginsFolder;

    //  Online players by lower-case name, in join order
    private final Map<String, ProxiedPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());

    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();

    private final AtomicBoolean running = new AtomicBoolean(true);

    public BungeeCord(boolean onlineMode, File pluginsFolder) {
        //  Not registered with the LogManager, so that its shutdown hook leaves the handler in place for the proxy's own
        logger = new Logger("BungeeCord", null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record))
                    return;
                StringBuilder text = new StringBuilder(formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append('\n').append(trace.toString().stripTrailing());
                }
                Out.console(text.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        config = new StandinConfig(onlineMode);
        this.pluginsFolder = pluginsFolder;
        // This stub always has exactly one server, "lobby" at localhost:25565. The real proxy
        // builds its server list from its configuration.
        servers.put("lobby", new StandinServerInfo("lobby", new InetSocketAddress("localhost", 25565)));
        ProxyServer.setInstance(this);
        //  The stand-in has no Maven resolver for bungee.yml "libraries": the PluginManager's notice about it is left out
        logger.setFilter(record -> !String.valueOf(record.getMessage()).startsWith("Could not initialize LibraryLoader"));
        pluginManager = new PluginManager(this);
        logger.setFilter(null);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdown("Proxy restarting."), "Shutdown Thread"));
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public boolean isRunning() {
        return running.get();
    }

    //  Stand-in proxy: a player joins / quits
    public void addPlayer(ProxiedPlayer player) {
        players.put(player.getName().toLowerCase(), player);
    }

    public void removePlayer(ProxiedPlayer player) {
        players.remove(player.getName().toLowerCase());
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "git:BungeeCord-Bootstrap:1.21-R0.4-SNAPSHOT:stand-in";
    }

    /**
     * Only these two keys have text here, and every other key gives the "missing" marker. The real
     * proxy reads every key from its message bundle.
     */
    @Override
    public String getTranslation(String name, Object... args) {
        switch (name) {
            case "no_permission":
                return "\u00a7cYou do not have permission to execute this command!";
            case "command_not_found":
                return "\u00a7cCommand not found";
            default:
                return "<translation '" + name + "' missing>";
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        synchronized (players) {
            return Collections.unmodifiableCollection(new ArrayList<>(players.values()));
        }
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        for (ProxiedPlayer player : getPlayers())
            if (player.getUniqueId().equals(uuid))
                return player;
        return null;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.unmodifiableMap(servers);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Throws here, while the real proxy returns its configuration adapter.
     */
    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws here, while the real proxy returns its reconnect handler.
     */
    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        stop("Proxy restarting.");
    }

    //  Kicks the players, disables the plugins and exits
    @Override
    public void stop(String reason) {
        if (shutdown(reason)) {
            System.out.flush();
            System.exit(0);
        }
    }

    //  Also run by the JVM's shutdown hook (TERM, INT); false if the proxy was already stopping
    private boolean shutdown(String reason) {
        if (!running.compareAndSet(true, false))
            return false;
        for (ProxiedPlayer player : getPlayers())
            player.disconnect(reason);
        for (net.md_5.bungee.api.plugin.Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            }
            catch (Throwable throwable) {
                logger.log(Level.WARNING, "Exception disabling plugin " + plugin.getDescription().getName(), throwable);
            }
            scheduler.cancel(plugin);
        }
        return true;
    }

    /**
     * Channel registration is ignored in this stub, so getChannels stays empty. The real proxy
     * keeps the registered channel names.
     */
    @Override
    public void registerChannel(String channel) {
    }

    @Override
    public void unregisterChannel(String channel) {
    }

    @Override
    public Collection<String> getChannels() {
        return Collections.emptySet();
    }

    @Override
    public String getGameVersion() {
        return "1.8.x-1.21.x";
    }

    @Override
    public int getProtocolVersion() {
        return 767;
    }

    /**
     * The motd and restricted arguments are dropped in this stub, while the real proxy keeps them
     * in the ServerInfo.
     */
    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return new StandinServerInfo(name, address);
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return new StandinServerInfo(name, (InetSocketAddress) address);
    }

    @Override
    public net.md_5.bungee.api.CommandSender getConsole() {
        return ConsoleCommandSender.getInstance();
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        getConsole().sendMessage(message);
        for (ProxiedPlayer player : getPlayers())
            player.sendMessage(message);
    }

    @Override
    public void broadcast(BaseComponent... message) {
        broadcast(TextComponent.toLegacyText(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        broadcast(message.toLegacyText());
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return config.getDisabledCommands();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        ProxiedPlayer exact = getPlayer(partialName);
        if (exact != null)
            return Collections.singleton(exact);
        return getPlayers().stream().filter(player -> player.getName().toLowerCase().startsWith(partialName.toLowerCase())).collect(Collectors.toList());
    }

    /**
     * Throws here, while the real proxy returns a new Title.
     */
    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws here, while the real proxy returns its Unsafe object.
     */
    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
