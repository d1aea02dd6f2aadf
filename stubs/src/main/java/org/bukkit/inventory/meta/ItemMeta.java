// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataHolder;

/** Name, lore, glint and tags of an item stack. */
public interface ItemMeta extends PersistentDataHolder {

    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    Boolean getEnchantmentGlintOverride();

    /** Null removes the override. */
    void setEnchantmentGlintOverride(Boolean override);
}
