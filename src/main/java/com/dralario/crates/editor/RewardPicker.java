/*
 * Shows a paged chooser, 45 entries per page, from which the viewer picks a reward for whoever
 * opened it. The result goes to the picked callback as (prize id, null) for an existing prize or
 * (null, stack) for an item of the viewer's own or a command reward item; backing out runs cancel.
 * The callbacks and title are kept so the picker can rebuild itself after a chat prompt.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Prize;
import com.dralario.crates.util.Items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Lets the viewer pick a reward: an existing prize, an item of their own,
 * or a command reward.
 */
final class RewardPicker extends EditorMenu {

    /**
     * Prize clicks pass an id and null; every other path here passes null and a stack.
     */
    private final BiConsumer<String, ItemStack> picked;
    /**
     * Runs on back and on reopen, so any request to reopen this picker returns the viewer to the
     * caller instead.
     */
    private final Runnable cancel;
    private final String title;
    /**
     * Restored by reopenSelf, not by reopen.
     */
    private int page = 0;

    RewardPicker(GokilCrates plugin, Player viewer, String crateId, String editorTitle,
                 BiConsumer<String, ItemStack> picked, Runnable cancel) {
        super(plugin, viewer, crateId, 6, editorTitle);
        this.picked = picked;
        this.cancel = cancel;
        // Title kept only for reopening after a quick action.
        this.title = editorTitle;
    }

    @Override
    protected void reopen() {
        cancel.run();
    }

    @Override
    protected void draw() {
        Crate crate = crate();
        if (crate == null) return;
        List<Prize> prizes = new ArrayList<>(crate.prizes.values());
        int perPage = 45;
        // Same paging as the prize list: the ceiling of size / 45, at least one page, with page
        // clamped into range.
        int pages = Math.max(1, (prizes.size() + perPage - 1) / perPage);
        page = Math.max(0, Math.min(page, pages - 1));

        for (int i = 0; i < perPage; i++) {
            int idx = page * perPage + i;
            if (idx >= prizes.size()) break;
            Prize prize = prizes.get(idx);
            set(i, Items.withLore(prize.display.build(), Arrays.asList(
                    "", "<dark_gray>id: " + prize.id, "<yellow>Click: use this prize")),
                    e -> picked.accept(prize.id, null));
        }

        set(45, button(Material.HOPPER, "<green><b>Use your own item",
                "<gray>Drag & drop it onto an empty slot,",
                "<gray>shift-click it in your inventory,",
                "<gray>or click here with it on your cursor",
                "<gray>or in your main hand.",
                "", "<dark_gray>You keep your item."), e -> {
            ItemStack offered = offered(e);
            if (offered == null) {
                plugin.msg().send(viewer, "editor.hold-item");
                return;
            }
            picked.accept(null, offered);
        });
        set(46, button(Material.COMMAND_BLOCK, "<aqua><b>Command reward",
                "<gray>The reward runs console commands",
                "<gray>(money, ranks, other plugins ...).",
                "<gray>Type them in chat; split several with |",
                "", "<dark_gray>%player% %uuid% %crate%"), e -> {
            // The inventory is closed so the viewer can type; the answer goes to the second
            // lambda, and reopenSelf is passed as the third argument to plugin.chat().ask.
            viewer.closeInventory();
            plugin.chat().ask(viewer,
                    "Command(s) without / , split with | (e.g. eco give %player% 1000)",
                    line -> {
                        // Same splitting as when adding a command prize: split on the escaped
                        // pipe, trim, strip one leading slash, drop blanks.
                        List<String> commands = new ArrayList<>();
                        for (String part : line.split("\\|")) {
                            String c = part.trim();
                            if (c.startsWith("/")) c = c.substring(1);
                            if (!c.isEmpty()) commands.add(c);
                        }
                        // With nothing left after splitting, the picker comes back on the same
                        // page instead of picking.
                        if (commands.isEmpty()) {
                            reopenSelf();
                            return;
                        }
                        // The commands are turned into a stack by commandRewardItem and returned
                        // like an item of the viewer's own.
                        picked.accept(null, commandRewardItem(commands));
                    },
                    this::reopenSelf);
        });
        set(49, button(Material.KNOWLEDGE_BOOK, "<gold><b>How to pick the reward</b>",
                "<yellow>1. <gray>Click a prize above:",
                "<gray>   same reward as that prize.",
                "<yellow>2. <gray>Your own item: drag & drop it",
                "<gray>   onto an empty slot (or shift-click it",
                "<gray>   in your inventory).",
                "<yellow>3. <gray>Commands: click the command block.",
                "", "<dark_gray>Back = keep the current reward."), null);
        if (page > 0) set(48, button(Material.ARROW, "<yellow>« Previous page"), e -> {
            page--;
            refresh();
        });
        if (page < pages - 1) set(50, button(Material.ARROW, "<yellow>Next page »"), e -> {
            page++;
            refresh();
        });
        // Back runs cancel, which keeps the current reward.
        back(53, cancel);
        for (int i = 45; i < 54; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler());
        }
    }

    private void reopenSelf() {
        // Re-create with the same callbacks and page.
        RewardPicker again = new RewardPicker(plugin, viewer, crateId, title, picked, cancel);
        // The rebuilt picker keeps the page and both callbacks, so after the chat prompt the
        // viewer lands where they left.
        again.page = page;
        again.open();
    }

    @Override
    protected void onEmptyClick(InventoryClickEvent event) {
        // Dropping an item straight onto an empty slot picks it as the reward.
        if (event.getSlot() < 45 && !Items.isEmpty(event.getCursor())) {
            // clone passes a copy, so the callback does not hold the stack the viewer still
            // carries on the cursor.
            picked.accept(null, event.getCursor().clone());
        }
    }

    @Override
    protected void onBottomClick(InventoryClickEvent event) {
        // Shift-clicking an item from the player's inventory picks it too.
        if (event.isShiftClick() && !Items.isEmpty(event.getCurrentItem())) {
            picked.accept(null, event.getCurrentItem().clone());
        }
    }

    @Override
    public void dragged(InventoryDragEvent event) {
        boolean top = false;
        // Raw slots below 45 are the top inventory's entry area; any of them in the drag picks the
        // stack that was on the cursor before the drag.
        for (Integer slot : event.getRawSlots()) {
            if (slot < 45) top = true;
        }
        if (top && !Items.isEmpty(event.getOldCursor())) {
            picked.accept(null, event.getOldCursor().clone());
        }
    }
}
