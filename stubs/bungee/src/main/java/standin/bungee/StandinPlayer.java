// Stand-in for the BungeeCord proxy's player (not the real proxy's UserConnection): a player joined by the typed input; messages and kicks are printed.
package standin.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.ServerLink;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;

/**
 * Wraps a StandinConnection for name, UUID and addresses; unlike BungeeCord, messages are printed
 * to the console only while connected, and a kick runs the onKick callback once, only when the
 * connection was still open.
 */
public class StandinPlayer implements ProxiedPlayer {

    private final StandinConnection connection;

    private final boolean op;

    private final Set<String> permissions = Collections.synchronizedSet(new HashSet<>());

    private volatile Server server;

    private volatile String displayName;

    //  Set by the proxy: what happens when the player is kicked (removal and quit events)
    private final Consumer<StandinPlayer> onKick;

    public StandinPlayer(StandinConnection connection, boolean op, Collection<String> permissions, Consumer<StandinPlayer> onKick) {
        this.connection = connection;
        this.op = op;
        this.permissions.addAll(permissions);
        this.displayName = connection.getName();
        this.onKick = onKick;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    //  The player leaves by themselves (the proxy then fires the quit events); false if already gone
    public boolean close() {
        return connection.close(null);
    }

    @Override
    public String getName() {
        return connection.getName();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public void sendMessage(String message) {
        if (connection.isConnected())
            Out.print("[to " + getName() + "]", message);
    }

    @Override
    public void sendMessages(String... messages) {
        for (String message : messages)
            sendMessage(message);
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        sendMessage(TextComponent.toLegacyText(message));
    }

    @Override
    public void sendMessage(BaseComponent message) {
        sendMessage(message.toLegacyText());
    }

    @Override
    public void sendMessage(ChatMessageType position, BaseComponent... message) {
        // Unlike BungeeCord, the position here and the sender below are ignored; every overload
        // ends as one printed legacy-text line.
        sendMessage(message);
    }

    @Override
    public void sendMessage(ChatMessageType position, BaseComponent message) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(UUID sender, BaseComponent... message) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(UUID sender, BaseComponent message) {
        sendMessage(message);
    }

    @Override
    public Collection<String> getGroups() {
        // Always empty, and group changes throw, whereas BungeeCord assigns groups from its
        // config.
        return Collections.emptySet();
    }

    @Override
    public void addGroups(String... groups) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeGroups(String... groups) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasPermission(String permission) {
        // BungeeCord has no operator status; here the op flag grants every permission.
        return op || permissions.contains(permission);
    }

    @Override
    public void setPermission(String permission, boolean value) {
        if (value)
            permissions.add(permission);
        else
            permissions.remove(permission);
    }

    @Override
    public Collection<String> getPermissions() {
        return Collections.unmodifiableCollection(new HashSet<>(permissions));
    }

    @Override
    public void connect(ServerInfo target) {
        // Unlike BungeeCord, switching servers is not supported; every connect overload throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void connect(ServerInfo target, ServerConnectEvent.Reason reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void connect(ServerInfo target, Callback<Boolean> callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void connect(ServerConnectRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public int getPing() {
        // BungeeCord measures the ping; here it is always 0.
        return 0;
    }

    /**
     * Plugin messages are dropped, where BungeeCord forwards them to the client.
     */
    @Override
    public void sendData(String channel, byte[] data) {
    }

    @Override
    public PendingConnection getPendingConnection() {
        return connection;
    }

    @Override
    public void chat(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getReconnectServer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectServer(ServerInfo server) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUUID() {
        return connection.getUUID();
    }

    @Override
    public UUID getUniqueId() {
        return connection.getUniqueId();
    }

    @Override
    public Locale getLocale() {
        // Locale, view distance, chat mode, main hand and client brand below are fixed values;
        // BungeeCord takes them from the client.
        return Locale.US;
    }

    @Override
    public byte getViewDistance() {
        return 10;
    }

    @Override
    public ChatMode getChatMode() {
        return ChatMode.SHOWN;
    }

    @Override
    public boolean hasChatColors() {
        return true;
    }

    @Override
    public SkinConfiguration getSkinParts() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MainHand getMainHand() {
        return MainHand.RIGHT;
    }

    @Override
    public void setTabHeader(BaseComponent header, BaseComponent footer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resetTabHeader() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendTitle(Title title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isForgeUser() {
        return false;
    }

    @Override
    public Map<String, String> getModList() {
        return Collections.emptyMap();
    }

    @Override
    public Scoreboard getScoreboard() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<byte[]> retrieveCookie(String cookie) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeCookie(String cookie, byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void transfer(String host, int port) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getClientBrand() {
        return "vanilla";
    }

    @Override
    public void clearDialog() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void showDialog(Dialog dialog) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendServerLinks(List<ServerLink> links) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InetSocketAddress getAddress() {
        return connection.getAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return connection.getSocketAddress();
    }

    //  Kick: printed, then the proxy removes the player (quit events)
    @Override
    public void disconnect(String reason) {
        if (connection.close(reason))
            onKick.accept(this);
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        disconnect(TextComponent.toLegacyText(reason));
    }

    @Override
    public void disconnect(BaseComponent reason) {
        disconnect(reason.toLegacyText());
    }

    @Override
    public boolean isConnected() {
        return connection.isConnected();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
