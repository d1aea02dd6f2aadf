/*
 * Shared base for editor screens on top of Menu, holding the crate id being edited. Changes flow
 * through edit, which mutates the crate's YAML, saves it and refreshes only if this screen is
 * still the viewer's top inventory. ask wraps chat input so any runtime exception becomes an
 * invalid-input message, and a new screen is opened afterwards through the subclass's reopen.
 * Static helpers move command-reward items to and from config, build config paths and keys, and
 * supply shared buttons.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.gui.Menu;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Text;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Base for every editor screen: a chat prompt, the item offered on the cursor
 * (or in hand) when a slot is clicked, and YAML save + instant refresh.
 */
abstract class EditorMenu extends Menu {

    /** Crate id being edited, or null for the global screens. */
    protected final String crateId;

    EditorMenu(GokilCrates plugin, Player viewer, String crateId, int rows, String title) {
        super(plugin, viewer);
        this.crateId = crateId;
        // The inventory is created at construction, so subclasses can place items as soon as super
        // returns.
        create(rows, "<dark_gray>" + title);
    }

    protected Crate crate() {
        // Also null when the id no longer resolves, for example after the crate was deleted.
        return crateId == null ? null : plugin.crates().get(crateId);
    }

    /** Mutates the crate's YAML, persists it and refreshes this screen if it is still open. */
    protected void edit(Consumer<YamlConfiguration> mutator) {
        Crate crate = crate();
        // With no crate to write to, the screen is closed instead of editing a stale config.
        if (crate == null) {
            viewer.closeInventory();
            return;
        }
        mutator.accept(crate.cfg);
        plugin.crates().save(crate);
        // When edit runs from a chat callback this screen is no longer open, so refresh is skipped
        // and ask's reopen shows the result instead.
        if (viewer.getOpenInventory().getTopInventory().getHolder() == this) refresh();
    }

    /** Asks for chat input, applies it, then reopens this screen. Bad input only sends an error message. */
    protected void ask(String prompt, Consumer<String> apply) {
        // The second callback also reopens, so the viewer returns to the editor on that path too.
        plugin.chat().ask(viewer, prompt, in -> {
            try {
                apply.accept(in);
            } catch (RuntimeException exception) {
                plugin.msg().send(viewer, "editor.invalid", "input", in);
            }
            // Runs after both success and failure, so a rejected value still lands the viewer back
            // on a fresh copy of the screen.
            reopen();
        }, this::reopen);
    }

    protected abstract void reopen();

    /** The item on the cursor (or in hand) when a slot is clicked. */
    protected ItemStack offered(InventoryClickEvent event) {
        ItemStack cursor = event.getCursor();
        // The cursor item wins over the hand. Clones are returned so later changes to the stored
        // copy never touch the player's own item.
        if (!Items.isEmpty(cursor)) return cursor.clone();
        ItemStack hand = viewer.getInventory().getItemInMainHand();
        return Items.isEmpty(hand) ? null : hand.clone();
    }

    protected ItemStack button(Material material, String name, String... lore) {
        return Items.simple(material, name, new java.util.ArrayList<>(java.util.Arrays.asList(lore)));
    }

    protected ItemStack button(Material material, String name, List<String> lore) {
        return Items.simple(material, name, lore);
    }

    /** Item marker carrying command-reward lines. */
    private static final org.bukkit.NamespacedKey REWARD_COMMANDS =
            new org.bukkit.NamespacedKey("gokilcrates", "reward_commands");

    static ItemStack commandRewardItem(List<String> commands) {
        // The list must hold at least one command; get(0) throws on an empty list.
        String first = commands.get(0);
        // Names longer than 32 characters are cut: a 40-character command shows its first 32 plus
        // "...".
        String shown = first.length() > 32 ? first.substring(0, 32) + "..." : first;
        ItemStack stack = Items.simple(Material.PAPER, "<aqua>" + shown.replace("%player%", "you"),
                java.util.Collections.singletonList("<gray>Command reward"));
        org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
        // Without item meta, no marker is written, so storeReward later treats the stack as a
        // plain item.
        if (meta != null) {
            meta.getPersistentDataContainer().set(REWARD_COMMANDS, org.bukkit.persistence.PersistentDataType.STRING,
                    String.join("\n", commands));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Stores a reward item; command rewards are stored as display plus
     * "commands" instead of as a stack.
     */
    protected static void storeReward(org.bukkit.configuration.ConfigurationSection cfg, String path,
            ItemStack stack) {
        org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
        String joined = meta == null ? null
                : meta.getPersistentDataContainer().get(REWARD_COMMANDS, org.bukkit.persistence.PersistentDataType.STRING);
        // A plain item is written twice: as the shown display and as the first item given out.
        if (joined == null) {
            setStack(cfg, path + ".display", stack);
            setStack(cfg, path + ".items.1", stack);
        } else {
            // Splitting on newline recovers the list that commandRewardItem joined. The display is
            // rebuilt with the same 32-character cut and %player% swap, so the stored display
            // matches the item.
            java.util.List<String> commands = new java.util.ArrayList<>(java.util.Arrays.asList(joined.split("\n")));
            String first = commands.get(0);
            cfg.set(path + ".display.material", "PAPER");
            cfg.set(path + ".display.name", "<aqua>" + (first.length() > 32 ? first.substring(0, 32) + "..." : first).replace("%player%", "you"));
            cfg.set(path + ".display.lore", java.util.Collections.singletonList("<gray>Command reward"));
            cfg.set(path + ".commands", commands);
        }
    }

    protected static void setStack(org.bukkit.configuration.ConfigurationSection cfg, String path, ItemStack stack) {
        // Clearing the whole path first removes leftover keys such as an older material or name,
        // so only the stack remains there.
        cfg.set(path, null);
        cfg.set(path + ".stack", stack.clone());
    }

    protected static String safeId(String input) {
        // Example, if Text.strip leaves it as is: "Rare Sword!" becomes "rare sword!", then
        // "rare_sword_", then "rare_sword" once edge underscores are trimmed.
        String id = Text.strip(input).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("^_+|_+$", "");
        // Input made only of removed characters falls back to "item".
        if (id.isEmpty()) id = "item";
        return id.length() > 32 ? id.substring(0, 32) : id;
    }

    protected static String uniqueKey(org.bukkit.configuration.ConfigurationSection cfg, String base) {
        // A null section counts as having nothing taken. Otherwise numbering starts at 2: with
        // "sword" and "sword_2" present, the result is "sword_3".
        if (cfg == null || !cfg.contains(base)) return base;
        int n = 2;
        while (cfg.contains(base + "_" + n)) n++;
        return base + "_" + n;
    }

    protected void back(int slot, Runnable runnable) {
        set(slot, button(Material.ARROW, "<yellow>« Back"), event -> runnable.run());
    }

    protected ItemStack filler() {
        // A gray pane named with a single space fills unused slots.
        return Items.simple(Material.GRAY_STAINED_GLASS_PANE, " ", null);
    }

    @Override public boolean allowBottomInventory() { return true; }
}
