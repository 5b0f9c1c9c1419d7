// Stand-in for the BungeeCord proxy's config.yml settings (not the real proxy's configuration): online mode from the --offline option.
package standin.bungee;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;

/**
 * Only online mode comes from the constructor; unlike BungeeCord, which reads each setting from
 * config.yml, command logging is fixed off, disabled commands are empty and the remaining getters
 * throw UnsupportedOperationException.
 */
public class StandinConfig implements ProxyConfig {

    private final boolean onlineMode;

    public StandinConfig(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    @Override
    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
    public boolean isLogCommands() {
        return false;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptySet();
    }

    @Override
    public int getTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUuid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ListenerInfo> getListeners() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getRemotePingCache() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPlayerLimit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getServerConnectTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getRemotePingTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getThrottle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isIpForward() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFavicon() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Favicon getFaviconObject() {
        throw new UnsupportedOperationException();
    }
}
