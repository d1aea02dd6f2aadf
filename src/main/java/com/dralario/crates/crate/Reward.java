package com.dralario.crates.crate;

import com.dralario.crates.util.Items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * The body shared by prizes and milestone rewards:
 * the display item that represents it, plus the things it gives.
 */
public class Reward {

    /** The path of the config section this reward was read from. */
    public final String path;
    /** The item that represents this reward. */
    public final Items.Template display;
    public final List<ConfigurationSection> items;
    public final List<String> commands;
    public final List<String> messages;
    /** null when not set in the config. */
    public final Boolean broadcast;
    public final List<String> broadcastMessages;
    public final boolean firework;
    public final Map<String, Integer> keys;
    public final long coins;

    public Reward(ConfigurationSection c) {
        this.path = c.getCurrentPath();
        ConfigurationSection displaySection = c.getConfigurationSection("display");
        List<ConfigurationSection> itemList = new ArrayList<>();
        // Only a section counts. A list under "items" is ignored, as are child entries that are
        // not sections.
        ConfigurationSection itemsSection = c.get("items") instanceof ConfigurationSection cs ? cs : null;
        if (itemsSection != null) {
            // Items keep the order they have in the config.
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection item = itemsSection.getConfigurationSection(key);
                if (item != null) itemList.add(item);
            }
        }
        this.items = Collections.unmodifiableList(itemList);
        // Fall back to the first real item so simple prizes don't need both sections.
        if (displaySection == null && !itemList.isEmpty()) displaySection = itemList.get(0);
        this.display = Items.template(displaySection, Material.CHEST);
        this.commands = c.getStringList("commands");
        this.messages = c.getStringList("messages");
        // Kept as a Boolean so an unset value stays null instead of becoming false.
        this.broadcast = c.isBoolean("broadcast") ? c.getBoolean("broadcast") : null;
        this.broadcastMessages = c.getStringList("broadcast-messages");
        this.firework = c.getBoolean("firework", false);
        Map<String, Integer> k = new LinkedHashMap<>();
        ConfigurationSection keySection = c.getConfigurationSection("keys");
        if (keySection != null) {
            // A key whose value is not an integer reads as 0.
            for (String key : keySection.getKeys(false)) k.put(key, keySection.getInt(key));
        }
        this.keys = Collections.unmodifiableMap(k);
        this.coins = c.getLong("coins", 0);
    }

    /** Builds fresh copies of every item, skipping empty ones (never the display). */
    public List<ItemStack> buildItems() {
        List<ItemStack> out = new ArrayList<>(items.size());
        for (ConfigurationSection c : items) {
            // Every call builds new stacks. STONE is the fallback material here, while the display
            // uses CHEST.
            ItemStack it = Items.build(c, Material.STONE);
            if (!Items.isEmpty(it)) out.add(it);
        }
        return out;
    }

    /** Display name of the display item. */
    public String name() {
        // Builds the display item on every call.
        return Items.displayName(display.build());
    }
}
