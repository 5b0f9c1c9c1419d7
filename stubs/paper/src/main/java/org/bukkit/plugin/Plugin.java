// Stand-in for Bukkit/Paper's Plugin (not the real API).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    PluginMeta getPluginMeta();

    File getDataFolder();

    Server getServer();

    boolean isEnabled();

    Logger getLogger();

    void onLoad();

    void onEnable();

    void onDisable();
}
