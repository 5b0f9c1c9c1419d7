// Stand-in for the Geyser plugin's API (not the real plugin): only what ChronAntiVPN calls.
// A player counts as a Bedrock player when their name begins with the Floodgate prefix
// (system property standin.floodgate.prefix, default "."). The name is taken from
// standin.geyser.BedrockPlayers (filled by a host stand-in, if it does), else from the
// running host's online player with that UUID (Bukkit or BungeeCord, looked up by reflection).
package org.geysermc.geyser.api;

import java.util.UUID;

import standin.geyser.BedrockPlayers;

public final class GeyserApi {

    private static final GeyserApi INSTANCE = new GeyserApi();

    private GeyserApi() {
    }

    public static GeyserApi api() {
        return INSTANCE;
    }

    public boolean isBedrockPlayer(UUID uuid) {
        String name = BedrockPlayers.nameOf(uuid);
        // Geyser itself checks the connection, not the name.
        return name != null && name.startsWith(System.getProperty("standin.floodgate.prefix", "."));
    }
}
