// Stand-in for Bukkit's PlayerCommandSendEvent (not the real API): the command names sent to a player, editable.
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerCommandSendEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) {
        super(player);
        this.commands = commands;
    }

    public Collection<String> getCommands() {
        return commands;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
