/*
 * Reads one milestone entry from a config section: its spin count, a mode, an optional prize id,
 * an optional inline reward, a broadcast flag, an icon and a name. resolve then picks which reward
 * to give, preferring a crate prize named by id.
 */
package com.dralario.crates.crate;

import com.dralario.crates.util.Items;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A milestone reward tied to a spin count.
 */
public final class Milestone {

    public enum Mode { FORCE, BONUS }

    public final int spins;
    public final Mode mode;
    /** References a defined prize, or empty to use {@link #reward}. */
    public final String prizeId;
    public final Reward reward;
    public final boolean broadcast;
    public final Items.Template icon;
    public final String name;

    public Milestone(int spins, ConfigurationSection c, Mode fallbackMode) {
        this.spins = spins;
        Mode parsed;
        try {
            // A missing or unrecognised mode falls back to the caller's mode, so "bonus" becomes
            // BONUS while "x" becomes fallbackMode.
            parsed = Mode.valueOf(c.getString("mode", fallbackMode.name()).toUpperCase());
        } catch (IllegalArgumentException e) {
            parsed = fallbackMode;
        }
        this.mode = parsed;
        this.prizeId = c.getString("prize", "");
        ConfigurationSection rewardSection = c.getConfigurationSection("reward");
        // Without a reward section this stays null, so resolve can return null.
        this.reward = rewardSection == null ? null : new Reward(rewardSection);
        this.broadcast = c.getBoolean("broadcast", true);
        this.icon = c.isConfigurationSection("icon") ? Items.template(c.getConfigurationSection("icon"), Material.CHEST) : null;
        this.name = c.getString("name", "");
    }

    /** Resolves the reward, preferring an explicit {@code prize} reference. */
    public Reward resolve(Crate crate) {
        if (!prizeId.isEmpty()) {
            Prize p = crate.prizes.get(prizeId);
            // A prize id not found in the crate falls through to the inline reward.
            if (p != null) return p;
        }
        return reward;
    }
}
