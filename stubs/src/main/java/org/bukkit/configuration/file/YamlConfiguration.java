// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written to YAML with SnakeYAML: block style, indent 2. Comments
 * above and after keys are kept when parseComments is on. An ItemStack value is written as a map
 * marked {@code ==: org.bukkit.inventory.ItemStack} and read back as an ItemStack.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final String TYPE_KEY = "==";
    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    /** Comment lines after the last value. */
    private List<String> footer = new ArrayList<>();

    public YamlConfiguration() {
    }

    @Override
    public YamlConfigurationOptions options() {
        return options;
    }

    /** Reads the file; on any error logs it and returns what was read, usually an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception e) {
            // Every exception is logged, a missing file included, through a java.util.logging
            // logger named after this class. Bukkit passes over a missing file without a message
            // and logs read and parse errors through the server logger.
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Reads the text; on any error logs it and returns what was read, usually an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** Gives access to SnakeYAML's construction of single nodes. */
    private static final class NodeConstructor extends SafeConstructor {

        NodeConstructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }
    }

    private DumperOptions dumperOptions() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The indent is fixed at 2 here. Bukkit takes it from options().indent(), a setting these
        // options do not offer.
        dump.setIndent(2);
        dump.setWidth(options.width());
        dump.setProcessComments(true);
        dump.setAllowUnicode(true);
        return dump;
    }

    private LoaderOptions loaderOptions() {
        LoaderOptions load = new LoaderOptions();
        load.setProcessComments(options.parseComments());
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        load.setCodePointLimit(Integer.MAX_VALUE);
        return load;
    }

    // ---------------------------------------------------------------- loading

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loaderOptions = loaderOptions();
        NodeConstructor constructor = new NodeConstructor(loaderOptions);
        Yaml yaml = new Yaml(constructor, new Representer(dumperOptions()), dumperOptions(), loaderOptions);
        Node node;
        try {
            node = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (node != null && !(real(node) instanceof MappingNode)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (String key : new ArrayList<>(getKeys(false))) set(key, null);
        footer = new ArrayList<>();
        if (node == null) return;
        MappingNode root = (MappingNode) real(node);
        try {
            if (options.parseComments()) {
                options.header(null);
                footer = lines(root.getEndComments());
                splitHeader(root);
            }
            read(root, this, constructor);
        } catch (YAMLException | ClassCastException | IllegalArgumentException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private static Node real(Node node) {
        while (node instanceof AnchorNode anchor) node = anchor.getRealNode();
        return node;
    }

    /** Comment lines above the first key that end with a blank line become the header. */
    private void splitHeader(MappingNode root) {
        if (root.getValue().isEmpty()) return;
        Node firstKey = root.getValue().get(0).getKeyNode();
        List<String> above = lines(firstKey.getBlockComments());
        int blank = above.indexOf(null);
        if (blank <= 0) return;
        options.header(String.join("\n", above.subList(0, blank)));
        firstKey.setBlockComments(firstKey.getBlockComments().subList(blank + 1, above.size()));
    }

    private void read(MappingNode mapping, ConfigurationSection section, NodeConstructor constructor) {
        for (NodeTuple tuple : mapping.getValue()) {
            Node keyNode = tuple.getKeyNode();
            String key = String.valueOf(constructor.construct(keyNode));
            Node value = real(tuple.getValueNode());
            // A map with a '==' key of any value stays one value rather than becoming a section,
            // as in Bukkit. But fromYaml rebuilds only maps marked as ItemStack, while Bukkit
            // deserializes any registered ConfigurationSerializable type named under '=='.
            if (value instanceof MappingNode map && !isItemStack(map)) {
                read(map, section.createSection(key), constructor);
            } else {
                section.set(key, fromYaml(constructor.construct(value)));
            }
            if (!section.isSet(key)) continue;
            section.setComments(key, lines(keyNode.getBlockComments()));
            boolean nested = value instanceof MappingNode || value instanceof SequenceNode;
            List<String> inline = lines(nested ? keyNode.getInLineComments() : value.getInLineComments());
            if (inline.isEmpty() && nested) inline = lines(value.getInLineComments());
            section.setInlineComments(key, inline);
        }
    }

    private static boolean isItemStack(MappingNode map) {
        for (NodeTuple tuple : map.getValue()) {
            if (tuple.getKeyNode() instanceof ScalarNode k && TYPE_KEY.equals(k.getValue())) return true;
        }
        return false;
    }

    /** Turns marked maps back into ItemStacks, also inside lists and maps. */
    @SuppressWarnings("unchecked")
    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            if (ITEM_STACK.equals(String.valueOf(map.get(TYPE_KEY)))) {
                return ItemStack.deserialize((Map<String, Object>) map);
            }
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) out.put(e.getKey(), fromYaml(e.getValue()));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(fromYaml(o));
            return out;
        }
        return value;
    }

    /** Comment text without the '#' and one following space; a blank line becomes null. */
    private static List<String> lines(List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments == null) return out;
        for (CommentLine c : comments) {
            if (c.getCommentType() == CommentType.BLANK_LINE) {
                out.add(null);
            } else {
                String text = c.getValue();
                out.add(text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- saving

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = dumperOptions();
        Representer representer = new Representer(dumperOptions);
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions()), representer, dumperOptions, loaderOptions());
        ConfigurationSection defaults = options.copyDefaults() ? getDefaults() : null;
        MappingNode root = toNode(this, defaults, representer);

        StringBuilder out = new StringBuilder();
        String header = options.header();
        if (header != null) {
            for (String line : header.split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            out.append('\n');
        }
        if (!root.getValue().isEmpty()) {
            StringWriter writer = new StringWriter();
            yaml.serialize(root, writer);
            out.append(writer);
        }
        for (String line : footer) out.append(comment(line)).append('\n');
        return out.toString();
    }

    private static String comment(String line) {
        return line == null ? "" : line.isEmpty() ? "#" : "# " + line;
    }

    /** The node of a section, with the defaults' keys it lacks when defaults are given. */
    private MappingNode toNode(ConfigurationSection own, ConfigurationSection defaults, Representer representer) {
        Set<String> keys = new LinkedHashSet<>();
        if (own != null) keys.addAll(own.getKeys(false));
        if (defaults != null) keys.addAll(defaults.getKeys(false));
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : keys) {
            boolean mine = own != null && own.isSet(key);
            Object value = mine ? own.get(key, null) : defaults.get(key, null);
            Object fallback = defaults == null || !defaults.isSet(key) ? null : defaults.get(key, null);
            Node valueNode;
            if (value instanceof ConfigurationSection section) {
                ConfigurationSection defaultSection = fallback instanceof ConfigurationSection d ? d : null;
                valueNode = toNode(mine ? section : null, mine ? defaultSection : section, representer);
            } else {
                valueNode = representer.represent(toYaml(value));
            }
            Node keyNode = representer.represent(key);
            ConfigurationSection commented = mine ? own : defaults;
            keyNode.setBlockComments(commentLines(commented.getComments(key), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(commented.getInlineComments(key), CommentType.IN_LINE);
            if (valueNode instanceof ScalarNode) valueNode.setInLineComments(inline);
            else keyNode.setInLineComments(inline);
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples,
            tuples.isEmpty() ? DumperOptions.FlowStyle.FLOW : DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        if (lines.isEmpty()) return null;
        List<CommentLine> out = new ArrayList<>();
        for (String line : lines) {
            if (line == null) out.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            else out.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
        }
        return out;
    }

    /** Plain YAML data for a value: ItemStacks become marked maps, enums their names. */
    private static Object toYaml(Object value) {
        // Only ItemStack gets the '==' marker on save. Bukkit's representer writes any
        // ConfigurationSerializable value as such a marked map.
        if (value instanceof ItemStack stack) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, ITEM_STACK);
            map.putAll(stack.serialize());
            return map;
        }
        if (value instanceof Enum<?> e) return e.name();
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) map.put(key, toYaml(section.get(key, null)));
            return map;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) out.put(e.getKey(), toYaml(e.getValue()));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(toYaml(o));
            return out;
        }
        return value;
    }
}
