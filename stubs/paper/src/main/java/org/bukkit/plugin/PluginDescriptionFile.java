// Stand-in for Bukkit's PluginDescriptionFile (not the real API): plugin.yml read through SnakeYAML.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile implements PluginMeta {

    private String name;
    private String main;
    private String version;
    private String description;
    private String website;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        loadMap(new Yaml(new SafeConstructor(new LoaderOptions())).load(stream));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        loadMap(new Yaml(new SafeConstructor(new LoaderOptions())).load(reader));
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    private void loadMap(Object loaded) throws InvalidDescriptionException {
        if (!(loaded instanceof Map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        Map<?, ?> map = (Map<?, ?>) loaded;
        if (map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            throw new InvalidDescriptionException("name, main and version are required in plugin.yml");
        }
        // Only spaces are changed here; Bukkit first rejects a name holding characters other than
        // letters, digits, spaces, '_', '.' and '-'.
        name = map.get("name").toString().replace(' ', '_');
        // Any class name is accepted here; Bukkit rejects a main class inside the org.bukkit
        // package.
        main = map.get("main").toString();
        version = map.get("version").toString();
        description = map.get("description") == null ? null : map.get("description").toString();
        website = map.get("website") == null ? null : map.get("website").toString();
        if (map.get("author") != null) {
            authors.add(map.get("author").toString());
        }
        addAll(authors, map.get("authors"));
        // Dependency names are kept as written here; Bukkit turns their spaces into underscores,
        // as it does for the plugin's own name.
        addAll(depend, map.get("depend"));
        addAll(softDepend, map.get("softdepend"));
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> command = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> property : ((Map<?, ?>) entry.getValue()).entrySet()) {
                        command.put(property.getKey().toString(), property.getValue());
                    }
                }
                commands.put(entry.getKey().toString(), command);
            }
        }
    }

    private static void addAll(List<String> list, Object value) {
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                list.add(String.valueOf(item));
            }
        } else if (value != null) {
            list.add(value.toString());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    @Override
    public String getMainClass() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public String getWebsite() {
        return website;
    }

    @Override
    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }

    public List<String> getDepend() {
        return Collections.unmodifiableList(depend);
    }

    public List<String> getSoftDepend() {
        return Collections.unmodifiableList(softDepend);
    }

    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
