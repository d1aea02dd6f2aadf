// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items: type, amount and meta. */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    /** Null means no meta has been set. */
    private StackMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
        if (meta != null) meta = type.isAir() ? null : StackMeta.copyFor(meta, type);
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta, null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? StackMeta.empty(type) : StackMeta.copyFor(meta, type);
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** Stores a copy of the meta; null clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null || type.isAir()) {
            meta = null;
            return itemMeta == null;
        }
        meta = StackMeta.copyFor(itemMeta, type);
        return true;
    }

    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && metaOrEmpty().equals(other.metaOrEmpty());
    }

    private StackMeta metaOrEmpty() {
        return meta == null ? StackMeta.empty(type) : meta;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = StackMeta.copyFor(meta, type);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The stack as a plain map, as it is written into a YAML file. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        out.put("amount", amount);
        if (meta != null && !meta.isEmpty()) out.put("meta", meta.serialize());
        return out;
    }

    /** Reads a map written by serialize(); an unknown type gives AIR. */
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.matchMaterial(String.valueOf(map.get("type")));
        int amount = map.get("amount") instanceof Number n ? n.intValue() : 1;
        ItemStack stack = new ItemStack(type == null ? Material.AIR : type, amount);
        if (map.get("meta") instanceof Map<?, ?> m && !stack.type.isAir()) {
            StackMeta meta = StackMeta.empty(stack.type);
            meta.deserialize(m);
            stack.meta = meta;
        }
        return stack;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrEmpty());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
