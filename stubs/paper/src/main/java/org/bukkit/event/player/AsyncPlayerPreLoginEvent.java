// Stand-in for Bukkit/Paper's AsyncPlayerPreLoginEvent (not the real API): name, address, UUID and the login result.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import standin.paper.Texts;

public class AsyncPlayerPreLoginEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String name;
    private final InetAddress ipAddress;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    /**
     * The kick message is kept as a String here, so a Component given to disallow goes through
     * Texts.plain. Paper keeps an Adventure Component and converts it for the String getters and
     * setters.
     */
    private String message = "";

    public AsyncPlayerPreLoginEvent(String name, InetAddress ipAddress, UUID uniqueId) {
        super(true);
        this.name = name;
        this.ipAddress = ipAddress;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return ipAddress;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public void setLoginResult(Result result) {
        this.result = result;
    }

    public String getKickMessage() {
        return message;
    }

    public void setKickMessage(String message) {
        this.message = message;
    }

    public void allow() {
        result = Result.ALLOWED;
        message = "";
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = Texts.plain(message);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }
}
