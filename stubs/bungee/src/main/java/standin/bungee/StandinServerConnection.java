// Stand-in for the BungeeCord proxy's connection to a backend server (not the real proxy's ServerConnection): the server a player is on.
package standin.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;

/**
 * Unlike BungeeCord, nothing goes to a backend: plugin messages are dropped, the connection always
 * reports connected and disconnect throws.
 */
public class StandinServerConnection implements Server {

    private final ServerInfo info;

    public StandinServerConnection(ServerInfo info) {
        this.info = info;
    }

    @Override
    public ServerInfo getInfo() {
        return info;
    }

    @Override
    public void sendData(String channel, byte[] data) {
    }

    @Override
    public InetSocketAddress getAddress() {
        return info.getAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return info.getSocketAddress();
    }

    @Override
    public void disconnect(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disconnect(BaseComponent reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
