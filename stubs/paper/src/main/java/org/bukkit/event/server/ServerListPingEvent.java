// Stand-in for Bukkit's ServerListPingEvent (not the real API): the pinging address and the MOTD.
package org.bukkit.event.server;

import java.net.InetAddress;

import org.bukkit.event.HandlerList;

public class ServerListPingEvent extends ServerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String hostname;
    private final InetAddress address;
    /**
     * The MOTD is a String here, whereas Paper keeps an Adventure Component.
     */
    private String motd;
    private final int numPlayers;
    private int maxPlayers;

    /**
     * numPlayers is not checked here, whereas Bukkit rejects a negative count.
     */
    public ServerListPingEvent(String hostname, InetAddress address, String motd, int numPlayers, int maxPlayers) {
        super(true);
        this.hostname = hostname;
        this.address = address;
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public String getHostname() {
        return hostname;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
