/*
 * Builds lookup URLs for the proxycheck.io v2 API, downloads the JSON with HttpURLConnection and
 * reads values out of the parsed result. fetchJson runs getUrl, then openConnection (which
 * configures the method, timeouts and caching through setUrlConnection), then isValidResponse and
 * readJsonResponse, and returns null as soon as a step fails. getJson puts a per-instance cache in
 * front of fetchJson, and the Consumer overloads run the same work on an async task and hand the
 * result to PlatformUtils.callback. getResult, getTextResult, checkResult, checkJson and
 * checkStatus then interpret the parsed object, falling back to CacheConf.UNKNOWN or to a default
 * supplied by the caller.
 */
package mc.chronantivpn.hu.fetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.libs.com.google.gson.Gson;
import mc.chronantivpn.hu.libs.com.google.gson.JsonElement;
import mc.chronantivpn.hu.libs.com.google.gson.JsonIOException;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;
import mc.chronantivpn.hu.libs.com.google.gson.JsonSyntaxException;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.CustomMap;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class JsonFetcher {

    // --- VARIABLE ---
    private final CustomMap<String, JsonObject> cacheJson = new CustomMap<>();
    /**
     * Single parser instance that readJsonResponse reuses for every response.
     */
    private final Gson Gson = new Gson();

    // --- API KEY ---
    public String getCode() {
        // Read on each call rather than stored, so getWebsiteUrl uses whatever CacheConf.CODE
        // holds at that moment.
        return CacheConf.CODE;
    }

    // --- GET WEBSITE URL ---
    public String getWebsiteUrl(String address) {
        String code = getCode();
        // Create URL
        if (code.trim().isEmpty() || code.equals("none")) {
            return "https://proxycheck.io/v2/" + address + "?asn=1&cur=0";
        } else {
            return "https://proxycheck.io/v2/" + address + "?key=" + code + "&asn=1&cur=0";
        }
    }

    // --------------- PROXYCHECK ASYNC OBJECT ----------------

    public boolean getJson(String identifier, int index, String url, Consumer<JsonObject> consumer, boolean checkSynchronously) {
        // Check arguments
        if (identifier == null || url == null || consumer == null) {
            // Bad arguments return false without scheduling a task, so the consumer is never
            // called in that case.
            return false;
        }
        // Input check
        if (index <= 0) {
            // Only a positive index is accepted; zero or a negative value is refused before any
            // task runs.
            return false;
        }
        // Run task asynchronously
        return PlatformUtils.runTaskAsynchronously(() -> {
            // Sync callback
            PlatformUtils.callback(consumer, getJson(identifier, index, url), checkSynchronously);
        });
    }

    // --- GET JSON OBJECT ---
    public JsonObject getJson(String identifier, int index, String url) {
        // Get cached object
        String identifierIndex = identifier + index;
        // The cache key is the identifier with the index appended, e.g. "player" and 2 give
        // "player2"; a hit skips the network entirely.
        JsonObject saveJson = cacheJson.get(identifierIndex);
        if (saveJson != null) return saveJson;

        // Only a non-null result is stored, so a failed fetch is tried again on the next call with
        // the same key.
        JsonObject fetch = fetchJson(url);
        // Check status
        if (fetch != null) {
            // Message
            PlatformUtils.sendError("&8[&3»&8] " +
                    "&fJSON for value &b'" + identifier + "' &8(&5" + index + "&8) " +
                    "&fretrieved and cached successfully!");
            // --- SAVE OBJECT ---
            cacheJson.store(identifierIndex, fetch);
        }
        return fetch;
    }

    // --------------- GET ASYNC JSON OBJECT ----------------

    public boolean fetchJson(String url, Consumer<JsonObject> consumer, boolean checkSynchronously) {
        // Check arguments
        if (url == null || consumer == null) {
            return false;
        }
        // Run task asynchronously
        return PlatformUtils.runTaskAsynchronously(() -> {
            // Sync callback
            PlatformUtils.callback(consumer, fetchJson(url), checkSynchronously);
        });
    }

    // --- FETCH SYNC JSON OBJECT ---

    public JsonObject fetchJson(String url) {
        // Create a URL
        URL Url = getUrl(url);
        // Each stage has already logged its own error, so these early returns only stop the chain.
        if (Url == null) return null;
        // Open connection
        HttpURLConnection connection = openConnection(Url);
        if (connection == null) return null;

        // Once a connection exists, the finally block disconnects it whether the response was
        // rejected, parsed or threw.
        try {
            // --- CHECK RESPONSE ---
            if (!isValidResponse(connection)) return null;
            // --- READ RESPONSE ---
            return readJsonResponse(connection);
        } finally {
            // --- CLEANUP ---
            closeConnection(connection);
        }
    }

    // --- CREATE URL ---
    public URL getUrl(String url) {
        // Check the URL
        if (url == null || url.trim().isEmpty()) {
            // Blank input is rejected here so that the URL constructor never sees it.
            PlatformUtils.sendError("&cError! &cURL cannot be null or empty!");
            return null;
        }
        try {
            // --- CREATE URL ---
            return new URL(url);
        } catch (MalformedURLException ex) {
            // A malformed string is logged and turned into null, which fetchJson treats as a
            // failed fetch.
            PlatformUtils.sendError("&cError! &cInvalid URL format!", ex);
            return null;
        }
    }

    // --- OPEN CONNECTION ---
    public HttpURLConnection openConnection(URL url) {
        try {
            // --- OPEN CONNECTION ---
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Check the connection
            if (connection == null) {
                PlatformUtils.sendError("&cError! &cURLConnection cannot be null!");
            }
            // Set and check connection
            if (setUrlConnection(connection)) {
                // The connection is returned still unconnected; the request is actually sent when
                // isValidResponse asks for the response code.
                return connection;
            } else return null;
        } catch (IOException ex) {
            PlatformUtils.sendError("&cError! &cFailed to open connection!", ex);
            return null;
        }
    }

    // --- CHECK RESPONSE ---
    private boolean isValidResponse(HttpURLConnection connection) {
        try {
            // --- HTTP RESPONSE CODE ---
            int code = connection.getResponseCode();
            // Check the HTTP code
            if (code <= -1) {
                // getResponseCode returns -1 when the reply is not valid HTTP, which lands in this
                // branch.
                PlatformUtils.sendError("&cError! &cInvalid HTTP response code!");
                return false;
            }
            // Only 200 passes; every other status, including other 2xx codes such as 204, is
            // logged and rejected.
            if (code != HttpURLConnection.HTTP_OK) {
                PlatformUtils.sendError("&cError! &cUnexpected HTTP response code: &5" + code);
                return false;
            }
            // This is the raw header, so a value such as "application/json; charset=utf-8" still
            // passes the contains test below.
            String content = connection.getContentType();
            // Check the content
            if (content == null || !content.contains("application/json")) {
                PlatformUtils.sendError("&cError! &cThe response is not JSON!");
                return false;
            }
            return true;
        } catch (IOException ex) {
            PlatformUtils.sendError("&cError! &cFailed to retrieve HTTP response!", ex);
            return false;
        }
    }

    // --- READ JSON ---
    private JsonObject readJsonResponse(HttpURLConnection connection) {
        // --- READ JSON ---
        try (InputStream stream = connection.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            // The whole body is parsed as one object; a top-level array or malformed text throws
            // JsonSyntaxException, which is caught below.
            JsonObject Json = Gson.fromJson(reader, JsonObject.class);
            // Check JSON object
            if (Json == null) {
                // An empty body can yield null here; it is logged but still returned, so callers
                // see the same null as for other failures.
                PlatformUtils.sendError("&cError! &cJSON cannot be null!");
            }
            return Json;
        } catch (JsonSyntaxException | JsonIOException | IOException ex) {
            PlatformUtils.sendError("&cError! &cFailed to read the JSON response!", ex);
            return null;
        }
    }

    // --- SET URL CONNECTION ---
    public boolean setUrlConnection(HttpURLConnection connection) throws IOException {
        try {
            // The method must be set before connecting; ProtocolException covers an unknown method
            // or a connection that is already open.
            connection.setRequestMethod("GET");
        } catch (ProtocolException | SecurityException ex) {
            PlatformUtils.sendError("&cError! &cGET calls are allowed from the website!", ex);
            return false;
        }
        try {
            // Set timeouts
            connection.setReadTimeout(getMilliseconds(CacheConf.SET_READ_TIMEOUT));
            // Both timeouts come from the configuration in seconds, e.g. 5 becomes 5000 ms; a
            // negative result throws IllegalArgumentException, while 0 means no limit.
            connection.setConnectTimeout(getMilliseconds(CacheConf.SET_CONNECT_TIMEOUT));
        } catch (IllegalArgumentException ex) {
            PlatformUtils.sendError("&cError! &cThe timeout value must be positive!", ex);
            return false;
        }
        try {
            // Set cache
            connection.setUseCaches(CacheConf.SET_USE_CACHES);
        } catch (IllegalStateException ex) {
            // setUseCaches throws once the connection is open, which is why every setting here
            // must run before the response is requested.
            PlatformUtils.sendError("&cError! &cThe connection is established already!", ex);
            return false;
        }
        // True only after all three settings have been applied without an exception.
        return true;
    }

    // --- CLOSE CONNECTION ---
    public void closeConnection(HttpURLConnection connection) {
        // Close connection
        if (connection != null) {
            // disconnect signals that no further requests will go through this connection and lets
            // the underlying socket be released.
            connection.disconnect();
        } else {
            PlatformUtils.sendError("&cError! &cURLConnection cannot be null!");
        }
    }

    // --- GET JSON RESULT ---
    public String getResult(JsonObject Json, String... values) {
        // Check JSON
        if (Json == null || values == null || values.length == 0) {
            PlatformUtils.sendError("&cError! &cJSON cannot be null, and values cannot be null or empty!");
            return CacheConf.UNKNOWN;
        }
        // Check string
        JsonObject currentJson = Json;
        for (int i = 0; i < values.length - 1; i++) {
            String value = values[i];

            if (!currentJson.has(value)) {
                // The position in the message is 1-based, so the first key is reported as (1).
                PlatformUtils.sendError("&cError! &cJSON does not contain the value &5'" + value + "' &cat index! &8(&5" + (i + 1) + "&8)");
                return CacheConf.UNKNOWN;
            }

            JsonElement element = currentJson.get(value);
            if (element != null && element.isJsonObject()) {
                currentJson = element.getAsJsonObject();
            } else {
                PlatformUtils.sendError("&cError! &cValue &5'" + value + "' &cis not a JSON value! &8(&5" + (i + 1) + "&8)");
                return CacheConf.UNKNOWN;
            }
        }
        // Final
        String finalValue = values[values.length - 1];
        if (currentJson.has(finalValue)) {
            JsonElement element = currentJson.get(finalValue);

            if (element != null && element.isJsonPrimitive()) {
                // getAsString also turns numbers and booleans into text, e.g. a JSON true becomes
                // "true".
                return element.getAsString();
            } else {
                PlatformUtils.sendError("&cError! &cFinal value &5'" + finalValue + "' &cis not a text value!");
                return CacheConf.UNKNOWN;
            }
        } else {
            PlatformUtils.sendError("&cError! &cFinal value &5'" + finalValue + "' &cis not found!");
            return CacheConf.UNKNOWN;
        }
    }

    // --- GET ADDRESS OBJECT ---
    public JsonObject getJsonResult(JsonObject Json, String address) {
        // Returns the object stored under the address key, or null when it is missing or not an
        // object; unlike getResult, nothing is logged.
        if (Json != null && Json.has(address)) {
            JsonElement element = Json.get(address);
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    // --- GET STRING VALUE ---
    public String getTextResult(JsonObject Json, String value) {
        if (Json != null && Json.has(value)) {
            JsonElement element = Json.get(value);
            if (element != null && element.isJsonPrimitive()) {
                return element.getAsString();
            }
        }
        // A missing key or a non-primitive value gives UNKNOWN without logging.
        return CacheConf.UNKNOWN;
    }

    // --- CHECK RESULTS ---
    public boolean checkResult(String initialValue, String secondValue, boolean defaultValue) {
        // An unknown first value short-circuits to the default before any comparison is made.
        if (PlatformUtils.checkUnknown(initialValue, defaultValue)) {
            return defaultValue;
        } else return PlatformUtils.equals(initialValue, secondValue, defaultValue);
    }

    // --------------- JSON CHECK ----------------

    public boolean checkJson(JsonObject Json, String[] JsonPath, String[] JsonChecks, boolean JsonWhitelistMode, boolean defaultValue) {
        if (Json == null) return defaultValue;

        // JsonPath goes straight to getResult, so a null or empty path yields UNKNOWN and
        // therefore defaultValue.
        String JsonValue = getResult(Json, JsonPath);

        if (PlatformUtils.checkUnknown(JsonValue, true))
            return defaultValue;

        // In whitelist mode a match returns false and no match returns true, and the other mode is
        // the reverse; with an empty JsonChecks array whitelist mode gives true and the other mode
        // gives false.
        if (JsonWhitelistMode) {
            for (String JsonCheck : JsonChecks) {
                if (PlatformUtils.equals(JsonValue, JsonCheck, false)) return false;
            }
            return true;
        } else {
            for (String JsonCheck : JsonChecks) {
                if (PlatformUtils.equals(JsonValue, JsonCheck, false)) return true;
            }
            return false;
        }
    }

    // --- JSON CHECK ---
    public boolean checkStatus(JsonObject Json) {
        if (Json == null) {
            ConsoleUtils.sendWarn("ChronAntiVPN", "&cJSON cannot be null!");
            return false;
        } else if (!checkResult(getTextResult(Json,"status"),"ok",false)) {
            ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe API status is not correct!");
            return false;
        } else {
            return true;
        }
    }

    // --- MILLISECONDS ---
    private int getMilliseconds(int seconds) {
        // Converts configured seconds to milliseconds, e.g. 3 becomes 3000.
        return seconds * 1000;
    }
}
