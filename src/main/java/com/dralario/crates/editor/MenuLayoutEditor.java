/*
 * Works out where each crate appears in the /crates list, draws that arrangement in the upper rows
 * of a six-row editor, and turns clicks into config writes. layout computes a slot-to-crate map
 * from each crate's menu.slot and menu.show values plus the auto-slots of gui.yml. draw renders
 * that map and the gui.yml buttons. The click actions (move, setSlot, save, setRows) change a
 * crate's config or gui.yml and then redraw. The id of the picked-up crate is kept in held and
 * passed on by the private constructor, so a reopened editor still shows the crate as picked up.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.gui.Gui;
import com.dralario.crates.util.Items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Arranges the crates of the /crates menu: click a crate to pick it up, click a slot to put it there.
 * Buttons of gui.yml are shown but can't be moved. Right click hides a crate from /crates without deleting it.
 */
public final class MenuLayoutEditor extends EditorMenu {

    /**
     * The number of list rows in the /crates menu. Slots 0 to listRows*9-1 form the editable area,
     * and the sixth row is the bottom bar.
     */
    private final int listRows;
    /**
     * Null when nothing is picked up. It holds an id, not a Crate, so a crate deleted meanwhile is
     * detected in move.
     */
    private String held;  // crate id currently picked up

    public MenuLayoutEditor(GokilCrates plugin, Player viewer) { this(plugin, viewer, null); }
    /**
     * Takes held so that reopen and setRows can keep the current pick.
     */
    private MenuLayoutEditor(GokilCrates plugin, Player viewer, String held) {
        super(plugin, viewer, null, 6, "Crate menu layout");
        // Clamped to 1–5 so the list never reaches the bottom bar. For example, rows: 7 becomes 5
        // and rows: 0 becomes 1.
        this.listRows = Math.max(1, Math.min(5, plugin.gui().getInt("crate-list.rows", 4)));
        this.held = held;
    }

    @Override
    protected void reopen() { new MenuLayoutEditor(plugin, viewer, held).open(); }

    // ===== placement =================================================================================================

    /**
     * The crates onto slots: their own slot where it is free and inside the menu, otherwise a free slot of
     * auto-slots. Hidden crates are placed afterwards on their own slot or any free slot.
     */
    private Map<Integer, Crate> layout() {
        // taken collects every explicit slot of a shown crate, even one outside the list area, so
        // automatic crates never claim it.
        List<Integer> auto = Gui.slots(Gui.sec(plugin, "crate-list"), "auto-slots");
        Set<Integer> taken = new HashSet<>();
        for (Crate c : plugin.crates().all()) {
            if (c.inMenu && c.menuSlot >= 0) taken.add(c.menuSlot);
        }

        // first pass: shown crates, on their own slot or the next free auto-slot
        Iterator<Integer> fallback = auto.stream().filter(s -> !taken.contains(s)).iterator();
        Map<Integer, Crate> placed = new HashMap<>();
        for (Crate c : plugin.crates().all()) {
            if (!c.inMenu) continue;
            int slot = c.menuSlot;
            if (slot < 0) {
                // Once the auto-slots run out, any remaining automatic crates are left out of the
                // map.
                if (!fallback.hasNext()) continue;
                slot = fallback.next();
            }
            // When two crates share a slot, the first in iteration order keeps it. An auto-slot
            // past the list area is used up and its crate is left out.
            if (slot >= listRows * 9 || placed.containsKey(slot)) continue;  // out of size / taken
            placed.put(slot, c);
        }
        // second pass: hidden crates take their own slot or any free slot
        for (Crate c : plugin.crates().all()) {
            if (c.inMenu) continue;
            // A hidden crate keeps its own slot only if it lies in the list area and no shown
            // crate has it.
            int slot = c.menuSlot >= 0 && c.menuSlot < listRows * 9 && !placed.containsKey(c.menuSlot)
                    ? c.menuSlot : -1;
            if (slot < 0) {
                for (int s = 0; s < listRows * 9; s++) {
                    // The search for a free slot also skips button slots, so a hidden crate is
                    // never drawn over a gui.yml button.
                    if (!placed.containsKey(s) && !buttons().containsKey(s)) { slot = s; break; }
                }
            }
            // A hidden crate for which no slot is free does not appear in the editor.
            if (slot >= 0) placed.put(slot, c);
        }
        return placed;
    }

    /** slot -> id of the gui.yml buttons (not draggable). */
    private Map<Integer, String> buttons() {
        Map<Integer, String> map = new HashMap<>();
        ConfigurationSection gui = Gui.sec(plugin, "crate-list");
        // Only the direct children of crate-list that are sections count. Scalar keys such as rows
        // or auto-slots return null from getConfigurationSection and are skipped.
        for (String key : gui.getKeys(false)) {
            ConfigurationSection sec = gui.getConfigurationSection(key);
            // A button with enabled missing counts as enabled. A button without an integer slot is
            // ignored.
            if (sec != null && sec.isInt("slot") && sec.getBoolean("enabled", true)) map.put(sec.getInt("slot"), key);
        }
        return map;
    }

    // ===== drawing ===================================================================================================

    @Override
    protected void draw() {
        Map<Integer, Crate> positions = layout();
        Map<Integer, String> buttonSlots = buttons();
        int end = listRows * 9;

        for (int slot = 0; slot < end; slot++) {
            // A final copy of the loop variable, so the click lambdas can use it.
            final int pos = slot;
            Crate here = positions.get(slot);

            if (here != null) {
                List<String> lore = new ArrayList<>();
                lore.add("<dark_gray>" + here.id + " • slot " + slot + (here.menuSlot < 0 ? " (automatic)" : ""));
                if (!here.inMenu) lore.add("<red>Hidden from /crates");
                lore.add("");
                // Each click handler below reads held when the click happens, not when the menu is
                // drawn.
                lore.add(here.id.equals(held) ? "<green>Picked up: click a slot to move it" : "<yellow>Click: pick up / move here");
                lore.add("<yellow>Right click: " + (here.inMenu ? "hide" : "show") + " in /crates");
                lore.add("<yellow>Shift + right click: automatic slot");
                ItemStack icon = Items.withLore(here.menuIcon.build(), lore);
                if (here.id.equals(held)) icon = Items.glowCopy(icon);
                // A hidden crate's icon is replaced by a gray pane that keeps the same lore. This
                // also drops the glow added just above.
                if (!here.inMenu) icon = Items.withLore(new ItemStack(Material.GRAY_STAINED_GLASS_PANE), lore);
                set(slot, icon, e -> {
                    // The branches run in this order: shift+right sets menu.slot to -1
                    // (automatic), right toggles menu.show, a left click with another crate held
                    // moves that crate here, and any other click picks this crate up or puts it
                    // down.
                    if (e.isRightClick() && e.isShiftClick()) {
                        held = null;
                        setSlot(here, -1);
                    } else if (e.isRightClick()) {
                        save(here, "menu.show", !here.inMenu);
                    } else if (held != null && !held.equals(here.id)) {
                        move(pos);                                   // picked up -> put it down here
                    } else {
                        held = here.id.equals(held) ? null : here.id;
                        refresh();
                    }
                });
                // A slot holding a crate never shows the button or empty-slot item, even when it
                // is also a button slot.
                continue;
            }

            if (buttonSlots.containsKey(slot)) {
                set(slot, button(Material.BARRIER, "<gray>Menu button: <white>" + buttonSlots.get(slot),
                        "<dark_gray>Crates can't go here.", "<dark_gray>Move it in gui.yml crate-list." + buttonSlots.get(slot) + ".slot"), null);
                continue;
            }

            // Both empty-slot variants get the same handler. Only the label changes with held, and
            // the handler checks held again at click time.
            if (held != null) {
                set(slot, button(Material.LIGHT_GRAY_STAINED_GLASS_PANE, "<green>Move here (slot " + slot + ")",
                        "<dark_gray>Puts " + held + " here."), e -> { if (held != null) move(pos); });
            } else {
                set(slot, button(Material.LIGHT_GRAY_STAINED_GLASS_PANE, "<gray>Empty slot " + slot,
                        "<dark_gray>Pick a crate up first."), e -> { if (held != null) move(pos); });
            }
        }

        // ============ bottom bar ==========
        set(45, button(Material.BOOK, "<gold><b>How it works</b>",
                "<yellow>Click a crate <gray>to pick it up,", "<gray>then <yellow>click a slot <gray>to put it there",
                "<gray>(another crate there swaps places).", "<yellow>Right click <gray>a crate: hide / show it.",
                "<yellow>Shift + right click<gray>: automatic slot", "<gray>(gui.yml crate-list.auto-slots).",
                "", "<dark_gray>Players see the change right away."), null);
        set(47, button(Material.REDSTONE, "<gold>Rows: <white>" + listRows,
                "<gray>Rows of the /crates menu (1-5 here).", "", "<yellow>Click: +1  <gray>|  <yellow>Right click: -1"),
                e -> setRows(listRows + (e.isRightClick() ? -1 : 1)));
        set(49, button(Material.CHEST, "<gold><b>Preview as a player</b>", "<gray>Opens /crates for you."), e ->
                new com.dralario.crates.gui.CrateListMenu(plugin, viewer).open());
        back(53, () -> new EditorHome(plugin, viewer).open());
        // The list area was filled in by the loop above, so only unset slots of the lower rows get
        // the filler.
        for (int i = end; i < 54; i++) if (inv.getItem(i) == null) inv.setItem(i, filler());
    }

    // ===== actions ===================================================================================================

    private void move(int slot) {
        // If the picked-up crate no longer exists, the pick is dropped and nothing is written.
        Crate crate = plugin.crates().get(held);
        if (crate == null) {
            held = null;
            refresh();
            return;
        }
        Map<Integer, Crate> positions = layout();
        int from = -1;
        // from is the crate's current slot in the layout, or -1 if it is not drawn.
        for (Map.Entry<Integer, Crate> e : positions.entrySet()) if (e.getValue().id.equals(crate.id)) from = e.getKey();
        Crate occupant = positions.get(slot);
        // The occupant takes the moving crate's old slot. For example, moving A from 3 onto B at 7
        // saves B to 3 and then A to 7. If A had no slot, B becomes automatic.
        if (occupant != null && !occupant.id.equals(crate.id)) setSlot(occupant, from);  // swap
        setSlot(crate, slot);
        held = null;
        refresh();
    }

    /**
     * -1 means automatic, which layout reads as "take the next free auto-slot".
     */
    private void setSlot(Crate crate, int slot) { save(crate, "menu.slot", slot); }

    /** Saves a value into the crate's config, looking the crate up again by id. */
    private void save(Crate ref, String path, Object value) {
        Crate crate = plugin.crates().get(ref.id);
        // A crate deleted since the menu was drawn is skipped without error.
        if (crate == null) return;
        crate.cfg.set(path, value);
        plugin.crates().save(crate);
        // Redraws only while this menu is still on top, so an open preview is not replaced.
        if (viewer.getOpenInventory().getTopInventory().getHolder() == this) refresh();
    }

    /** Rewrites the rows line of the "crate-list:" section in gui.yml. */
    private void setRows(int rows) {
        // Uses the same 1–5 clamp as the constructor, so right-clicking at 1 stays at 1.
        rows = Math.max(1, Math.min(5, rows));
        java.io.File file = new java.io.File(plugin.getDataFolder(), "gui.yml");
        try {
            // gui.yml is edited as text: only the digits of one line change, and the rest of the
            // file stays byte for byte.
            String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            // The match needs a line break before crate-list:, so the key is only found at the
            // start of a line that is not the first line of the file.
            int section = text.indexOf("\ncrate-list:");
            if (section < 0) return;
            java.util.regex.Matcher rowsLine = java.util.regex.Pattern.compile("\\n  rows: *\\d+").matcher(text);
            // Finds the first two-space-indented "rows:" line after the crate-list key. If none
            // exists, nothing is written.
            if (!rowsLine.find(section)) return;
            // rows belongs to crate-list: when no other top-level key comes in between
            java.util.regex.Matcher nextKey = java.util.regex.Pattern.compile("\\n[A-Za-z0-9_-]+:").matcher(text);
            // Searching from section+1 skips the crate-list key itself. Any top-level key found
            // before the rows line means that line belongs to another section.
            if (nextKey.find(section + 1) && nextKey.start() < rowsLine.start()) return;
            // Only the matched text is replaced. For example, "\n  rows: 4  # size" becomes "\n
            // rows: 5  # size", so a trailing comment survives.
            text = text.substring(0, rowsLine.start()) + "\n  rows: " + rows + text.substring(rowsLine.end());
            java.nio.file.Files.write(file.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            plugin.reloadAll();
        } catch (Exception ex) {
            // String.valueOf turns a null exception message into "null" instead of failing.
            plugin.msg().send(viewer, "error", "error", String.valueOf(ex.getMessage()));
        }
        // Reopens in every case, including early returns and errors, and keeps held. The new
        // instance reads rows from the reloaded gui.yml.
        new MenuLayoutEditor(plugin, viewer, held).open();
    }
}
