// Stand-in for the Floodgate plugin's API (not the real plugin): only what ChronAntiVPN calls.
// The Bedrock name prefix comes from the system property standin.floodgate.prefix (default ".").
package org.geysermc.floodgate.api;

public final class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public String getPlayerPrefix() {
        // Real Floodgate reads its config.
        return System.getProperty("standin.floodgate.prefix", ".");
    }
}
