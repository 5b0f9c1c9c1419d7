// Stand-in for BungeeCord's net.md_5.bungee.command.ConsoleCommandSender (not the real proxy class): the console, all permissions, messages printed as "[console] ...".
package net.md_5.bungee.command;

import java.util.Collection;
import java.util.Collections;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import standin.bungee.Out;

public final class ConsoleCommandSender implements CommandSender {

    private static final ConsoleCommandSender INSTANCE = new ConsoleCommandSender();

    private ConsoleCommandSender() {
    }

    public static CommandSender getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /**
     * Prints through Out.console in this stub, whereas the real console sender logs the message
     * through the proxy's logger.
     */
    @Override
    public void sendMessage(String message) {
        Out.console(message);
    }

    @Override
    public void sendMessages(String... messages) {
        for (String message : messages)
            sendMessage(message);
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        sendMessage(TextComponent.toLegacyText(message));
    }

    @Override
    public void sendMessage(BaseComponent message) {
        sendMessage(message.toLegacyText());
    }

    @Override
    public Collection<String> getGroups() {
        return Collections.emptySet();
    }

    @Override
    public void addGroups(String... groups) {
        throw new UnsupportedOperationException("Console may not have groups");
    }

    @Override
    public void removeGroups(String... groups) {
        throw new UnsupportedOperationException("Console may not have groups");
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void setPermission(String permission, boolean value) {
        throw new UnsupportedOperationException("Console has all permissions");
    }

    @Override
    public Collection<String> getPermissions() {
        return Collections.emptySet();
    }
}
