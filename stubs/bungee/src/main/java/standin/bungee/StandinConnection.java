// Stand-in for the BungeeCord proxy's pending connection (not the real proxy's InitialHandler): a login or a ping from the typed input.
package standin.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.PendingConnection;

/**
 * Holds a pending login's name, addresses, UUID and online mode; unlike BungeeCord, closing sends
 * nothing to a client but only clears the connected flag and prints a non-null reason.
 */
public class StandinConnection implements PendingConnection {

    private final String name;

    private final InetSocketAddress address;

    private final InetSocketAddress virtualHost;

    private volatile UUID uniqueId;

    private volatile boolean onlineMode;

    private volatile boolean connected = true;

    public StandinConnection(String name, InetSocketAddress address, InetSocketAddress virtualHost, UUID uniqueId, boolean onlineMode) {
        this.name = name;
        this.address = address;
        this.virtualHost = virtualHost;
        this.uniqueId = uniqueId;
        this.onlineMode = onlineMode;
    }

    //  Closes the connection, printing the kick reason (null: the player quits); false if already closed
    synchronized boolean close(String reason) {
        if (!connected)
            return false;
        connected = false;
        if (reason != null)
            Out.print("[kick " + name + "]", reason);
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getVersion() {
        // A fixed number, where BungeeCord reports the protocol version the client sent.
        return 767;
    }

    @Override
    public InetSocketAddress getVirtualHost() {
        return virtualHost;
    }

    @Override
    public ListenerInfo getListener() {
        // BungeeCord returns the listener the client joined on; here it throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUUID() {
        return uniqueId == null ? null : uniqueId.toString().replace("-", "");
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public void setUniqueId(UUID uuid) {
        uniqueId = uuid;
    }

    @Override
    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    @Override
    public boolean isLegacy() {
        return false;
    }

    @Override
    public boolean isTransferred() {
        return false;
    }

    @Override
    public CompletableFuture<byte[]> retrieveCookie(String cookie) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<byte[]> sendData(String channel, byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return address;
    }

    //  Kick before the player is online
    @Override
    public void disconnect(String reason) {
        close(reason);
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
        return connected;
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
