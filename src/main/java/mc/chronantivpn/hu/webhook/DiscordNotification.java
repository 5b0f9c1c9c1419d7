/*
 * Posts a notification to a Discord webhook. sendNotification checks that a webhook URL is
 * configured, builds the text from the configured header, notification lines and footer, and hands
 * the HTTP POST to the platform's asynchronous runner. The POST sends the text as the JSON
 * "content" field. Failures and non-2xx replies are reported as console errors, not to the caller.
 */
package mc.chronantivpn.hu.webhook;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class DiscordNotification {

    // --- CHECK WEBHOOK ---
    private boolean isEnabled() {
        String url = CacheConf.URL;
        // Only the exact lower-case "none" disables the webhook. Blank means empty after trimming,
        // so " none " with spaces still counts as enabled.
        return url != null && !url.trim().isEmpty() && !url.equals("none");
    }

    // --------------- SEND ASYNC NOTIFICATION ----------------

    public boolean sendNotification(String reason, String username, String address, String isocode) {
        if (!isEnabled()) {
            return false;
        }
        // The content is built on the calling thread before the task is queued, but CacheConf.URL
        // is read again when the task runs. The returned boolean only tells whether the task was
        // accepted, not whether the post arrived.
        String content = getContent(reason, username, address, isocode);
        // Run task asynchronously
        return PlatformUtils.runTaskAsynchronously(() -> sendWebhook(CacheConf.URL, content));
    }

    // --- CREATE MESSAGE ---
    private String getContent(String reason, String username, String address, String isocode) {
        StringBuilder content = new StringBuilder(CacheConf.HEADER);
        for (String notification : CacheConf.NOTIFICATIONS) {
            // A null argument would make replace throw NullPointerException. Each notification
            // line becomes one output line: a header, two notification lines and a footer give
            // four lines joined by newlines.
            content.append("\n").append(notification
                    .replace("%reason%", reason)
                    .replace("%user%", username)
                    .replace("%address%", address)
                    .replace("%isocode%", isocode)
                    .replace("%server%", CacheConf.SERVER));
        }
        return content.append("\n").append(CacheConf.FOOTER).toString();
    }

    // --- POST MESSAGE ---
    private void sendWebhook(String url, String content) {
        JsonObject json = new JsonObject();
        json.addProperty("content", content);
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "ChronAntiVPN");
            // The timeouts are configured in seconds, hence the factor of 1000: a setting of 5
            // becomes 5000 ms, and 0 means no timeout.
            connection.setConnectTimeout(CacheConf.SET_CONNECT_TIMEOUT * 1000);
            connection.setReadTimeout(CacheConf.SET_READ_TIMEOUT * 1000);
            connection.setDoOutput(true);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body);
            }
            // --- CHECK RESPONSE ---
            int code = connection.getResponseCode();
            // A status outside 200 to 299 is only logged, and the post is not retried.
            if (code < 200 || code > 299) {
                PlatformUtils.sendError("&cError! &cUnexpected Discord webhook response code: &5" + code);
            }
        } catch (IOException | IllegalArgumentException | ClassCastException ex) {
            // A malformed URL arrives here as an IOException. ClassCastException covers a URL
            // whose connection is not HTTP, and IllegalArgumentException covers a negative
            // timeout.
            PlatformUtils.sendError("&cError! &cFailed to send the Discord webhook!", ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
