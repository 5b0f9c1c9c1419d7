// Stand-in for Bukkit/Paper's Player (not the real API): only what ChronAntiVPN calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

public interface Player extends HumanEntity {

    String getDisplayName();

    InetSocketAddress getAddress();

    boolean isOnline();

    void kickPlayer(String message);

    void kick(Component message);

    void chat(String message);

    boolean performCommand(String command);
}
