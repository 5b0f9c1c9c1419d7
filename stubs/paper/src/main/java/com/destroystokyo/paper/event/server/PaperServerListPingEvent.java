// Stand-in for Paper's PaperServerListPingEvent (not the real API): Paper's server-list ping, cancellable.
package com.destroystokyo.paper.event.server;

import java.net.InetAddress;

import org.bukkit.event.Cancellable;
import org.bukkit.event.server.ServerListPingEvent;

public class PaperServerListPingEvent extends ServerListPingEvent implements Cancellable {

    private boolean cancelled;

    /**
     * Paper's constructor takes a status client, version, protocol and favicon; this stub takes
     * only Bukkit's ping fields.
     */
    public PaperServerListPingEvent(String hostname, InetAddress address, String motd, int numPlayers, int maxPlayers) {
        super(hostname, address, motd, numPlayers, maxPlayers);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
