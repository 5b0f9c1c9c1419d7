/*
 * Asks SpigotMC's legacy update service for a resource's latest version and tells a user or the
 * console when it differs from the running one. getVersionChecker builds the URL and getNewVersion
 * fetches it on an async task through the JsonFetcher. handleResponse reads the body. Each failure
 * is reported and collapses to CacheConf.UNKNOWN, which the callback treats as no update.
 */
package mc.chronantivpn.hu.checker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class UpdateChecker {
    private final JsonFetcher JsonFetcher;

    /**
     * The field is assigned before the null test, but a null fetcher calls ShutdownUtils.shutdown
     * and then throws, so no instance is returned without one.
     */
    public UpdateChecker(JsonFetcher JsonFetcher) {
        this.JsonFetcher = JsonFetcher;
        if (JsonFetcher == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("UpdateChecker class failed to load!");
        }
    }

    public String getWebsiteUrl(int resourceId) {
        return "https://api.spigotmc.org/legacy/update.php?resource=" + resourceId;
    }

    /**
     * Returns false when the URL is null or the task could not be scheduled, and the callback then
     * never runs. The flag passed to PlatformUtils.callback is fixed to true here, while IPChecker
     * lets its caller choose.
     */
    public boolean getNewVersion(String url, Consumer<String> callback) {
        if ((url != null)) {
            return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(callback, getNewVersion(url), true));
        } else {
            return false;
        }
    }


    public String getNewVersion(String url) {
        URL Url = JsonFetcher.getUrl(url);
        if (Url == null) {
            return (CacheConf.UNKNOWN);
        }

        HttpURLConnection connection = JsonFetcher.openConnection(Url);
        if (connection == null) {
            return (CacheConf.UNKNOWN);
        }

        try {
            int code = connection.getResponseCode();
            // getResponseCode gives -1 when the reply is not valid HTTP, so that case gets its own
            // message, separate from non-200 codes.
            if (code <= -1) {
                PlatformUtils.sendError("&cError! &cFailed to retrieve HTTP response code!");
                return (CacheConf.UNKNOWN);
            }
            if (code == HttpURLConnection.HTTP_OK) {
                return handleResponse(connection);
            }
            PlatformUtils.sendError("&cError! &cThe website is in an unstable state: &5" + code);
            return (CacheConf.UNKNOWN);
        } catch (IOException ex) {
            PlatformUtils.sendError("&cError! &cFailed to retrieve HTTP response code!", ex);
            return (CacheConf.UNKNOWN);
        } finally {
            // Runs on every path, including the early returns and IOException, so the connection
            // is always handed back to the fetcher.
            JsonFetcher.closeConnection(connection);
        }
    }

    private String handleResponse(HttpURLConnection connection) {
        // Only the first whitespace-separated token of the body is taken as the version.
        try (InputStream stream = connection.getInputStream(); Scanner scanner = new Scanner(stream)) {
            if (scanner.hasNext()) {
                String version = scanner.next();
                if (version != null) {
                    return version;
                } else {
                    PlatformUtils.sendError("&cError! &cThe retrieved version number is null!");
                    return (CacheConf.UNKNOWN);
                }
            } else {
                PlatformUtils.sendError("&cError! &cNext text not found!");
                return (CacheConf.UNKNOWN);
            }
        } catch (Exception ex) {
            PlatformUtils.sendError("&cError! &cFailed to read the response!", ex);
            return (CacheConf.UNKNOWN);
        }
    }

    public void getVersionChecker(Object user, String name, int id) {
        getNewVersion(getWebsiteUrl(id), newVersion -> {
            String currentVersion = "v" + PlatformUtils.getCurrentVersion();
            // The fetched text must exactly equal "v" plus the running version. With 1.2 running,
            // "v1.2" counts as up to date, while "1.2" or "v1.3" is announced as new.
            if (!((newVersion.equals(CacheConf.UNKNOWN))) && !((newVersion.equals(currentVersion)))) {
                send(user, "§f");
                send(user, "§2§lInfo! §a" + name + " new version found!");
                send(user, "§f §8» §fNew version: §e" + newVersion);
                send(user, "§f §8» §fCurrent version: §e" + currentVersion);
                send(user, "§f");
            } else {
                // The "not found" notice goes only to the console, so a user who asked gets no
                // reply when nothing is new.
                if (user == null) {
                    ConsoleUtils.sendInfo("§f");
                    ConsoleUtils.sendInfo("&2Info! &a" + name + " new version not found!");
                    ConsoleUtils.sendInfo("§f");
                }
            }
        });
    }

    /**
     * sendError serves as the message channel even for these informational lines.
     */
    private void send(Object user, String reason) {
        PlatformUtils.sendError(user, reason);
    }

}
