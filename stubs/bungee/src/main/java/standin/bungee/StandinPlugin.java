// Stand-in for another proxy plugin (not the real floodgate or nLogin plugin): only present, so that getPlugin(name) answers it.
package standin.bungee;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;

public class StandinPlugin extends Plugin {

    private final ProxyServer proxy;

    private final PluginDescription description;

    public StandinPlugin(ProxyServer proxy, PluginDescription description) {
        super(proxy, description);
        this.proxy = proxy;
        this.description = description;
    }

    @Override
    public PluginDescription getDescription() {
        return description;
    }

    @Override
    public ProxyServer getProxy() {
        return proxy;
    }
}
