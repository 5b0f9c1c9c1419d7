/*
 * Provides the plugin's server-facing helpers: it messages senders, broadcasts notices to online
 * players who hold permission, resolves players from names, UUIDs or senders, reports errors and
 * kicks players. The constructor takes the server and TaskUtils from Main. Any method given
 * checkSynchronously true hands its work to TaskUtils.runTaskSynchronously instead of running it
 * on the calling thread. Online players come from the typed server API, or from a reflectively
 * found getOnlinePlayers whose result may be an Iterable or a Player array. Kicks go through
 * disconnect, which validates the reason, wraps it with the configured template and picks the
 * Folia or plain kick path.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import folia.chronantivpn.hu.FoliaKick;

import geyser.chronantivpn.hu.NameValidation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class RandomUtils {
    
    private final Server server;
    /**
     * Looked up once in the constructor and left null when the server class has no public
     * getOnlinePlayers; it is only used when checkVersion is true.
     */
    private Method getOnlineUsersMethod;
    /**
     * Result of main.isValidVersion against "1.6" and "1.7"; when true, getOnlineUsers takes the
     * reflective path.
     */
    private final boolean checkVersion;
    /**
     * Fixed at construction; decides whether disconnect0 uses FoliaKick or Player.kickPlayer.
     */
    private final boolean checkFolia;
    private final TaskUtils taskUtils;

// --------------------------------------------------------------------------------------------------- //

    public RandomUtils(final Main main) {
        // Missing dependencies stop the server through ShutdownUtils before the exception is
        // thrown, so the plugin does not carry on with an unusable helper.
        if (main == null || main.SERVER == null || main.getTaskUtils() == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("RandomUtils class failed to load!");
        }
        this.server = main.SERVER;
        this.taskUtils = main.getTaskUtils();
        try {
            // getMethod finds only public methods, inherited ones included, and the lookup is done
            // once so that getOnlineUsers does not repeat it on every call.
            this.getOnlineUsersMethod = server.getClass().getMethod("getOnlinePlayers");
        } catch (NoSuchMethodException ex) {
            this.getOnlineUsersMethod = null;
            ex.printStackTrace();
        }
        this.checkVersion = main.isValidVersion(main.getServerVersion(), "1.6", "1.7");
        this.checkFolia = Main.checkFolia();
    }

// --------------------------------------------------------------------------------------------------- //

    public <Value> boolean callback(final Consumer<Value> consumer, final Value value, final boolean checkSynchronously) {
        // With checkSynchronously the consumer runs later on the scheduler, and the returned
        // boolean only says whether scheduling succeeded; otherwise the consumer runs at once on
        // the caller's thread and true is returned.
        if (checkSynchronously) {
            return taskUtils.runTaskSynchronously(() -> consumer.accept(value));
        }
        consumer.accept(value);
        return true;
    }

// --------------------------------------------------------------------------------------------------- //

    private void sendUser(final CommandSender sender, final String text) {
        // Sends on the current thread; the public overload decides whether to defer this call.
        sender.sendMessage(text);
    }
    
    public void sendUser(final CommandSender sender, final String text, final boolean checkSynchronously) {
        if (checkSynchronously) {
            // The scheduling result is dropped, so a failed schedule is silent to the caller.
            taskUtils.runTaskSynchronously(() -> sendUser(sender, text));
            return;
        }
        sendUser(sender, text);
    }

    public void broadcast(final CommandSender user, final String reason, final boolean checkSynchronously) {
        // Each online player is passed separately; sendBroadcast filters out the originating
        // sender and anyone without the notification permission.
        getOnlineUsers().forEach(online -> sendBroadcast(user, online, reason, checkSynchronously));
    }

    private void sendBroadcast(final CommandSender user, final Player online, final String reason, final boolean checkSynchronously) {
        // A null user makes every call return here, so passing null suppresses the whole broadcast
        // rather than notifying everyone.
        if (user == null || user.equals(online)) {
            return;
        }
        if (hasPermission(online, "chronantivpn.notification")) {
            sendUser(online, reason, checkSynchronously);
        }
    }

// --------------------------------------------------------------------------------------------------- //

    public boolean hasPermission(final Object sender, final String text) {
        // The cast throws ClassCastException for anything that is not a CommandSender; holding
        // "chronantivpn.*" satisfies every node.
        final CommandSender user = (CommandSender) sender;
        if (!(user.hasPermission(text)) && !(user.hasPermission("chronantivpn.*"))) {
            return false;
        }
        return true;
    }

    public String getReason(final int index, final String... split) {
        final int reasonSize;
        final String reason;
        // Joins the words from index to the end; for example split {"Steve","using","a","vpn"}
        // with index 1 gives "using a vpn". An index past the end, or a null or empty word at
        // index, gives CacheConf.NO_REASON instead.
        if ((reasonSize = split.length) > index && (reason = split[index]) != null && !reason.isEmpty()) {
            final StringBuilder reasons = new StringBuilder();
            for (int i = index; i < reasonSize; i++) {
                reasons.append(split[i]).append(" ");
            }
            // trim drops the space appended after the last word.
            return reasons.toString().trim();
        }
        return CacheConf.NO_REASON;
    }

    public String getName(final CommandSender sender) {
        // The console is shown under the configured CacheConf.CONSOLE label; every other sender
        // uses its own name.
        return ((sender instanceof ConsoleCommandSender) ? CacheConf.CONSOLE : sender.getName());
    }

// --------------------------------------------------------------------------------------------------- //

    public Player getUser(final Object userdata) throws NullPointerException, ClassCastException {
        // The checks run in this order because a Player is also a CommandSender; a sender that is
        // not a Player ends in ClassCastException from convertUser.
        Objects.requireNonNull(userdata, "Userdata cannot be null!");
        if (userdata instanceof String) {
            return convertUser((String) userdata);
        }
        if (userdata instanceof UUID) {
            return convertUser((UUID) userdata);
        }
        if (userdata instanceof Player) {
            return (Player) userdata;
        }
        if (userdata instanceof CommandSender) {
            return convertUser((CommandSender) userdata);
        }
        throw new ClassCastException("Invalid information available to convert the User! Provided: "
                + userdata.getClass().getName());
    }

    public Player convertUser(final String username) throws NullPointerException {
        Objects.requireNonNull(username, "Username cannot be null!");
        // Bukkit returns null when no online player matches, so callers must handle null.
        return server.getPlayer(username);
    }

    public Player convertUser(final UUID uuid) throws NullPointerException {
        Objects.requireNonNull(uuid, "UUID cannot be null!");
        return server.getPlayer(uuid);
    }

    public Player convertUser(final CommandSender sender) throws NullPointerException, ClassCastException {
        Objects.requireNonNull(sender, "CommandSender cannot be null!");
        if (sender instanceof Player) {
            return (Player) sender;
        }
        throw new ClassCastException("Invalid information available to convert the User! Provided: "
                + sender.getClass().getName());
    }

// --------------------------------------------------------------------------------------------------- //

    public String getBoolean(final Boolean check) {
        // A null Boolean gets a third, neutral colour-coded symbol instead of the tick or the
        // cross.
        if (check != null) {
            return (check ? "§2✔" : "§4✘");
        }
        return "§6●";
    }

    public void sendConsoleError(final String text, final Exception exception, final boolean checkShutdown) {
        // Unlike sendError, this logs only when the SEND_CONSOLE_ERROR setting is on.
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
            // After logging, checkShutdown stops the whole server, not just the plugin.
            server.shutdown();
        }
    }

    public void sendError(final Object user, final String text) {
        // Other senders get the text directly on the current thread; null or the console goes to
        // the console info log.
        if (user != null && !(user instanceof ConsoleCommandSender)) {
            sendUser((CommandSender) user, text);
            return;
        }
        ConsoleUtils.sendInfo(text);
    }

// --------------------------------------------------------------------------------------------------- //

    public Collection<? extends Player> getOnlineUsers() {
        // Without the version match the typed API is used as is, with no copy made.
        if (!checkVersion) {
            return server.getOnlinePlayers();
        }
        final List<Player> users = new ArrayList<>();
        try {
            // If the constructor lookup failed, the method is null, so this throws and the catch
            // below leads to an empty list.
            final Object result = getOnlineUsersMethod.invoke(server);
            // Elements that are not Player instances are skipped.
            if (result instanceof Iterable) {
                final Iterable<?> iterable = (Iterable<?>) result;
                for (Object user : iterable) {
                    if (user instanceof Player) {
                        users.add((Player) user);
                    }
                }
                return users;
            }
            // Array results are copied element by element into the same list.
            if (result instanceof Player[]) {
                for (Player user : ((Player[]) result)) {
                    users.add(user);
                }
                return users;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached when the result is neither form or the call threw, giving an empty list.
        return users;
    }
    
// --------------------------------------------------------------------------------------------------- //
    
    public boolean disconnectSynchronously(final Player user, final String reason) {
        // Returns only whether the kick was scheduled; disconnect's own result is discarded.
        return taskUtils.runTaskSynchronously(() -> disconnect(user, reason));
    }
    
    public boolean disconnectSynchronously(final Player user, final String reason, final Consumer<Boolean> consumer) {
        // A null consumer returns false without scheduling, so no kick happens.
        if (consumer == null) {
            return false;
        }
        // The consumer gets disconnect's result on the scheduled thread; if disconnect throws on a
        // bad reason, the consumer is never called.
        if (taskUtils.runTaskSynchronously(() -> consumer.accept(disconnect(user, reason)))) {
            return true;
        }
        return false;
    }
    
    public boolean disconnect(final Player user, final String reason) throws NullPointerException {
        // A whitespace-only reason counts as empty. This check runs before the online check, so a
        // bad reason throws even for an offline or null player.
        if (reason == null || reason.trim().isEmpty()) {
            throw new NullPointerException("Kick reason cannot be null or empty!");
        }
        // A null or offline player returns false and nobody is kicked.
        if (user == null || !user.isOnline()) {
            return false;
        }
        disconnect0(user, getKickReason(user, reason));
        return true;
    }
    
    private void disconnect0(final Player user, final String reason) {
        if (checkFolia) {
            FoliaKick.foliaKick(user, reason);
        } else {
            user.kickPlayer(reason);
        }
    }
    
    public String getKickReason(final Player user, final String reason) {
        // Players for whom NameValidation.checkBedrock is true get the raw reason without the
        // template.
        if (NameValidation.checkBedrock(user)) {
            return reason;
        }
        // A template without the placeholder leaves the reason as it is instead of dropping it.
        if (!CacheConf.CUSTOM_KICK.contains("%reason%")) {
            return reason;
        }
        // For example, the template "Kicked: %reason%" with the reason "VPN" gives "Kicked: VPN".
        return CacheConf.CUSTOM_KICK.replace("%reason%", reason);
    }

}
