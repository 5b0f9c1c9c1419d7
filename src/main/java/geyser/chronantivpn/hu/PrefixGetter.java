package geyser.chronantivpn.hu;

import org.geysermc.floodgate.api.FloodgateApi;

public class PrefixGetter {

    /**
     * The instance is read once at class load. If it is null, every prefix lookup returns null.
     */
    private static final FloodgateApi instance = FloodgateApi.getInstance();

    /**
     * Username prefix getter.
     *
     * @return Floodgate player prefix (String)
     */
    static String getUsernamePrefix() {
        return (instance != null)
                ? instance.getPlayerPrefix()
                : null;
    }
}
