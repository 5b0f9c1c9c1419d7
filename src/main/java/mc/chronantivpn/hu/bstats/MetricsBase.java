/*
 * Sends server statistics to bStats on a background schedule. startScheduler first checks the
 * class name. When metrics are enabled, it creates one shared single-thread executor that calls
 * sendMetricsData after a random delay and then every thirty minutes. sendMetricsData chooses the
 * Bukkit or BungeeCord payload builder by platform flag, and sendJson gzips that JSON and posts it
 * over HTTPS. shutdownScheduler stops the executor that startScheduler stored in the static field.
 */
package mc.chronantivpn.hu.bstats;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import mc.chronantivpn.hu.libs.com.google.gson.Gson;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;
import mc.chronantivpn.hu.utils.StartUtils;

public class MetricsBase {
    /**
     * Both platform flags are computed once, when an instance is created, and sendMetricsData
     * tests the Bukkit flag first.
     */
    private final boolean CHECK_BUKKIT = StartUtils.checkPlatform("org.bukkit.Bukkit");
    private final boolean CHECK_BUNGEECORD = StartUtils.checkPlatform("net.md_5.bungee.BungeeCord");
    /**
     * Static so shutdownScheduler can reach the executor without an instance; each enabled
     * startScheduler call replaces this reference.
     */
    private static ScheduledThreadPoolExecutor scheduler;

    private String getUrl(String serverPlatform) {
        return String.format("https://bStats.org/api/v2/data/%s", serverPlatform);
    }

    public void startScheduler(boolean enabled, String serverUuid) {
        // Runs even when metrics are disabled, so a wrong class name fails startup either way.
        checkRelocation();
        if (enabled) {
            scheduler = new ScheduledThreadPoolExecutor(1,
                    task -> new Thread(task, "bStats-Metrics"));
            // Delayed submissions still pending at shutdown are dropped rather than run.
            scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            Runnable submitTask = () -> sendMetricsData(serverUuid);
            // The initial delay is 3 to 6 minutes; with Math.random() at 0.5 it is 60000 * 4.5 =
            // 270000 ms, when the one-off send happens.
            long initialCooldown = (long) (1000 * 60 * (3 + Math.random() * 3));
            long secondCooldown = (long) (1000 * 60 * (Math.random() * 30));
            scheduler.schedule(submitTask, initialCooldown, TimeUnit.MILLISECONDS);
            // The repeating run starts a further 0 to 30 minutes later (0.5 gives 900000 ms, so
            // 1170000 ms in total), then repeats every 1800000 ms.
            scheduler.scheduleAtFixedRate(submitTask, initialCooldown + secondCooldown, 1000 * 60 * 30, TimeUnit.MILLISECONDS);
        }
    }

    public static void shutdownScheduler() {
        if (scheduler != null) scheduler.shutdown();
    }

    private void sendMetricsData(String serverUuid) {
        // Every exception is swallowed here, so one failed send does not cancel later periodic
        // runs of the fixed-rate task.
        try {
            if (CHECK_BUKKIT) {
                sendJson(MetricsBukkit.getJson(serverUuid), getUrl("bukkit"));
            } else if (CHECK_BUNGEECORD) {
                sendJson(MetricsCord.getJson(serverUuid), getUrl("bungeecord"));
            }
        } catch (Exception ignored) {
        }
    }

    private void sendJson(String data, String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        byte[] compress = compress(data);
        connection.setRequestMethod("POST");
        connection.addRequestProperty("Accept", "application/json");
        connection.addRequestProperty("Connection", "close");
        connection.addRequestProperty("Content-Encoding", "gzip");
        // The length is that of the gzipped bytes, not of the JSON text.
        connection.addRequestProperty("Content-Length", String.valueOf(compress.length));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "Metrics-Service/1");
        connection.setDoOutput(true);
        try (DataOutputStream stream = new DataOutputStream(connection.getOutputStream())) {
            stream.write(compress);
        }
        // Reading the response makes the request complete, and an error status surfaces here as an
        // IOException that the caller ignores; the parsed body is discarded.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            new Gson().fromJson(bufferedReader, JsonObject.class);
        }
    }

    private byte[] compress(String data) throws IOException {
        // A null input yields null rather than an empty gzip stream.
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(stream)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return stream.toByteArray();
    }

    private void checkRelocation() {
        // Throws unless the system property bstats.relocatecheck is exactly "false" or the class
        // still has its expected fully qualified name.
        if ((System.getProperty("bstats.relocatecheck") == null
                || !System.getProperty("bstats.relocatecheck").equals("false"))
                && !MetricsBase.class.getName().equals("mc.chronantivpn.hu.bstats.MetricsBase")) {
            throw new RuntimeException("bStats Metrics class has not been relocated correctly!");
        }
    }
}
