/*
 * Pages through a crate's prizes 45 at a time in a six-row menu, with slots 45 to 53 kept as a
 * control bar. Clicking a prize opens PrizeEditor for it, right-clicking nudges its weight, and
 * new prizes come either from an item the viewer drops, drags or shift-clicks into the prize area,
 * or from commands typed in chat. Both creation paths write a new section under "prizes" with a
 * key made unique against the existing ones and a starting weight of 10. The page number is
 * carried over when the menu is reopened.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Prize;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Tasks;
import com.dralario.crates.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;

/** Lists prizes; clicking one opens {@link PrizeEditor}, or add a new one. */
public final class PrizeListEditor extends EditorMenu {

    /**
     * Zero-based page; draw clamps it into range, so a page left past the end after deletions
     * falls back to the last one.
     */
    private int page = 0;

    public PrizeListEditor(GokilCrates plugin, Player viewer, String crateId) {
        super(plugin, viewer, crateId, 6, crateId + " » Prizes");
    }

    @Override
    protected void reopen() {
        // Copies the page so reopening returns to the same page instead of the first.
        PrizeListEditor next = new PrizeListEditor(plugin, viewer, crateId);
        next.page = page;
        next.open();
    }

    @Override
    protected void draw() {
        Crate crate = crate();
        if (crate == null) return;
        List<Prize> prizes = new ArrayList<>(crate.prizes.values());

        int perPage = 45;
        // Ceiling division with a floor of one page: 46 prizes give (46 + 44) / 45 = 2 pages, and
        // no prizes still give one empty page.
        int pages = Math.max(1, (prizes.size() + perPage - 1) / perPage);
        page = Math.max(0, Math.min(page, pages - 1));

        for (int i = 0; i < perPage; i++) {
            // Slot i on page p shows prize p * 45 + i, in the iteration order of crate.prizes.
            int idx = page * perPage + i;
            if (idx >= prizes.size()) break;
            Prize prize = prizes.get(idx);
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add("<dark_gray>id: " + prize.id);
            lore.add("<gray>Weight: <white>" + Text.format(prize.weight)
                    + " <gray>(" + Text.format(crate.chance(prize)) + "%)");
            if (prize.oneTime) {
                lore.add("<gold>1x win <gray>-> duplicate = <white>"
                        + prize.duplicateCoins + " " + crate.currency(prize.duplicateCoins));
            }
            lore.add("<gray>Items: <white>" + prize.items.size()
                    + " <gray>Commands: <white>" + prize.commands.size()
                    + (prize.keys.isEmpty() ? "" : " <gray>Keys: <white>" + prize.keys));
            lore.add("");
            lore.add("<yellow>Click: edit");
            lore.add("<yellow>Right click: weight +1  <gray>|  <yellow>Shift right: weight -1");
            set(i, Items.withLore(prize.display.build(), lore), e -> {
                if (e.isRightClick()) {
                    // Only right clicks change weight: plain right adds 1, shift right subtracts
                    // 1, floored at 0; any other click, shift-left included, opens the prize
                    // editor.
                    double delta = e.isShiftClick() ? -1 : 1;
                    double next = Math.max(0, prize.weight + delta);
                    edit(c -> c.set("prizes." + prize.id + ".weight", next));
                } else {
                    new PrizeEditor(plugin, viewer, crate.id, prize.id).open();
                }
            });
        }

        // Item prize: drag & drop an item onto an empty slot, shift-click it
        // from the inventory, or click here with it on the cursor / in hand.
        // It becomes both the display and the reward.
        set(45, button(Material.HOPPER,
                "<green><b>Add item prize",
                "<gray>Drag & drop an item onto an empty slot,",
                "<gray>shift-click it in your inventory, or click",
                "<gray>here with it on your cursor / in your hand.",
                "<gray>The item becomes the display and the reward.",
                "", "<dark_gray>Weight starts at 10."), e -> {
            ItemStack offered = offered(e);
            if (offered == null) {
                plugin.msg().send(viewer, "editor.hold-item");
                return;
            }
            addItemPrize(offered);
        });

        // Command prize: the commands are typed in chat.
        set(46, button(Material.COMMAND_BLOCK, "<aqua><b>Add command prize",
                "<gray>A prize that runs console commands",
                "<gray>(money, ranks, other plugins ...).",
                "<gray>Type the command in chat; split several",
                "<gray>with | . Then set its icon and name.",
                "", "<dark_gray>%player% %uuid% %crate% %prize%"), e ->
                ask("Command(s) without / , split with | (e.g. eco give %player% 1000)",
                        in -> addCommandPrize(in)));

        // 48 prev - 49 summary - 50 next - 53 back
        if (page > 0) {
            set(48, button(Material.ARROW, "<yellow>« Previous page"), e -> {
                // The previous arrow is only placed when page is above 0, so this never goes below
                // zero.
                page--;
                refresh();
            });
        }
        set(49, button(Material.KNOWLEDGE_BOOK,
                "<gold>Total weight: <white>" + Text.format(crate.totalWeight),
                "<gray>Chance = weight / total weight.",
                "<gray>Weights do not need to add up to 100.",
                "",
                "<gold><b>How to add a prize</b>",
                "<yellow>1. <gray>Item prize: drag & drop the item onto",
                "<gray>   an empty slot, or shift-click it in",
                "<gray>   your inventory (you keep your item).",
                "<yellow>2. <gray>Command prize: click the command block",
                "<gray>   and type the command in chat.",
                "<yellow>Click a prize: <gray>edit it  <yellow>Right click: <gray>weight +1"), null);
        // The next arrow appears only before the last page, so page++ stays below pages.
        if (page < pages - 1) {
            set(50, button(Material.ARROW, "<yellow>Next page »"), e -> {
                page++;
                refresh();
            });
        }
        back(53, () -> new CrateEditor(plugin, viewer, crate.id).open());

        // Fill the rest of the bottom bar.
        for (int i = 45; i < 54; i++) {
            // Bar slots left without a button get the filler, which also covers the arrow slots
            // when an arrow is not shown.
            if (inv.getItem(i) == null) inv.setItem(i, filler());
        }
    }

    /** Adds the dropped item as a brand new prize: display + reward item. */
    private void addItemPrize(ItemStack offered) {
        Crate crate = crate();
        // Null or empty stacks are ignored, so a stray event cannot create a prize.
        if (crate == null || offered == null || Items.isEmpty(offered)) return;
        // Works on a copy of the offered stack; the same copy serves as the display and as reward
        // item 1.
        ItemStack clone = offered.clone();
        // The key comes from the item's display name passed through safeId and then made unique
        // against the keys already under "prizes".
        String base = safeId(Items.displayName(clone));
        String id = uniqueKey(crate.cfg.getConfigurationSection("prizes"), base);
        edit(cfg -> {
            ConfigurationSection p = cfg.createSection("prizes." + id);
            setStack(p, "display", clone);
            setStack(p, "items.1", clone);
            p.set("weight", 10);
        });
        plugin.msg().send(viewer, "editor.prize-added", "prize", id);
    }

    /** Adds a command prize; the icon and name can be tuned right after. */
    private void addCommandPrize(String line) {
        Crate crate = crate();
        if (crate == null) return;
        List<String> commands = new ArrayList<>();
        // The pipe is escaped because split takes a regex; each part is trimmed, loses one leading
        // slash and is dropped if empty, so "/eco give %player% 10 | | say hi" yields two
        // commands.
        for (String part : line.split("\\|")) {
            String c = part.trim();
            if (c.startsWith("/")) c = c.substring(1);
            if (!c.isEmpty()) commands.add(c);
        }
        if (commands.isEmpty()) return;
        // The key is based on the first word of the first command: "eco give %player% 1000" gives
        // base "cmd_eco" before safeId and the uniqueness check.
        String firstWord = commands.get(0).split(" ")[0];
        String base = safeId("cmd_" + firstWord);
        String id = uniqueKey(crate.cfg.getConfigurationSection("prizes"), base);
        // Commands longer than 32 characters are cut to 32 plus "..." for the icon name, where
        // %player% reads as "you".
        String shown = commands.get(0).length() > 32
                ? commands.get(0).substring(0, 32) + "..." : commands.get(0);

        edit(cfg -> {
            ConfigurationSection p = cfg.createSection("prizes." + id);
            p.set("display.material", "PAPER");
            p.set("display.name", "<aqua>" + shown.replace("%player%", "you"));
            p.set("display.lore", Collections.singletonList("<gray>Command reward"));
            p.set("commands", commands);
            p.set("weight", 10);
        });
        plugin.msg().send(viewer, "editor.prize-added", "prize", id);
        // Tune the icon and name right away.
        Tasks.entity(viewer, () -> {
            // The follow-up editor is handed to Tasks.entity for the viewer rather than opened
            // inline; it looks the crate up again by id and opens only if the new prize is present
            // there.
            Crate fresh = plugin.crates().get(crateId);
            if (fresh != null && fresh.prizes.containsKey(id)) {
                new PrizeEditor(plugin, viewer, crateId, id).open();
            }
        });
    }

    @Override
    protected void onEmptyClick(InventoryClickEvent event) {
        // Only top-inventory slots below 45 count, so a click on the control bar never creates a
        // prize; the cursor stack is the one being dropped.
        if (event.getSlot() < 45 && !Items.isEmpty(event.getCursor())) {
            addItemPrize(event.getCursor());
        }
    }

    @Override
    protected void onBottomClick(InventoryClickEvent event) {
        // Shift-clicking a non-empty stack in the viewer's own inventory adds it as a prize.
        if (event.isShiftClick() && !Items.isEmpty(event.getCurrentItem())) {
            addItemPrize(event.getCurrentItem());
        }
    }

    @Override
    public void dragged(InventoryDragEvent event) {
        boolean top = false;
        // Raw slots below 45 are the prize area of this six-row top inventory; one such slot in
        // the drag is enough, and the old cursor holds the dragged stack.
        for (Integer slot : event.getRawSlots()) {
            if (slot < 45) top = true;
        }
        if (top && !Items.isEmpty(event.getOldCursor())) {
            addItemPrize(event.getOldCursor());
        }
    }
}
