// Stand-in for a BungeeCord proxy's backend server entry (not the real proxy's server info): the one server players are on.
package standin.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.stream.Collectors;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Unlike BungeeCord, the MOTD is fixed, no server is restricted and every sender may access it,
 * plugin messages are dropped while reporting success, and ping throws.
 */
public class StandinServerInfo implements ServerInfo {

    private final String name;

    private final InetSocketAddress address;

    public StandinServerInfo(String name, InetSocketAddress address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return address;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return ProxyServer.getInstance().getPlayers().stream().filter(player -> player.getServer() != null && player.getServer().getInfo() == this).collect(Collectors.toList());
    }

    @Override
    public String getMotd() {
        return "A Minecraft Server";
    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public String getPermission() {
        return "bungeecord.server." + name;
    }

    @Override
    public boolean canAccess(CommandSender sender) {
        return true;
    }

    @Override
    public void sendData(String channel, byte[] data) {
    }

    @Override
    public boolean sendData(String channel, byte[] data, boolean queue) {
        return true;
    }

    @Override
    public void ping(Callback<ServerPing> callback) {
        throw new UnsupportedOperationException();
    }
}
