/*
 * Builds a crate-pool prize: the shared Reward body plus a draw weight, a one-time flag, duplicate
 * coins defaulting to the caller's fallback, and a permission read from blacklist-permission.
 */
package com.dralario.crates.crate;

import org.bukkit.configuration.ConfigurationSection;

/** A prize in a crate pool; carries loot-table settings. */
public final class Prize extends Reward {

    public final String id;
    public final double weight;
    public final boolean oneTime;
    public final long duplicateCoins;
    public final String permission;

    public Prize(String id, ConfigurationSection c, long fallbackDuplicateCoins) {
        super(c);
        this.id = id;
        // Negative weights clamp to 0, so -2 becomes 0.
        this.weight = Math.max(0, c.getDouble("weight", 1.0));
        this.oneTime = c.getBoolean("one-time", false);
        this.duplicateCoins = c.getLong("duplicate-coins", fallbackDuplicateCoins);
        this.permission = c.getString("blacklist-permission", "");
    }
}
