package com.dralario.crates.crate;

import com.dralario.crates.util.Items;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/** A purchasable offer within a shop GUI (price, optional limit, permission). */
public final class ShopItem {
    public final String id;
    public final int slot;
    public final long price;
    public final int limit;          // never negative
    public final String permission;
    public final String prizeId;     // "" when this offer's item is defined inline
    public final Reward reward;      // null when no inline reward block is configured
    public final Items.Template icon;

    public ShopItem(String id, ConfigurationSection s) {
        this.id = id;
        // The slot is -1 when none is configured.
        this.slot = s.getInt("slot", -1);
        // A negative configured price becomes 0.
        this.price = Math.max(0, s.getLong("price", 0));
        // A negative configured limit becomes 0.
        this.limit = Math.max(0, s.getInt("limit", 0));
        this.permission = s.getString("permission", "");
        this.prizeId = s.getString("prize", "");
        ConfigurationSection r = s.getConfigurationSection("reward");
        this.reward = r == null ? null : new Reward(r);
        // explicit `icon:` block, else null
        this.icon = s.isConfigurationSection("icon")
                ? Items.template(s.getConfigurationSection("icon"), Material.CHEST) : null;
    }

    /** The reward this offer delivers: the crate-shared prize when linked, else the inline block. */
    public Reward resolve(Crate crate) {
        // A prize id that matches no crate prize falls back to the inline reward. That reward is
        // null when no reward block exists.
        if (!prizeId.isEmpty()) {
            Prize p = crate.prizes.get(prizeId);
            if (p != null) return p;
        }
        return reward;
    }
}
