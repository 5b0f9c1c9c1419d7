// Stand-in for Bukkit's MemorySection (not the real API): an ordered in-memory YAML tree with dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.comments.CommentLine;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Comment lines above a key and after its value, as read from the file (kept when the value changes). */
    protected final Map<String, List<CommentLine>> blockComments = new LinkedHashMap<>();
    protected final Map<String, List<CommentLine>> inlineComments = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;
    private final String fullPath;

    protected MemorySection() {
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String path) {
        this.parent = parent;
        this.path = path;
        this.fullPath = parent.fullPath.isEmpty() ? path : parent.fullPath + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (String key : ((MemorySection) entry.getValue()).getKeys(true)) {
                    result.add(entry.getKey() + "." + key);
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (Map.Entry<String, Object> sub : ((MemorySection) entry.getValue()).getValues(true).entrySet()) {
                    result.put(entry.getKey() + "." + sub.getKey(), sub.getValue());
                }
            }
        }
        return result;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        // No defaults are consulted here, so a missing value gives null; Bukkit falls back to the
        // value in the root configuration's defaults section.
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                return def;
            }
            section = (MemorySection) child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                MemorySection created = new MemorySection(section, parts[i]);
                section.map.put(parts[i], created);
                child = created;
            }
            section = (MemorySection) child;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
            section.blockComments.remove(key);
            section.inlineComments.remove(key);
        } else if (value instanceof Map) {
            MemorySection created = new MemorySection(section, key);
            created.fill((Map<?, ?>) value);
            section.map.put(key, created);
        } else {
            section.map.put(key, value);
        }
    }

    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                MemorySection created = new MemorySection(this, key);
                created.fill((Map<?, ?>) entry.getValue());
                map.put(key, created);
            } else if (entry.getValue() != null) {
                map.put(key, entry.getValue());
            }
        }
    }

    protected static Object sectionChild(MemorySection section, String key) {
        return section.map.get(key);
    }

    protected static List<CommentLine> commentsOf(MemorySection section, String key, boolean block) {
        return (block ? section.blockComments : section.inlineComments).get(key);
    }

    protected static void setComments(MemorySection section, String key, List<CommentLine> block, List<CommentLine> inline) {
        if (block != null && !block.isEmpty()) {
            section.blockComments.put(key, new ArrayList<>(block));
        }
        if (inline != null && !inline.isEmpty()) {
            section.inlineComments.put(key, new ArrayList<>(inline));
        }
    }

    protected Map<String, Object> toPlainMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof MemorySection ? ((MemorySection) value).toPlainMap() : value);
        }
        return result;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<String, Object>());
        return (ConfigurationSection) get(path);
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object value = get(path, def);
        return value instanceof List ? (List<?>) value : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object object : list) {
            // Any Number is kept here, including a BigInteger from a large YAML integer; Bukkit
            // keeps only the primitive wrapper types (Integer, Long, Double, Boolean, Character
            // and the like).
            if (object instanceof String || object instanceof Number || object instanceof Boolean || object instanceof Character) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        List<Integer> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object object : list) {
            // A Character in the list is dropped here; Bukkit adds its char code as the integer.
            if (object instanceof Number) {
                result.add(((Number) object).intValue());
            } else if (object instanceof String) {
                try {
                    result.add(Integer.valueOf((String) object));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
