// Stand-in for the nLogin plugin's BungeeCord register event (not the real plugin): only what ChronAntiVPN calls.
package com.nickuc.login.api.event.bungee.auth;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

public class RegisterEvent extends Event {

    private final ProxiedPlayer player;

    public RegisterEvent(ProxiedPlayer player) {
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }
}
