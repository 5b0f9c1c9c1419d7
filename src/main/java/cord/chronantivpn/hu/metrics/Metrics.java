/*
 * Starts metrics reporting from a metrics.yml file. The constructor creates the file, loads it,
 * reads 'enabled' and 'serverUuid', and starts the MetricsBase scheduler with them; if the file
 * cannot be created or loaded, metrics are skipped without an error.
 */
package cord.chronantivpn.hu.metrics;

import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.util.UUID;

import mc.chronantivpn.hu.bstats.MetricsBase;

import net.md_5.bungee.config.Configuration;

public class Metrics {

    private final CreateConf CreateConf;

    public Metrics(CreateConf createConf) {
        CreateConf = createConf;

        if (createConf == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("Metrics class failed to load!");
        }

        String metricsPath = "/metrics.yml";
        if (!createConf.createConf(null, metricsPath, false)) {
            return;
        }

        Configuration conf = createConf.getConf(metricsPath);
        if (conf == null) {
            return;
        }

        boolean enabled = getBoolean(conf, metricsPath, "enabled", true);
        // A random uuid is generated on every start but saved only when none is stored, so a
        // stored value stays the same across restarts.
        String serverUuid = getText(conf, metricsPath, "serverUuid", UUID.randomUUID().toString());

        new MetricsBase().startScheduler(enabled, serverUuid);
    }

    private Boolean getBoolean(Configuration conf, String filePath, String text, Boolean defaultValue) {
        return getValue(conf, filePath, text, defaultValue, Boolean.class);
    }

    private String getText(Configuration conf, String filePath, String text, String defaultValue) {
        return getValue(conf, filePath, text, defaultValue, String.class);
    }

    /**
     * A missing key or a value of the wrong type is replaced by the default and the file is saved
     * at once; for example 'enabled: "yes"' is a String, so it becomes true.
     */
    private <Value> Value getValue(Configuration conf, String filePath, String text, Value defaultValue,
            Class<Value> clazz) {
        if (!conf.contains(text) || !clazz.isInstance(conf.get(text))) {
            conf.set(text, defaultValue);
            CreateConf.saveConf(filePath, conf);
        }

        return clazz.cast(conf.get(text));
    }
}
