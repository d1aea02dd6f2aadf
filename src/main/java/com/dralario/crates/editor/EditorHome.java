/*
 * Lists every crate, 45 per page, in the top five rows of a six-row screen; clicking a crate opens
 * its CrateEditor. The bottom row holds creation, layout, paging, an info book, global settings
 * and reload. The page index is the only state. reopen copies it into a new instance, and draw
 * clamps it to the current page count, so a shrinking crate list cannot leave the view past the
 * last page.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.util.Items;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class EditorHome extends EditorMenu {

    /**
     * Zero-based page index; it survives reopen and is clamped on every draw.
     */
    private int page;

    public EditorHome(GokilCrates plugin, Player viewer) {
        // No crate id: this screen is about all crates, so crate() returns null here.
        super(plugin, viewer, null, 6, "GokilCrates Editor");
    }

    @Override protected void reopen() {
        EditorHome home = new EditorHome(plugin, viewer);
        home.page = page;
        home.open();
    }

    @Override protected void draw() {
        List<Crate> all = new ArrayList<>(plugin.crates().all());
        int per = 45;
        // Ceiling division with at least one page: 46 crates give (46+44)/45 = 2 pages, and 0
        // crates still give 1.
        int pages = Math.max(1, (all.size() + per - 1) / per);
        // Example: page 3 with only 2 pages becomes 1; a negative page becomes 0.
        page = Math.max(0, Math.min(page, pages - 1));

        for (int i = 0; i < per; i++) {
            int index = page * per + i;
            if (index >= all.size()) break;
            Crate crate = all.get(index);
            // Only the icon's material is used below; the name and lore come from the crate's data
            // instead.
            ItemStack icon = crate.menuIcon.build(s -> s.replace("%", ""));
            List<String> lore = new ArrayList<>();
            lore.add("<dark_gray>" + crate.id);
            lore.add("");
            lore.add("<gray>Enabled: " + (crate.enabled ? "<green>yes" : "<red>no"));
            lore.add("<gray>Animation: <white>" + crate.animation);
            lore.add("<gray>Prizes: <white>" + crate.prizes.size());
            lore.add("<gray>Milestones: <white>" + crate.milestones.size() + (crate.milestonesEnabled ? " <green>(on)" : " <red>(off)"));
            lore.add("<gray>Shop items: <white>" + crate.shopItems.size() + (crate.shopEnabled ? " <green>(on)" : " <red>(off)"));
            lore.add("");
            lore.add("<yellow>Click to edit");
            set(i, Items.simple(icon.getType(), crate.displayName, lore),
                    event -> new CrateEditor(plugin, viewer, crate.id).open());
        }

        set(45, button(Material.EMERALD_BLOCK, "<green><b>Create crate", "<gray>Type a crate id in chat.", "<dark_gray>Letters, numbers, _ and -"),
            event -> ask("New crate id", in -> {
                // Drops every character outside letters, digits, _ and -, so "my crate!" becomes
                // "mycrate".
                String id = in.replaceAll("[^A-Za-z0-9_-]", "");
                // An empty result and an existing id are both refused with the same message, which
                // quotes the raw input.
                if (id.isEmpty() || plugin.crates().get(id) != null) {
                    plugin.msg().send(viewer, "editor.crate-exists", "crate", in);
                    return;
                }
                // After the crate is created, ask reopens this screen, so the new crate appears in
                // the list.
                plugin.crates().create(id);
                plugin.msg().send(viewer, "editor.crate-created", "crate", id);
            }));
        set(46, button(Material.ITEM_FRAME, "<gold><b>Crate menu layout", "<gray>Arrange the crates in /crates:",
                "<gray>move, hide / show, number of rows."), event -> new MenuLayoutEditor(plugin, viewer).open());

        // Paging buttons are set only when a page exists in that direction; refresh redraws this
        // same instance with the changed page.
        if (page > 0) set(48, button(Material.ARROW, "<yellow>« Previous page"), event -> { page--; refresh(); });
        set(49, button(Material.BOOK, "<gold><b>GokilCrates</b>", "<gray>by Example Studio", "",
                "<gray>Crates: <white>" + all.size(),
                "<gray>Crate blocks: <white>" + plugin.crates().blocks().size(),
                "<gray>Key ledger batches: <white>" + plugin.keys().ledgerSize()), null);
        if (page < pages - 1) set(50, button(Material.ARROW, "<yellow>Next page »"), event -> { page++; refresh(); });

        set(52, button(Material.COMPARATOR, "<gold><b>Global settings", "<gray>Storage (YAML / SQLite / MySQL), keys,",
                "<gray>crate blocks, opening, holograms, particles."), event -> new GlobalSettingsEditor(plugin, viewer).open());
        set(53, button(Material.REPEATER, "<aqua><b>Reload", "<gray>Reload config, messages, gui and crates."), event -> {
            // After a reload the screen is rebuilt through reopen, so the counts and list reflect
            // the reloaded data while the page is kept.
            plugin.reloadAll();
            plugin.msg().send(viewer, "reloaded");
            reopen();
        });

        // Only empty bottom-row slots get filler, so buttons already placed stay. Slots 47 and 51
        // are always filler, and 48 and 50 are filler when no paging is possible.
        for (int i = 45; i < 54; i++) if (inv.getItem(i) == null) inv.setItem(i, filler());
    }
}
