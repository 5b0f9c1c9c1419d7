// Stand-in for Bukkit's PluginLogger (not the real API): a java.util.logging logger that prefixes the plugin name.
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {

    private final String pluginName;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        this.pluginName = "[" + context.getName() + "] ";
        setParent(Logger.getLogger(""));
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(pluginName + logRecord.getMessage());
        super.log(logRecord);
    }
}
