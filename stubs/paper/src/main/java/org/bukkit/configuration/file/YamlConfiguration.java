// Stand-in for Bukkit's YamlConfiguration (not the real API): YAML through SnakeYAML; like Bukkit's since 1.18, it
// keeps the comments above keys and after values when a loaded file is saved again.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final String BLANK_CONFIG = "{}\n";

    private List<CommentLine> endComments = new ArrayList<>();

    /**
     * Indent, block flow style and comment processing are fixed here, whereas Bukkit takes the
     * indent and whether comments are parsed from options().
     */
    private static Yaml yaml() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setAllowUnicode(true);
        dumperOptions.setSplitLines(false);
        dumperOptions.setProcessComments(true);
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        Yaml yaml = yaml();
        Node node = yaml.represent(toPlainMap());
        if (node instanceof MappingNode) {
            applyComments(this, (MappingNode) node);
            if (!endComments.isEmpty()) {
                node.setEndComments(endComments);
            }
        }
        StringWriter writer = new StringWriter();
        yaml.serialize(node, writer);
        String dump = writer.toString();
        return dump.equals(BLANK_CONFIG) ? "" : dump;
    }

    private static void applyComments(MemorySection section, MappingNode node) {
        for (NodeTuple tuple : node.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode)) {
                continue;
            }
            String key = ((ScalarNode) tuple.getKeyNode()).getValue();
            List<CommentLine> block = commentsOf(section, key, true);
            if (block != null && !block.isEmpty()) {
                tuple.getKeyNode().setBlockComments(block);
            }
            List<CommentLine> inline = commentsOf(section, key, false);
            if (inline != null && !inline.isEmpty()) {
                (tuple.getValueNode() instanceof ScalarNode ? tuple.getValueNode() : tuple.getKeyNode()).setInLineComments(inline);
            }
            Object value = sectionChild(section, key);
            if (tuple.getValueNode() instanceof MappingNode && value instanceof MemorySection) {
                applyComments((MemorySection) value, (MappingNode) tuple.getValueNode());
            }
        }
    }

    private static void readComments(MemorySection section, MappingNode node) {
        for (NodeTuple tuple : node.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode)) {
                continue;
            }
            String key = ((ScalarNode) tuple.getKeyNode()).getValue();
            Node valueNode = tuple.getValueNode();
            setComments(section, key, tuple.getKeyNode().getBlockComments(),
                    valueNode instanceof ScalarNode ? valueNode.getInLineComments() : tuple.getKeyNode().getInLineComments());
            Object value = sectionChild(section, key);
            if (valueNode instanceof MappingNode && value instanceof MemorySection) {
                readComments((MemorySection) value, (MappingNode) valueNode);
            }
        }
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Yaml yaml = yaml();
        Node node;
        Object input;
        try {
            node = yaml.compose(new StringReader(contents));
            input = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        blockComments.clear();
        inlineComments.clear();
        endComments = new ArrayList<>();
        if (input == null) {
            return;
        }
        if (!(input instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        fill((Map<?, ?>) input);
        if (node instanceof MappingNode) {
            readComments(this, (MappingNode) node);
            if (node.getEndComments() != null) {
                endComments = new ArrayList<>(node.getEndComments());
            }
        }
    }

    /**
     * A missing file is logged at SEVERE here like any other load failure, whereas Bukkit's
     * loadConfiguration(File) ignores FileNotFoundException silently and returns the empty
     * configuration.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
