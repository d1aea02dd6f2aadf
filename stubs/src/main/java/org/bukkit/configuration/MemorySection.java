// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/** A configuration section kept as an ordered map of keys to values and child sections. */
public class MemorySection implements ConfigurationSection {

    /** Own values by key; child sections are MemorySections. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Comment lines above each own key, and after it on the same line. */
    protected final Map<String, List<String>> comments = new LinkedHashMap<>();
    protected final Map<String, List<String>> inlineComments = new LinkedHashMap<>();

    private final Configuration root;
    private final String fullPath;

    /** Creates a root; only a Configuration may call this. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) throw new IllegalStateException("Only a Configuration can be a root");
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        this.root = parent.getRoot();
        this.fullPath = parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Lists own keys only, while Bukkit also adds the keys of the defaults when the root's
        // options have copyDefaults on.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Never counts defaults in this stub, while Bukkit's isSet counts them too when
        // copyDefaults is on.
        return own(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        Object value = own(path);
        return value == null ? def : value;
    }

    /** The own value at the path, without defaults and without creating anything. */
    private Object own(String path) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0;
        int dot;
        // Paths are always split on '.', while Bukkit splits on the root's configurable path
        // separator, which is '.' by default.
        while ((dot = path.indexOf('.', start)) >= 0) {
            Object child = section.map.get(path.substring(start, dot));
            if (!(child instanceof MemorySection next)) return null;
            section = next;
            start = dot + 1;
        }
        return section.map.get(path.substring(start));
    }

    /** The value the root's defaults hold for this path, or null. */
    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) return null;
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /** The section that holds the last key of the path; created on the way when create is set. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            if (child instanceof MemorySection next) {
                section = next;
            } else if (create) {
                section = (MemorySection) section.createSection(key);
            } else {
                return null;
            }
            start = dot + 1;
        }
        return section;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public void set(String path, Object value) {
        if (path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        MemorySection section = holder(path, value != null);
        if (section == null) return;
        String key = last(path);
        if (value == null) {
            section.map.remove(key);
            section.comments.remove(key);
            section.inlineComments.remove(key);
        } else if (value instanceof ConfigurationSection source && value != section.map.get(key)) {
            // Unlike Bukkit, which stores a given section or Map as the value itself, this stub
            // copies it key by key into a new child section, so later changes to the source do not
            // show here.
            MemorySection child = section.child(key);
            for (String sub : source.getKeys(false)) child.set(sub, source.get(sub, null));
            section.map.put(key, child);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection child = section.child(key);
            for (Map.Entry<?, ?> e : values.entrySet()) child.set(String.valueOf(e.getKey()), e.getValue());
            section.map.put(key, child);
        } else {
            section.map.put(key, value);
        }
    }

    private MemorySection child(String key) {
        return new MemorySection(this, key);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path.isEmpty()) throw new IllegalArgumentException("Cannot create a section at an empty path");
        MemorySection section = holder(path, true);
        String key = last(path);
        MemorySection created = section.child(key);
        section.map.put(key, created);
        return created;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        // A section only the defaults hold is mirrored by an empty own section; its getters read the defaults.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    private static boolean scalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
            || value instanceof Character;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, scalar(def) ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        // Only strings, numbers, booleans and characters give text here, while Bukkit returns
        // toString() of any value that is not null, a list included.
        return scalar(value) ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) if (scalar(o)) out.add(o.toString());
        return out;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return getItemStack(path, getDefault(path) instanceof ItemStack s ? s : null);
    }

    @Override
    public ItemStack getItemStack(String path, ItemStack def) {
        return get(path, def) instanceof ItemStack s ? s : def;
    }

    @Override
    public List<String> getComments(String path) {
        return comments(path, false);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        setComments(path, lines, false);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return comments(path, true);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        setComments(path, lines, true);
    }

    private List<String> comments(String path, boolean inline) {
        MemorySection section = holder(path, false);
        if (section == null) return Collections.emptyList();
        List<String> lines = (inline ? section.inlineComments : section.comments).get(last(path));
        return lines == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(lines));
    }

    private void setComments(String path, List<String> lines, boolean inline) {
        MemorySection section = holder(path, false);
        if (section == null || !section.map.containsKey(last(path))) return;
        Map<String, List<String>> target = inline ? section.inlineComments : section.comments;
        if (lines == null || lines.isEmpty()) target.remove(last(path));
        else target.put(last(path), new ArrayList<>(lines));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='"
            + root.getClass().getSimpleName() + "']";
    }
}
