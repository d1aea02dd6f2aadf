// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * A tree of values addressed by dotted paths ("a.b.c"). Getters fall back to the root's defaults
 * when a path is not set; getKeys, isSet and the comment methods look at own values only.
 */
public interface ConfigurationSection {

    /** Own keys in insertion order; with deep, nested paths too. */
    Set<String> getKeys(boolean deep);

    /** True when the path has a value here or in the defaults. */
    boolean contains(String path);

    /** True when the path has an own value; defaults are ignored. */
    boolean isSet(String path);

    /** The full path of this section from the root; "" for the root. */
    String getCurrentPath();

    Configuration getRoot();

    Object get(String path);

    Object get(String path, Object def);

    /** Null removes the path; a Map or ConfigurationSection value becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean isInt(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    boolean isBoolean(String path);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    boolean isList(String path);

    /** Strings and other scalars of the list as text; an empty list when the path is no list. */
    List<String> getStringList(String path);

    ItemStack getItemStack(String path);

    ItemStack getItemStack(String path, ItemStack def);

    /** Comment lines above the key, without "# "; null stands for a blank line. Empty when none. */
    List<String> getComments(String path);

    /** Only takes effect when the path is set. */
    void setComments(String path, List<String> comments);

    List<String> getInlineComments(String path);

    void setInlineComments(String path, List<String> comments);
}
