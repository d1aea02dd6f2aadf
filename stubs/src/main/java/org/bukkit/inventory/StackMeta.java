// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** The item meta of an item stack: name, lore, glint override and tags. */
class StackMeta implements ItemMeta {

    String displayName;
    List<String> lore;
    Boolean glint;
    StackDataContainer pdc = new StackDataContainer();

    /** A fresh meta of the right kind for the material. */
    static StackMeta empty(Material type) {
        return type == Material.FIREWORK_ROCKET ? new StackFireworkMeta() : new StackMeta();
    }

    /** A copy of the given meta, as the kind the material needs. */
    static StackMeta copyFor(ItemMeta meta, Material type) {
        StackMeta source = (StackMeta) meta;
        StackMeta copy = empty(type);
        copy.copyFrom(source);
        return copy;
    }

    void copyFrom(StackMeta source) {
        displayName = source.displayName;
        lore = source.lore == null ? null : new ArrayList<>(source.lore);
        glint = source.glint;
        pdc = source.pdc.copy();
    }

    boolean isEmpty() {
        return displayName == null && lore == null && glint == null && pdc.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    /** A copy of the lore, or null when there is none. */
    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        // Gives null when no override is set, while Bukkit throws IllegalStateException here
        // unless an override has been set.
        return glint;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glint = override;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("display-name", displayName);
        if (lore != null) out.put("lore", new ArrayList<>(lore));
        if (glint != null) out.put("enchantment-glint-override", glint);
        if (!pdc.isEmpty()) out.put("pdc", pdc.serialize());
        return out;
    }

    void deserialize(Map<?, ?> map) {
        if (map.get("display-name") != null) displayName = String.valueOf(map.get("display-name"));
        if (map.get("lore") instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            for (Object o : list) lines.add(String.valueOf(o));
            setLore(lines);
        }
        if (map.get("enchantment-glint-override") instanceof Boolean b) glint = b;
        if (map.get("pdc") instanceof Map<?, ?> tags) pdc = StackDataContainer.deserialize(tags);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        StackMeta m = (StackMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
            && Objects.equals(glint, m.glint) && pdc.equals(m.pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, glint, pdc);
    }

    @Override
    public String toString() {
        return "META" + serialize();
    }
}
