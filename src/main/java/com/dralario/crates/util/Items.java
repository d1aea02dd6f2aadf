package com.dralario.crates.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds items from config sections and small item helpers.
 *
 * <p>An item section holds either {@code stack} (an ItemStack the editor stores) or
 * {@code material}; {@code name}, {@code lore} and {@code amount}, when set, apply over the base.
 * A material written as {@code nexo:<id>} or {@code mythic:<id>} takes the Nexo or MythicMobs
 * item through {@link Hooks}; when that item is missing the fallback material is used. Names and
 * lore are coloured through {@link Text#item(String)}.
 */
public final class Items {

    private Items() {}

    private static Logger logger;

    /** Logger for template warnings (bad material, missing hook item, unreadable stack). */
    public static void setLogger(Logger log) {
        logger = log;
    }

    private static void warn(String message) {
        if (logger != null) logger.warning(message);
    }

    /** A snapshot of one item section; every build returns a new stack. */
    public static final class Template {
        private final ItemStack stack;
        /** "nexo:<id>" or "mythic:<id>", or null. */
        private final String hook;
        private final Material material;
        private final String name;
        private final List<String> lore;
        private final Integer amount;
        private boolean hookWarned;

        private Template(ItemStack stack, String hook, Material material, String name,
                         List<String> lore, Integer amount) {
            this.stack = stack;
            this.hook = hook;
            this.material = material;
            this.name = name;
            this.lore = lore;
            this.amount = amount;
        }

        public ItemStack build() {
            return build(Function.identity());
        }

        /** Builds a fresh stack, applying {@code tf} to the name and to each lore line before colouring. */
        public ItemStack build(Function<String, String> tf) {
            ItemStack out = base();
            if (amount != null) out.setAmount(amount);
            if (name == null && lore == null) return out;
            ItemMeta meta = out.getItemMeta();
            if (meta == null) return out;
            if (name != null) meta.setDisplayName(Text.item(tf.apply(name)));
            if (lore != null) {
                List<String> lines = new ArrayList<>(lore.size());
                for (String line : lore) lines.add(Text.item(tf.apply(line)));
                meta.setLore(lines);
            }
            out.setItemMeta(meta);
            return out;
        }

        private ItemStack base() {
            if (stack != null) return stack.clone();
            if (hook != null) {
                // Resolved on every build, so a hook plugin that enables later is still picked up.
                String id = hook.substring(hook.indexOf(':') + 1);
                ItemStack hooked = hook.startsWith("nexo:") ? Hooks.nexoItem(id) : Hooks.mythicItem(id);
                if (hooked != null) return hooked;
                if (!hookWarned) {
                    hookWarned = true;
                    warn("Item '" + hook + "' not found (is the plugin installed?), using " + material);
                }
            }
            return new ItemStack(material);
        }
    }

    /** Reads an item section; a null section gives a plain {@code fallback} item. */
    public static Template template(ConfigurationSection section, Material fallback) {
        if (section == null) return new Template(null, null, fallback, null, null, null);
        ItemStack stack = null;
        if (section.contains("stack")) {
            stack = section.getItemStack("stack");
            if (stack == null) warn("Unreadable item stack at " + section.getCurrentPath() + ".stack");
            else stack = stack.clone();
        }
        String hook = null;
        Material material = fallback;
        String raw = section.getString("material");
        if (raw != null && !raw.isBlank()) {
            String trimmed = raw.trim();
            int colon = trimmed.indexOf(':');
            String prefix = colon < 0 ? "" : trimmed.substring(0, colon).toLowerCase(Locale.ROOT);
            if (prefix.equals("nexo") || prefix.equals("mythic")) {
                hook = prefix + ":" + trimmed.substring(colon + 1);
            } else {
                Material m = material(trimmed, null);
                if (m != null) material = m;
                else warn("Unknown material '" + raw + "' at " + section.getCurrentPath() + ", using " + fallback);
            }
        }
        String name = section.getString("name");
        List<String> lore = section.contains("lore")
                ? Collections.unmodifiableList(new ArrayList<>(section.getStringList("lore"))) : null;
        Integer amount = section.contains("amount") ? section.getInt("amount") : null;
        return new Template(stack, hook, material, name, lore, amount);
    }

    /** {@code template(section, fallback).build()}. */
    public static ItemStack build(ConfigurationSection section, Material fallback) {
        return template(section, fallback).build();
    }

    /** Material by name (any case, {@code minecraft:} allowed); null, blank or unknown gives {@code fallback}. */
    public static Material material(String name, Material fallback) {
        if (name == null || name.isBlank()) return fallback;
        Material m = Material.matchMaterial(name.trim());
        return m == null ? fallback : m;
    }

    /** A new item with a coloured name and lore; null lore means none. */
    public static ItemStack simple(Material material, String name, List<String> lore) {
        ItemStack out = new ItemStack(material);
        ItemMeta meta = out.getItemMeta();
        if (meta == null) return out;
        meta.setDisplayName(Text.item(name));
        if (lore != null) meta.setLore(Text.item(lore));
        out.setItemMeta(meta);
        return out;
    }

    /** A copy of {@code base} with {@code lines} coloured and appended to its lore. */
    public static ItemStack withLore(ItemStack base, List<String> lines) {
        ItemStack out = base.clone();
        ItemMeta meta = out.getItemMeta();
        if (meta == null) return out;
        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.addAll(Text.item(lines));
        meta.setLore(lore);
        out.setItemMeta(meta);
        return out;
    }

    /** A copy of {@code item} with an enchantment glint. */
    public static ItemStack glowCopy(ItemStack item) {
        ItemStack out = item.clone();
        ItemMeta meta = out.getItemMeta();
        if (meta == null) return out;
        meta.setEnchantmentGlintOverride(true);
        out.setItemMeta(meta);
        return out;
    }

    /**
     * The custom name (section-coded) if set, else the material as words, e.g. DIAMOND_SWORD gives
     * "Diamond Sword". Null or air gives "".
     */
    public static String displayName(ItemStack item) {
        if (item == null || item.getType().isAir()) return "";
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) return meta.getDisplayName();
        StringBuilder out = new StringBuilder();
        for (String word : item.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** True for null, air or an amount below 1. */
    public static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
