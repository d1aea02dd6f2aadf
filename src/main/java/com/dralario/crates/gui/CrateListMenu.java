/*
 * Builds a grid of crate icons for the viewer, and each click goes through Actions to the
 * configured left- or right-click step. The back route rebuilds this list. Each crate takes either
 * its fixed menu slot or the next free slot from the auto-slots pool. Crates the viewer cannot
 * access are hidden unless hide-without-permission is false.
 */
package com.dralario.crates.gui;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.data.PlayerData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Lists the crates that are shown in the crate menu. */
public final class CrateListMenu extends Menu {

    public CrateListMenu(GokilCrates plugin, Player viewer) {
        super(plugin, viewer);
        ConfigurationSection s = Gui.sec(plugin, "crate-list");
        create(s.getInt("rows", 4), s.getString("title", "Crates"));
    }

    @Override
    protected void draw() {
        ConfigurationSection s = Gui.sec(plugin, "crate-list");
        PlayerData d = plugin.data().get(viewer);

        Gui.decorate(plugin, this, "crate-list", t -> t);

        // Crates without an explicit menu-slot take the next auto-slot not claimed by another crate.
        List<Integer> pool = Gui.slots(s, "auto-slots");
        Set<Integer> taken = new HashSet<>();
        // Fixed slots are collected before the permission filter, so a hidden crate's slot still
        // stays out of the auto pool.
        for (Crate c : plugin.crates().all()) if (c.inMenu && c.menuSlot >= 0) taken.add(c.menuSlot);
        // The iterator is lazy and hands out free pool slots in order. For example, with pool
        // 10-12 and a crate fixed at 11, auto-placed crates get 10, then 12.
        Iterator<Integer> auto = pool.stream().filter(i -> !taken.contains(i)).iterator();

        for (Crate crate : plugin.crates().all()) {
            if (!crate.inMenu) continue;
            boolean access = plugin.open().hasAccess(viewer, crate);
            if (!access && s.getBoolean("hide-without-permission", true)) continue;

            int slot = crate.menuSlot >= 0 ? crate.menuSlot : (auto.hasNext() ? auto.next() : -1);
            // Once the pool runs out, any remaining auto-placed crates are not shown.
            if (slot < 0) continue;

            Map<String, String> map = Gui.placeholders(plugin, viewer, d, crate);
            Function<String, String> tf = Gui.tf(plugin, viewer, map);
            ItemStack item = crate.menuIcon.build(tf);
            if (crate.schedule.enabled) {
                // The schedule lore is added only to crates that have a schedule enabled.
                Gui.addLore(item, s.getStringList("schedule-lore"), tf);
            }
            set(slot, item, e -> click(crate, e));
        }

        Gui.button(plugin, this, "crate-list.close", t -> t, e -> viewer.closeInventory());

        fill(Gui.filler(plugin, "crate-list"));
    }

    private void click(Crate crate, InventoryClickEvent e) {
        ConfigurationSection s = Gui.sec(plugin, "crate-list");
        String action = s.getString(e.isRightClick() ? "right-click" : "left-click", "HUB");
        // The back step builds a fresh list, so returning redraws with current data.
        Actions.run(plugin, viewer, crate, action, () -> new CrateListMenu(plugin, viewer).open());
    }
}
