/*
 * Turns a raw config value into a string list. Lists keep only their String elements, a single
 * String becomes a fixed-size one-element list, and any other value, including null, yields null.
 */
package mc.chronantivpn.hu.createconf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataConverter {

    public static List<String> getConverter(Object object) {
        if (object instanceof List<?>) {
            List<String> textValues = new ArrayList<>();
            for (Object textValue : (List<?>) object) if (textValue instanceof String) textValues.add((String) textValue);
            return textValues;
        }
        else if (object instanceof String) return Arrays.asList((String) object);
        return null;
    }
}
