// Part of the Geyser stand-in (not the real plugin): names of players by UUID, so that
// GeyserApi.isBedrockPlayer can judge them by their name. Host stand-ins may fill it
// (by reflection: register(UUID, String) on join, unregister(UUID) on quit); players not
// registered are looked up among the running host's online players.
package standin.geyser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BedrockPlayers {

    private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();

    private BedrockPlayers() {
    }

    public static void register(UUID uuid, String name) {
        NAMES.put(uuid, name);
    }

    public static void unregister(UUID uuid) {
        NAMES.remove(uuid);
    }

    public static String nameOf(UUID uuid) {
        if (uuid == null) return null;
        String name = NAMES.get(uuid);
        return name != null ? name : onlineName(uuid);
    }

    private static String onlineName(UUID uuid) {
        try {
            Object server = Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null);
            Object player = Class.forName("org.bukkit.Server").getMethod("getPlayer", UUID.class).invoke(server, uuid);
            return player == null ? null : (String) Class.forName("org.bukkit.entity.Player").getMethod("getName").invoke(player);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        try {
            Class<?> proxyClass = Class.forName("net.md_5.bungee.api.ProxyServer");
            Object proxy = proxyClass.getMethod("getInstance").invoke(null);
            Object player = proxyClass.getMethod("getPlayer", UUID.class).invoke(proxy, uuid);
            return player == null ? null : (String) Class.forName("net.md_5.bungee.api.CommandSender").getMethod("getName").invoke(player);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
