// Stand-in for Bukkit/Paper's PlayerLoginEvent (not the real API): hostname, address and the login result.
package org.bukkit.event.player;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;
import standin.paper.Texts;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLoginEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String hostname;
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    /**
     * The kick message is a String here, and a Component given to disallow goes through
     * Texts.plain. Paper keeps an Adventure Component.
     */
    private String message = "";

    public PlayerLoginEvent(Player player, String hostname, InetAddress address) {
        super(player);
        this.hostname = hostname;
        this.address = address;
    }

    public String getHostname() {
        return hostname;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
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
