// Stand-in for Mojang authlib's PropertyMap (not the real library): properties by name, several per name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {

    private final Map<String, List<Property>> properties = new LinkedHashMap<>();

    public boolean put(String key, Property value) {
        return properties.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public Collection<Property> get(String key) {
        // Fresh list, unlike Guava's live view.
        return properties.getOrDefault(key, new ArrayList<>());
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
