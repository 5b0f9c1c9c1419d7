/*
 * Decides whether a string is a Base64-encoded skin texture payload by decoding it, parsing the
 * text as JSON and walking down to a textures object that holds a SKIN key. Every failure along
 * the way returns false rather than throwing an exception.
 */
package bukkit.chronantivpn.hu.checker;

import java.util.Base64;

import mc.chronantivpn.hu.libs.com.google.gson.JsonElement;
import mc.chronantivpn.hu.libs.com.google.gson.JsonObject;
import mc.chronantivpn.hu.libs.com.google.gson.JsonParser;
import mc.chronantivpn.hu.libs.com.google.gson.JsonSyntaxException;

public class Base64SkinChecker {

    private static final Base64.Decoder DECODER = Base64.getDecoder();

    /**
     * For example, decoded text {"textures":{"SKIN":{}}} passes, while {"textures":[]} or a bare
     * JSON string fails.
     */
    public static boolean isValidSkinBase64(String base64) {

        String decode = decode(base64);
        if (decode == null) {
            return false;
        }

        JsonElement element = element(decode);
        if (element == null) {
            return false;
        }

        if (!element.isJsonObject()) {
            return false;
        }

        JsonObject root = element.getAsJsonObject();
        if (!root.has("textures")) {
            return false;
        }

        JsonElement elementTextures = root.get("textures");
        if (!elementTextures.isJsonObject()) {
            return false;
        }

        return elementTextures.getAsJsonObject().has("SKIN");
    }

    private static String decode(String text) {
        try {
            // The decoded bytes become text using the platform default charset.
            return new String(DECODER.decode(text));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static JsonElement element(String text) {
        try {
            return new JsonParser().parse(text);
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }
}
