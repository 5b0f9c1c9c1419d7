/*
 * Collects the helpers the proxy side uses to talk to players and the console. They send text,
 * broadcast to staff, check permissions with a shared wildcard, turn names, uuids or senders into
 * online players, report errors and kick with a formatted reason. The ProxyServer is taken from
 * the Main instance at construction and is used by every player lookup and by the broadcast.
 */
package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

import geyser.chronantivpn.hu.NameValidation;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.command.ConsoleCommandSender;

public class RandomUtils {
    
    private final ProxyServer server;

// --------------------------------------------------------------------------------------------------- //

    public RandomUtils() {
        final Main main;
        // A missing Main instance or SERVER field shuts the plugin down and throws, so server is
        // never null once the object exists.
        if ((main = Main.getInstance()) == null || (server = main.SERVER) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("RandomUtils class failed to load!");
        }
    }

// --------------------------------------------------------------------------------------------------- //

    public <Value> boolean callback(final Consumer<Value> consumer, final Value value, final boolean checkSynchronously) {
        // BungeeCord has no main thread: a synchronous callback runs directly
        consumer.accept(value);
        return true;
    }

// --------------------------------------------------------------------------------------------------- //

    public void sendUser(final CommandSender sender, final String text) {
        sender.sendMessage(TextComponent.fromLegacyText(text));
    }

    public void broadcast(final CommandSender user, final String reason) {
        // Goes over every online player; sendBroadcast filters out the subject and anyone without
        // the notification permission.
        getOnlineUsers().forEach(online -> sendBroadcast(user, online, reason));
    }

    private void sendBroadcast(final CommandSender user, final ProxiedPlayer online, final String reason) {
        // A null subject sends nothing to anyone, and the subject never receives the notice about
        // themselves.
        if (user == null || user.equals(online)) {
            return;
        }
        if (hasPermission(online, "chronantivpn.notification")) {
            sendUser(online, reason);
        }
    }

// --------------------------------------------------------------------------------------------------- //

    public boolean hasPermission(final Object sender, final String text) {
        // The argument must be a CommandSender, or the cast throws ClassCastException. Holding
        // either the given node or chronantivpn.* is enough.
        final CommandSender user = (CommandSender) sender;
        if (!(user.hasPermission(text)) && !(user.hasPermission("chronantivpn.*"))) {
            return false;
        }
        return true;
    }

    public String getReason(final int index, final String... split) {
        final int reasonSize;
        final String reason;
        // The reason is the words from index to the end, joined by single spaces. For example,
        // {"add", "Steve", "using", "vpn"} with index 2 gives "using vpn". Too few words, or a
        // null or empty word at index, gives NO_REASON.
        if ((reasonSize = split.length) > index && (reason = split[index]) != null && !reason.isEmpty()) {
            final StringBuilder reasons = new StringBuilder();
            for (int i = index; i < reasonSize; i++) {
                reasons.append(split[i]).append(" ");
            }
            return reasons.toString().trim();
        }
        return CacheConf.NO_REASON;
    }

    public String getName(final CommandSender sender) {
        return ((sender instanceof ConsoleCommandSender) ? CacheConf.CONSOLE : sender.getName());
    }

// --------------------------------------------------------------------------------------------------- //

    public ProxiedPlayer getUser(final Object userdata) throws NullPointerException, ClassCastException {
        Objects.requireNonNull(userdata, "Userdata cannot be null!");
        // Strings and uuids are looked up among online players, so the result is null when no such
        // player is connected. A sender that is not a player, or any other type, throws
        // ClassCastException.
        if (userdata instanceof String) {
            return convertUser((String) userdata);
        }
        if (userdata instanceof UUID) {
            return convertUser((UUID) userdata);
        }
        if (userdata instanceof ProxiedPlayer) {
            return (ProxiedPlayer) userdata;
        }
        if (userdata instanceof CommandSender) {
            return convertUser((CommandSender) userdata);
        }
        throw new ClassCastException("Invalid information available to convert the User! Provided: "
                + userdata.getClass().getName());
    }

    public ProxiedPlayer convertUser(final String username) throws NullPointerException {
        Objects.requireNonNull(username, "Username cannot be null!");
        return server.getPlayer(username);
    }

    public ProxiedPlayer convertUser(final UUID uuid) throws NullPointerException {
        Objects.requireNonNull(uuid, "UUID cannot be null!");
        return server.getPlayer(uuid);
    }

    public ProxiedPlayer convertUser(final CommandSender sender) throws NullPointerException, ClassCastException {
        Objects.requireNonNull(sender, "CommandSender cannot be null!");
        if (sender instanceof ProxiedPlayer) {
            return (ProxiedPlayer) sender;
        }
        throw new ClassCastException("Invalid information available to convert the User! Provided: "
                + sender.getClass().getName());
    }

// --------------------------------------------------------------------------------------------------- //

    public String getBoolean(final Boolean check) {
        // There are three outcomes: true gives a check mark, false a cross and null a dot, each
        // with its own colour code.
        if (check != null) {
            return (check ? "§2✔" : "§4✘");
        }
        return "§6●";
    }

    public void sendConsoleError(final String text, final Exception exception, final boolean checkShutdown) {
        // Errors pass through only when SEND_CONSOLE_ERROR is on. sendError itself always logs,
        // prints the stack trace when there is an exception and shuts down when asked.
        if (CacheConf.SEND_CONSOLE_ERROR) {
            sendError(text, exception, checkShutdown);
        }
    }

    public void sendError(final String text, final Exception exception, final boolean checkShutdown) {
        ConsoleUtils.sendError(text);
        if (exception != null) {
            exception.printStackTrace();
        }
        if (checkShutdown) {
            ShutdownUtils.shutdown();
        }
    }

    public void sendError(final Object user, final String text) {
        // Players get the text in chat; the console, or a null user, gets it in the log.
        if (user != null && !(user instanceof ConsoleCommandSender)) {
            sendUser((CommandSender) user, text);
            return;
        }
        ConsoleUtils.sendInfo(text);
    }

// --------------------------------------------------------------------------------------------------- //

    public Collection<ProxiedPlayer> getOnlineUsers() {
        return server.getPlayers();
    }
    
// --------------------------------------------------------------------------------------------------- //
    
    public boolean disconnect(final ProxiedPlayer user, final String reason) throws NullPointerException {
        // A blank reason throws even when the user is offline. A null or disconnected user returns
        // false without a kick, and KickMethods.handleKick uses that result to decide whether to
        // log the kick.
        if (reason == null || reason.trim().isEmpty()) {
            throw new NullPointerException("Kick reason cannot be null or empty!");
        }
        if (user == null || !user.isConnected()) {
            return false;
        }
        user.disconnect(TextComponent.fromLegacyText(getKickReason(user, reason)));
        return true;
    }
    
    public String getKickReason(final ProxiedPlayer user, final String reason) {
        // Bedrock users get the bare reason. For others the CUSTOM_KICK template is used only when
        // it has a %reason% placeholder: "Kicked: %reason%" with reason "VPN" gives "Kicked: VPN",
        // and a template without the placeholder is ignored.
        if (NameValidation.checkBedrock(user)) {
            return reason;
        }
        if (!CacheConf.CUSTOM_KICK.contains("%reason%")) {
            return reason;
        }
        return CacheConf.CUSTOM_KICK.replace("%reason%", reason);
    }

}
