// Stand-in for Bukkit's CommandSender (not the real API): only what ChronAntiVPN calls.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {

    void sendMessage(String message);

    void sendMessage(String... messages);

    String getName();

    Server getServer();

    boolean hasPermission(String name);

    boolean isOp();
}
