// Stand-in for Paper's PluginMeta (not the real API): the plugin description members ChronAntiVPN calls.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {

    String getName();

    String getMainClass();

    String getVersion();

    List<String> getAuthors();
}
