// Part of the Paper stand-in server (not the real server): the plugin list and the event bus. Listeners'
// @EventHandler methods are found by reflection and called in priority order (LOWEST first, MONITOR last),
// skipping cancelled events where ignoreCancelled is set.
package standin.paper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPluginManager implements PluginManager {

    private final PaperServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private static final class Registration {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<?> eventClass;
        final EventPriority priority;
        final boolean ignoreCancelled;

        Registration(Plugin plugin, Listener listener, Method method, Class<?> eventClass, EventHandler handler) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.eventClass = eventClass;
            this.priority = handler.priority();
            this.ignoreCancelled = handler.ignoreCancelled();
        }
    }

    StandInPluginManager(PaperServer server) {
        this.server = server;
    }

    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_'));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, while this stub throws
            // IllegalStateException, so code that catches the Bukkit type will not catch this.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        try {
            for (Method method : listener.getClass().getMethods()) {
                methods.add(method);
            }
            for (Method method : listener.getClass().getDeclaredMethods()) {
                methods.add(method);
            }
        } catch (NoClassDefFoundError e) {
            LogManager.getLogger("Minecraft").error("Plugin " + plugin.getDescription().getFullName()
                    + " has failed to register events for " + listener.getClass() + " because " + e.getMessage() + " does not exist.");
            return;
        }
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                LogManager.getLogger("Minecraft").error(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString()
                        + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            registrations.add(new Registration(plugin, listener, method, parameters[0], handler));
        }
    }

    void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin == plugin);
    }

    @Override
    public void callEvent(Event event) {
        boolean onMain = server.isPrimaryThread();
        if (event.isAsynchronous() && onMain) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !onMain && !server.isFolia()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Registration> matching = new ArrayList<>();
        for (Registration registration : registrations) {
            // A registration matches when its parameter type is any supertype of the event. Bukkit
            // instead dispatches through the HandlerList of the event's class, so a handler for a
            // parent event sees a subclass only when the two share one list.
            if (registration.eventClass.isInstance(event)) {
                matching.add(registration);
            }
        }
        matching.sort(Comparator.comparing(registration -> registration.priority));
        for (Registration registration : matching) {
            if (!registration.plugin.isEnabled()) {
                continue;
            }
            if (registration.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                registration.method.invoke(registration.listener, event);
            } catch (InvocationTargetException e) {
                LogManager.getLogger("Minecraft").error("Could not pass event " + event.getEventName() + " to "
                        + registration.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                LogManager.getLogger("Minecraft").error("Could not pass event " + event.getEventName() + " to "
                        + registration.plugin.getDescription().getFullName(), e);
            }
        }
    }

    /** Enables a plugin as Paper does: logs it, calls onEnable; an error there disables it again. */
    void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            // Bukkit fires PluginEnableEvent after a successful enable; this stub fires no event.
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            LogManager.getLogger("Minecraft").error("Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin)) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            LogManager.getLogger("Minecraft").error("Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        // Bukkit also fires PluginDisableEvent and drops the plugin's services and
        // plugin-messaging channels when disabling; this stub only cancels the plugin's tasks and
        // removes its listeners.
        server.scheduler().cancelAll(plugin);
        unregisterAll(plugin);
    }
}
